/*
 * Shows two download buttons tied to fixed file URLs and drives them through DownloadHelper. When
 * the view is made, a completed earlier download puts its button straight into the finished state.
 * A tap on an idle button starts the download, a tap while it runs cancels it and resets the
 * button, and a tap on a finished button opens the file. Each button keeps its DownloadInfo as a
 * view tag under R.id.DownloadId, which is how the cancel and finish handlers find their download.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.thin.downloadmanager.DownloadRequest;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.compound.DownloadButtonProgress;
import ir.ac.zaldato.bookreader.model.DownloadInfo;
import ir.ac.zaldato.bookreader.tools.DownloadHelper;
import ir.ac.zaldato.bookreader.tools.WebUtil;

public class TestFragment extends BaseFragment implements DownloadButtonProgress.OnClickListener {

    String url1 = WebUtil.serverUrl("http://portal.example/downloads/ResumeGuide.pdf");
    String url2 = WebUtil.serverUrl("http://portal.example/downloads/app");

    DownloadButtonProgress btn1, btn2;

    DownloadHelper downloadHelper;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_test, container, false);
        downloadHelper = DownloadHelper.instance(getContext());

        btn1 = view.findViewById(R.id.testDownBtn1);
        btn2 = view.findViewById(R.id.testDownBtn2);

        btn1.addOnClickListener(this);
        btn2.addOnClickListener(this);

        DownloadInfo dinfo;
        // Only a completed record for the URL changes the button; otherwise it keeps its initial
        // state.
        dinfo = downloadHelper.get(url1);
        if( (dinfo != null) && dinfo.isCompleted() ){
            btn1.setTag(R.id.DownloadId, dinfo);
            btn1.setFinish();
        }

        dinfo = downloadHelper.get(url2);
        if( (dinfo != null) && dinfo.isCompleted() ){
            btn2.setTag(R.id.DownloadId, dinfo);
            btn2.setFinish();
        }

        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    public void startDownload(DownloadButtonProgress btn) {
        DownloadInfo dinfo;
        // Any button other than testDownBtn1 downloads url2 as app.apk.
        if(btn.getId() == R.id.testDownBtn1) {
            dinfo = downloadHelper.get(url1, "ResumeGuide.pdf", 1, 10, 1);
        } else {
            dinfo = downloadHelper.get(url2, "app.apk", 2, 10, 1);
        }
        // Tagged before starting, so cancel and finish taps can find this download.
        btn.setTag(R.id.DownloadId, dinfo);
        DownloadRequest request = downloadHelper.start(dinfo);
        // no request means the file is already downloaded
        if(request == null) onFinishButtonClick(btn);
        else downloadHelper.bindRequestToIProgress(request, btn);
    }

    @Override
    public void onIdleButtonClick(View view) {
        startDownload((DownloadButtonProgress)view);
    }

    @Override
    public void onCancelButtonClick(View view) {
        // Without a DownloadInfo tag the tap does nothing.
        Object tag = view.getTag(R.id.DownloadId);
        if(tag != null && tag instanceof DownloadInfo) {
            downloadHelper.cancel(((DownloadInfo)tag).downloadId);
            ((DownloadButtonProgress)view).setIdle();
        }
    }

    @Override
    public void onFinishButtonClick(View view) {
        // Opens the file of the tagged download; a button that was never tagged does nothing.
        Object tag = view.getTag(R.id.DownloadId);
        if(tag != null && tag instanceof DownloadInfo) {
            ((DownloadInfo)tag).openFile(getContext());
        }
    }
}
