/*
 * Shows a product's reviews in a vertical list. Review data may arrive through setReviewData
 * before or after the view exists: it is kept in data, added to the adapter when there is one, and
 * added again to the new adapter each time a view is made. setNavigationManager has to be called
 * before the view is made, because the manager reaches the adapter only when initRecycler builds
 * it.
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

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.adapters.AdapterReviewList;
import ir.ac.zaldato.bookreader.tools.NavigationManager;
import ir.misalia.tools.json.JSONArray;

public class TabReviews extends Fragment {

    RecyclerView reviewsListRecycle;
    AdapterReviewList newReviewAdapter;
    JSONArray data;
    long productId;
    private NavigationManager navigationManager;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_reviews, container, false);
        reviewsListRecycle = view.findViewById(R.id.reviewsList);
        initRecycler();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if(data != null) {
            newReviewAdapter.addItems(data);
        }
    }

    private void initRecycler(){
        // A new adapter with no items is made for each view; rows come from addItems.
        newReviewAdapter = new AdapterReviewList(getContext(), null, navigationManager);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        reviewsListRecycle.setLayoutManager(layoutManager);
        reviewsListRecycle.setAdapter(newReviewAdapter);
    }

    /**
     * A null array is ignored and keeps the reviews already stored.
     */
    public void setReviewData(JSONArray array) {
        if(array == null) return;
        data = array;
        if(newReviewAdapter != null) {
            newReviewAdapter.addItems(array);
        }
    }

    public void setNavigationManager(NavigationManager navigationManager) {
        this.navigationManager = navigationManager;
    }
}
