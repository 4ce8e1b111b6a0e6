/*
 * Shows the table of contents as a vertical list in a dialog with no title that spans the screen's
 * width. The constructor builds the list once through initList. setTableOfContent only replaces
 * the stored chapters, and a later initList call makes the RecyclerView show them through a new
 * TableOfContentRecyclerViewAdapter. The EpubInfo is handed unchanged to that adapter, which uses
 * it with the chapters it lists.
 */
package ir.ac.zaldato.epubreader.fragment;

import android.app.Dialog;
import android.content.Context;
import android.view.ViewGroup;
import android.view.Window;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.epubreader.R;
import ir.ac.zaldato.epubreader.adapter.TableOfContentRecyclerViewAdapter;
import ir.ac.zaldato.epubreader.epub.BookMixAToc;
import ir.ac.zaldato.epubreader.listener.TableOfContentItemClickedListener;
import ir.ac.zaldato.epubreader.tools.EpubInfo;

import java.util.List;

/**
 * Lists the book's table of contents, each entry with the page its chapter starts on; a tap is
 * reported to the TableOfContentItemClickedListener with the chapter to show.
 */
public class TableOfContentDialog extends Dialog {

    /**
     * Never replaced after construction; every adapter that initList makes gets this same
     * EpubInfo.
     */
    private EpubInfo epubInfo;
    private List<BookMixAToc.mixToc.Chapters> tableOfContent;
    private TableOfContentItemClickedListener tableOfContentItemClickedListener;
    private RecyclerView recyclerView;

    public TableOfContentDialog(Context context, EpubInfo epubInfo,
                                List<BookMixAToc.mixToc.Chapters> tableOfContent,
                                TableOfContentItemClickedListener tableOfContentItemClickedListener) {
        super(context);
        this.epubInfo = epubInfo;
        this.tableOfContent = tableOfContent;
        this.tableOfContentItemClickedListener = tableOfContentItemClickedListener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.epub_dialog_table_of_content);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        recyclerView = findViewById(R.id.tableOfContentList);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        initList();
    }

    /**
     * Stores the chapters only; the list on screen changes at the next initList.
     */
    public void setTableOfContent(List<BookMixAToc.mixToc.Chapters> tableOfContent) {
        this.tableOfContent = tableOfContent;
    }

    public void initList() {
        // A new adapter on each call, made from the current chapters, the same EpubInfo and the
        // same listener.
        recyclerView.setAdapter(new TableOfContentRecyclerViewAdapter(epubInfo, tableOfContent,
                tableOfContentItemClickedListener));
    }
}
