package ir.misalia.tools.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class FileUtils {

    /** The file's text, or null when there is no such file. */
    public static StringBuilder readFile(String filePath, String charsetName) {
        String text = readFile(new File(filePath), charsetName);
        return text == null ? null : new StringBuilder(text);
    }

    /** The file's text, or null when there is no such file. */
    public static String readFile(File file, String charsetName) {
        if (!file.isFile())
            return null;
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                bytes.write(buffer, 0, n);
            return bytes.toString(charsetName);
        } catch (IOException e) {
            throw new RuntimeException("Cannot read " + file, e);
        }
    }

    /** Writes the text as UTF-8 in place of the file's content; false when it cannot. */
    public static boolean writeFile(String filePath, String content) {
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(filePath), "UTF-8")) {
            writer.write(content);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
