/*
 * Lists search results in a RecyclerView, with each row showing a result's page number and its
 * snippet rendered from HTML. The snippet string is parsed as markup, so tags inside it appear as
 * formatting rather than as text. A row click hands that row's position to the listener supplied
 * at construction.
 */
package ir.ac.zaldato.epubreader.adapter;

import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.epubreader.R;
import ir.ac.zaldato.epubreader.listener.ResultItemClickedListener;
import ir.ac.zaldato.epubreader.search.SearchPageResult;
import ir.misalia.tools.utils.TextUtils;

import java.util.List;

public class ResultAdapter extends RecyclerView.Adapter<ResultAdapter.ResultViewHolder> {

    List<SearchPageResult> results;
    ResultItemClickedListener itemClickListener;
    String keyword;

    public ResultAdapter(List<SearchPageResult> result , String keyword , ResultItemClickedListener itemClickListener) {
        this.results = result;
        this.itemClickListener = itemClickListener;
        this.keyword = keyword;
    }

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.epub_row_result, parent,false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ResultViewHolder holder,final int position) {
        // position maps directly to an index in results, so the list must stay in step with the
        // adapter.
        SearchPageResult res = results.get(position);
        String text = res.getSnippet();
        holder.bindData(text,res.getRealPageNumber());
        // Registered again on every bind so a recycled row reports the position of the item it now
        // shows.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(itemClickListener != null)
                    itemClickListener.onResultItemClicked(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list means no rows.
        return results == null ? 0 : results.size();
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {

        TextView pageNumTv;
        TextView tv;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            tv = itemView.findViewById(R.id.result_tv);
            pageNumTv = itemView.findViewById(R.id.result_pageNumber);
        }

        private void bindData(String text , int pageNum) {
            // The page label is a fixed prefix with the number appended, for example the prefix
            // plus "7" for page 7, passed whole through TextUtils.toPersianNumeric.
            pageNumTv.setText(TextUtils.toPersianNumeric("صفحه "+pageNum));
            // A null snippet renders as an empty row text.
            String s = text == null ? "" : text ;
            // From API 24 on, Html.fromHtml takes a mode flag; FROM_HTML_MODE_COMPACT separates
            // block elements with single line breaks. Older versions use the one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tv.setText(Html.fromHtml(s, Html.FROM_HTML_MODE_COMPACT));
            } else {
                tv.setText(Html.fromHtml(s));
            }
        }
    }
}
