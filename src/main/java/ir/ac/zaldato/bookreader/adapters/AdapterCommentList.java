/*
 * Shows a product's comments in a RecyclerView. Position 0 is a rating summary header, positions 1
 * to n show the n comments, and while loading is on one progress row follows them. Pages of
 * comments are appended with addItems, the summary arrives through setRate, and updateLikes
 * patches one comment in place after a like or dislike. Comment rows report taps through
 * LikeDislikeListener and, for replies, scroll the attached RecyclerView to the parent comment.
 * Every mapping between adapter position and array index therefore adds or subtracts one for the
 * header.
 */
package ir.ac.zaldato.bookreader.adapters;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.compound.RateBarView;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.TextUtils;

public class AdapterCommentList extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * View type codes returned by getItemViewType; onCreateViewHolder treats any code other than
     * header or comment as the loading row.
     */
    private static final int TYPE_LOADING = 1;
    private static final int TYPE_COMMENT = 2;
    private static final int TYPE_HEADER = 3;
    Context context;
    /**
     * Set by the owner; while it is null, like and dislike taps are ignored.
     */
    public LikeDislikeListener onLikeListener;
    JSONArray items;
    JSONObject rate;
    /**
     * Filled in by onAttachedToRecyclerView and handed to each comment row so it can scroll to a
     * parent.
     */
    public RecyclerView recyclerView;

    public AdapterCommentList(Context context, JSONArray items) {
        this.context = context;
        this.items = items;
    }

    private boolean isLoading;

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Notifies a full data change because switching loading on or off adds or removes the last
     * row.
     */
    public void setLoading(boolean loading) {
        isLoading = loading;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {

        // With three comments and loading on, getItemCount is 5: position 0 is the header, 1 to 3
        // are comments and 4 is the loading row. With loading off, position 4 does not exist.
        if (position == 0)
            return TYPE_HEADER;
        else if (isLoading() && position == getItemCount() - 1) {
            return TYPE_LOADING;
        } else
            return TYPE_COMMENT;

    }

    public JSONArray getItems() {
        return items;
    }

    public void clear() {
        // Only the comments are dropped; the header row stays and the rate summary is kept.
        items = null;
        notifyDataSetChanged();
    }

    public void addItems(JSONArray items, boolean hasMore) {
        // The count is taken before appending so the insert notification starts right after the
        // old last comment.
        int last = getRealItemCount();
        // A null or empty batch adds nothing; without more pages it still removes the loading row.
        if (items == null || items.length() == 0) {
            if (!hasMore)
                setLoading(false);
            return;
        }
        if (this.items == null) {
            // The first batch becomes the adapter's array itself; later batches are copied into it
            // entry by entry.
            this.items = items;
        } else {
            for (int i = 0; i < items.length(); i++) {
                this.items.put(items.opt(i));
            }
        }
        // Adapter positions are one above array indexes: with five comments and three new ones,
        // positions 6 to 8 are reported as inserted.
        notifyItemRangeInserted(last + 1, items.length());

        // When there are no more pages the loading row is removed, which also redraws every row.
        if (!hasMore) {
            setLoading(false);
        }
    }

    public void setRate(JSONObject rate) {
        this.rate = rate;
        notifyItemChanged(0);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
        if (type == TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate
                    (R.layout.row_rate, viewGroup, false);
            return new CommentHeaderHolder(view);
        } else if (type == TYPE_COMMENT) {
            View view = LayoutInflater.from(context).inflate(R.layout.cmp_row_comment_item, viewGroup, false);
            return new CommentHolder(view);
        }
        View view = LayoutInflater.from(context).inflate(R.layout.row_progress, viewGroup, false);
        return new LoadingHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int i) {

        // the loading row comes after the header and all comments
        if (isLoading() && i == getRealItemCount() + 1)
            return;

        if (viewHolder instanceof CommentHeaderHolder) {
            CommentHeaderHolder ratingHolder = (CommentHeaderHolder) viewHolder;
            ratingHolder.bind(rate);
        } else if (viewHolder instanceof CommentHolder) {
            Log.d("commentList","pos:"+i);
            // Position i maps to array index i - 1 because of the header.
            JSONObject item = items.optJSONObject(i -1 );
            if (item != null) {
                CommentHolder commentHolder = (CommentHolder) viewHolder;
                // A missing ParentId defaults to -1, which getParentPosition returns unchanged as
                // -1, meaning there is no parent to scroll to.
                int parentPosition = getParentPosition(item.optInt("ParentId",-1));
                commentHolder.bind(item, recyclerView, parentPosition, onLikeListener);
            }
        }
    }

    public int getRealItemCount() {
        return items == null ? 0 : items.length();
    }

    @Override
    public int getItemCount() {

        int c = getRealItemCount();
        if (isLoading()) {
            c++;
        }
        // One is added for the header, so the count is never below 1, even with no comments.
        return ++c;
    }


    /**
     * Linear search that returns the array index, not the adapter position, of the first comment
     * whose Id equals parentId. A negative id, a null array or no match gives -1.
     */
    public int getParentPosition(int parentId) {
        if (items == null || parentId < 0)
            return -1;

        for (int i = 0; i < items.length(); i++) {
            JSONObject obj = items.optJSONObject(i);
            if (obj != null) {
                int id = obj.optInt("Id", -1);
                if (id == parentId) {
                    return i;
                }
            }
        }


        return -1;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void updateLikes(JSONObject obj) {
        int likeCount = obj.optInt("LikeCount");
        int dislikeCount = obj.optInt("DisLikeCount");
        String commentId = obj.optString("CommentId");

        // Comments are matched by comparing their CodeId string with the response's CommentId;
        // only the first match is updated.
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String comId = item.optString("CodeId");
            if (comId.equals(commentId)) {
                // Each of the three fields is removed and written again with the response's value;
                // a null UserLike is written as given.
                item.remove("LikeCount");
                item.putOpt("LikeCount", likeCount);
                item.remove("DisLikeCount");
                item.putOpt("DisLikeCount", dislikeCount);
                item.remove("UserLike");
                item.putOpt("UserLike", obj.opt("UserLike"));
                // shifted by one for the header row
                notifyItemChanged(i + 1);
                return;
            }
        }
    }


    public static class CommentHolder extends RecyclerView.ViewHolder {

        TextView commentText;
        RatingBar rateBarComment;

        TextView commentRegisterNameAndDateTv;
        TextView likeTv;
        TextView disLikeTv;

        TextView CommentParentTv;
        TextView CommentParentFullNameTv;
        LinearLayout CommentParentLayoutLL;

        RelativeLayout CommentRateLayoutLL;
        TextView iconCommentUserTv;

        TextView likeBtn;
        TextView disLikeBtn;


        public CommentHolder(@NonNull View itemView) {
            super(itemView);
            commentText = itemView.findViewById(R.id.commentText);
            rateBarComment = itemView.findViewById(R.id.rateBarComment);
            commentRegisterNameAndDateTv = itemView.findViewById(R.id.CommentRegisterNameAndDate);

            likeTv = itemView.findViewById(R.id.like);
            disLikeTv = itemView.findViewById(R.id.dislike);

            CommentParentTv = itemView.findViewById(R.id.CommentParent);
            CommentParentFullNameTv = itemView.findViewById(R.id.CommentParentFullName);
            CommentParentLayoutLL = itemView.findViewById(R.id.CommentParentLayout);
            CommentRateLayoutLL = itemView.findViewById(R.id.commentRateLayaout);
            iconCommentUserTv = itemView.findViewById(R.id.iconCommentUser);

            likeBtn = itemView.findViewById(R.id.likeBtn);
            disLikeBtn = itemView.findViewById(R.id.disLikeBtn);
        }

        public void bind(JSONObject item, RecyclerView recyclerView, int parentPosition, LikeDislikeListener listener) {



            commentText.setText(item.optString("Text"));
            rateBarComment.setRating((float) item.optDouble("Rate"));

            // A plus or minus sign precedes a count only when it is above zero; otherwise a space
            // is used.
            String plus = (Integer.parseInt( item.optString("LikeCount")) > 0) ? "+" : " ";
            String minus = (Integer.parseInt(item.optString("DisLikeCount")) > 0) ? "-" : " ";
            likeTv.setText(plus + TextUtils.toPersianNumeric(item.optString("LikeCount")));
            disLikeTv.setText(minus + TextUtils.toPersianNumeric(item.optString("DisLikeCount")));

            commentRegisterNameAndDateTv.setText(item.optString("FullName") + " " + TextUtils.toPersianNumeric(item.optString("Date")));

            // Both buttons are reset to the neutral colour on every bind so a recycled row does
            // not keep another comment's highlight. A null or missing UserLike leaves both
            // neutral, true highlights like and false highlights dislike.
            likeBtn.setTextColor(0xffbbbabb);
            disLikeBtn.setTextColor(0xffbbbabb);

            if (!item.isNull("UserLike")) {
                boolean userLike = item.optBoolean("UserLike");

                if (userLike)
                    likeBtn.setTextColor(0xff708f04);
                else
                    disLikeBtn.setTextColor(0xffff5955);

            }

            // One listener serves both buttons and tells them apart by view id. It passes this
            // row's JSONObject with true for like and false for dislike.
            View.OnClickListener likeListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    switch (view.getId()) {
                        case R.id.likeBtn:
                            if(listener != null){
                                listener.onLikeClicked(item, true);
                            }
                            break;
                        case R.id.disLikeBtn:
                            if(listener != null){
                                listener.onLikeClicked(item, false);
                            }
                            break;
                    }
                }
            };

            likeBtn.setOnClickListener(likeListener);
            disLikeBtn.setOnClickListener(likeListener);


            // The reply block is shown only when ParentId is a non-empty string; an admin reply
            // also hides the rating and swaps the user icon. All three are set back first so a
            // recycled row does not keep another comment's.
            CommentParentLayoutLL.setVisibility(View.GONE);
            CommentRateLayoutLL.setVisibility(View.VISIBLE);
            iconCommentUserTv.setText(R.string.icon_user);
            if ( !"".equals(item.optString("ParentId"))) {
                CommentParentLayoutLL.setVisibility(View.VISIBLE);

                if( "true".equals(item.optString("IsAdmin")) ){
                    CommentRateLayoutLL.setVisibility(View.GONE);
                    iconCommentUserTv.setText(R.string.icon_comment);
                }

                CommentParentTv.setText(item.optString("ParentText"));
                CommentParentFullNameTv.setText(item.optString("ParentFullName"));
                CommentParentLayoutLL.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Scrolling needs a known parent index, the attached RecyclerView and a
                        // LinearLayoutManager. The scroll is posted 50 ms later and targets
                        // parentPosition + 1 to skip the header.
                        if(parentPosition >= 0 && recyclerView != null && recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager() instanceof LinearLayoutManager ){
                              recyclerView.postDelayed(
                                      new Runnable() {
                                          @Override
                                          public void run() {
                                              recyclerView.smoothScrollToPosition(parentPosition + 1);
                                          }
                                      }, 50);
                        }
                    }
                });
            }
        }
    }

    /**
     * Callback for like and dislike taps; like is true for the like button and false for the
     * dislike button.
     */
    public interface LikeDislikeListener {
        void onLikeClicked(JSONObject item, boolean like);
    }

    public static class LoadingHolder extends RecyclerView.ViewHolder {
        ProgressBar progressBar;

        public LoadingHolder(@NonNull View itemView) {
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
        }
    }

    public static class CommentHeaderHolder extends RecyclerView.ViewHolder {
        RateBarView bar1;
        RateBarView bar2;
        RateBarView bar3;
        RateBarView bar4;
        RateBarView bar5;

        RatingBar rateBarForDatails;
        TextView rateValueDatails;
        TextView rateCountDatails;

        public CommentHeaderHolder(@NonNull View itemView) {
            super(itemView);
            bar1 = itemView.findViewById(R.id.rate1);
            bar2 = itemView.findViewById(R.id.rate2);
            bar3 = itemView.findViewById(R.id.rate3);
            bar4 = itemView.findViewById(R.id.rate4);
            bar5 = itemView.findViewById(R.id.rate5);

            rateBarForDatails = itemView.findViewById(R.id.rateBarForDatails);
            rateValueDatails = itemView.findViewById(R.id.rateValue);
            rateCountDatails = itemView.findViewById(R.id.rateCount);
        }

        public void bind(JSONObject rate) {
            // Until setRate supplies a summary, the header views keep whatever they showed before.
            if(rate == null)
                return;

            float average = (float) rate.optDouble("Average");
            int count = rate.optInt("Count");
            int oneStar = rate.optInt("OneStar");
            int twoStar = rate.optInt("TwoStar");
            int threeStar = rate.optInt("ThreeStar");
            int fourStar = rate.optInt("FourStar");
            int fiveStar = rate.optInt("FiveStar");

            // Each star bar gets that star's share of all votes in percent; with no votes all are 0.
            float percent = 100f / Math.max(count, 1);
            bar1.setProgress(Math.round(oneStar * percent));
            bar2.setProgress(Math.round(twoStar * percent));
            bar3.setProgress(Math.round(threeStar * percent));
            bar4.setProgress(Math.round(fourStar * percent));
            bar5.setProgress(Math.round(fiveStar * percent));

            rateBarForDatails.setRating(average);
            rateValueDatails.setText(TextUtils.toPersianNumeric(average + ""));
            // The average and the count pass through TextUtils.toPersianNumeric before display,
            // and the count is followed by a fixed suffix.
            rateCountDatails.setText(TextUtils.toPersianNumeric(count) + " نفر");

        }
    }
}
