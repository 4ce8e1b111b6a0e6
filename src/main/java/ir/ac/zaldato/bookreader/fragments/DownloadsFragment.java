/*
 * Lists products saved in the local database, reusing the product-list layout, and shows an
 * animated empty-state message when there are none. The adapter holds the loaded list, sends item
 * clicks here to open the product's details, and calls onListIsEmpty when its list runs out, which
 * swaps in the same message. The page title lives in the host activity's layout and is set here.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.bookreader.MainActivity;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.adapters.DownloadsAdapter;
import ir.ac.zaldato.bookreader.compound.SlideUpItemAnimator;
import ir.ac.zaldato.bookreader.listener.EmptyListListener;
import ir.ac.zaldato.bookreader.listener.ProductClickListener;
import ir.ac.zaldato.bookreader.model.DownloadedProduct;
import ir.ac.zaldato.bookreader.model.database.database;
import ir.ac.zaldato.bookreader.tools.FontUtil;
import ir.ac.zaldato.bookreader.tools.MyBounceInterpolator;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.widget.MTextView;

import java.util.List;

public class DownloadsFragment extends Fragment implements ProductClickListener, EmptyListListener {

    RecyclerView recyclerView;
    View emptyListMessage;
    /**
     * Loaded once in onViewCreated and handed to the adapter.
     */
    List<DownloadedProduct> downloadedProducts;
    MTextView listPageTitle;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_products_list, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        recyclerView = view.findViewById(R.id.product_list_recycler);

        emptyListMessage = view.findViewById(R.id.empty_list_message);
        FontUtil.setFont(emptyListMessage);

        downloadedProducts = new DownloadedProduct(database.getInstance(getContext()))
                .loadAll();
        // A null or empty result skips the adapter entirely, so the list stays empty and hidden.
        if (downloadedProducts != null && downloadedProducts.size() > 0) {

            DownloadsAdapter adapter = new DownloadsAdapter(downloadedProducts);
            adapter.setProductClickListener(this);
            adapter.setEmptyListListener(this);
            adapter.setFragment(this);

            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setItemAnimator(new SlideUpItemAnimator());
        } else {
            displayEmptyListMessage();
        }

        // Looked up in the activity, not this fragment's view, since the title view is outside the
        // fragment's layout.
        listPageTitle = getActivity().findViewById(R.id.listPageTitle);
        listPageTitle.setText("محصولات دانلود شده");
    }

    /**
     * Hides the list, then grows the message from 90% size and 20% opacity to full over 800 ms
     * with a bounce interpolator.
     */
    private void displayEmptyListMessage() {
        recyclerView.setVisibility(View.GONE);
        emptyListMessage.setVisibility(View.VISIBLE);

        emptyListMessage.setScaleX(0.9f);
        emptyListMessage.setScaleY(0.9f);
        emptyListMessage.setAlpha(0.2f);

        emptyListMessage.animate().setDuration(800)
                .scaleX(1).scaleY(1).alpha(1)
                .setInterpolator(new MyBounceInterpolator(0.15, 15)).start();
    }

    @Override
    public void onProductClicked(JSONObject obj, View view) {
        // The Id is read as a long and passed under the id key in the arguments of the details
        // fragment.
        long productId = obj.optLong("Id");

        Bundle args = new Bundle();
        args.putLong("id", productId);
        ((MainActivity) getActivity()).navManager.goTo(ProductDetailsFragment.class, args);
    }

    @Override
    public void onListIsEmpty() {
        displayEmptyListMessage();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // Requests a garbage collection each time another activity returns a result here.
        super.onActivityResult(requestCode, resultCode, data);
        Runtime.getRuntime().gc();
    }
}
