/*
 * Runs the first login step and holds the reply parsing the other login steps share. A number that
 * is not empty after trimming is saved locally, then posted so the server sends a code. A true
 * result moves the activity to the activation step, and anything else shows the server's error
 * text. getErrorText and getPerson are also used by the activation and name fragments.
 */
package ir.ac.zaldato.bookreader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import ir.ac.zaldato.bookreader.LoginActivity;
import ir.ac.zaldato.bookreader.R;
import ir.ac.zaldato.bookreader.model.PersonInfo;
import ir.ac.zaldato.bookreader.tools.FontUtil;
import ir.ac.zaldato.bookreader.tools.JsonUtils;
import ir.ac.zaldato.bookreader.tools.MToast;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.MLog;
import ir.misalia.tools.WebResponse;
import ir.misalia.tools.json.JSONException;
import ir.misalia.tools.json.JSONObject;

/**
 * First login step: asks for the mobile number and has the server send an activation code to it,
 * then moves on to the activation step.
 */
public class LoginGetMobileFragment extends Fragment implements View.OnClickListener, WebUtil.Callback {
    EditText ctr_mobile;
    View ctr_sendBtn, ctr_loading;

    public static LoginGetMobileFragment newInstance() {
        return new LoginGetMobileFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_mobile, container, false);
        ctr_mobile = view.findViewById(R.id.login_mobile);
        ctr_sendBtn = view.findViewById(R.id.login_sendBtn);
        ctr_loading = view.findViewById(R.id.login_loading);
        ctr_sendBtn.setOnClickListener(this);
        FontUtil.setFont(view);
        return view;
    }

    @Override
    public void onClick(View view) {
        // Trimming means a number made only of spaces is rejected like an empty one.
        String mobile = ctr_mobile.getText().toString().trim();
        if (mobile.isEmpty()) {
            MToast.showError(getContext(), "لطفا شماره موبایل خود را وارد کنید", Toast.LENGTH_SHORT);
            return;
        }
        setLoading(true);
        // The number is saved before the request, not on success. This way the activation step can
        // read it whatever the reply.
        PersonInfo.saveMobile(getContext(), mobile);
        WebUtil.makeRequest(getContext(), "https://mobileadmin.example/api/userapi.ashx?func=sendActivationCode")
                .addPostParam("mobile", mobile)
                .postAsync(1, this);
    }

    @Override
    public void onSuccess(int requestCode, WebResponse response) {
        setLoading(false);
        // A result that is missing or not a boolean counts as false, so it shows the error text.
        if (response.getResultBoolean(false)) {
            ((LoginActivity) getActivity()).setFragment("activation", null);
        } else {
            MToast.showError(getContext(), getErrorText(response, "خطا در ارسال کد فعال‌سازی"), Toast.LENGTH_SHORT);
        }
    }

    @Override
    public void onFail(int requestCode, WebResponse response) {
        setLoading(false);
    }

    /**
     * The send button is disabled while loading, which blocks a second request until a callback
     * arrives.
     */
    private void setLoading(boolean loading) {
        ctr_loading.setVisibility(loading ? View.VISIBLE : View.GONE);
        ctr_sendBtn.setEnabled(!loading);
    }

    /** The server's Error.Text, or defText when the reply has none. */
    static String getErrorText(WebResponse response, String defText) {
        // Any failure, such as a body that is not JSON, returns defText. So does a reply without
        // an "Error" object. A caller always gets some text to show.
        try {
            JSONObject error = new JSONObject(response.getResponseText()).optJSONObject("Error");
            if (error != null)
                return JsonUtils.optString(error, "Text", defText);
        } catch (Exception ex) {
        }
        return defText;
    }

    /** The user the server answers with, null when the reply holds none. */
    static PersonInfo getPerson(WebResponse response) {
        // A deserialization error is logged and treated like a missing result, so callers only
        // need to check for null.
        JSONObject result = response.getResultJSONObject();
        try {
            if (result != null)
                return result.deserialize(PersonInfo.class);
        } catch (JSONException ex) {
            MLog.e(ex);
        }
        return null;
    }
}
