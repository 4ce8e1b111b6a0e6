/*
 * Shows search results as a vertical list in a dialog with no title that spans the screen's width.
 * The constructor fills the list once through initList. setResult only stores the new list, so the
 * caller must then call initList, which gives the RecyclerView a new ResultAdapter built from the
 * current result, keyword and listener.
 */
package ir.ac.zaldato.epubreader.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.epubreader.R;
import ir.ac.zaldato.epubreader.adapter.ResultAdapter;
import ir.ac.zaldato.epubreader.listener.ResultItemClickedListener;
import ir.ac.zaldato.epubreader.search.SearchPageResult;

import java.util.List;

/**
 * Lists the pages a search found, each with its snippet and page number; a tap is reported to the
 * ResultItemClickedListener with the position in the list.
 */
public class SearchResultDialog extends Dialog {

    private List<SearchPageResult> result;
    private String keyword;
    private ResultItemClickedListener resultItemClickedListener;
    /**
     * Looked up once in the constructor; initList replaces its adapter on each call.
     */
    private RecyclerView recyclerView;

    public SearchResultDialog(Context context, List<SearchPageResult> result, String keyword,
                              ResultItemClickedListener resultItemClickedListener) {
        super(context);
        this.result = result;
        this.keyword = keyword;
        this.resultItemClickedListener = resultItemClickedListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.epub_dialog_search_result);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recyclerView = findViewById(R.id.searchResultList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        initList();
    }

    /**
     * Has no effect on the screen until initList runs.
     */
    public void setResult(List<SearchPageResult> result) {
        this.result = result;
    }

    public void initList() {
        // A fresh adapter is made each time instead of refreshing the old one, so nothing from the
        // previous list is kept.
        recyclerView.setAdapter(new ResultAdapter(result, keyword, resultItemClickedListener));
    }
}
