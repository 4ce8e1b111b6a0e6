/*
 * Compound reader view that inflates its own layout and loads a PDF file into the inner
 * com.github.barteksc.pdfviewer.PDFView after CryptoUtils decrypts its bytes. It also shows or
 * hides the top bar on taps. It runs text search and reports progress and results. It applies
 * night-mode and orientation changes from PreferencesDialog. Loading goes through setBookFile,
 * which stores the file and calls loadPdf. Search follows this path: submit calls startSearch, the
 * inner view calls back onSearchProgress and then onSearchCompleted, and the next-result button
 * and setSearchNavItems move through the hits. Night mode and orientation are read from stored
 * preferences at load time and then changed live through onPrefChanged.
 */
package com.github.barteksc.pdfviewer.imota;

import android.animation.Animator;
import android.animation.LayoutTransition;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.github.barteksc.pdfviewer.R;
import com.github.barteksc.pdfviewer.listener.OnErrorListener;
import com.github.barteksc.pdfviewer.listener.OnLoadCompleteListener;
import com.github.barteksc.pdfviewer.listener.OnTapListener;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;
import com.github.barteksc.pdfviewer.search.SearchHandler;
import com.github.barteksc.pdfviewer.util.FitPolicy;

import ir.misalia.tools.FontCache;
import ir.misalia.tools.MLog;
import ir.misalia.tools.aes.CryptoUtils;
import ir.misalia.tools.utils.PreferencesUtils;
import ir.misalia.tools.utils.TextUtils;
import ir.ac.zaldato.epubreader.widget.SimpleProgressView;

import java.io.File;
import java.io.FileInputStream;

/**
 * Acts as the search listener, the click listener for the navigation and preference buttons, and
 * the preference-change listener for the dialog it opens.
 */
public class PDFView extends CoordinatorLayout implements SearchHandler.SearchListener, View.OnClickListener, PreferencesDialog.PrefChangedListener {

