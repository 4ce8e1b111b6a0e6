/*
 * Feeds a vertical, paged product list from a JSON array and can show a progress row after the
 * last product while more items load. While isLoading is set, getItemCount adds one to the real
 * count and getItemViewType marks that last position as the loading type. onCreateViewHolder then
 * inflates either a product row or a progress row from the view type. addItems appends a page to
 * the array, notifies only the inserted range, then clears the loading flag unless told to keep
 * it; clear drops all data and the loading row. ProductHolder.bind fills title, authors, cover,
 * rating text and prices.
 */
package ir.ac.zaldato.bookreader.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.drawable.ProductPlaceholder;
import ir.ac.zaldato.bookreader.listener.ProductClickListener;
import ir.ac.zaldato.bookreader.tools.GlideApp;
import ir.ac.zaldato.bookreader.tools.RoundedCornersTransformation;
import ir.ac.zaldato.bookreader.tools.Util;
import ir.ac.zaldato.bookreader.tools.iconify.ParsingUtil;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.utils.TextUtils;

public class AdapterVerticalProductsList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    JSONArray items;
    public ProductClickListener listener;

    private static final int TYPE_LOADING = 1;
    private static final int TYPE_PRODUCT = 2;
    /**
     * Controls the extra trailing row; it is changed only through setLoading, so each change
     * refreshes the RecyclerView.
     */
    private boolean isLoading = false;

    public AdapterVerticalProductsList(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * notifyDataSetChanged is used because turning the flag on or off adds or removes the trailing
     * row.
     */
    public void setLoading(boolean loading) {
        this.isLoading = loading;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Example: 10 products while loading give 11 rows, and position 10 is the progress row.
        if (isLoading() && position == getItemCount() - 1)
            return TYPE_LOADING;
        else
            return TYPE_PRODUCT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == TYPE_PRODUCT) {
            View view = LayoutInflater.from(context).inflate(R.layout.fragment_products_list_item, parent, false);
            return new ProductHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.row_progress, parent, false);
            return new LoadingHolder(view);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The progress row has no data to bind; while loading this position equals getItemCount()
        // - 1, matching getItemViewType.
        if (isLoading() && position == getRealItemCount())
            return;
        JSONObject jo = items.optJSONObject(position);
        if (jo != null) {
            if (holder instanceof ProductHolder) {
                ProductHolder productHolder = (ProductHolder) holder;
                productHolder.bind(jo, listener);
            }
        }
    }

    public int getRealItemCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public int getItemCount() {
        int n = getRealItemCount();
        if (isLoading())
            n++;
        return n;
    }

    /**
     * An empty or null page returns before the loading flag is touched, so the trailing row stays
     * until setLoading(false) is called.
     */
    public void addItems(JSONArray newItems, boolean keepLoading) {
        if (newItems == null || newItems.length() == 0)
            return;
        // The old real count is where the new page starts. Example: with 10 items plus a loading
        // row, adding 5 notifies positions 10 to 14 as inserted, which pushes the loading row to
        // position 15.
        int s = getRealItemCount();
        if (items == null) {
            // When no array exists yet, the incoming array itself becomes the backing array, and
            // later pages are put into it.
            items = newItems;
        } else {
            for (int i = 0; i < newItems.length(); i++) {
                items.put(newItems.opt(i));
            }
        }
        notifyItemRangeInserted(s, newItems.length());
        if (!keepLoading)
            setLoading(false);
    }

    public void clear(){
        items = null;
        notifyDataSetChanged();
        // Runs after the data reset so the loading row is dropped as well; setLoading refreshes
        // the list a second time.
        setLoading(false);
    }


    public static class LoadingHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }


    public static class ProductHolder extends RecyclerView.ViewHolder {

        ImageView img;
        TextView title;
        TextView authorsName;
        TextView priceTv;
        TextView salePriceTv;
        TextView rateInfo;
        RatingBar ratingBar;

        public ProductHolder(@NonNull View itemView) {
            super(itemView);
            img = itemView.findViewById(R.id.productImg);
            title = itemView.findViewById(R.id.productTitle);
            authorsName = itemView.findViewById(R.id.AuthorsName);
            priceTv = itemView.findViewById(R.id.price);
            salePriceTv = itemView.findViewById(R.id.salePrice);
            rateInfo = itemView.findViewById(R.id.rateInfo);
            ratingBar = itemView.findViewById(R.id.ratebar);
            priceTv.setPaintFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        public void bind(JSONObject jo, ProductClickListener listener) {
            // The listener is replaced on each bind and captures this row's object, so a recycled
            // holder reports the product it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onProductClicked(jo, itemView);
                    }
                }
            });

            GlideApp.with(itemView.getContext())
                    .load(WebUtil.serverUrl(jo.optString("ImgSrc")))
                    .placeholder(new ProductPlaceholder(itemView.getContext()))
                    .transform(new RoundedCornersTransformation(ScreenUtils.dpToPxInt(3), 0, ScreenUtils.dpToPxInt(0)))
                    .into(img);
            title.setText(jo.optString("Title"));
            authorsName.setText(jo.optString("AuthorsName"));
            ratingBar.setRating((float) jo.optDouble("RateAvg"));
            // Builds the rating line from RateAvg and RateCount with an {icon_person} token left
            // for ParsingUtil.parse; toPersianNumeric runs first so the digits in the text are
            // converted before parsing.
            String rateTxt = jo.optString("RateAvg") + "  ({icon_person} " + jo.optString("RateCount") + " نفر)";
            rateInfo.setText(ParsingUtil.parse(itemView.getContext(), TextUtils.toPersianNumeric(rateTxt)));
            //payment
            int price = jo.optInt("Price", 0);
            // SalePrice defaults to -1 so an absent value hides the struck price. Example: Price
            // 30000 with SalePrice 0 passes both tests, so 30000 is shown struck through and 0 as
            // the sale price.
            int salePrice = jo.optInt("SalePrice", -1);
            if (price > salePrice && salePrice >= 0){
                priceTv.setVisibility(View.VISIBLE);
                priceTv.setText(Util.getPriceText(price));
            }
            else{
                priceTv.setVisibility(View.GONE);
                salePrice = price;
            }
            salePriceTv.setText(Util.getPriceText(salePrice));
        }
    }



}
