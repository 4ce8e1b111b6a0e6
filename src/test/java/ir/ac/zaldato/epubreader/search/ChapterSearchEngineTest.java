/*
 * Checks ChapterSearchEngine.search on one page. It returns null when nothing matches. Otherwise
 * every hit appears in the count, the start and end indices and the red-marked snippet. Arabic kaf
 * and yeh fold into the Persian letters only while fixKafYa is set, and a hit may run across
 * inline tags.
 */
package ir.ac.zaldato.epubreader.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.Arrays;

public class ChapterSearchEngineTest {

    @Test
    public void foldsArabicAndPersianKafYaAndFindsEveryHitOnThePage() {
        String page = "یک كتابي خوب و یک کتابی دیگر";
        ChapterSearchEngine engine = new ChapterSearchEngine(null);
        engine.fixKafYa = true;
        SearchPageResult result = engine.search(2, 5, page, "کتابی");
        assertEquals(2, result.getCount());
        int arabic = page.indexOf("كتابي"), persian = page.indexOf("کتابی");
        assertEquals(Arrays.asList(arabic, persian), result.getStartIndices());
        // Each end index is the start plus 5, the query's length, because each folded letter is
        // still a single character.
        assertEquals(Arrays.asList(arabic + 5, persian + 5), result.getEndIndices());
        assertTrue(result.getSnippet().contains("<font color='red'>كتابي</font>"));
        assertTrue(result.getSnippet().contains("<font color='red'>کتابی</font>"));

        engine.fixKafYa = false;
        assertEquals(Arrays.asList(persian), engine.search(2, 5, page, "کتابی").getStartIndices());
        assertNull(engine.search(2, 5, page, "زرافه"));
    }

    @Test
    public void countsOnlyTheTagsInsideEachHitOfAPageWithInlineTags() {
        // "کتا" breaks off at the second "ک", where a hit starts; the next hit holds a tag
        String page = "کت<i>ا</i>کتاب و کت<b>اب</b>";
        SearchPageResult result = new ChapterSearchEngine(null).search(0, 0, page, "کتاب");
        int first = page.indexOf("کتاب"), second = page.indexOf("کت<b>");
        assertEquals(Arrays.asList(first, second), result.getStartIndices());
        // Each word is the page's own text for that hit, tags included, so the second word keeps
        // its <b> tag.
        assertEquals(Arrays.asList("کتاب", "کت<b>اب"), result.words);
    }
}
