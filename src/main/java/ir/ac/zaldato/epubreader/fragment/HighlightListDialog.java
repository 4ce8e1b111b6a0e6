/*
 * Shows the book's highlights in a dialog with no title bar. The window fills the screen's width
 * and wraps its height. The constructor builds the window and list, then calls initList, which
 * wraps the current highlights and click listener in a new adapter. setHighlights only replaces
 * the stored list, so new highlights appear after the next initList call.
 */
package ir.ac.zaldato.epubreader.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.epubreader.R;
import ir.ac.zaldato.epubreader.adapter.HighlightRecyclerViewAdapter;
import ir.ac.zaldato.epubreader.listener.HighlightListItemClickedListener;
import ir.ac.zaldato.epubreader.model.Highlight;

import java.util.List;

/**
 * Lists the highlights of the book, each with its text, colour and page number; a tap is reported
 * to the HighlightListItemClickedListener with the position in the list.
 */
public class HighlightListDialog extends Dialog {

    private List<Highlight> highlights;
    private HighlightListItemClickedListener highlightListItemClickedListener;
    private RecyclerView recyclerView;

    public HighlightListDialog(Context context, List<Highlight> highlights,
                               HighlightListItemClickedListener highlightListItemClickedListener) {
        super(context);
        this.highlights = highlights;
        this.highlightListItemClickedListener = highlightListItemClickedListener;
        // The title feature must be requested before setContentView, which is why this call comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.epub_dialog_highlight_list);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recyclerView = findViewById(R.id.highlightList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        initList();
    }

    /**
     * The list on screen does not change until initList is called.
     */
    public void setHighlights(List<Highlight> highlights) {
        this.highlights = highlights;
    }

    public void initList() {
        // A new adapter is built each time from the current list and listener, so the list is
        // always shown from its first row.
        recyclerView.setAdapter(new HighlightRecyclerViewAdapter(highlights, highlightListItemClickedListener));
    }
}
