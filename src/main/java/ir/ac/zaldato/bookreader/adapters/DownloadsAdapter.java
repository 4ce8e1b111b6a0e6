/*
 * Lists products stored on the device from a caller-supplied list of DownloadedProduct, with
 * buttons to open or delete each one and a row tap that reports the product's Id. The inner
 * ViewHolder is non-static so it can reach the adapter's list, listeners and host fragment.
 * Opening a book requires a logged-in user loaded as PersonInfo and an existing file. It then
 * starts a PDF or EPUB reader activity through the fragment, so the result returns there. Deleting
 * removes the file, the list entry and the row, and tells the EmptyListListener when the last row
 * goes. setFragment must be called before a read button is pressed.
 */
package ir.ac.zaldato.bookreader.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.github.barteksc.pdfviewer.activity.PdfViewerActivity;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.compound.IconedButton;
import ir.ac.zaldato.bookreader.listener.EmptyListListener;
import ir.ac.zaldato.bookreader.listener.ProductClickListener;
import ir.ac.zaldato.bookreader.model.DownloadedProduct;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.epubreader.EpubTextViewActivity;
import ir.misalia.tools.json.JSONException;
import ir.misalia.tools.json.JSONObject;

import java.util.List;

public class DownloadsAdapter extends RecyclerView.Adapter<DownloadsAdapter.ViewHolder> {

    /**
     * Held as given, not copied; delete removes entries from this same list.
     */
    private List<DownloadedProduct> mProducts;
    private ProductClickListener productClickListener;
    private EmptyListListener emptyListListener;
    private Fragment fragment;

    public DownloadsAdapter(List<DownloadedProduct> products) {
        mProducts = products;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View downloadedProductView = LayoutInflater.from(context).inflate(R.layout.fragment_download_list_item, parent, false);
        return new ViewHolder(context, downloadedProductView);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final DownloadedProduct downloadedProduct = mProducts.get(position);
        holder.bind(downloadedProduct);
    }

    @Override
    public int getItemCount() {
        // There is no null check, so the constructor must receive a list.
        return mProducts.size();
    }

    public void setProductClickListener(ProductClickListener productClickListener) {
        this.productClickListener = productClickListener;
    }

    public void setEmptyListListener(EmptyListListener emptyListListener) {
        this.emptyListListener = emptyListListener;
    }

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        Context context;

        ImageView imageView;
        TextView tvProductTitle;
        TextView tvAuthorsName;

        IconedButton btnReading;

        ImageView btnDelete;

        PersonInfo personInfo;

        public ViewHolder(Context context, @NonNull View itemView) {
            super(itemView);
            this.context = context;

            imageView = itemView.findViewById(R.id.productImg);
            tvProductTitle = itemView.findViewById(R.id.productTitle);
            tvAuthorsName = itemView.findViewById(R.id.AuthorsName);
            btnReading = itemView.findViewById(R.id.readBtn);
            btnDelete = itemView.findViewById(R.id.deleteBtn);

            // The field is assigned only here, so each holder keeps the login state that was
            // loaded when it was created.
            personInfo = PersonInfo.load(context);

        }

        public void bind(final DownloadedProduct downloadedProduct) {
            tvProductTitle.setText(downloadedProduct.getTitle());
            tvAuthorsName.setText(downloadedProduct.getAuthorsName());
            imageView.setImageURI(downloadedProduct.getCoverImageUri());

            btnDelete.setVisibility(View.VISIBLE);

            btnReading.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    read(downloadedProduct);
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at click time with getAdapterPosition, since earlier
                    // deletions can shift rows after this one was bound.
                    delete(downloadedProduct, getAdapterPosition());
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (productClickListener != null) {
                        // Only the Id is put in the object, so a ProductClickListener receiving it
                        // from this adapter gets no title, price or image fields.
                        JSONObject jo = new JSONObject();
                        try {
                            jo.put("Id", downloadedProduct.getProductId());
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        productClickListener.onProductClicked(jo, itemView);
                    }
                }
            });
        }

        private void read(DownloadedProduct downloadedProduct) {
            // Reading needs a logged-in user because the user's id is passed to the reader;
            // without one a toast is shown and nothing opens.
            if (personInfo == null) {
                Toast.makeText(context, "برای ادامه لطفا وارد حساب کاربری خود شوید", Toast.LENGTH_LONG).show();
                return;
            }

            if (!downloadedProduct.isFileExists()) {
                Toast.makeText(context, "فایل حذف شده است!", Toast.LENGTH_LONG).show();
                return;
            }

            // The file type title picks the reader: pdf opens PdfViewerActivity with request code
            // 2, epub opens EpubTextViewActivity with request code 1, and any other value opens
            // nothing. Both readers get the product id as a string book name, plus the user's id.
            switch (downloadedProduct.getFileTypeTitle()) {
                case "pdf":
                    Intent intentPdf = new Intent(context, PdfViewerActivity.class);
                    intentPdf.putExtra(
                            " com.github.barteksc.pdfviewer.activity.BOOKNAME",
                            "" + downloadedProduct.getProductId()
                    );
                    intentPdf.putExtra(" com.github.barteksc.pdfviewer.activity.USERID",
                            personInfo.userId);
                    // Started through the fragment so the fragment's onActivityResult receives the
                    // result with the matching request code.
                    fragment.startActivityForResult(intentPdf, 2);
                    break;
                case "epub":
                    Intent intentEpub = new Intent(context, EpubTextViewActivity.class);
                    intentEpub.putExtra(
                            "ir.ac.zaldato.epubreader.BOOKNAME",
                            "" + downloadedProduct.getProductId()
                    );
                    intentEpub.putExtra("ir.ac.zaldato.epubreader.USERID",
                            personInfo.userId);
                    fragment.startActivityForResult(intentEpub, 1);
                    break;
            }
        }

        private void delete(DownloadedProduct downloadedProduct, int position) {
            // A missing file only shows a toast; the row stays in the list.
            if (!downloadedProduct.isFileExists()) {
                Toast.makeText(context, "فایل حذف شده است!", Toast.LENGTH_LONG).show();
                return;
            }

            downloadedProduct.deleteFile();
            // The list entry is removed before notifyItemRemoved so getItemCount already reflects
            // the removal when the RecyclerView asks for it.
            mProducts.remove(position);
            notifyItemRemoved(position);
            // The empty callback fires only on the delete that removes the last row, not when the
            // adapter is built with an empty list.
            if (mProducts.size() == 0 && emptyListListener != null)
                emptyListListener.onListIsEmpty();
        }
    }
}
