/*
 * Opens one user's book from an encrypted epub file under the app's files directory, parses it
 * with epublib and exposes its spine sections as Chapter objects. The constructor decrypts and
 * reads the book through init, works out the reading direction, copies TOC titles onto spine
 * resources and builds one Chapter per spine item. The WebView paths first unpack resources to
 * disk, then either inject the cached assets into one section (GetPageHtml) or merge the first
 * sections with their stylesheets (getBookHtml). chapterIndex is navigation state shared by the
 * chapter-walking methods, and pageCount caches the sum of the pages of all chapters.
 */
package ir.ac.zaldato.epubreader.tools;

import ir.ac.zaldato.epubreader.epub.BookMixAToc;
import ir.ac.zaldato.epubreader.model.AppUtils;
import ir.ac.zaldato.epubreader.model.EpubConfig;
import ir.ac.zaldato.epubreader.model.Highlight;
import ir.misalia.tools.MLog;
import ir.misalia.tools.aes.CryptoUtils;
import ir.misalia.tools.utils.FileUtils;
import ir.misalia.tools.utils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.domain.Spine;
import nl.siegmann.epublib.domain.SpineReference;
import nl.siegmann.epublib.domain.TOCReference;
import nl.siegmann.epublib.epub.EpubReader;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class EpubInfo
{
    public String name;
    public Chapter[] chapters;
    public Book book;

    /**
     * One slot per spine section; GetPageHtml returns a filled slot as a ready page.
     */
    public String[] chaptersHtml= null;

    public String css;
    public EpubCache cache;

    /**
     * Starts at the second spine section; the increase and decrease methods don't check bounds.
     */
    public int chapterIndex = 1;

    /**
     * -1 means not yet counted, as set by getPageCount and resetPageCount.
     */
    private int pageCount = -1;

    private String direction;

    private List<BookMixAToc.mixToc.Chapters> mTableOfContent = new ArrayList<>();

    private List<SpineReference> mSpineReferences;
    private ArrayList<TOCReference> mTocReferences;
    private long userId;
    private EpubConfig config;

    public EpubConfig getConfig()
    {
        return config;
    }

    public void setConfig(EpubConfig config)
    {
        this.config = config;
    }

    /**
     * init must run before anything else because every later step reads book. The spine and TOC
     * references are captured before setSpineReferenceTitle, which needs both.
     */
    public EpubInfo(String name, long userId, EpubConfig config) {
        this.name = name;
        this.userId = userId;
        init();
        if (book == null)
            throw new IllegalStateException("Cannot read " + getEpubPath());
        this.config = config;
        try {
            String spine = new String(book.getOpfResource().getData());
            // An explicit rtl or ltr in the OPF text wins; a missing or "default" value falls back
            // to the book's language, so "fa" gives rtl and "en" gives ltr.
            Pattern directionPattern = Pattern.compile("page-progression-direction=\"(rtl|ltr|default)\"", Pattern.CASE_INSENSITIVE);
            Matcher directionPatternMatcher = directionPattern.matcher(spine);
            boolean matchFound = directionPatternMatcher.find();
            if(matchFound){
                direction = directionPatternMatcher.group().replace("page-progression-direction=\"", "").replace("\"", "");
            }
            if(direction == null||direction.equals("default")){
                String[] rtlLanguages = {"fa", "ar", "arc", "dv", "ha", "he", "khw", "ks", "ku", "ps", "ur", "yi"};
                direction = Arrays.asList(rtlLanguages).contains(book.getMetadata().getLanguage()) ? "rtl" : "ltr";
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        mTocReferences = (ArrayList<TOCReference>) book.getTableOfContents().getTocReferences();
        mSpineReferences = book.getSpine().getSpineReferences();

        setSpineReferenceTitle();

        Spine spine = book.getSpine();
        int count = spine.size();
        chaptersHtml = new String[count];
        chapters = new Chapter[count];
        for (int i = 0; i < count; i++) {
            Resource rs = spine.getResource(i);

            String path = getResourcePath(rs);
            chapters[i] = new Chapter(i, rs, path, this);
        }
    }

    public String getEpubDir() {
        // Each book lives in its own folder under the user id, e.g. files/42/books/<name>; the
        // epub and the unpacked files both sit below it.
        return AppUtils.getAppContext().getFilesDir().getAbsolutePath() +"/"+userId+"/books/" + name;
    }

    public String getEpubPath() {
        return getEpubDir() + "/book.epub";
    }

    public String getEpubFilesPath() {
        return getEpubDir() + "/files/";
    }

    public String getSearchFilePath() {
        return getEpubFilesPath() + "se";
    }

    /**
     * Reads the whole file into memory, decrypts it and parses the result. A missing file or any
     * error leaves book null.
     */
    private void init() {
        try {
            File file = new File(getEpubPath());
            if (file.exists()) {
                try (FileInputStream in = new FileInputStream(file)) {
                    int len = (int) file.length();
                    byte[] buff = new byte[len];
                    in.read(buff);
                    in.close();
                    buff = CryptoUtils.decrypt(null, null, buff);
                    ByteArrayInputStream bais = new ByteArrayInputStream(buff);
                    EpubReader epubReader = new EpubReader();
                    book = epubReader.readEpub(bais);
                } catch (Exception ex) {
                    // an unreadable book leaves book unset, and the constructor throws
                    MLog.e("خطا: ", ex);
                }
            }
        } catch (Exception ex) {
            MLog.e("خطا: ", ex);
        }
    }

    /**
     * Writes each of the book's files (sections, styles, pictures) that is not there yet where
     * getResourcePath puts it, under getEpubFilesPath(): the WebView reader's pages are read from
     * there and their pictures found through the page's base URL; the search file goes there too.
     * Only the WebView reader's paths (GetPageHtml, getBookHtml) unpack them; the TextView reader
     * reads the book from memory.
     */
    private void unpackFiles() {
        for (Resource res : book.getResources().getAll()) {
            File file = new File(getResourcePath(res));
            // An existing file is never rewritten, so repeated calls only write resources that are
            // still absent.
            if (file.exists())
                continue;
            file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(res.getData());
            } catch (IOException e) {
                MLog.e(e);
            }
        }
    }

    public int getSectionCount() {
        return book.getSpine().size();
    }

    public Resource getResource(int pos) {
        return book.getSpine().getResource(pos);
    }

    /**
     * Matches hrefs exactly, returns the first match and returns null when none matches.
     */
    public Resource getResource(String id) {
        for (Resource x : book.getResources().getAll())
            if (x.getHref().equals(id))
                return x;
        return null;
    }

    /**
     * Hrefs are relative to the OPF's folder: with the OPF at "OEBPS/content.opf",
     * "Text/ch1.xhtml" maps to files/OEBPS/Text/ch1.xhtml.
     */
    public String getResourcePath(Resource res) {
        String pageURL = fixUrl(book.getOpfResource().getHref(), res.getHref());
        return getEpubFilesPath() + pageURL;
    }

    public String getResourcePath(int pos) {
        String pageURL = fixUrl(book.getOpfResource().getHref(), book.getSpine().getResource(pos).getHref());
        return getEpubFilesPath() + pageURL;
    }

    public String getResourcePath(String url) {
        String pageURL = fixUrl(book.getOpfResource().getHref(), url);
        return getEpubFilesPath() + pageURL;
    }

    /**
     * cache must be assigned before the first call that misses chaptersHtml, because the injected
     * style and scripts come from it.
     */
    public String GetPageHtml(int position) {

        if (chaptersHtml != null && chaptersHtml.length > position && chaptersHtml[position] != null)
        {
            return chaptersHtml[position];
        }
        else
        {
            String realHtml= null;

            unpackFiles();
            StringBuilder page = FileUtils.readFile(getResourcePath(position), "utf-8");
            realHtml = page.toString();

            // String.replace inserts the viewport, style and scripts before every "</head>", and
            // SECTION_INDEX tells the page scripts which section this is.
            realHtml =realHtml.replace("</head>","<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, minimum-scale=1'/><style>" + this.cache.get("style.css") + "</style><script> SECTION_INDEX = "+position +";\n" + this.cache.get("script.js") + " \n " + this.cache.get("search.js") + "</script>" +"</head>");


            if(getConfig() != null){
                    // The config style goes just inside each body tag, so it follows the head
                    // styles and wins when two rules are equally specific.
                    realHtml =realHtml.replaceAll("(<body[^>]*>)", "$1 <div id='_custom_style_'><style>"+getConfig().getStyle()+"</style></div>");
            }

            realHtml = realHtml.replace("<html", "<html dir='rtl'");
            // Also saves the finished page as ep<position>.html in the files directory.
            FileUtils.writeFile(getEpubFilesPath() + "ep" + position + ".html", realHtml);
            return realHtml;
        }
    }

    /**
     * Builds one right-to-left document from the first three spine sections, with each body
     * wrapped in a __page div, and collects their distinct stylesheet URLs. The CSS it reads is
     * inlined before </head>, and the same text is written to both xd.html and epubFinalFile.html.
     */
    public String getBookHtml() {
        unpackFiles();
        File finalFile = new File(getEpubFilesPath() + "/epubFinalFile.html");

        StringBuilder result = new StringBuilder();
        Spine pages = book.getSpine();
        int count = pages.size();



        result.append("<!DOCTYPE html>");
        result.append("<html dir='rtl'><head>");
        result.append("<meta http-equiv='Content-Type' content='text/html; charset=utf-8'/>");
        result.append("<meta name='viewport' content='width=device-width, initial-scale=1, maximum-scale=1, minimum-scale=1'/>");
        result.append("<meta content='text/html; charset=utf-8' http-equiv='Content-Type' />");
        result.append("<link href='file:///android_asset/style.css' rel='stylesheet' type='text/css' />");
        result.append("</head>");

        result.append("<body dir='rtl' style='font-size: 20px'  data-cnt='"+count+"'>");

        List<String> included_css = new ArrayList<>();
        List<String> included_js = new ArrayList<>();
        List<String> included_css_urls = new ArrayList<>();
        // only the first three sections are merged
        for (int i = 0; i < Math.min(3, count); i++) {
            Resource pag = pages.getResource(i);
            pag.getTitle();
            String pageURL = getResourcePath(pag);



            StringBuilder page = FileUtils.readFile(pageURL, "utf-8");

            Document doc = Jsoup.parse(page.toString(), "file://" + pageURL);

            Elements csses = doc.select("link[href]");
            Elements jses = doc.select("script[src]");

            for (Element css : csses) {
                String url = css.absUrl("href");

                String newV = "<link href='" + url + "' rel='stylesheet' type='text/css' />";
                // Duplicates are found by the full link tag, so a stylesheet shared by several
                // sections is read once.
                if (!included_css.contains(newV)) {
                    included_css_urls.add(url);
                    included_css.add(newV);
                }
            }

            for (Element js : jses) {
                String url = js.absUrl("src").toLowerCase().trim();

                String newV = "<script src='" + url + "'><script>";
                if (!included_js.contains(newV)) {
                    included_js.add(newV);
                }
            }

            Element body = doc.body();
            // Rewrites image and SVG references to absolute file URLs so they still resolve from
            // the merged file's location.
            Elements nodes = doc.body().select("[src],[xlink:href]");
            for (Element node : nodes) {
                node.attr("src", node.absUrl("src"));
                node.attr("xlink:href", node.absUrl("xlink:href"));
            }

            result.append("<div class='__page'>");
            result.append(body.html());
            result.append("</div>");
        }

        this.css = "";
        for (String urlCss : included_css_urls) {
            String u = urlCss;
            if (u.startsWith("file://")) u = u.substring(7);
            // Only stylesheets whose canonical path lies under the files directory are inlined;
            // others are skipped.
            if (!isInsideFilesDir(u)) continue;

            StringBuilder css = FileUtils.readFile(u, "utf-8");
            if (css != null)
                this.css += css.toString() + "\n";
        }
        result.append("<script src='file:///android_asset/script.js'></script>");
        result.append("<script src='file:///android_asset/search.js'></script>");
        result.append("</body></html>");

        String res = result.toString().replace("</head>", "\n<style>\n" + this.css + "</style>\n</head>\n");

        FileUtils.writeFile(getEpubFilesPath() + "xd.html", res);
        FileUtils.writeFile(finalFile.getAbsolutePath(), res);
        return res;
    }

    public boolean isSearchFileExists() {
        File file = new File(getSearchFilePath());
        return file.exists() && file.isFile();
    }

    /**
     * First drops the file name from absoluteURL, then drops one folder for each leading "../":
     * "OPS/book/content.opf" with "../img/a.png" gives "OPS/img/a.png". The pos > 0 checks keep a
     * path that has no further '/' whole.
     */
    private String fixUrl(String absoluteURL, String relativeURL) {
        int pos = absoluteURL.lastIndexOf('/');
        if (pos > 0)
            absoluteURL = absoluteURL.substring(0, pos);
        while (relativeURL.startsWith("../")) {
            relativeURL = relativeURL.substring(3);
            pos = absoluteURL.lastIndexOf('/');
            if (pos > 0)
                absoluteURL = absoluteURL.substring(0, pos);
        }

        return normalizePath(absoluteURL + "/" + relativeURL);
    }

    /**
     * Any ".." segments left inside the path pop the previous segment, or do nothing when none
     * remain, and "." segments are dropped: "a/b/../c/./d" gives "a/c/d". The -1 limit keeps empty
     * segments, so doubled and trailing slashes survive.
     */
    private String normalizePath(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/", -1)) {
            if (part.equals("..")) {
                if (!parts.isEmpty()) parts.remove(parts.size() - 1);
            } else if (!part.equals(".")) {
                parts.add(part);
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append(parts.get(i));
        }
        return sb.toString();
    }

    /**
     * Canonical paths resolve ".." and links before the comparison, and the added separator means
     * the directory itself doesn't count as inside it. An I/O error counts as outside.
     */
    private boolean isInsideFilesDir(String path) {
        try {
            String base = new File(getEpubFilesPath()).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Each spine resource gets the title of the first TOC entry whose href matches it ignoring
     * case. Every non-matching entry seen before a match sets the title to "", so an unmatched
     * resource ends with "", and an empty TOC leaves titles untouched.
     */
    private void setSpineReferenceTitle() {

        int srSize = mSpineReferences.size();
        int trSize = mTocReferences.size();

        for (int j = 0; j < srSize; j++) {
            String sr_href = mSpineReferences.get(j).getResource().getHref();
            for (int i = 0; i < trSize; i++) {
                if (mTocReferences.get(i).getResource() != null && mTocReferences.get(i).getResource().getHref().equalsIgnoreCase(sr_href)) {
                    mSpineReferences.get(j).getResource().setTitle(mTocReferences.get(i).getTitle());
                    break;
                }
                mSpineReferences.get(j).getResource().setTitle("");
            }
        }

        // Only entries directly in mTocReferences are added, without descending into children, and
        // entries with no resource are skipped.
        for (int i = 0; i < trSize; i++) {
            Resource resource = mTocReferences.get(i).getResource();
            if (resource != null)
                mTableOfContent.add(new BookMixAToc.mixToc.Chapters(resource.getTitle(), resource.getHref()));
        }
    }

    /**
     * The written file starts with the total page count on its first line. After it comes the text
     * of all chapters with tags stripped and each whitespace run reduced to one space, with page
     * entries placed where the markers were. Each page entry is a newline, the chapter index
     * padded to 3 digits and the page number padded to 5.
     */
    public void createSearchFileIfNotExists() {
        if (isSearchFileExists())
            return;
        getSectionCount();
        int count = 0;
        StringBuilder sb = new StringBuilder();
        int i;
        for (Chapter chapter : chapters) {
            char c;
            boolean emit = true;
            boolean pendingSpace = false;
            String txt = chapter.getHtml();
            int len = txt.length();
            for (i = 0; i < len; i++) {
                c = txt.charAt(i);
                // Any text between '<' and '>' is dropped, so whitespace inside tags never
                // produces a space.
                if (c == '<') {
                    emit = false;
                } else if (c == '>') {
                    emit = true;
                } else if (c == '\uFFFD') {
                    // page marker followed by the page number digits
                    String digits = "";
                    for (i++; i < len; i++) {
                        if (txt.charAt(i) <= '9' && txt.charAt(i) >= '0') {
                            digits += txt.charAt(i);
                        } else {
                            break;
                        }
                    }
                    int pageNumber = count;
                    if (digits.length() > 0) pageNumber = Integer.parseInt(digits);
                    // Steps back so that the outer loop's i++ lands on the first non-digit char
                    // after the marker.
                    i -= 1;
                    while (count < pageNumber) {
                        count++;
                        sb.append('\n');
                        sb.append(StringUtils.leftPad("" + chapter.getIndex(), 3, "0"));
                        sb.append(StringUtils.leftPad("" + count, 5, "0"));
                    }
                } else if (emit) {
                    if (c == '\r' || c == '\n' || c == ' ' || c == '\t') {
                        pendingSpace = true;
                    } else {
                        // A whitespace run becomes a single space, and only in front of the next
                        // visible char, so whitespace at the end of a chapter adds nothing.
                        if (pendingSpace) {
                            pendingSpace = false;
                            sb.append(' ');
                            sb.append(c);
                        } else {
                            sb.append(c);
                        }
                    }
                }
            }
        }
        sb.insert(0, count + "\n");
        FileUtils.writeFile(getSearchFilePath(), sb.toString());
    }

    /**
     * Returns 0 without caching while any chapter is still paginating; once all have finished, the
     * sum is cached until resetPageCount.
     */
    public int getPageCount()
    {
        if (pageCount == -1)
        {
            int c = 0;
            for (Chapter chapter: chapters)
            {
                if (!chapter.isPaginatingFinished())
                {
                    pageCount = -1;
                    return  0;
                }
                c += chapter.getPages().size();
            }
            pageCount = c;
        }

        return pageCount;
    }

    public void resetPageCount()
    {
        pageCount=-1;
    }

    public Chapter getCurrentChapter()
    {
        return chapters[chapterIndex];
    }

    public boolean hasNextChapter()
    {
        return chapterIndex + 1 < chapters.length;
    }

    public boolean hasPreviousChapter()
    {
        return chapterIndex - 1 >= 0;
    }

    public void increaseChapterIndex()
    {
        chapterIndex++;
    }

    public void decreaseChapterIndex()
    {
        chapterIndex--;
    }

    public Chapter getNextChapter()
    {
        if (!hasNextChapter())
            return null;
        return  chapters[chapterIndex + 1];
    }

    public Chapter getPreviousChapter()
    {
        if (!hasPreviousChapter())
            return null;
        return  chapters[chapterIndex -1 ];
    }

    public Chapter getChapter(int index)
    {
        return chapters[index];
    }

    /**
     * Returns the first chapter whose path contains name anywhere, so "ch1" can match a path
     * ending in "ch10.xhtml" if that chapter comes first.
     */
    public Chapter getChapter(String name)
    {
        for (Chapter mChapter : chapters) {
                if (mChapter.getPath().contains(name)) {
                    return mChapter;
                }
        }
        return null;
    }

    /**
     * Indexes outside the chapters count as paginated.
     */
    public boolean isChapterPaginated(int index)
    {
        if (index < 0 || index >= chapters.length)
        {
            return true;
        }

        else
        {
            return getChapter(index).isPaginatingFinished();
        }

    }

    public String getDirection()
    {
        return this.direction;
    }

    /**
     * Merges the non-null highlight lists of all chapters into a new list sorted by Highlight's
     * natural order.
     */
    public List<Highlight> getHighlights()
    {
        List<Highlight> result = new ArrayList<>();
        for (Chapter chapter: chapters)
        {
            if(chapter.getHighlights() != null){
                result.addAll(chapter.getHighlights());
            }
        }
        Collections.sort(result );
        return result;
    }
    public void resetHighlights(){
        for (Chapter chapter: chapters)
        {
          chapter.resetHighlight();
        }
    }

    /**
     * Returns the stored list itself, so changes made by the caller show up in later calls.
     */
    public List<BookMixAToc.mixToc.Chapters> getTableOfContent() {
        return mTableOfContent;
    }
}
