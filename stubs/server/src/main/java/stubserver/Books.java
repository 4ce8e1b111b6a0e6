/*
 * Stand-in for the store's server: makes the sample files it serves at start, from store.json.
 * EPUB (a zip with toc.ncx, a cover page with the cover picture, then chapters and a picture,
 * each section with a page marker),
 * PDF (Helvetica text pages, written by hand), placeholder PNG covers (a solid colour with the
 * product id) and a zip of one text file; nothing binary is committed.
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

final class Books {
    private static final String[] DIGITS = {"111101101101111", "010110010010111", "111001111100111",
            "111001111001111", "101101111001001", "111100111001111", "111100111101111", "111001001001001",
            "111101111101111", "111101111001111"};

    /**
     * Opens the comment, put before each section's head, that holds its page marker: U+FFFD and
     * the number of the page the section starts (the cover 1, chapter i page i + 1), where the
     * WebView reader's search file (EpubInfo.createSearchFileIfNotExists) cuts the book's text.
     * Neither reader shows it.
     */
    private static final String PAGE_MARK = "<!--\uFFFD";

    /** A solid placeholder picture of the given size with the number drawn in white blocks. */
    static byte[] png(long id, int w, int h) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        int back = Color.HSBtoRGB((id * 0.23f) % 1f, 0.5f, 0.7f);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) img.setRGB(x, y, back);
        String text = Long.toString(id);
        int scale = Math.max(1, Math.min(w / (text.length() * 4 + 1), h / 10));
        int x0 = (w - (text.length() * 4 - 1) * scale) / 2, y0 = (h - 5 * scale) / 2;
        for (int d = 0; d < text.length(); d++) {
            String glyph = DIGITS[text.charAt(d) - '0'];
            for (int k = 0; k < 15; k++) {
                if (glyph.charAt(k) != '1') continue;
                int px = x0 + (d * 4 + k % 3) * scale, py = y0 + (k / 3) * scale;
                for (int y = py; y < py + scale; y++) for (int x = px; x < px + scale; x++) img.setRGB(x, y, 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] epub(Map<String, Object> p, String author, List<Map<String, Object>> chapters) throws IOException {
        String title = esc((String) p.get("Title")), uid = "urn:stub-book:" + p.get("Id");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            byte[] mime = "application/epub+zip".getBytes(StandardCharsets.US_ASCII);
            ZipEntry e = new ZipEntry("mimetype");
            e.setMethod(ZipEntry.STORED);
            e.setSize(mime.length);
            CRC32 crc = new CRC32();
            crc.update(mime);
            e.setCrc(crc.getValue());
            z.putNextEntry(e);
            z.write(mime);
            put(z, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>");
            StringBuilder manifest = new StringBuilder(), spine = new StringBuilder("<itemref idref=\"cover-page\"/>"), nav = new StringBuilder();
            put(z, "OEBPS/cover.xhtml", "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"fa\" dir=\"rtl\">" + PAGE_MARK + 1 + "--><head><title>"
                    + title + "</title></head><body><p><img src=\"images/cover.png\" alt=\"" + title + "\"/></p></body></html>");
            for (int i = 1; i <= chapters.size(); i++) {
                Map<String, Object> c = chapters.get(i - 1);
                String name = "chapter" + i + ".xhtml", head = esc((String) c.get("title"));
                manifest.append("<item id=\"ch").append(i).append("\" href=\"").append(name).append("\" media-type=\"application/xhtml+xml\"/>");
                spine.append("<itemref idref=\"ch").append(i).append("\"/>");
                nav.append("<navPoint id=\"np").append(i).append("\" playOrder=\"").append(i).append("\"><navLabel><text>")
                        .append(head).append("</text></navLabel><content src=\"").append(name).append("\"/></navPoint>");
                put(z, "OEBPS/" + name, "<?xml version=\"1.0\" encoding=\"utf-8\"?><html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"fa\" dir=\"rtl\">" + PAGE_MARK + (i + 1) + "--><head><title>"
                        + head + "</title></head><body><h1>" + head + "</h1><p>" + esc((String) c.get("fa")) + "</p><h2 dir=\"ltr\">"
                        + esc((String) c.get("titleEn")) + "</h2><p dir=\"ltr\" lang=\"en\">" + esc((String) c.get("en")) + "</p>"
                        + (Boolean.TRUE.equals(c.get("picture")) ? "<p><img src=\"images/picture.png\" alt=\"picture\"/></p>" : "")
                        + "</body></html>");
            }
            put(z, "OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"utf-8\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"bookid\">"
                    + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>" + title + "</dc:title><dc:creator>" + esc(author)
                    + "</dc:creator><dc:language>fa</dc:language><dc:identifier id=\"bookid\">" + uid + "</dc:identifier><meta name=\"cover\" content=\"cover\"/></metadata>"
                    + "<manifest><item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
                    + "<item id=\"cover-page\" href=\"cover.xhtml\" media-type=\"application/xhtml+xml\"/><item id=\"cover\" href=\"images/cover.png\" media-type=\"image/png\"/>" + manifest
                    + "<item id=\"picture\" href=\"images/picture.png\" media-type=\"image/png\"/></manifest><spine toc=\"ncx\">" + spine + "</spine></package>");
            put(z, "OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"utf-8\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><head><meta name=\"dtb:uid\" content=\""
                    + uid + "\"/></head><docTitle><text>" + title + "</text></docTitle><navMap>" + nav + "</navMap></ncx>");
            z.putNextEntry(new ZipEntry("OEBPS/images/picture.png"));
            z.write(png(((Number) p.get("Id")).longValue(), 240, 160));
            z.putNextEntry(new ZipEntry("OEBPS/images/cover.png"));
            z.write(png(((Number) p.get("Id")).longValue(), 300, 420));
        }
        return out.toByteArray();
    }

    /** A zip holding one text file. */
    static byte[] zip(String name, String text) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream z = new ZipOutputStream(out)) {
            put(z, name, text);
        }
        return out.toByteArray();
    }

    private static void put(ZipOutputStream z, String name, String text) throws IOException {
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The English text of the book, one page per chapter after a title page. */
    static List<List<String>> pages(String titleEn, List<Map<String, Object>> chapters) {
        List<List<String>> pages = new ArrayList<>();
        pages.add(List.of(titleEn, "", "A sample book made for this project."));
        for (Map<String, Object> c : chapters) {
            List<String> lines = new ArrayList<>(List.of((String) c.get("titleEn"), ""));
            StringBuilder line = new StringBuilder();
            for (String word : ((String) c.get("en")).split(" ")) {
                if (line.length() + word.length() > 70) {
                    lines.add(line.toString().trim());
                    line.setLength(0);
                }
                line.append(word).append(' ');
            }
            lines.add(line.toString().trim());
            pages.add(lines);
        }
        return pages;
    }

    /** A plain PDF 1.4 whose pages hold the given lines of ASCII text in Helvetica. */
    static byte[] pdf(List<List<String>> pages) {
        List<String> objects = new ArrayList<>();
        StringBuilder kids = new StringBuilder();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        objects.add(null);
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (List<String> lines : pages) {
            StringBuilder text = new StringBuilder("BT /F1 14 Tf 18 TL 72 770 Td");
            for (String l : lines) text.append(" (").append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*");
            text.append(" ET");
            int page = objects.size() + 1;
            kids.append(page).append(" 0 R ");
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents " + (page + 1) + " 0 R >>");
            objects.add("<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream");
        }
        objects.set(1, "<< /Type /Pages /Kids [" + kids + "] /Count " + pages.size() + " >>");
        StringBuilder b = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int n = 0; n < objects.size(); n++) {
            offsets.add(b.length());
            b.append(n + 1).append(" 0 obj\n").append(objects.get(n)).append("\nendobj\n");
        }
        int xref = b.length();
        b.append("xref\n0 ").append(objects.size() + 1).append("\n0000000000 65535 f \n");
        for (int off : offsets) b.append(String.format("%010d 00000 n \n", off));
        b.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return b.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
