/*
 * A titled, horizontally scrolling product list built from a JSON object. setData keeps the
 * object, installs a horizontal, reverse-ordered layout manager, builds an adapter from its
 * "items" array and shows its "Title" string. The "more" label passes the same stored object to
 * OnMoreClickListener, so the listener receives whatever setData last received, including null.
 */
package ir.ac.zaldato.bookreader.compound;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.adapters.AdapterHorizontalProductsList;
import ir.misalia.tools.json.JSONObject;

public class HorizontalProductList extends RelativeLayout {
    public RecyclerView ctr_recycler;
    public TextView ctr_more;
    public AdapterHorizontalProductsList mAdapter;
    private TextView ctr_title;
    private JSONObject data;
    private OnMoreClickListener onMoreClickListener;

    public HorizontalProductList(Context context) {
        super(context);
        initView();
    }

    public HorizontalProductList(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public HorizontalProductList(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Inflation must run before the findViewById lookups.
     */
    private void initView() {
        inflate(getContext(), R.layout.cmp_horizontal_product_list, this);
        ctr_recycler = (RecyclerView) findViewById(R.id.cmpRecycler);
        ctr_more = (TextView) findViewById(R.id.cmp_more);
        ctr_more.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so it can be set before or after setData.
                if (onMoreClickListener != null)
                    onMoreClickListener.onMoreClicked(data);
            }
        });
        ctr_title = (TextView) findViewById(R.id.cmp_title);
    }

    /**
     * A null object is stored but the method then returns, so the previous adapter and title stay
     * on screen while "more" clicks pass null. Each non-null call creates a new layout manager and
     * adapter.
     */
    public void setData(JSONObject data) {
        this.data = data;
        if (data == null)
            return;

        // reverseLayout is true, so the first item is placed at the end where the list starts, on
        // the right in a left-to-right layout.
        ctr_recycler.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, true));

        mAdapter = new AdapterHorizontalProductsList(getContext(), data.optJSONArray("items"));
        ctr_recycler.setAdapter(mAdapter);

        ctr_title.setText(data.optString("Title"));
    }

    public OnMoreClickListener getOnMoreClickListener() {
        return onMoreClickListener;
    }

    public void setOnMoreClickListener(OnMoreClickListener onMoreClickListener) {
        this.onMoreClickListener = onMoreClickListener;
    }

    public interface OnMoreClickListener {
        public void onMoreClicked(JSONObject data);
    }
}
