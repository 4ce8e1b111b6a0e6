/*
 * Runs the second login step. The mobile number saved by the first step is read when the view is
 * created. A complete code is posted with that number, and the user object in the reply decides
 * what happens next: a user with a name is saved and the main screen opens. A user without a name
 * is passed, unsaved, to the name step as the "person" argument.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.ac.zaldato.bookreader.LoginActivity;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.compound.ActivationCodeView;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.bookreader.tools.FontUtil;
import ir.ac.zaldato.bookreader.tools.MToast;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.utils.TextUtils;

/**
 * Second login step: the code sent to the saved mobile number is checked as soon as it is complete.
 * A user who already has a name is saved and goes to the main screen; a new user goes on to the
 * name step.
 */
public class LoginActivationFragment extends Fragment implements ActivationCodeView.CodeCompletedListener, WebUtil.Callback {
    ActivationCodeView ctr_code;
    View ctr_loading;
    String mobile;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_activation, container, false);
        // Reads the number that LoginGetMobileFragment stored with PersonInfo.saveMobile before
        // its request.
        mobile = PersonInfo.getMobile(getContext());
        ctr_code = view.findViewById(R.id.login_code);
        ctr_loading = view.findViewById(R.id.login_loading);
        ctr_code.setOnCodeCompletedListener(this);
        ((TextView) view.findViewById(R.id.login_mobileText)).setText(TextUtils.toPersianNumeric("کد ارسال شده به " + mobile + " را وارد کنید"));
        FontUtil.setFont(view);
        return view;
    }

    @Override
    public void onCodeCompleted(String code) {
        ctr_loading.setVisibility(View.VISIBLE);
        // The code view stays disabled while the request runs, so a code cannot be sent twice.
        // onSuccess and onFail both enable it again.
        ctr_code.setEnabled(false);
        WebUtil.makeRequest(getContext(), "https://mobileadmin.example/api/userapi.ashx?func=checkActivationCode")
                .addPostParam("mobile", mobile)
                .addPostParam("code", code)
                .postAsync(1, this);
    }

    @Override
    public void onCodeChanged(String oldCode, String newCode) {
    }

    @Override
    public void onSuccess(int requestCode, WebResponse response) {
        ctr_loading.setVisibility(View.GONE);
        ctr_code.setEnabled(true);
        PersonInfo person = LoginGetMobileFragment.getPerson(response);
        // A null user covers any reply without a valid result object. The server's error text is
        // shown, and the code is cleared so it can be typed again.
        if (person == null) {
            MToast.showError(getContext(), LoginGetMobileFragment.getErrorText(response, "کد وارد شده صحیح نیست"), Toast.LENGTH_SHORT);
            ctr_code.setCode("");
            return;
        }
        LoginActivity activity = (LoginActivity) getActivity();
        if (person.isNameSet()) {
            person.save(getContext());
            activity.openMainActivity(person);
        } else {
            // The key "person" is the one LoginGetNameFragment reads, and it needs the user's
            // token for its request.
            Bundle args = new Bundle();
            args.putParcelable("person", person);
            activity.setFragment("name", args);
        }
    }

    @Override
    public void onFail(int requestCode, WebResponse response) {
        // A failed request shows no message. It only makes the code editable again.
        ctr_loading.setVisibility(View.GONE);
        ctr_code.setEnabled(true);
    }
}
