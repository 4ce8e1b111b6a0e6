/*
 * Lists table-of-contents entries in a RecyclerView. Each entry's link is resolved to a Chapter
 * through EpubInfo, which gives the title shown and the chapter's first page number. A click
 * reports the row position, the chapter's index and page index 0 to the listener, so the chapter
 * is requested from its beginning.
 */
package ir.ac.zaldato.epubreader.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.epubreader.R;
import ir.ac.zaldato.epubreader.epub.BookMixAToc;
import ir.ac.zaldato.epubreader.listener.TableOfContentItemClickedListener;
import ir.ac.zaldato.epubreader.tools.Chapter;
import ir.ac.zaldato.epubreader.tools.EpubInfo;
import ir.misalia.tools.utils.TextUtils;

import java.util.List;

public class TableOfContentRecyclerViewAdapter
        extends RecyclerView.Adapter<TableOfContentRecyclerViewAdapter.ResultViewHolder> {

    private EpubInfo epubInfo;
    /**
     * A null list is treated as empty.
     */
    private List<BookMixAToc.mixToc.Chapters> tableOfContent;

    /**
     * Optional; rows ignore clicks when it is null.
     */
    private TableOfContentItemClickedListener tableOfContentItemClickedListener;

    public TableOfContentRecyclerViewAdapter(EpubInfo epubInfo,
                                             List<BookMixAToc.mixToc.Chapters> tableOfContent,
                                             TableOfContentItemClickedListener tableOfContentItemClickedListener) {
        this.epubInfo = epubInfo;
        this.tableOfContent = tableOfContent;
        this.tableOfContentItemClickedListener = tableOfContentItemClickedListener;
    }

    @NonNull
    @Override
    public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.table_of_content_row, parent, false);
        return new ResultViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final ResultViewHolder holder, final int position) {
        BookMixAToc.mixToc.Chapters item = tableOfContent.get(position);
        // The link is resolved on every bind, and getChapter must return a chapter for each link
        // because the result is used without a null check.
        Chapter chapter = epubInfo.getChapter(item.link);
        final int chapterIndex = chapter.getIndex();
        // Clicks always target the first page of the chapter.
        final int pageIndex = 0;
        // One is added to the chapter's page offset for display, so an offset of 14 shows as page
        // 15.
        holder.bindData(item.title, chapter.getPageOffset() + 1);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (tableOfContentItemClickedListener != null)
                    tableOfContentItemClickedListener.onTableOfContentItemClicked(
                            position, chapterIndex, pageIndex);
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list yields no rows.
        return tableOfContent == null ? 0 : tableOfContent.size();
    }

    public static class ResultViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;
        TextView pageNumTv;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            tvTitle = itemView.findViewById(R.id.tvTOCItem);
            pageNumTv = itemView.findViewById(R.id.tvPageNumber);
        }

        private void bindData(String title, int pageNumber) {
            tvTitle.setText(title);
            // The label is a fixed prefix plus the number, passed whole through
            // TextUtils.toPersianNumeric.
            pageNumTv.setText(TextUtils.toPersianNumeric("صفحه " + pageNumber));
        }
    }
}
