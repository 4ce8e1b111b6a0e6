/*
 * Builds the home screen from one server request: each entry of the response's Result array
 * becomes a horizontal product row stacked in a vertical layout. The request starts as soon as the
 * view is inflated, and this fragment is its callback, so onSuccess or onFail ends the loading
 * state. Product taps open details, and a row's more button opens the full list for that section.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.ac.zaldato.bookreader.MainActivity;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.compound.HorizontalProductList;
import ir.ac.zaldato.bookreader.listener.ProductClickListener;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.MLog;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;

public class HomeFragment extends Fragment implements WebUtil.Callback, ProductClickListener {
    private View ctr_loading;
    private LinearLayout ctr_layoutProductList;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        // Background alpha is on the 0 to 255 scale, so 120 leaves it a little under half opaque.
        view.getBackground().setAlpha(120);

        ctr_loading = view.findViewById(R.id.productList_loading);
        ctr_layoutProductList = view.findViewById(R.id.productList_layout);
        setLoadingVisibility(true);
        loadNewProducts();

        return view;
    }

    private void loadNewProducts() {
        MLog.d(">>> loadNewProducts");
        // Request code 1 is passed along but neither callback checks it.
        WebUtil.makeRequest(getContext(), "https://mobileadmin.library.example/Api/GetProductsForHome.ashx").postAsync(1, this);
    }


    @Override
    public void onSuccess(int requestCode, WebResponse response) {
        // Loading is hidden before the view check, so it is turned off even when the view is gone.
        setLoadingVisibility(false);
        if (getView() == null) return;

        String responseText = response.getResponseText();

        try {
            // Any exception while parsing or building ends in the catch, which only logs it; rows
            // already added stay on screen.
            JSONArray jsonArray = new JSONObject(responseText).getJSONArray("Result");
            for (int i = 0; i < jsonArray.length(); i++) {
                HorizontalProductList horizontalProductList = new HorizontalProductList(getContext());
                JSONObject data = jsonArray.optJSONObject(i);
                horizontalProductList.setData(data);
                horizontalProductList.mAdapter.setItemClickListener(this);

                ctr_layoutProductList.addView(horizontalProductList);

                // The last section hides its divider so none trails below the list; with three
                // sections only the first two keep theirs.
                if (i == (jsonArray.length() - 1)) {
                    View divider = horizontalProductList.findViewById(R.id.cmp_productListDivider);
                    divider.setVisibility(View.GONE);
                }

                // More opens the product list by the section's Name and Title.
                horizontalProductList.setOnMoreClickListener(new HorizontalProductList.OnMoreClickListener() {
                    @Override
                    public void onMoreClicked(JSONObject clicked) {
                        Bundle args = new Bundle();
                        args.putString("category", clicked.optString("Name"));
                        args.putString("categoryTtile", clicked.optString("Title"));
                        ((MainActivity) getActivity()).navManager.goTo(ProductsListFragment.class, args);
                    }
                });
            }
        } catch (Exception ex) {
            MLog.e(ex);
        }
    }

    @Override
    public void onFail(int requestCode, WebResponse response) {
        // Failures are only logged with their error and response codes; the user sees just the
        // loading view disappear.
        setLoadingVisibility(false);

        MLog.d(response.errorCode + "->" + response.responseCode);
        MLog.e(response.exception);
    }

    @Override
    public void onProductClicked(JSONObject obj, View view) {
        long productId = obj.optLong("Id");

        Bundle args = new Bundle();
        args.putLong("id", productId);
        ((MainActivity) getActivity()).navManager.goTo(ProductDetailsFragment.class, args);
    }

    /**
     * Only the loading view changes; the product layout stays visible either way.
     */
    private void setLoadingVisibility(boolean isVisible) {
        if (isVisible) {
            ctr_loading.setVisibility(View.VISIBLE);
        } else {
            ctr_loading.setVisibility(View.GONE);
        }

    }
}
