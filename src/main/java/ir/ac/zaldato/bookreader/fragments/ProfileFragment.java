/*
 * Shows the stored person's name and account credit, with links to payment, favourites, purchased
 * products, downloads and logout. getPerson loads the person from local storage on first use and
 * keeps it in `person`. loadData fills the text views from it and does nothing when no person is
 * stored. On each view creation the stored values appear at once; updateBalance then asks the
 * server for the profile, writes name, family and balance back into the stored person, and
 * redraws. onClick sends each control to its screen, and both product-list entries pass a
 * "category" and a "categoryTtile" argument.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import ir.ac.zaldato.bookreader.MainActivity;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.bookreader.tools.FontUtil;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.MLog;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.json.JSONObject;
import ir.misalia.tools.utils.TextUtils;

public class ProfileFragment extends BaseFragment implements View.OnClickListener {

    TextView ctr_name;
    /**
     * Holds the person once loaded. It stays null while nothing is stored, so every getPerson call
     * tries loading again.
     */
    PersonInfo person;
    View ctr_logout, ctr_favorite, ctr_myproducts, ctr_myDownloads;
    TextView ctr_credit;
    Button ctr_payBtn;
    View ctr_loading;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        ctr_name = view.findViewById(R.id.profile_name_tv);
        ctr_logout = view.findViewById(R.id.profile_logout);
        ctr_credit = view.findViewById(R.id.profile_credit_tv);
        ctr_payBtn = view.findViewById(R.id.profile_payBtn);
        ctr_loading = view.findViewById(R.id.profile_loading);
        ctr_payBtn.setOnClickListener(this);
        // Stays hidden until updateBalance shows it for the running request.
        ctr_loading.setVisibility(View.GONE);
        ctr_favorite = view.findViewById(R.id.profile_favoriteList);
        ctr_myproducts = view.findViewById(R.id.profile_myProducts);
        ctr_myDownloads = view.findViewById(R.id.profile_myDownloads);

        ctr_favorite.setOnClickListener(this);
        ctr_myproducts.setOnClickListener(this);
        ctr_myDownloads.setOnClickListener(this);
        ctr_logout.setOnClickListener(this);
        FontUtil.setFont(ctr_payBtn);


        // The stored values are drawn before the request starts, so the screen is filled while the
        // server reply is pending.
        loadData();

        updateBalance();
        return view;
    }

    public void loadData() {
        if (getPerson() == null) {
            return;
        }
        ctr_name.setText(getPerson().name + " " + getPerson().family);

        // The label joins the text, a zero-width non-joiner, the balance and the currency word.
        // The whole string then goes through TextUtils.toPersianNumeric.
        ctr_credit.setText(TextUtils.toPersianNumeric("اعتبار حساب:\u200c " + getPerson().balance + " تومان"));
        MLog.d("balance2: " + getPerson().balance);

    }

    /**
     * Returns the cached person, or tries PersonInfo.load when none is cached yet.
     */
    private PersonInfo getPerson() {
        if (person == null) {
            person = PersonInfo.load(getContext());
        }
        return person;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Removes the stored person only if one exists, then switches the main menu to the home
        // item.
        if (id == R.id.profile_logout) {
            if (getPerson() != null) {
                getPerson().delete(getContext());
            }
            ((MainActivity) getActivity()).selectMenu(R.id.menu_home);
        } else if (id == R.id.profile_payBtn && getPerson() != null) {
            Bundle args = new Bundle();
            args.putString("url", "https://mobileadmin.example/payment/balancecharge.aspx");
            args.putLong("userId", getPerson().userId);
            getNavigator().goTo(WebviewFragment.class, args, false);
        } else if (id == R.id.profile_favoriteList) {
            Bundle args = new Bundle();
            // ProductsListFragment forwards "category" as a post parameter and takes its title
            // from "categoryTtile".
            args.putString("category", "userfavoriteproduct");
            args.putString("categoryTtile", "محصولات مورد علاقه");
            ((MainActivity) getActivity()).navManager.goTo(ProductsListFragment.class, args, false);
        } else if (id == R.id.profile_myProducts) {
            Bundle args = new Bundle();
            args.putString("category", "myProducts");
            args.putString("categoryTtile", "محصولات خریداری شده");
            ((MainActivity) getActivity()).navManager.goTo(ProductsListFragment.class, args, false);
        } else if (id == R.id.profile_myDownloads) {
            ((MainActivity) getActivity()).navManager.goTo(DownloadsFragment.class, null, false);
        }
    }

    /**
     * Posts func=profile with request code 10. Both callbacks hide the loading view, whatever the
     * outcome.
     */
    private void updateBalance() {
        MLog.d("updaingBalance...");
        ctr_loading.setVisibility(View.VISIBLE);
        WebUtil.makeRequest(getContext(), "https://mobileadmin.example/api/userapi.ashx")
                .addPostParam("func", "profile")
                .postAsync(10, new WebUtil.Callback() {
                    @Override
                    public void onSuccess(int requestCode, WebResponse response) {
                        ctr_loading.setVisibility(View.GONE);
                        try {
                            JSONObject obj = new JSONObject(response.getResponseText());
                            JSONObject error = obj.optJSONObject("Error");
                            // A reply counts as valid only when it has no "Error" object; only
                            // then is "Result" read.
                            if (error == null) {
                                JSONObject result = obj.optJSONObject("Result");
                                String name = result.optString("Name");
                                String family = result.optString("Family");
                                long balance = result.optLong("Balance", 0);
                                MLog.d("balance0: " + balance);
                                // The values are saved and redrawn only when a stored person
                                // exists, so a reply with nobody signed in changes nothing.
                                if (getPerson() != null) {
                                    getPerson().name = name;
                                    getPerson().family = family;
                                    getPerson().balance = balance;
                                    getPerson().save(getContext());
                                    MLog.d("balance1: " + getPerson().balance);
                                    loadData();
                                }


                            }

                        } catch (Exception ex) {

                        }
                    }

                    @Override
                    public void onFail(int requestCode, WebResponse response) {
                        ctr_loading.setVisibility(View.GONE);

                    }
                });
    }
}
