/*
 * Opens a PDF book for one user. The book name and user id come from the launching intent and are
 * turned into a file under the app's private storage. The file is handed to the PDFView only if
 * its canonical path stays inside that user's books directory.
 */
package com.github.barteksc.pdfviewer.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.github.barteksc.pdfviewer.R;
import com.github.barteksc.pdfviewer.imota.PDFView;

import java.io.File;
import java.io.IOException;

public class PdfViewerActivity extends Activity {

    public static final String EXTRA_BOOKNAME = " com.github.barteksc.pdfviewer.activity.BOOKNAME";
    public static final String EXTRA_USERID = " com.github.barteksc.pdfviewer.activity.USERID";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pdf_viewer);
        Intent intent = getIntent();
        String bookName = intent.getStringExtra(EXTRA_BOOKNAME);
        long userId = intent.getLongExtra(EXTRA_USERID, 0);
        PDFView pdfView = findViewById(R.id.pdfView);
        // Both paths hang off the same filesDir/userId root, so the check below compares the book
        // file against that user's books folder; a missing user id gives the folder for id 0.
        File booksDir = new File(getFilesDir().getAbsolutePath() + "/" + userId + "/books");
        File file = new File(getFilesDir().getAbsolutePath() + "/" + userId + "/books/" + bookName + "/book.pdf");
        // A book name containing segments such as ".." can resolve outside the books folder. In
        // that case the activity returns and leaves the viewer with no file.
        if (!isInsideDir(booksDir, file)) {
            return;
        }
        pdfView.setBookFile(file);
    }

    /**
     * Both paths are resolved with getCanonicalPath, which collapses relative segments before the
     * prefix is compared. Any IOException while resolving counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            // The trailing separator stops a sibling from matching by prefix: "/x/books2/a" starts
            // with "/x/books" but not with "/x/books/".
            String dirPath = dir.getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }
}
