/*
 * Feeds a horizontal RecyclerView with product tiles built from a JSON array of product objects,
 * one tile per array element. onCreateViewHolder inflates a tile, and ProductHolder looks up its
 * views once. onBindViewHolder hands the element and the adapter's current click listener to
 * ProductHolder.bind, which fills in the cover image, title, prices and rating. The listener set
 * through setItemClickListener is only picked up at bind time, so rows bound before it is set keep
 * the old listener until they are bound again. A click reports the holder's last bound JSON object
 * together with the tile view.
 */
package ir.ac.zaldato.bookreader.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.drawable.ProductPlaceholder;
import ir.ac.zaldato.bookreader.listener.ProductClickListener;
import ir.ac.zaldato.bookreader.tools.GlideApp;
import ir.ac.zaldato.bookreader.tools.RoundedCornersTransformation;
import ir.ac.zaldato.bookreader.tools.Util;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.utils.TextUtils;

public class AdapterHorizontalProductsList extends RecyclerView.Adapter<AdapterHorizontalProductsList.ProductHolder> {
    public Context context;
    JSONArray items;
    public ProductClickListener itemClickListener;

    public AdapterHorizontalProductsList(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }


    /**
     * Uses the product's Id field as the row id when the position is inside the array, and falls
     * back to the default id otherwise; a missing Id gives 0 from optLong.
     */
    @Override
    public long getItemId(int position) {
        if (position < items.length())
            return items.optJSONObject(position).optLong("Id");
        else
            return super.getItemId(position);
    }

    @NonNull
    @Override
    public ProductHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.row_product_horizontal_item_tile, viewGroup, false);
        return new ProductHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProductHolder productHolder, int position) {
        // Elements that are not JSON objects are skipped, so a recycled holder keeps showing
        // whatever it was last bound to.
        JSONObject jo = items.optJSONObject(position);
        if (jo != null) {
            productHolder.bind(jo, itemClickListener);
        }
    }

    @Override
    public int getItemCount() {
        // A null array counts as empty, so the adapter can be built before any data arrives.
        return items == null ? 0 : items.length();
    }


    public ProductClickListener getItemClickListener() {
        return itemClickListener;
    }

    public void setItemClickListener(ProductClickListener listener) {
        this.itemClickListener = listener;
    }

    public static class ProductHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        ImageView img;
        TextView txt;
        TextView priceTv;
        TextView salePriceTv;
        AppCompatRatingBar ratingBar;
        ProductClickListener listener;
        JSONObject data;

        /**
         * The click listener is attached once per holder; onClick reads the data and listener
         * fields, which bind replaces each time the holder is reused.
         */
        public ProductHolder(@NonNull View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            img = itemView.findViewById(R.id.productImg);
            txt = itemView.findViewById(R.id.productTitle);
            priceTv = itemView.findViewById(R.id.price);
            salePriceTv = itemView.findViewById(R.id.salePrice);
            ratingBar = itemView.findViewById(R.id.ratebar);
            // The list price view is always struck through, since it is only shown next to a lower
            // sale price.
            priceTv.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        public void bind(JSONObject jo, ProductClickListener listener) {
            this.data = jo;

            GlideApp.with(img.getContext())
                    .load(WebUtil.serverUrl(jo.optString("ImgSrc")))
                    .transform(new RoundedCornersTransformation(ScreenUtils.dpToPxInt(6), 0, ScreenUtils.dpToPxInt(1)))
                    .placeholder(new ProductPlaceholder(img.getContext()))
                    .into(img);

            txt.setText(jo.optString("Title"));
            // The transition name includes the product Id so each tile's image can be matched to a
            // shared-element transition target; two products with the same Id would share a name.
            ViewCompat.setTransitionName(img, "ImageViewTransition" + jo.optLong("Id"));
            setListener(listener);

            //payment
            int price = jo.optInt("Price", 0);
            // A missing SalePrice defaults to -1 so it fails the salePrice >= 0 test below.
            // Example: Price 50000 and SalePrice 40000 show 50000 struck through and 40000 as the
            // sale text; with SalePrice absent or 60000, the struck price is hidden and 50000
            // becomes the sale text.
            int salePrice = jo.optInt("SalePrice", -1);
            if (price > salePrice && salePrice >= 0){
                priceTv.setVisibility(View.VISIBLE);
                priceTv.setText(getPriceText(price));
            }
            else{
                priceTv.setVisibility(View.GONE);
                salePrice = price;
            }
            salePriceTv.setText(getPriceText(salePrice));

            //ratingbar
            ratingBar.setRating((float) jo.optDouble("RateAvg"));
        }

        public void setListener(ProductClickListener listener) {
            this.listener = listener;
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onProductClicked(data, itemView);
            }
        }

        /**
         * Delegates to Util.getPriceText so both price views format numbers the same way.
         */
        public String getPriceText(int price){
            return Util.getPriceText(price);
        }
    }
}
