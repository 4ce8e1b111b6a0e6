/*
 * Searches products by keyword and shows the results in a list that loads more pages as the user
 * scrolls near its end. doSearch runs from the search button or the keyboard's search action. It
 * hides the keyboard and resets the offset, total, adapter and cache. It then either shows a
 * prompt for empty text, or stores the keyword and requests the first page. Each reply sets
 * `count`, advances `start` by the items received, appends them to `cachedItems` and the adapter,
 * and shows a "nothing found" message when `count` is 0. The scroll listener asks for later pages
 * with the stored keyword, and cached results refill a rebuilt view.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class SearchFragment extends BaseFragment implements View.OnClickListener, WebUtil.Callback, ProductClickListener {
    EditText searchText;
    View view;
    TextView msgText;
    RecyclerView recyclerView;
    AdapterVerticalProductsList newProductAdapter;
    /**
     * Kept between pages, so later pages use the searched word even if the text field has changed
     * since.
     */
    String keyWord = "";
    int start = 0;
    int limit = 10;
    private int count = 0;
    boolean isLoading = false;
    View ctr_messageContainer;
    /**
     * Null until the current search has received items; onViewCreated refills the list only when
     * it is not null.
     */
    JSONArray cachedItems = null;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle args) {
        view = inflater.inflate(R.layout.fragment_search, container, false);
        searchText = view.findViewById(R.id.searchText);
        ctr_messageContainer = view.findViewById(R.id.search_msg_container);
        msgText = view.findViewById(R.id.showMsg);
        recyclerView = view.findViewById(R.id.product_list_recycler);
        TextView btnSearch = view.findViewById(R.id.searchBtn);
        searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions return false and
                // keep their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    doSearch();
                    return true;
                }
                return false;
            }
        });
        btnSearch.setOnClickListener(this);
        initList();
        FontUtil.setFont(view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restores results from before the view was rebuilt, with hasMore deciding the loading
        // row.
        if (this.cachedItems != null) {
            newProductAdapter.addItems(this.cachedItems, hasMore());
        }
    }

    private void loadNewProducts() {
        newProductAdapter.setLoading(true);
        // Every page repeats the stored keyword along with its own offset, under request code 1.
        WebUtil webutil = WebUtil.makeRequest(getContext(), "https://mobileadmin.example/Api/GetProductsList.ashx")
                .addPostParam("start", start)
                .addPostParam("keyWord", keyWord)
                .addPostParam("limit", limit);

        webutil.postAsync(1, this);

    }


    @Override
    public void onClick(View view) {
        doSearch();
    }


    private void doSearch() {
        // Hides the keyboard using the search field's window token.
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchText.getWindowToken(), 0);
        // The reset happens before the text is checked, so even an empty search clears earlier
        // results.
        start = 0;
        count = 0;
        newProductAdapter.clear();
        cachedItems = null;

        String searchKeyWord = searchText.getText().toString();
        // Only a zero-length text is refused; text made only of spaces is still sent as a search.
        if (searchKeyWord.isEmpty()) {
            setMessage("لطفا متن مورد جستجو را وارد کنید");
        } else {
            keyWord = searchKeyWord;
            loadNewProducts();
        }
    }

    /**
     * Null hides the message and shows the list. Any text hides the list and brings the message in
     * from 90% scale and 20% opacity over 800 ms with a bounce.
     */
    private void setMessage(String msg) {
        if (msg == null) {
            ctr_messageContainer.setVisibility(View.GONE);
            msgText.setText("");
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            ctr_messageContainer.setVisibility(View.VISIBLE);
            msgText.setText(msg);
            recyclerView.setVisibility(View.GONE);

            ctr_messageContainer.setScaleX(.9f);
            ctr_messageContainer.setScaleY(.9f);
            ctr_messageContainer.setAlpha(0.2f);
            ctr_messageContainer.animate()
                    .setDuration(800)
                    .scaleX(1)
                    .scaleY(1)
                    .alpha(1)
                    .setInterpolator(new MyBounceInterpolator(.15, 15))
                    .start();
        }
    }

    @Override
    public void onSuccess(int requestCode, WebResponse response) {
        try {
            newProductAdapter.setLoading(false);
            String responseText = response.getResponseText();
            JSONObject obj = new JSONObject(responseText)
                    .optJSONObject("Result");
            count = obj.optInt("count");
            JSONArray items = obj.optJSONArray("items");

            if (items != null) {
                start += items.length();
                if (cachedItems == null) {
                    cachedItems = new JSONArray();
                }
                for (int i = 0; i < items.length(); i++) {
                    cachedItems.put(items.opt(i));
                }
            }

            // A total of 0 shows the "nothing found" text. Otherwise the message is cleared, which
            // also shows the list again after an earlier message.
            if (count == 0) {
                setMessage("موردی یافت نشد");
            } else {
                setMessage(null);
            }
            // After the page is added, the loading row is set again whenever more pages exist, so
            // it stays at the end of the list.
            newProductAdapter.addItems(items, hasMore());
            if (hasMore()) {
                newProductAdapter.setLoading(true);
            }
            isLoading = false;

        } catch (Exception ex) {
            MLog.e("Error", ex);
            onFail(requestCode, response);
        }
    }

    private boolean hasMore() {
        return start < count;
    }

    @Override
    public void onFail(int requestCode, WebResponse response) {
        // The next scroll to the end asks for the page again; as after a page, the loading row
        // stays while more pages exist.
        newProductAdapter.setLoading(hasMore());
        isLoading = false;
    }

    private void initList() {
        LinearLayoutManager layoutManager
                = new LinearLayoutManager(getContext());
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);

        newProductAdapter = new AdapterVerticalProductsList(getContext(), new JSONArray());
        recyclerView.setAdapter(newProductAdapter);
        newProductAdapter.listener = this;

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // Loads when the last fully visible position reaches two below `start`. With 20
                // items loaded, position 18 triggers the request for offset 20.
                if (!isLoading && hasMore() && linearLayoutManager != null && linearLayoutManager.findLastCompletelyVisibleItemPosition() >= start - 2) {
                    isLoading = true; // before the call, whose failure may come back at once
                    loadNewProducts();
                }
            }
        });
    }


    @Override
    public void onProductClicked(JSONObject obj, View view) {
        // The product's "Id" field becomes the "id" argument of the details screen.
        long productId = obj.optLong("Id");
        Bundle args = new Bundle();
        args.putLong("id", productId);

        ((MainActivity) getActivity()).navManager.goTo(ProductDetailsFragment.class, args);
    }
}
