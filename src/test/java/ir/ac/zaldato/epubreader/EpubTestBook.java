package ir.ac.zaldato.epubreader;

import android.content.Context;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import ir.misalia.tools.aes.CryptoUtils;
import nl.siegmann.epublib.domain.Book;
import nl.siegmann.epublib.domain.Resource;
import nl.siegmann.epublib.epub.EpubWriter;

/**
 * A small Persian book for the reader's tests, written encrypted where the store puts it:
 * filesDir/userId/books/productId/book.epub. Its spine is a title page with a Latin foreword (a
 * Burmese word in each paragraph, which the reader's fonts lack) and
 * three chapters (the table of contents names the three chapters); chapter 1 (spine index 1)
 * starts with a 60x40 picture, chapter 2 with a 40x1000 one, taller than the page. Each section
 * has a page marker (U+FFFD and its number, 1 to 4) in a comment before its head, where the
 * WebView reader's search file cuts the book's text. Every paragraph holds "کتاب"; the last
 * paragraph of chapter 3 spells it with the Arabic kaf and yeh ("كتابي").
 */
public class EpubTestBook {

    public static final String TITLE = "کتاب آزمایشی";

    public static void write(Context ctx, long userId, long productId) throws Exception {
        Book book = new Book();
        book.getMetadata().addTitle(TITLE);
        book.getMetadata().setLanguage("fa");
        BufferedImage image = new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        book.getResources().add(new Resource(png.toByteArray(), "images/pic.png"));
        png.reset();
        ImageIO.write(new BufferedImage(40, 1000, BufferedImage.TYPE_INT_RGB), "png", png);
        book.getResources().add(new Resource(png.toByteArray(), "images/tall.png"));
        StringBuilder foreword = new StringBuilder("<h1>" + TITLE + "</h1>");
        for (int p = 1; p <= 12; p++)
            foreword.append("<p>Foreword paragraph ").append(p)
                    .append(": this Latin text (with a word of Burmese, မြန်မာ, which the fonts lack) fills a few lines of the title page to test its pagination.</p>");
        Resource titlePage = html("text/title.xhtml", 1, foreword.toString());
        book.getResources().add(titlePage);
        book.getSpine().addResource(titlePage);
        for (int c = 1; c <= 3; c++) {
            StringBuilder body = new StringBuilder("<h1>فصل " + c + "</h1>");
            if (c < 3)
                body.append("<p><img src=\"../images/" + (c == 1 ? "pic" : "tall") + ".png\"/></p>");
            for (int p = 1; p <= 40; p++)
                body.append("<p>پاراگراف ").append(p).append(" از فصل ").append(c)
                        .append(" این کتاب متنی برای آزمودن صفحه بندی خواننده دارد و چند سطر را پر می کند.</p>");
            if (c == 3)
                body.append("<p>پایان كتابي با حروف عربی.</p>");
            book.addSection("فصل " + c, html("text/ch" + c + ".xhtml", c + 1, body.toString()));
        }
        ByteArrayOutputStream epub = new ByteArrayOutputStream();
        new EpubWriter().write(book, epub);
        File file = new File(ctx.getFilesDir(), userId + "/books/" + productId + "/book.epub");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(CryptoUtils.encrypt(null, null, epub.toByteArray()));
        }
    }

    private static Resource html(String href, int page, String body) {
        String html = "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<!--\uFFFD" + page + "--><head><title>t</title></head><body>" + body + "</body></html>";
        return new Resource(html.getBytes(java.nio.charset.StandardCharsets.UTF_8), href);
    }
}