    com.github.barteksc.pdfviewer.PDFView ctr_pdf;
    View ctr_prefBtn, ctr_topBar, ctr_searchNavView, ctr_progressView;
    SearchView ctr_searchView;
    TextView ctr_progressTv, ctr_searchNavText;
    Button ctr_searchNavNext, ctr_searchNavPre;
    /**
     * Field initializers run after the CoordinatorLayout constructor, so getContext() is already
     * set here. onPrefChanged swaps this handle for a new one when orientation changes.
     */
    DefaultScrollHandle scrollHandle = new DefaultScrollHandle(getContext());
    private File bookFile;
    public PDFView(Context context) {
        super(context);
        init(null, 0);
    }

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs, 0);
    }

    public PDFView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs, defStyle);
    }

    /**
     * The view tree must be inflated before initViews looks up children, and initSearchView uses
     * ctr_searchView. bookFile is still null at this point, so loadPdf returns at once; the real
     * load happens in setBookFile.
     */
    private void init(AttributeSet attrs, int defStyle) {
        inflate(getContext(), R.layout.pdfview, this);
        initViews();
        initSearchView();
        loadPdf(bookFile);
    }

    private void initViews() {
        ctr_pdf = findViewById(R.id.pdfview);
        ctr_prefBtn = findViewById(R.id.pdfview_pref_btn);
        ctr_topBar = findViewById(R.id.pdfview_topbar);
        ctr_searchView = findViewById(R.id.searchView);
        ctr_progressTv = findViewById(R.id.searchProgressTv);
        ctr_progressView = findViewById(R.id.searchProgressView);
        // The layout supplies this bar, but showProgressBar can later point the field at a bar
        // inside a SearchView's plate.
        ctr_progressBar = findViewById(R.id.searchProgressBar);
        ctr_searchNavText = findViewById(R.id.searchNav_text);
        ctr_searchNavNext = findViewById(R.id.searchNav_next);
        ctr_searchNavPre = findViewById(R.id.searchNav_pre);
        ctr_searchNavView = findViewById(R.id.searchNavigationView);
        Typeface font = FontCache.Default(getContext());
        ctr_searchNavPre.setTypeface(font);
        ctr_searchNavNext.setTypeface(font);
        ctr_searchNavText.setTypeface(font);
        ctr_searchNavNext.setOnClickListener(this);
        ctr_searchNavPre.setOnClickListener(this);
        ctr_prefBtn.setOnClickListener(this);
    }


    /**
     * Reads the whole file into memory, decrypts it, and configures the inner viewer from stored
     * preferences. The orientation preference true means vertical scrolling, so horizontal swipe,
     * fling and snap are enabled only when it is false. The loading overlay shown here is hidden
     * by the onLoad callback, or by the onError callback when the bytes are no PDF. Any exception
     * from reading, decrypting or configuring is caught and logged, and hides the overlay too.
     */
    public void loadPdf(File file) {

        if (file == null) return;

        boolean nightMode = PreferencesUtils.getBoolean(getContext(), PreferencesDialog.PREF_NIGHT_MODE, false);
        boolean orientation = PreferencesUtils.getBoolean(getContext(), PreferencesDialog.PREF_ORIENTATION, true);
        findViewById(R.id.pdfViewLoading).setVisibility(VISIBLE);
        try {
            FileInputStream fis = new FileInputStream(file); // Open stream to your PDF file

            byte[] pdfArray = new byte[(int) file.length()]; // Reading contents of file in the byte array
            int offset = 0;
            int read;
            // A single read may return fewer bytes than asked. The loop keeps filling from the
            // current offset until the array is full or read returns 0 or -1; for example, a
            // 10000-byte file read in chunks of 4096, 4096 and 1808 ends with offset 10000.
            while (offset < pdfArray.length && (read = fis.read(pdfArray, offset, pdfArray.length - offset)) > 0) {
                offset += read;
            }
            fis.close();
            // The viewer receives only the decrypted bytes, never the raw file contents.
            pdfArray = CryptoUtils.decrypt(null, null, pdfArray);
            ctr_pdf.fromBytes(pdfArray)
                    .enableSwipe(true) // allows to block changing pages using swipe
                    .swipeHorizontal(!orientation)
                    .pageFling(!orientation)
                    .pageSnap(!orientation) // snap pages to screen boundaries
                    .pageFitPolicy(FitPolicy.WIDTH)
                    .spacing(1) // in dp
                    .nightMode(nightMode)
                    .onError(new OnErrorListener() {
                        @Override
                        public void onError(Throwable t) {
                            MLog.e("pdf error", t);
                            findViewById(R.id.pdfViewLoading).setVisibility(GONE);
                        }
                    })
                    .onTap(new OnTapListener() {
                        @Override
                        public boolean onTap(MotionEvent e) {
                            // A tap hides the bar only when it is shown and no search is active.
                            // Every other tap, including one during a search, shows it, so the
                            // search box stays reachable. Returning false lets the viewer go on
                            // handling the tap.
                            if (ctr_topBar.getVisibility() == View.VISIBLE && ctr_pdf.getSearchState() == SearchHandler.SearchState.Idle) {
                                setToolbarVisibility(false);
                            } else {
                                setToolbarVisibility(true);
                            }
                            return false;
                        }
                    })
                    .onLoad(new OnLoadCompleteListener() {
                        @Override
                        public void loadComplete(int nbPages) {
                            findViewById(R.id.pdfViewLoading).setVisibility(GONE);
                        }
                    })
                    .scrollHandle(scrollHandle)
                    .load();
            // Night mode uses a dark gray background and day mode a light gray; onPrefChanged
            // applies the same pair when night mode is toggled.
            ctr_pdf.setBackgroundColor(nightMode ? Color.DKGRAY : 0xfff0f0f0);
        } catch (Exception e) {
            MLog.e("خطا: ", e);
            findViewById(R.id.pdfViewLoading).setVisibility(GONE);
        }
    }

    /**
     * Animates the top bar's alpha and vertical offset over 200 ms. The listener makes the bar
     * visible at the start so a fade-out can be seen, then sets the final state at the end: GONE
     * when hiding, VISIBLE when showing.
     */
    private void setToolbarVisibility(final boolean visible) {
        Log.d("epubreader", "setVisiblity of Toolbar: " + visible);
        Animator.AnimatorListener listener = new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                ctr_topBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                ctr_topBar.setVisibility(visible ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        };
        // Showing returns translationY to 0 absolutely, while hiding shifts up by 100 relative to
        // the current offset. Once the show animation resets the offset, each hide starts again
        // from 0.
        if (visible)
            this.ctr_topBar.animate().alpha(1).translationY(0).setDuration(200).setListener(listener).start();
        else
            this.ctr_topBar.animate().alpha(0).translationYBy(-100).setDuration(200).setListener(listener).start();
    }

    private void initSearchView() {
        LinearLayout ll_bar = ctr_searchView.findViewById(androidx.appcompat.R.id.search_bar);
        LinearLayout edit_search_frame = ctr_searchView.findViewById(androidx.appcompat.R.id.search_edit_frame);
        final TextView txt_search_src = ctr_searchView.findViewById((androidx.appcompat.R.id.search_src_text));

        // The LayoutTransition animates the children of the search bar as they are added or
        // removed, for example when the SearchView expands.
        if (ll_bar != null)
            ll_bar.setLayoutTransition(new LayoutTransition());
        ctr_searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                startSearch(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                endSearch();
                return false;
            }
        });
        ctr_searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                endSearch();
                return false;
            }
        });

    }

    private void endSearch() {
        ctr_searchNavView.setVisibility(GONE);
        ctr_progressView.setVisibility(GONE);
        ctr_pdf.endSearch();
    }

    /**
     * The search starts before the views change. The navigation row stays hidden until
     * onSearchCompleted reports at least one result.
     */
    private void startSearch(final String query) {
        ctr_pdf.search(query, this);
        ctr_searchNavView.setVisibility(GONE);
        ctr_progressView.setVisibility(VISIBLE);
    }

    @Override
    public void onSearchProgress(int searchedPages, int totalPages, int resultCount) {
        // progress in search mode

        if (resultCount == 0)
            ctr_progressTv.setText("هنوز موردی یافت نشده");
        else
            ctr_progressTv.setText(TextUtils.toPersianNumeric(resultCount + " مورد یافت شد"));
        int ratio = (searchedPages * 100) / totalPages;

        if (ctr_progressBar != null)
            ctr_progressBar.setProgress(ratio);

    }

    @Override
    public void onSearchCompleted(int searchResultCount) {
        ctr_progressBar.setProgress(0);

        if (searchResultCount == 0) {
            ctr_progressTv.setText("موردی یافت نشد");
        } else {
            onClick(ctr_searchNavNext);
            ctr_searchNavView.setVisibility(VISIBLE);
            ctr_progressView.setVisibility(GONE);
        }
    }


    SimpleProgressView ctr_progressBar;

    /**
     * Reuses a progress bar already in the SearchView's search plate and fades it in. Otherwise it
     * inflates search_progress, inserts it as the plate's second child, and looks the bar up again
     * so the field points at the new view.
     */
    public void showProgressBar(androidx.appcompat.widget.SearchView searchView, Context context) {
        this.ctr_progressBar = searchView.findViewById(androidx.appcompat.R.id.search_plate).findViewById(R.id.searchProgressBar);
        if (this.ctr_progressBar != null) {
            this.ctr_progressBar.animate().setDuration(200).alpha(1).start();
        } else {
            View v = LayoutInflater.from(context).inflate(R.layout.search_progress, null);
            ((ViewGroup) searchView.findViewById(androidx.appcompat.R.id.search_plate)).addView(v, 1);
            this.ctr_progressBar = searchView.findViewById(androidx.appcompat.R.id.search_plate).findViewById(R.id.searchProgressBar);
        }
    }

    /**
     * Only fades the bar to alpha 0; it stays in the plate, so a later showProgressBar finds it
     * and fades it back in.
     */
    public void hideProgressBar(androidx.appcompat.widget.SearchView searchView) {
        if (searchView.findViewById(androidx.appcompat.R.id.search_plate).findViewById(R.id.searchProgressBar) != null)
            searchView.findViewById(androidx.appcompat.R.id.search_plate).findViewById(R.id.searchProgressBar).animate().setDuration(200).alpha(0).start();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.searchNav_next) {
            this.ctr_pdf.jumpToNextResult();
            setSearchNavItems();
        } else if (id == R.id.searchNav_pre) {
            this.ctr_pdf.jumpToPreResult();
            setSearchNavItems();
        } else if (id == R.id.pdfview_pref_btn) {
            PreferencesDialog.show(getContext(), this);
            Log.d("epubreader", "thumbs: " + this.ctr_pdf.cacheManager.getThumbnails().size() + "");
        }
    }

    /**
     * Buttons with nothing further in their direction are disabled and drawn at half alpha. The
     * label shows a 1-based position: a zero-based index of 0 among 5 results shows as 1 of 5,
     * with digits converted by TextUtils.toPersianNumeric.
     */
    private void setSearchNavItems() {
        boolean hasNext = this.ctr_pdf.hasNextResult();
        boolean hasPre = this.ctr_pdf.hasPreResult();
        this.ctr_searchNavNext.setEnabled(hasNext);
        this.ctr_searchNavPre.setEnabled(hasPre);
        this.ctr_searchNavNext.setAlpha(hasNext ? 1 : 0.5f);
        this.ctr_searchNavPre.setAlpha(hasPre ? 1 : 0.5f);
        int currentResIndex = ctr_pdf.getCurrentSearchResultIndex() + 1;
        this.ctr_searchNavText.setText(TextUtils.toPersianNumeric(currentResIndex + " از " + ctr_pdf.getSearchResultCount()));
    }

    @Override
    public void onPrefChanged(String preference, Object value) {
        switch (preference) {
            case PreferencesDialog.PREF_NIGHT_MODE:
                if (!validatePdf()) return;

                ctr_pdf.setBackgroundColor(((boolean) value) ? Color.DKGRAY : 0xfff0f0f0);
                ctr_pdf.setNightMode(((boolean) value));
                // invalidate forces a redraw so the new night-mode colors appear without reloading
                // the document.
                ctr_pdf.invalidate();
                break;
            case PreferencesDialog.PREF_BRIGHTNESS:
                if (!validatePdf()) return;

                break;
            case PreferencesDialog.PREF_ORIENTATION:
                if (!validatePdf()) return;

                boolean swipeVertical = (boolean) value;
                // Returning when the mode is unchanged avoids rebuilding the scroll handle; the
                // dialog reports a choice even when the user taps the row already selected.
                if (swipeVertical == this.ctr_pdf.isSwipeVertical()) return;
                this.ctr_pdf.setSwipeVertical(swipeVertical);
                this.ctr_pdf.setPageFling(!swipeVertical);
                this.ctr_pdf.setPageSnap(!swipeVertical);
                // The old handle's layout is torn down before a new handle is attached and laid
                // out against the viewer, which now scrolls in the new direction.
                scrollHandle.destroyLayout();
                scrollHandle = new DefaultScrollHandle(getContext());
                this.ctr_pdf.setScrollHandle(scrollHandle);
                scrollHandle.setupLayout(this.ctr_pdf);
                // Jumping to the current page puts the page back in place under the new scroll
                // direction.
                this.ctr_pdf.jumpTo(this.ctr_pdf.getCurrentPage());
                break;
        }
    }

    private boolean validatePdf() {
        return this.ctr_pdf != null;
    }
    public File getBookFile() {
        return bookFile;
    }

    /**
     * This is the call that actually loads the book; every call reloads it.
     */
    public void setBookFile(File bookFile) {
        this.bookFile = bookFile;
        loadPdf(bookFile);
    }
}
