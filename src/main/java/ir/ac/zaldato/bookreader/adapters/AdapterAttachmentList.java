/*
 * Shows attachments from a JSON array in a RecyclerView, one row per object, with a file-type
 * icon, a readable size and a download button. The button appears only when a PersonInfo is loaded
 * and the item is a free download. bind stores the download URL, the JSON item and the item's
 * DownloadInfo, if any, as tags on the button. The click callbacks read those tags back to
 * start, cancel or open the download through DownloadHelper, so they rely on bind having run for
 * that row first.
 */
package ir.ac.zaldato.bookreader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.thin.downloadmanager.DownloadRequest;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.compound.DownloadButtonProgress;
import ir.ac.zaldato.bookreader.interfaces.IProgress;
import ir.ac.zaldato.bookreader.model.DownloadInfo;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.bookreader.tools.DownloadHelper;
import ir.ac.zaldato.bookreader.tools.Util;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.MLog;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;

public class AdapterAttachmentList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    Context context;
    JSONArray items;

    public AdapterAttachmentList(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Replaces the whole array rather than appending, then redraws every row.
     */
    public void addItems(JSONArray items) {
        this.items = items;
        notifyDataSetChanged();
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_attachments_row, viewGroup, false);
        return new AttachmentHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // optJSONObject yields null for a non-object entry, and such a row is left unbound.
        JSONObject item = items.optJSONObject(i);
        if (item != null && viewHolder instanceof AttachmentHolder) {
            AttachmentHolder Holder = (AttachmentHolder) viewHolder;
            Holder.bind(item);
        }
    }

    @Override
    public int getItemCount() {
        // A null array counts as empty, so the adapter can be created before any data arrives.
        return items == null ? 0 : items.length();
    }


    /**
     * Each holder is also the click listener of its own download button, so the callbacks below
     * receive that button as their view.
     */
    public static class AttachmentHolder extends RecyclerView.ViewHolder implements DownloadButtonProgress.OnClickListener {

        TextView attachmentTitleTv;
        TextView attachmentFileSizeTv;
        DownloadButtonProgress downloadAttachBtn;
        TextView attachIconTv;

        DownloadHelper downloadHelper;
        public AttachmentHolder(@NonNull View itemView) {
            super(itemView);

            attachmentTitleTv = itemView.findViewById(R.id.attachmentTitle);
            attachmentFileSizeTv = itemView.findViewById(R.id.attachmentFileSize);
            downloadAttachBtn = itemView.findViewById(R.id.downloadAttachBtn);
            attachIconTv = itemView.findViewById(R.id.AttachIcon);
            downloadHelper = DownloadHelper.instance(itemView.getContext());
        }

        public void bind(JSONObject item) {
            PersonInfo personInfo = PersonInfo.load(itemView.getContext());

            attachmentTitleTv.setText(item.optString("Title"));
            attachmentFileSizeTv.setText(Util.getHumanReadableSize(item.optLong("FileSize")));
            setTypeIcon(item.optString("ImgName"));

            // The button shows only if PersonInfo.load returns a value and IsFreeDownload is
            // exactly the string "true"; otherwise it is hidden and no tags or listener are set.
            if (personInfo != null && item.optString("IsFreeDownload").equals("true")) {
                downloadAttachBtn.setVisibility(View.VISIBLE);


               // The attachment's CodeID and the person's token become query parameters of the
               // download URL.
               String url = WebUtil.serverUrl("https://files.example/book/DownloadPage.aspx?attachmentId=" + item.optString("CodeID") + "&token=" + personInfo.token);

                downloadAttachBtn.setTag(R.id.DownloadUrlId, url);

                // the token is left out of the log
                MLog.d("attachment url: " + url.substring(0, url.indexOf("&token=")));

                int fileId =  item.optInt("Id");
                MLog.d("fileId: " + fileId);

                DownloadInfo dinfo = downloadHelper.get(fileId);
                MLog.d("dinfo is null? " + (dinfo == null));

                // A download already recorded as completed for this Id puts the button straight
                // into its finished state, so a tap opens the file instead of fetching it again.
                // Any other item starts idle with its own DownloadInfo (or none), so a row used
                // before for another attachment keeps neither that one's state nor its file.
                if (dinfo != null && dinfo.isCompleted()) {
                    MLog.d("dinfo.isCompleted(): " + dinfo.isCompleted());
                    downloadAttachBtn.setTag(R.id.DownloadId, dinfo);
                    downloadAttachBtn.setFinish();
                } else {
                    downloadAttachBtn.setTag(R.id.DownloadId, dinfo);
                    downloadAttachBtn.setIdle();
                }


                downloadAttachBtn.setTag(R.id.DownloadJSONData, item);
                downloadAttachBtn.addOnClickListener(this);

            } else {
                downloadAttachBtn.setVisibility(View.GONE);
            }
        }

        private void setTypeIcon(String fileName){

            MLog.d("fileName: " + fileName);

            // The type is the text after the last dot: "report.v2.pdf" gives "pdf", while a name
            // with no dot gives an empty type and keeps the default icon and colour. Matching
            // below is case-sensitive.
            String[] separated = fileName.split("\\.");
            String fileType = separated.length > 1 ? separated[separated.length - 1] : "";

            MLog.d("fileType: " + fileType);

            // Default character and ARGB colour, kept for any type not listed below; the image and
            // text cases change only the character.
            char icon = 0xf15b;
            int color = 0xff277bbc;

            switch (fileType){
                case "pdf":
                    icon = 0xf1c1;
                    color = 0xfffe2020;
                    break;
                case "doc":
                case "docx":
                    icon = 0xf1c2;
                    color = 0xff295598;
                    break;
                case "xls":
                case "xlsx":
                    icon = 0xf1c3;
                    color = 0xff1f7246;
                    break;
                case "ppt":
                case "pptx":
                    icon = 0xf1c4;
                    color = 0xffd14424;
                    break;
                case "jpg":
                case "png":
                case "jpeg":
                case "tif":
                case "gif":
                    icon = 0xf1c5;
                    break;
                case "txt":
                    icon = 0xf0f6;
                    break;
                case "zip":
                case "rar":
                    icon = 0xf1c6;
                    color = 0xffb5553e;
                    break;
                case "html":
                case "htm":
                    icon = 0xf26b;
                    color = 0xff3b9fd2;
                    break;
                case "xps":
                    icon = 0xf1d9;
                    color = 0xff068ace;
                    break;
            }


            // The character code is shown as text, so what appears depends on the font of the
            // AttachIcon view.
            attachIconTv.setText("" + icon);
            attachIconTv.setTextColor(color);
        }

        @Override
        public void onIdleButtonClick(View view) {
            JSONObject obj = (JSONObject) view.getTag(R.id.DownloadJSONData);
            String url = view.getTag(R.id.DownloadUrlId).toString();

            // Builds the DownloadInfo for this item and stores it under DownloadId, where the
            // cancel and finish callbacks look for it.
            DownloadInfo dinfo = downloadHelper.get(url, obj.optString("Name"), obj.optInt("Id"), obj.optInt("ProductId"),1);
            view.setTag(R.id.DownloadId, dinfo);

          DownloadRequest request = downloadHelper.start(dinfo);
          // A null request from start is handled like a finish click, which opens the file of the
          // DownloadInfo just stored. Otherwise the button is cast to IProgress so the helper can
          // report progress to it.
          if(request == null){
              onFinishButtonClick(view);
          }else {
              downloadHelper.bindRequestToIProgress(request, (IProgress) view);
          }

        }

        @Override
        public void onCancelButtonClick(View view) {
            Object tag = view.getTag(R.id.DownloadId);

            // Without a DownloadInfo tag the click does nothing; otherwise the download is
            // cancelled by its downloadId and the button returns to idle.
            if(tag != null && tag instanceof DownloadInfo){
                downloadHelper.cancel(((DownloadInfo) tag).downloadId);
                ((DownloadButtonProgress)view).setIdle();
            }

        }

        @Override
        public void onFinishButtonClick(View view) {
            Object tag = view.getTag(R.id.DownloadId);

            // Opens the file of the DownloadInfo stored by bind or onIdleButtonClick; with no such
            // tag nothing happens.
            if(tag != null && tag instanceof DownloadInfo){
                ((DownloadInfo) tag).openFile(view.getContext());
            }
        }
    }
}
