package ir.ac.zaldato.epubreader.epub;

/**
 * Table of contents of a book: EpubInfo fills a list of mixToc.Chapters, one per TOC reference,
 * with its title and the href of its resource.
 */
public class BookMixAToc {

    public static class mixToc {

        public static class Chapters {
            public String title;
            public String link;

            public Chapters(String title, String link) {
                this.title = title;
                this.link = link;
            }
        }
    }
}
