/*
 * Shows highlights in a RecyclerView with one inflated row per entry. Each row shows the entry's
 * page number, its text on a single line and an icon tinted with the highlight's color. A click on
 * a row reports that row's adapter position to the listener given at construction, and the caller
 * maps the position back into its own list.
 */
package ir.ac.zaldato.epubreader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.epubreader.R;
import ir.ac.zaldato.epubreader.htmlspanner.spans.HighlightSpan;
import ir.ac.zaldato.epubreader.listener.HighlightListItemClickedListener;
import ir.ac.zaldato.epubreader.model.Highlight;
import ir.misalia.tools.utils.TextUtils;

import java.util.List;

public class HighlightRecyclerViewAdapter
        extends RecyclerView.Adapter<HighlightRecyclerViewAdapter.ResultViewHolder> {

    /**
     * May be null, in which case the list shows no rows.
     */
    private List<Highlight> highlights;

    /**
     * Optional; row clicks are ignored when it is null.
     */
    private HighlightListItemClickedListener highlightListItemClickedListener;

    public HighlightRecyclerViewAdapter(List<Highlight> highlights,
                                        HighlightListItemClickedListener highlightListItemClickedListener) {
        this.highlights = highlights;
        this.highlightListItemClickedListener = highlightListItemClickedListener;
    }

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                               int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.highlight_list_row, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ResultViewHolder holder, final int position) {
        // position indexes straight into highlights, so the list must not change without notifying
        // the adapter.
        Highlight highlight = highlights.get(position);
        CharSequence text = highlight.getText();
        holder.bindData(text, highlight.getRealPageNumber(), highlight.getHighlightSpan());
        // The listener is set again on every bind, replacing the one left from the row's earlier
        // item, and passes the position captured at bind time.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (highlightListItemClickedListener != null)
                    highlightListItemClickedListener.onHighlightListItemClicked(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return highlights == null ? 0 : highlights.size();
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {

        TextView pageNumTv;
        TextView tv;

        ImageView iconHighlight;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.tvHighlight);
            pageNumTv = itemView.findViewById(R.id.tvPageNumber);
            iconHighlight = itemView.findViewById(R.id.iconHighlight);
        }

        private void bindData(CharSequence text, int pageNum, HighlightSpan highlightSpan) {
            // The label is a fixed prefix followed by the number, so pageNum 12 gives the prefix
            // plus "12"; the whole string then goes through TextUtils.toPersianNumeric.
            pageNumTv.setText(TextUtils.toPersianNumeric("صفحه " + pageNum));
            // Null text shows as empty, and line breaks become spaces so a multi-line highlight
            // stays on one row.
            String s = text == null ? "" : text.toString();
            tv.setText(s.replace("\n", " "));
            // Tints the icon with the span's color, so highlightSpan must not be null here.
            iconHighlight.setColorFilter(highlightSpan.getColor());
        }
    }
}
