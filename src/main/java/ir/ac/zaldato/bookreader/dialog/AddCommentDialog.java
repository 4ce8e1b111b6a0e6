/*
 * Lets a logged-in user send a star rating and a text comment for the product in prdId. The
 * constructor sets an untitled layout whose width is capped at 400dp. onCreate wires the buttons
 * and presets the rating widget from userRate. Submit checks, in order, for a saved login, a
 * non-zero rate and non-blank text, then posts the product id, the integer rate and the
 * Base64-encoded text asynchronously. The spinner takes the place of the submit button until
 * onSuccess or onFail answers. A reply with an "Error" object keeps the dialog open and shows its
 * text; any other readable reply closes it with a success toast.
 */
package ir.ac.zaldato.bookreader.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.compound.MyRateView;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.bookreader.tools.JsonUtils;
import ir.ac.zaldato.bookreader.tools.MToast;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.Base64;
import ir.misalia.tools.MLog;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.widget.MTextView;

import ybq.android.spinkit.SpinKitView;

public class AddCommentDialog extends Dialog implements View.OnClickListener , WebUtil.Callback {
    MTextView submit, cancel;
    /**
     * userRate must be set before the dialog is first shown, because onCreate copies it into the
     * rating widget.
     */
    public int userRate = 0;
    /**
     * This request code is passed to postAsync, but neither callback checks it.
     */
    private static final int REQUEST_INSERT = 0;
    /**
     * prdId is sent as the PId post parameter.
     */
    public long prdId;
    public long pId;
    MyRateView ctr_rateView;
    SpinKitView ctr_loading;






    public AddCommentDialog(@NonNull Context context) {
        super(context);

        // The no-title feature has to be requested before setContentView, since Android refuses
        // window features once content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.dialog_add_comment);
        // The width is the screen width or 400dp, whichever is smaller; for example, a 360px-wide
        // screen gets 360px when 400dp is wider.
        int w = Math.min(ScreenUtils.deviceWidth(), ScreenUtils.dpToPxInt(400));
        getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);








    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // These lookups work before super.onCreate because the constructor has already set the
        // content view.
        submit = findViewById(R.id.submit_action);
        cancel = findViewById(R.id.cancel_action);
        ctr_loading = findViewById(R.id.loadingActiveProgress);



        ctr_rateView = findViewById(R.id.myrateview);
        submit.setOnClickListener(this);
        cancel.setOnClickListener(this);



        super.onCreate(savedInstanceState);
        ctr_rateView.setRate(userRate);





    }

    @Override
    public void dismiss() {


        super.dismiss();


    }

    @Override
    public void onClick(View view) {
        // The comment field is looked up for both branches: submit reads its text, and cancel uses
        // its window token to hide the keyboard.
        EditText commentText = findViewById(R.id.commentText);

        if (view.getId() == R.id.submit_action) {
            PersonInfo pInfo = PersonInfo.load(getContext());
            if (pInfo == null) {
                MToast.show(getContext(), "لطفا ابتدا وارد شوید", Toast.LENGTH_SHORT);
            } else {
                // The rate is truncated to an int, so any value below 1 counts as no rating.
                if ((int)ctr_rateView.getRate() == 0 ) {
                    MToast.show(getContext(), "لطفا امتیاز دهید", Toast.LENGTH_SHORT);
                } else {
                    // Trimming means text made only of spaces is rejected like an empty field.
                    if (!commentText.getText().toString().trim().isEmpty()) {
                        submit.setText("در حال ارسال...");
                        setLoadingVisibility(true);
                        try {



                            // The comment text becomes bytes in the platform default charset and
                            // is sent Base64-encoded as "T"; a failure while building or starting
                            // the request is only logged.
                            WebUtil.makeRequest(getContext(), "https://mobileadmin.bookapp.example/api/InsertRateAndComment.ashx?function=insert").addPostParam("PId", prdId)
                                    .addPostParam("rate", (int)ctr_rateView.getRate()).addPostParam("T", Base64.encode(commentText.getText().toString().getBytes()))
                                    .postAsync(REQUEST_INSERT, this);

                        } catch (Exception ex) {
                            MLog.e(ex.toString());
                        }
                    } else {
                        MToast.show(getContext(), "لطفا نظر خود را وارد کنید", Toast.LENGTH_SHORT);
                    }
                }

            }
        } else{
            // Any click other than submit closes the dialog after hiding the keyboard.
            InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
            dismiss();

        }




    }

    @Override
    public void onSuccess(int requestCode, WebResponse response) {

        // The submit button comes back first, on every path, so the user can retry after an error
        // reply.
        setLoadingVisibility(false);
        try {
            JSONObject jsonObject = new JSONObject(response.getResponseText());
            JSONObject errorObj = jsonObject.optJSONObject("Error");
            // A server "Error" object shows its "Text" and leaves the dialog open with the comment
            // still typed.
            if (errorObj != null) {
                MToast.show(getContext(), JsonUtils.optString(errorObj, "Text", ""), Toast.LENGTH_SHORT);
                return;
            }

        } catch (Exception ex) {
            MLog.e(ex);
            return; // no readable answer: the dialog stays open to send again
        }
        EditText commentText = findViewById(R.id.commentText);
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is hidden while the field's window still exists, before dismiss removes it.
        imm.hideSoftInputFromWindow(commentText.getWindowToken(), 0);
        dismiss();
        MToast.show(getContext(), "نظر شما با موفقیت ثبت شد", Toast.LENGTH_SHORT);

    }

    @Override
    public void onFail(int requestCode, WebResponse response) {

        setLoadingVisibility(false);
        // A failed request only logs the reply; the dialog stays open for another try.
        MLog.d("onFail" + response.getResponseText());

    }
    /**
     * INVISIBLE rather than GONE keeps each view's space, so the spinner and the button swap
     * places without moving the layout.
     */
    private void setLoadingVisibility(boolean isVisible) {
        if (isVisible) {
            ctr_loading.setVisibility(View.VISIBLE);
            submit.setVisibility(View.INVISIBLE);
        } else {
            ctr_loading.setVisibility(View.INVISIBLE);
            submit.setVisibility(View.VISIBLE);
        }
    }
}
