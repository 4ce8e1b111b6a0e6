package ir.ac.zaldato.bookreader.tools.download;

/**
 * What DownloadFileThread fetches: the url, the folder (under external storage) and the file name.
 */
public class DownloadFileInfo {
    public String url;
    public String path;
    public String fileName;

    public DownloadFileInfo(String url, String path, String fileName) {
        this.url = url;
        this.path = path;
        this.fileName = fileName;
    }
}
