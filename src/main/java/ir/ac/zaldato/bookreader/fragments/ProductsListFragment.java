/*
 * Shows a server-fed product list in pages of `limit` items, asking for the next page as the user
 * scrolls near the end. loadNewProducts posts the `start` offset, `limit` and every fragment
 * argument. onSuccess reads `count` and `items` from the "Result" object, advances `start` by the
 * items received, and appends them to both the adapter and `cachedItems`. The scroll listener and
 * the callbacks share `start`, `count` and `isLoading`: hasMore compares `start` with `count`, and
 * `isLoading` stops the listener from starting a second request while one is pending. Clicking a
 * product opens its details screen.
 */
package ir.ac.zaldato.bookreader.fragments;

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
import ir.ac.zaldato.bookreader.adapters.AdapterVerticalProductsList;
import ir.ac.zaldato.bookreader.listener.ProductClickListener;
import ir.ac.zaldato.bookreader.tools.FontUtil;
import ir.ac.zaldato.bookreader.tools.MyBounceInterpolator;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.MLog;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.widget.MTextView;

public class ProductsListFragment extends Fragment implements WebUtil.Callback, ProductClickListener {

    RecyclerView recyclerView;
    AdapterVerticalProductsList newProductAdapter;
    /**
     * Offset of the next page, equal to the number of items received so far; the scroll threshold
     * also uses it.
     */
    int start = 0;
    int limit = 10;
    /**
     * Total reported by the server. It is 0 until the first response, so hasMore stays false and
     * scrolling cannot start a load.
     */
    int count = 0;
    boolean isLoading = false;
    MTextView listPageTitle;
    /**
     * Every item received so far. The fragment instance can outlive its view, so this can refill a
     * rebuilt list.
     */
    JSONArray cachedItems = new JSONArray();
    String categoryTitle;
    /**
     * Set to false by initList on each new view and to true by loadNewProducts; onResume reloads
     * from scratch only while it is still false.
     */
    boolean dataLoaded = false;
    View emptyListMessage;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_products_list, container, false);
        recyclerView = view.findViewById(R.id.product_list_recycler);
        // The adapter is built here so that onViewCreated can fill it right after.
        initList();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        emptyListMessage = view.findViewById(R.id.empty_list_message);
        FontUtil.setFont(emptyListMessage);

        // Refills the new adapter from earlier pages instead of requesting. In that case
        // dataLoaded stays false, so onResume then clears everything and requests again from
        // offset 0.
        if (cachedItems != null && cachedItems.length() > 0) {
            newProductAdapter.addItems(cachedItems, hasMore());
        } else {
            loadNewProducts();
        }
        // The title view belongs to the activity's layout. categoryTitle is set only inside
        // loadNewProducts, so it is null until a load has read the "categoryTtile" argument.
        listPageTitle = (MTextView) getActivity().findViewById(R.id.listPageTitle);
        listPageTitle.setText(categoryTitle);
    }

    private void loadNewProducts() {
        newProductAdapter.setLoading(true);
        Bundle args = this.getArguments();
        // For example, the third page is sent as start 20 and limit 10.
        WebUtil webutil = WebUtil.makeRequest(getContext(), "https://mobileadmin.example/Api/GetProductsList.ashx")
                .addPostParam("start", start)
                .addPostParam("limit", limit);
        dataLoaded = true;
        if (args != null) {
            // Each argument is forwarded as a text post parameter; `"" + value` turns a null value
            // into the text "null".
            for (String key : args.keySet()) {
                webutil.addPostParam(key, "" + args.get(key));

                if ("categoryTtile".equals(key)) {
                    categoryTitle = "" + args.get(key);
                }
            }
        }
        // Request code 1; the reply comes back through this fragment's onSuccess or onFail.
        webutil.postAsync(1, this);

    }

    private void initList() {
        dataLoaded = false;
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);

        newProductAdapter = new AdapterVerticalProductsList(getContext(), new JSONArray());
        recyclerView.setAdapter(newProductAdapter);
        newProductAdapter.listener = this;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loads when the last fully visible position reaches two below `start`. With
                // `start` at 10, scrolling until position 8 is fully visible asks for the next
                // page.
                if (!isLoading && hasMore() && linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() >= start - 2) {
                    isLoading = true; // before the call, whose failure may come back at once
                    loadNewProducts();
                }
            }
        });
    }

    /**
     * For example, with count 25, pages of 10, 10 and 5 bring `start` to 25, and loading stops.
     */
    public boolean hasMore() {
        return start < count;
    }

    @Override
    public void onSuccess(int requestCode, WebResponse response) {
        // Any exception while reading the reply is handled as a failed request.
        try {
            newProductAdapter.setLoading(false);
            String responseText = response.getResponseText();
            JSONObject obj = new JSONObject(responseText)
                    .optJSONObject("Result");
            count = obj.optInt("count");
            JSONArray items = obj.optJSONArray("items");

            if (items != null) {
                // Advances by the items actually received, not by `limit`, so a short last page
                // still ends paging exactly at `count`.
                start += items.length();
                for (int i = 0; i < items.length(); i++) {
                    cachedItems.put(items.opt(i));
                }
            }
            // hasMore is passed along with the page, after `start` and `count` have been updated
            // for it.
            newProductAdapter.addItems(items, hasMore());
            isLoading = false;

            // After a reply that leaves the adapter with no items, the list gives way to the empty
            // message.
            if (newProductAdapter.getRealItemCount() == 0) {
                displayEmptyListMessage();
            }
        } catch (Exception ex) {
            MLog.e("Error", ex);
            onFail(requestCode, response);
        }
    }

    @Override
    public void onFail(int requestCode, WebResponse response) {
        // The items shown stay and the next scroll to the end asks for the page again. The loading
        // row stays while more pages exist: taking it away from the end re-runs the scroll check
        // at once, which would ask again while the calls fail.
        newProductAdapter.setLoading(hasMore());
        isLoading = false;
        if (newProductAdapter.getRealItemCount() == 0)
            displayEmptyListMessage();
    }

    @Override
    public void onProductClicked(JSONObject obj, View view) {
        // The product's "Id" field becomes the "id" argument of the details screen.
        long productId = obj.optLong("Id");
        Bundle args = new Bundle();
        args.putLong("id", productId);

        ((MainActivity) getActivity()).navManager.goTo(ProductDetailsFragment.class, args);
    }

    @Override
    public void onResume() {
        super.onResume();
        // True only when the list was refilled from cache in onViewCreated; the offset, total,
        // adapter and cache are all reset before the first page is requested again.
        if(dataLoaded == false){
            start = 0;
            count = 0;
            newProductAdapter.clear();
            cachedItems = new JSONArray();
            loadNewProducts();
        }
    }

    private void displayEmptyListMessage() {
        // Hides the list, then brings the message in from 90% scale and 20% opacity to full size
        // over 800 ms with a bounce curve.
        recyclerView.setVisibility(View.GONE);
        emptyListMessage.setVisibility(View.VISIBLE);
        emptyListMessage.setScaleX(.9f);
        emptyListMessage.setScaleY(.9f);
        emptyListMessage.setAlpha(0.2f);
        emptyListMessage.animate()
                .setDuration(800)
                .scaleX(1)
                .scaleY(1)
                .alpha(1)
                .setInterpolator(new MyBounceInterpolator(.15, 15))
                .start();
    }
}
