/*
 * Cache directory paths built once, at class load, from the app's root path; the text path ends
 * with a slash and the epub path does not.
 */
package ir.ac.zaldato.epubreader.model;

public class Constant {
    public static final String SUFFIX_ZIP = ".zip";
    public static String PATH_DATA = FileUtils.createRootPath(AppUtils.getAppContext()) + "/cache";
    public static String PATH_TXT = PATH_DATA + "/book/";
    public static String PATH_EPUB = PATH_DATA + "/epub";
}
