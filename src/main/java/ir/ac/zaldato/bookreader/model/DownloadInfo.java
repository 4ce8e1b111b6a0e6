/*
 * Persists one downloaded attachment record as a database row through the Model base class, with
 * onCreate building the table whose columns mirror the DbField fields. The stored guid plus the
 * extension of fileName name the local file inside the attachment directory, and every path, URI
 * and completion check is derived from that one name. Rows are found by fileId or by url through
 * first() with SQL text built from the values. isCompleted compares the on-disk length with the
 * stored fileSize, which updateFileSize rewrites by url. openFile passes the file to another app
 * through a FileProvider content URI with read permission.
 */
package ir.ac.zaldato.bookreader.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import ir.ac.zaldato.bookreader.Application;
import ir.ac.zaldato.bookreader.model.database.DbField;
import ir.ac.zaldato.bookreader.model.database.Model;
import ir.ac.zaldato.bookreader.model.database.database;
import ir.ac.zaldato.bookreader.tools.MToast;
import ir.misalia.tools.MLog;

import java.io.File;
import java.util.List;

public class DownloadInfo extends Model<DownloadInfo> {
    public static final String ATTACH_DIR = "atch"; // directory name for attachments
    @DbField(IsKey = true)
    public int id;
    @DbField
    public String fileName;
    @DbField
    public String url;
    @DbField
    public int fileSize;
    @DbField
    public int productId;
    @DbField
    public int fileId;
    @DbField
    public int type;
    @DbField
    public String guid;
    @DbField
    public int downloadId;
    /**
     * Carries no DbField annotation, so it has no column in the table onCreate builds and lives
     * only in memory.
     */
    public int state;

    public DownloadInfo(database dbHelper) {
        super(dbHelper);
    }

    @Override
    public void onCreate() {
        // The id column autoincrements, so new rows get their key from the database; type is
        // bracketed as a quoted column name.
        String Query = "create table [" + tableName
                + "] (id integer primary key autoincrement, "
                + "fileName text"
                + ", url text"
                + ", fileSize number"
                + ", productId integer"
                + ",fileId integer"
                + ",[type] integer"
                + ",guid text"
                + ",downloadId integer"
                + ")";
        getDbHelper().execSQL(Query);
    }

    @Override
    public void onUpgrade(int oldVersion, int currentVersion) {

    }

    public DownloadInfo findByFileId(int fileId) {
        // The int is concatenated straight into the where clause, so no quoting is needed.
        return this.first("fileId = " + fileId, "");
    }

    public DownloadInfo findByUrl(String attachmentUrl) {
        List<DownloadInfo> downloadInfos;
        // Every row is loaded only so its fields can be logged; the loop does not affect the
        // returned row.
        downloadInfos = this.loadAll();
        MLog.d("all count: " + downloadInfos.size());
        for (DownloadInfo inf: downloadInfos) {
            MLog.d("details for id: " + inf.id);
            MLog.d("--- url: " + inf.url);
            MLog.d("--- fileName: " + inf.fileName);
            MLog.d("--- productId: " + inf.productId);
            MLog.d("--- type: " + inf.type);
            MLog.d("--- guid: " + inf.guid);
            MLog.d("--- downloadId: " + inf.downloadId);
            MLog.d("--- fileSize: " + inf.fileSize);
        }
        // quotes are doubled so the url stays inside the SQL string literal
        String escapedUrl = attachmentUrl == null ? null : attachmentUrl.replace("'", "''");
        // COLLATE NOCASE makes the match case-insensitive, so a stored url differing only in
        // letter case is still found.
        return this.first("url = '" + escapedUrl + "' COLLATE NOCASE", "");
    }

    public boolean fileExists() {
        File fi = getFile();
        // A directory sitting on the file's path is removed first, so the final exists() reports a
        // real file; File.delete only removes an empty directory.
        if(fi.exists() && fi.isDirectory()) {
            fi.delete();
        }
        return fi.exists();
    }

