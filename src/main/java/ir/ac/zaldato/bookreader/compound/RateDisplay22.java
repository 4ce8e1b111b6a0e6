/*
 * Shows a book's rating summary and its first batch of comments. Each constructor inflates the
 * layout, finds the views and binds the zeroed counters, so an empty summary shows until
 * setRateData copies the counts from a JSON summary and binds again. The five bars get raw
 * per-star counts, and the average appears both as stars and as text, with Persian digits.
 * setCommentData records the server's total, moves the received-so-far offset on by the batch
 * size, and puts the batch in a new adapter; hasMore compares that offset with the total.
 */
package ir.ac.zaldato.bookreader.compound;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.adapters.AdapterCommentList;
import ir.misalia.tools.json.JSONArray;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.TextUtils;

public class RateDisplay22 extends RelativeLayout {


     /**
      * bar1 to bar5 take the one-star to five-star counts as raw progress values, not as shares of
      * count.
      */
     RateBarView bar1 ;
     RateBarView bar2 ;
     RateBarView bar3 ;
     RateBarView bar4 ;
     RateBarView bar5 ;
    RatingBar rateBarForDatails;
    TextView rateValueDatails;
    TextView rateCountDatails;
    RecyclerView commentListRecycle ;
    AdapterCommentList newCommentAdapter ;

    /**
     * These defaults are what bindData shows when it runs from initView, before any summary
     * arrives.
     */
    float average = 0 ;
    int count = 0 ;
    int oneStar = 0 ;
    int twoStar = 0 ;
    int threeStar = 0 ;
    int fourStar = 0 ;
    int fiveStar = 0;

    /**
     * start counts the comments received so far, and countCommentList holds the total that the
     * server reported; hasMore compares the two.
     */
    int start = 0;
    int limit= 10;
    int countCommentList = 0;

    boolean isCommentLoading = false;


    public RateDisplay22(Context context) {
        super(context);
        initView();
    }

    public RateDisplay22(Context context, AttributeSet attrs) {
        super (context, attrs);
        initView();
    }

    public RateDisplay22(Context context, AttributeSet attrs, int defStyle) {
        super (context, attrs, defStyle);
        initView();
    }

    /**
     * The layout must be inflated into this view before findViewById can find the bars and labels;
     * bindData comes last because it needs them.
     */
    private void initView(){

        inflate(getContext(), R.layout.tab_comments_rate, this);
        bar1 = (RateBarView) findViewById(R.id.rate1);
        bar2 = (RateBarView) findViewById(R.id.rate2);
        bar3 = (RateBarView) findViewById(R.id.rate3);
        bar4 = (RateBarView) findViewById(R.id.rate4);
        bar5 = (RateBarView) findViewById(R.id.rate5);

        rateBarForDatails = (RatingBar) findViewById(R.id.rateBarForDatails);
        rateValueDatails = (TextView) findViewById(R.id.rateValue);
        rateCountDatails = (TextView) findViewById(R.id.rateCount);
        commentListRecycle = (RecyclerView) findViewById(R.id.commentList);

        bindData();
    }

    public void setRateData(JSONObject rateSummary){
        average = (float) rateSummary.optDouble("Average");
        count = rateSummary.optInt("Count");
        oneStar = rateSummary.optInt("OneStar");
        twoStar = rateSummary.optInt("TwoStar");
        threeStar = rateSummary.optInt("ThreeStar");
        fourStar = rateSummary.optInt("FourStar");
        fiveStar = rateSummary.optInt("FiveStar");
        bindData();
    }
    private void bindData(){
        bar1.setProgress(oneStar);
        bar2.setProgress(twoStar);
        bar3.setProgress(threeStar);
        bar4.setProgress(fourStar);
        bar5.setProgress(fiveStar);

        rateBarForDatails.setRating(average);
        // The float is turned into Java's text (4.5 becomes "4.5") before its digits become
        // Persian; the count gets a Persian "persons" suffix.
        rateValueDatails.setText(TextUtils.toPersianNumeric(average + ""));
        rateCountDatails.setText(TextUtils.toPersianNumeric(count) + " نفر");


    }

    /**
     * With a total of 25, start is 10 then 20 after two full batches, so this stays true, and it
     * becomes false once start reaches 25.
     */
    public boolean hasMore(){
        return (start < countCommentList);
    }

    /**
     * Each call adds the batch size to start and clears isCommentLoading. A missing "comments"
     * array leaves start unchanged, and the null still goes to the adapter.
     */
    public void setCommentData(JSONObject comments){
        countCommentList = comments.optInt("count");
        JSONArray data = comments.optJSONArray("comments");

        if (data!=null)
            start+=data.length();

        // A new adapter on every call means the list shows only the latest batch, while start
        // keeps counting all batches.
        newCommentAdapter = new AdapterCommentList(getContext(), null);
        newCommentAdapter.addItems(data, hasMore());

        isCommentLoading = false;

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        commentListRecycle.setLayoutManager(layoutManager);
        commentListRecycle.setAdapter(newCommentAdapter);
    }


}
