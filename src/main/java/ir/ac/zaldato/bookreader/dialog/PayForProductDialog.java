/*
 * Lets the user buy one product, either from their wallet or through a direct payment page. The
 * constructor stores the product id and price; onCreate inflates the layout, shows the balance and
 * price, and caps the width at 350dp. getPerson loads the saved PersonInfo once and reuses it. The
 * price is compared with the balance twice, once to choose the labels and once on click. If the
 * balance is enough, the wallet choice posts a buy request whose boolean reply triggers the
 * optional PayCallBack. Otherwise the choice opens a balance-charge page in a WebviewFragment
 * through navigator, and direct pay opens a terminal-choice page the same way.
 */
package ir.ac.zaldato.bookreader.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.fragments.WebviewFragment;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.bookreader.tools.MToast;
import ir.ac.zaldato.bookreader.tools.NavigationManager;
import ir.ac.zaldato.bookreader.tools.Util;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.utils.ScreenUtils;
import ir.misalia.tools.utils.TextUtils;

public class PayForProductDialog extends Dialog implements View.OnClickListener, WebUtil.Callback {
    long price;
    long productId;
    /**
     * This is cached by getPerson. The dialog needs a saved login, because bindData and onClick
     * read its fields directly.
     */
    PersonInfo personInfo = null;

    TextView ctr_balance, ctr_walletTitle, ctr_noMoney, ctr_price;
    /**
     * navigator must be assigned before a payment row is clicked, since onClick calls goTo on it
     * without a check.
     */
    public NavigationManager navigator;
    private PayCallBack payCallBackListener;

    public PayForProductDialog(@NonNull Context context, long productId, long price) {
        super(context);
        this.price = price;
        this.productId = productId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content is set here, not in the constructor, so assignViews can only run after this
        // line.
        setContentView(R.layout.dialog_pay_product);

        assignViews();
        bindData();

        int w = Math.min(ScreenUtils.deviceWidth(), ScreenUtils.dpToPxInt(350));
        getWindow().setLayout(w, ViewGroup.LayoutParams.WRAP_CONTENT);


    }

    private void assignViews() {
        this.ctr_balance = findViewById(R.id.payDialog_balance);
        this.ctr_walletTitle = findViewById(R.id.payDialog_walletTitle);
        this.ctr_noMoney = findViewById(R.id.payDialog_nomoney);
        this.ctr_price = findViewById(R.id.payDialog_price);
    }

    private void bindData() {

        // The whole label goes through toPersianNumeric, so the balance digits are converted along
        // with the text; the price is formatted by Util.getPriceText first.
        this.ctr_balance.setText(TextUtils.toPersianNumeric("موجودی: " + getPerson().balance + " تومان"));
        this.ctr_price.setText(TextUtils.toPersianNumeric("قیمت محصول: " + Util.getPriceText(price)));

        // The test is strict, so a price equal to the balance counts as affordable; for example,
        // with a balance of 5000 and a price of 5000, the label offers wallet payment.
        if (price > getPerson().balance) {
            this.ctr_noMoney.setVisibility(View.VISIBLE);
            this.ctr_walletTitle.setText("افزایش موجودی کیف پول و خرید");

        } else {
            this.ctr_noMoney.setVisibility(View.GONE);
            this.ctr_walletTitle.setText("پرداخت از کیف پول");

        }

        // Listeners are attached here, so the rows react only after onCreate has run.
        findViewById(R.id.payDialog_itemWallet).setOnClickListener(this);
        findViewById(R.id.payDialog_itemDirectPay).setOnClickListener(this);
    }

    private PersonInfo getPerson() {
        if (personInfo == null)
            personInfo = PersonInfo.load(getContext());
        return personInfo;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.payDialog_itemDirectPay) {
            // The dialog is closed before navigating; the product and user ids travel in the
            // bundle under the keys that the page URL is paired with.
            dismiss();
            Bundle bundle = new Bundle();
            bundle.putString("url", "https://mobileadmin.bookapp.example/payment/chooseterminal.aspx");
            bundle.putLong("hh_ProductID", this.productId);
            bundle.putLong("hh_UserID", getPerson().userId);
            navigator.goTo(WebviewFragment.class, bundle, false);
        } else if (id == R.id.payDialog_itemWallet) {
            dismiss();
            // This repeats the bindData test on the same cached person, so the action matches the
            // label that was shown.
            if (price > getPerson().balance) {
                Bundle bundle = new Bundle();
                bundle.putString("url", "https://mobileadmin.bookapp.example/payment/balancecharge.aspx");
                bundle.putLong("pId", this.productId);
                bundle.putLong("userId", getPerson().userId);
                navigator.goTo(WebviewFragment.class, bundle, false);
            } else {
                // Request code 10 is the one onSuccess checks for; the saved token identifies the
                // buyer.
                WebUtil.makeRequest(getContext(), "https://mobileadmin.bookapp.example/api/userapi.ashx?func=buyproduct")
                        .addPostParam("token", getPerson().token)
                        .addPostParam("pId", this.productId)
                        .postAsync(10, this);
            }
        }
    }

    @Override
    public void onSuccess(int requestCode, WebResponse response) {
        if (requestCode == 10) {
            // false is the default passed in, and it decides the outcome, so only a true result
            // counts as a completed purchase.
            boolean result = response.getResultBoolean(false);
            if (result) {
                MToast.show(getContext(), "پرداخت با موفقیت انجام شد.", Toast.LENGTH_SHORT);
                // The listener is optional and is told only about confirmed wallet purchases.
                if (this.payCallBackListener != null) {
                    this.payCallBackListener.onPaidSuccessfull();
                }
                dismiss();
            } else {
                MToast.show(getContext(), "عملیات خرید با مشکل مواجه شد!", Toast.LENGTH_SHORT);
            }
        }
    }

    @Override
    public void onFail(int requestCode, WebResponse response) {
        // A transport failure shows the same message as a purchase the server rejected.
        MToast.show(getContext(), "عملیات خرید با مشکل مواجه شد!", Toast.LENGTH_SHORT);

    }

    public void setPayCallBackListener(PayCallBack payCallBackListener) {
        this.payCallBackListener = payCallBackListener;
    }

    /**
     * Set through setPayCallBackListener; onPaidSuccessfull runs before the dialog is dismissed.
     */
    public interface PayCallBack {
        void onPaidSuccessfull();
    }

}