    public String getDirectoryPath() {
        // The trailing slash lets getFile append the guid directly, e.g. EPUB_DIR "/x" gives
        // "/x/atch/".
        return Application.getEPUB_DIR() + "/" + ATTACH_DIR + "/";
    }


    public Uri getDestUri() {
        File destinationFileDirectory = new File(getDirectoryPath());
        //noinspection ResultOfMethodCallIgnored
        destinationFileDirectory.mkdirs(); // create the directories if they don't exist yet
        File destinationFile = getFile();
        return Uri.fromFile(destinationFile);
    }

    /**
     * this Uri use for reading by third party apps
     * @return uri for other apps
     */
    public Uri getContentUri() {
        File destinationFileDirectory = new File(getDirectoryPath());
        //noinspection ResultOfMethodCallIgnored
        destinationFileDirectory.mkdirs(); // create the directories if they don't exist yet
        File destinationFile = getFile();
        // The authority must match a FileProvider declared in the manifest whose paths cover this
        // directory, or getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(getContext(), "ir.ac.zaldato.bookreader.provider", destinationFile);
    }

    public File getFile() {
        // Example: guid "a1" and fileName "notes.pdf" give ".../atch/a1.pdf"; a fileName with no
        // dot gives "a1." with a trailing dot.
        return new File(getDirectoryPath() + guid + "." + getExtension());
    }

    public boolean isCompleted() {
        File fi = getFile();
        // Complete only when the length equals fileSize exactly; a shorter partial file or a size
        // never updated counts as incomplete.
        if(fi.exists() && fi.length() == this.fileSize) {
            return true;
        }
        return false;
    }

    @Override
    public String toString() {
        String result = "";

        result += "url: " + this.url;
        result += (", fileName: " + this.fileName);
        result += (", productId: " + this.productId);
        result += (", fileId: " + this.fileId);
        result += (", guid: " + this.guid);
        result += (", fileSize: " + this.fileSize);
        result += (", type: " + this.type);
        result += (", downloadId: " + this.downloadId);

        return result;
    }

    public void updateFileSize(String url, long size) {
        // quotes are doubled so the url stays inside the SQL string literal
        String escapedUrl = url == null ? null : url.replace("'", "''");
        // Uses the literal table name DownloadInfo and matches url case-sensitively, unlike
        // findByUrl, updating every row with that url.
        getDbHelper().execSQL("update DownloadInfo set fileSize = " + size + " Where url = '" + escapedUrl + "'");
    }

    public String getExtension() {
        // The last dot wins: "book.tar.gz" yields "gz"; fileName must be non-null.
        int lastPointPosition = this.fileName.lastIndexOf('.');
        if (lastPointPosition >= 0) {
            return this.fileName.substring(lastPointPosition + 1);
        }
        return "";
    }

    public String getMimeType() {
        String extension = getExtension();
        if (extension != null) {
            // MimeTypeMap returns null for an unknown extension, which openFile checks before
            // setting the type.
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return "";
    }

    public void openFile(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);

            MLog.d("getDestUri(): " + getDestUri());
            MLog.d("getContentUri(): " + getContentUri());
            // setFlags replaces any earlier flags; the read-grant flag lets the receiving app open
            // the content URI.
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String mimeType = getMimeType();
            if(mimeType != null) {
                MLog.d("getMimeType(): " + mimeType);
            } else {
                MLog.d("getMimeType() is null");
            }
            if(mimeType != null && mimeType.length() > 0) {
                intent.setDataAndType(getContentUri(), mimeType);
            } else {
                // With no known MIME type only the data URI is set, leaving the receiving side to
                // resolve the type.
                intent.setData(getContentUri());
            }
            context.startActivity(intent);
        } catch(ActivityNotFoundException ex) {
            // Shown when no installed app can handle the intent; the Persian text says no app able
            // to open files of this extension was found.
            MToast.show(context, "نرم\u200cافزاری که بتواند فایل از نوع " + getExtension() + " را باز کند یافت نشد.", Toast.LENGTH_SHORT);
        }
    }
}
