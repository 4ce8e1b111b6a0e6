/*
 * A download button, inflated from a layout, that shows a label and an icon and holds a URL and a
 * file name for download(). download() creates a folder named by the file name under the
 * application's EPUB directory and queues a resumable, high-priority request with
 * ThinDownloadManager to save the file as "f" inside it. When a saved PersonInfo is found, its
 * token is sent as header "t". The status callbacks have empty bodies, so progress and results are
 * not reflected in the button.
 */
package ir.ac.zaldato.bookreader.compound;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.thin.downloadmanager.DefaultRetryPolicy;
import com.thin.downloadmanager.DownloadRequest;
import com.thin.downloadmanager.DownloadStatusListenerV1;
import com.thin.downloadmanager.ThinDownloadManager;

import ir.ac.zaldato.bookreader.Application;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.misalia.tools.utils.ScreenUtils;

import java.io.File;

public class DownloadButton extends RelativeLayout {
    TextView ctr_title;
    ImageView ctr_icon;
    private String url;
    /**
     * setTitle and setImg write straight to the child views and never update this field or img, so
     * both stay at these defaults.
     */
    String title = "دانلود";
    private String fileName;
    @DrawableRes
    int img = R.drawable.ic_file_download;

    public DownloadButton(Context context) {
        super(context);
        init(null, 0);
    }

    public DownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public DownloadButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(attrs, defStyleAttr);
    }

    private void init(AttributeSet attrs, int defStyleAttr) {
        // Inflation must come before the findViewById calls that follow, or they return null.
        inflate(getContext(), R.layout.download_button, this);

        setBackgroundResource(R.drawable.buy_button_background);

        setMinimumWidth(ScreenUtils.dpToPxInt(140));

        ctr_title = (TextView) findViewById(R.id.downloadButton_text);
        ctr_icon = (ImageView) findViewById(R.id.downloadButton_icon);

        setTitle("دانلود");
        setImg(R.drawable.ic_file_download);
    }

    public void setUrl(String url) {
        this.url = url;
    }


    public String getUrl() {
        return url;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setTitle(String title) {
        ctr_title.setText(title);
    }

    public void setImg(@DrawableRes int icon) {
        ctr_icon.setImageResource(icon);
    }

    /**
     * Example: fileName "book1" makes the directory EPUB_DIR/book1, with mkdirs creating any
     * missing parents, and the download target is EPUB_DIR/book1/f. getUrl() must be set before
     * this runs, because Uri.parse is given its value.
     */
    private void download() {
        String destPath = Application.getEPUB_DIR() + "/" + getFileName();
        File f = new File(destPath);
        f.mkdirs();
        Uri uri = Uri.parse(getUrl());
        Uri destinationUri = Uri.parse(destPath + "/f");

        // A new manager is created on each call rather than shared.
        ThinDownloadManager downloader = new ThinDownloadManager();
        PersonInfo pinfo = PersonInfo.load(getContext());
        DownloadRequest request = new DownloadRequest(uri);
        // Without a stored PersonInfo, the request is sent with no token header.
        if (pinfo != null) {
            request.addCustomHeader("t", pinfo.token);
        }
        request.setRetryPolicy(new DefaultRetryPolicy());

        request.setDestinationURI(destinationUri).setDownloadResumable(true).setPriority(DownloadRequest.Priority.HIGH);
        request.setStatusListener(new DownloadStatusListenerV1() {
            @Override
            public void onDownloadComplete(DownloadRequest downloadRequest) {

            }

            @Override
            public void onDownloadFailed(DownloadRequest downloadRequest, int errorCode, String errorMessage) {

            }

            @Override
            public void onProgress(DownloadRequest downloadRequest, long totalBytes, long downloadedBytes, int progress) {

            }

            @Override
            public void onDownloadFileSize(DownloadRequest downloadRequest, long totalBytes) {

            }
        });

        downloader.add(request);
    }

}
