/*
 * Shows a product's rating and a paged list of its comments, asking the server for further pages
 * as the list is scrolled to its end. The rating and first page arrive through onDataLoaded, which
 * resets the adapter; later pages come from loadComments and return through onSuccess under
 * REQUEST_LOAD_LIST, and both paths end in setCommentData. The fields start, countCommentList and
 * isCommentLoading are shared by the scroll listener and the web callbacks, and they decide
 * whether another page is requested. Like and dislike taps from the adapter post a request whose
 * reply goes to the adapter. Paging state, rating and loaded comments are saved in the instance
 * state and restored when the view is made again.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.bookreader.MainActivity;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.adapters.AdapterCommentList;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.MLog;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;

public class TabCommentRate extends Fragment implements WebUtil.Callback, AdapterCommentList.LikeDislikeListener {
    /**
     * Request codes passed to postAsync and handed back to onSuccess and onFail, where they tell a
     * page of comments apart from a like reply.
     */
    public final static int REQUEST_LOAD_LIST = 1;
    public final static int REQUEST_LIKE = 2;

    /**
     * Read from the "id" argument that newInstance writes, or from saved state when there is one;
     * sent as PId with each page request.
     */
    long productId;
    /**
     * True while a page request is pending, so the scroll listener sends no second one;
     * setCommentData and onFail clear it.
     */
    boolean isCommentLoading = false;
    JSONObject rate = null;
    /**
     * start is the offset of the next page, which is the number of comments loaded; limit is the
     * page size sent; countCommentList is the server's total. Example: Start 0 with 5 comments and
     * Count 12 gives start 5 and more pages; after pages of 5 and 2, start is 12 and paging stops.
     */
    int start = 0, limit = 5, countCommentList = 0;
    RecyclerView commentListRecycle;
    AdapterCommentList newCommentAdapter;
    /**
     * After setCommentData this is the adapter's whole item list, so a view made later is refilled
     * with every page loaded so far.
     */
    JSONArray comments;

    /**
     * Keeps the product id in the fragment arguments, which are kept when the fragment is
     * recreated.
     */
    public static TabCommentRate newInstance(long productId) {
        Bundle args = new Bundle();
        args.putLong("id", productId);
        TabCommentRate tab = new TabCommentRate();
        tab.setArguments(args);
        return tab;
    }

    /**
     * Stays false until a first batch reaches setCommentData, so the scroll listener cannot page
     * before the initial data.
     */
    boolean initLoaded = false;

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab_comments_rate, container, false);
        Bundle args = getArguments();
        if(args != null) this.productId = args.getLong("id");

        commentListRecycle = view.findViewById(R.id.commentList);
        commentListRecycle.setNestedScrollingEnabled(false);

        // The adapter must exist before the restore below, which writes into it.
        initRecycler();

        if(savedInstanceState != null) {
            String rate = savedInstanceState.getString("rate", "");
            String comments = savedInstanceState.getString("comments", "");
            productId = savedInstanceState.getLong("id");
            limit = savedInstanceState.getInt("limit");
            countCommentList = savedInstanceState.getInt("count");
            // A parse failure skips the rest of this block; start is still restored after it.
            try {
                JSONObject obj = new JSONObject(rate);
                this.rate = obj;
                newCommentAdapter.setRate(this.rate);
                JSONArray comms = new JSONArray(comments);
                setCommentData(comms);
            } catch (Exception e) {

            }
            // set last: setCommentData above counts the restored comments into start again
            start = savedInstanceState.getInt("start");
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        MLog.d("onViewCreated!");
        // onCreateView makes a new adapter each time, so unless the restore refilled it, it is
        // empty here and is filled from rate and comments kept in fields, such as data from
        // onDataLoaded before any view existed.
        if(newCommentAdapter.getRealItemCount() == 0) {
            newCommentAdapter.setRate(rate);
            newCommentAdapter.addItems(comments, hasMore());
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // Saving the adapter's full list along with start lets the restore carry on paging from
        // where it stopped.
        if(rate != null) outState.putString("rate", rate.toString());
        if((newCommentAdapter != null) && (newCommentAdapter.getItems() != null)) outState.putString("comments", newCommentAdapter.getItems().toString());
        outState.putInt("start", start);
        outState.putInt("limit", limit);
        outState.putInt("count", countCommentList);
        outState.putLong("id", productId);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    /**
     * Example: start 10 and count 12 give true; start 12 gives false.
     */
    public boolean hasMore() {
        return start < countCommentList;
    }

    /**
     * start grows by the page size before hasMore() is asked, so the adapter learns whether more
     * pages follow. A null page changes nothing and leaves isCommentLoading as it was.
     */
    public void setCommentData(JSONArray newComments) {
        if(newComments == null) return;
        start += newComments.length();
        newCommentAdapter.addItems(newComments, hasMore());
        comments = newCommentAdapter.getItems(); // every page so far, for the next view made
        isCommentLoading = false;
        initLoaded = true;
    }

    /**
     * Asks for limit comments from offset start; the reply comes back to onSuccess or onFail with
     * REQUEST_LOAD_LIST.
     */
    private void loadComments() {
        newCommentAdapter.setLoading(true);
        WebUtil.makeRequest(getContext(), "https://mobileadmin.example/api/GetProductDetails.ashx?functions=Comments")
                .addPostParam("PId", productId)
                .addPostParam("start", start)
                .addPostParam("limit", limit)
                .postAsync(REQUEST_LOAD_LIST, this);
    }

    private void initRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);

        commentListRecycle.setLayoutManager(layoutManager);
        newCommentAdapter = new AdapterCommentList(getContext(), new JSONArray());
        newCommentAdapter.onLikeListener = this;
        commentListRecycle.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
        commentListRecycle.setAdapter(newCommentAdapter);

        commentListRecycle.setNestedScrollingEnabled(true);
        commentListRecycle.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Example: with start 5 the check passes once position 4 or any later position is
                // fully visible.
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                // request the next page once the last loaded item is fully visible
                if (    initLoaded &&
                        !isCommentLoading &&
                        hasMore() &&
                        (linearLayoutManager != null) &&
                        linearLayoutManager.findLastCompletelyVisibleItemPosition() >= (start - 1)) {
                    isCommentLoading = true; // before the call, whose failure may come back at once
                    loadComments();
                }
            }
        });
    }

    /**
     * Takes the product details reply: the "Rate" object and the first page in "comments", whose
     * Start, Limit and Count replace the paging state. Without an adapter the fields only wait for
     * onViewCreated; with one, it is cleared and refilled.
     */
    public void onDataLoaded(JSONObject jsonObject){
        JSONObject newRate = jsonObject.optJSONObject("Rate");
        JSONObject cmnt = jsonObject.optJSONObject("comments");
        rate = newRate;
        JSONArray newComments = cmnt.optJSONArray("Comments");
        // Start is this page's offset; setCommentData then adds the page size, so start points
        // past it.
        start = cmnt.optInt("Start");
        limit = cmnt.optInt("Limit");
        countCommentList = cmnt.optInt("Count");
        comments = newComments;

        if(newCommentAdapter != null) {
            newCommentAdapter.setRate(rate);
            newCommentAdapter.clear();
            setCommentData(newComments);
        }
    }

    @Override
    public void onSuccess(int requestCode, WebResponse response) {
        try {
            // Any exception while reading the reply is logged and handled as a failure through
            // onFail.
            JSONObject jsonResult = new JSONObject(response.getResponseText()).getJSONObject("Result");
            if(requestCode == REQUEST_LOAD_LIST) {
                newCommentAdapter.setLoading(false);
                if (jsonResult == null) return;
                JSONObject commentsData = jsonResult.optJSONObject("comments");
                JSONArray newComments = commentsData.optJSONArray("Comments");
                // The server's Start replaces start here too, so the next offset is Start plus
                // this page's size, added in setCommentData.
                start = commentsData.optInt("Start");
                limit = commentsData.optInt("Limit");
                countCommentList = commentsData.optInt("Count");

                setCommentData(newComments);
            }
            else if(requestCode == REQUEST_LIKE) {
                newCommentAdapter.updateLikes(jsonResult);
            }
        } catch (Exception ex) {
            MLog.e(ex);
            onFail(requestCode, response);
        }
    }

    @Override
    public void onFail(int requestCode, WebResponse response) {
        // The next scroll to the end asks for the page again. The loading row stays: taking it
        // away from the end re-runs the scroll check at once, which would ask again while the
        // calls fail.
        if(requestCode == REQUEST_LOAD_LIST)
            isCommentLoading = false;
    }

    /**
     * Sends the vote only when goToLoginPage returns false, with the comment's CodeId and islike
     * "1" for like or "0" for dislike; the reply reaches onSuccess under REQUEST_LIKE.
     */
    @Override
    public void onLikeClicked(JSONObject comment, boolean isLike) {
        if(!((MainActivity)getActivity()).goToLoginPage()) {
            WebUtil.makeRequest(getContext(), "https://mobileadmin.example/api/CommentApi.ashx?function=likeordislike")
                    .addPostParam("comid", comment.optString("CodeId"))
                    .addPostParam("islike", isLike ? "1" : "0")
                    .postAsync(REQUEST_LIKE, this);
        }
    }
}
