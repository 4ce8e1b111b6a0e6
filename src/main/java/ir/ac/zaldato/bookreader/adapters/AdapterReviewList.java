/*
 * Shows reviews from a JSON array, each row giving an author name and a description. Tapping a row
 * opens the review's Text value as the url of a WebviewFragment. The adapter passes its
 * NavigationManager to every holder when the holder is created. bind then installs a fresh click
 * listener that captures that row's text. addItems replaces the whole array and redraws every row
 * rather than appending.
 */
package ir.ac.zaldato.bookreader.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.fragments.WebviewFragment;
import ir.ac.zaldato.bookreader.tools.NavigationManager;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;

public class AdapterReviewList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    private NavigationManager navigationManager;

    private JSONArray items;

    public AdapterReviewList(Context context, JSONArray items, NavigationManager navigationManager) {
        this.context = context;
        this.items = items;
        this.navigationManager = navigationManager;
    }

    /**
     * notifyDataSetChanged is needed here because both the row count and every row's content can
     * change with the new array.
     */
    public void addItems(JSONArray items)
    {
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_reviews_row, viewGroup, false);
        return new ReviewsHolder(view, navigationManager);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // Non-object elements leave the holder with its previous content.
        JSONObject item = items.optJSONObject(position);
        if (item != null) {
            if (holder instanceof ReviewsHolder) {
                ReviewsHolder Holder = (ReviewsHolder) holder;
                Holder.bind(item);
            }
        }
    }

    @Override
    public int getItemCount() {
        // A null array counts as empty, so no row is requested until data is set.
        return items == null ? 0 : items.length();
    }

    public static class ReviewsHolder extends RecyclerView.ViewHolder {

        TextView authorName;
        TextView reviewDesc;
        NavigationManager navigationManager;


        ReviewsHolder(@NonNull View itemView, NavigationManager navigationManager) {
            super(itemView);
            reviewDesc = itemView.findViewById(R.id.reviewDesc);
            authorName = itemView.findViewById(R.id.authorName);
            this.navigationManager = navigationManager;
        }

        void bind(JSONObject data) {
            String desc = data.optString("Description");
            String text = data.optString("Text");
            int typeId = data.optInt("TypeId");
            int reviewId = data.optInt("ReviewId");

            reviewDesc.setText(desc);
            authorName.setText(data.optString("authorName"));

            // A new listener is set on every bind so a recycled row opens the url of the review it
            // currently shows, not an earlier one. If the holder has no NavigationManager, the tap
            // does nothing.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle b = new Bundle();
                    b.putString("url", text);
                    if (navigationManager != null)
                        navigationManager.goTo(WebviewFragment.class, b, false);
                }
            });

        }
    }

}
