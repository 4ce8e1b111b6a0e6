/*
 * Database record of a downloaded book, keyed by an autoincrement id and looked up by productId.
 * The cover and the book file sit in a per-product folder under the EPUB directory, the book named
 * "book." followed by fileTypeTitle. getFile builds that File once and caches it, so later changes
 * to productId or fileTypeTitle do not move it. deleteFile removes both the file on disk and the
 * row.
 */
package ir.ac.zaldato.bookreader.model;

import android.net.Uri;

import ir.ac.zaldato.bookreader.Application;
import ir.ac.zaldato.bookreader.model.database.DbField;
import ir.ac.zaldato.bookreader.model.database.Model;
import ir.ac.zaldato.bookreader.model.database.database;

import java.io.File;

public class DownloadedProduct extends Model<DownloadedProduct> {

    @DbField(IsKey = true)
    public int id;
    @DbField
    public long productId;
    @DbField
    public String title;
    @DbField
    public String authorsName;
    @DbField
    public String fileTypeTitle;
    /**
     * Not a DbField, so it is never stored; it only caches the result of getFile.
     */
    private File file;

    public DownloadedProduct(database dbHelper) {
        super(dbHelper);
    }

    public long getProductId() {
        return productId;
    }

    public int getId() {
        return id;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthorsName() {
        return authorsName;
    }

    public void setAuthorsName(String authorsName) {
        this.authorsName = authorsName;
    }

    public String getFileTypeTitle() {
        return fileTypeTitle;
    }

    public void setFileTypeTitle(String fileTypeTitle) {
        this.fileTypeTitle = fileTypeTitle;
    }

    public String getCoverImagePath() {
        // Example: productId 42 gives EPUB_DIR + "/42/cover.png".
        return Application.getEPUB_DIR() + "/" + productId + "/cover.png";
    }

    public Uri getCoverImageUri() {
        return Uri.parse(getCoverImagePath());
    }

    public File getFile() {
        if(this.file != null) {
            return this.file;
        }
        // Example: productId 42 and fileTypeTitle "epub" give EPUB_DIR + "/42/book.epub"; the
        // result is kept for every later call.
        this.file = new File(Application.getEPUB_DIR() + "/" + productId + "/book." + fileTypeTitle);
        return this.file;
    }

    public boolean isFileExists() {
        return getFile().exists();
    }

    public void deleteFile() {
        // The result of the file delete is ignored, so the row below is removed even when no file
        // was deleted.
        getFile().delete();
        // Removes the row by primary key, so id must be that of the loaded row.
        this.delete(this.id);
    }

    @Override
    public void onCreate() {
        // productId has no unique constraint, so duplicates can exist and getByProductId returns
        // just the first match.
        String Query = "create table [" + tableName
                + "] (id integer primary key autoincrement, "
                + "productId integer"
                + ",title text"
                + ", authorsName text"
                + ", fileTypeTitle text"
                + ")";
        getDbHelper().execSQL(Query);
    }

    @Override
    public void onUpgrade(int oldVersion, int currentVersion) {

    }

    public DownloadedProduct getByProductId(long productId) {
        return first("productId = " + productId, "");
    }

    @Override
    public String toString() {
        return "id: " + id
                + ", productId: " + productId
                + ", title: " + title
                + ", authorsName: " + authorsName
                + ", fileTypeTitle: " + fileTypeTitle ;
    }
}
