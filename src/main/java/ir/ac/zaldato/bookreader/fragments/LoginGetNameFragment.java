/*
 * Runs the final login step for a user who has no name yet. It takes the PersonInfo passed by the
 * activation step and sends its token with the trimmed name and family. The user in the reply, not
 * the argument, is saved and used to open the main screen. A reply without a user shows the
 * server's error text and stays on this step.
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
import ir.ac.zaldato.bookreader.tools.MToast;
import ir.ac.zaldato.bookreader.tools.WebUtil;
import ir.misalia.tools.WebResponse;

/**
 * Last login step, for a new user (argument "person", a PersonInfo): sends the name and family,
 * saves the user the server answers with and opens the main screen.
 */
public class LoginGetNameFragment extends Fragment implements View.OnClickListener, WebUtil.Callback {
    EditText ctr_name, ctr_family;
    View ctr_saveBtn, ctr_loading;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login_name, container, false);
        ctr_name = view.findViewById(R.id.login_name);
        ctr_family = view.findViewById(R.id.login_family);
        ctr_saveBtn = view.findViewById(R.id.login_saveBtn);
        ctr_loading = view.findViewById(R.id.login_loading);
        ctr_saveBtn.setOnClickListener(this);
        FontUtil.setFont(view);
        return view;
    }

    @Override
    public void onClick(View view) {
        String name = ctr_name.getText().toString().trim();
        String family = ctr_family.getText().toString().trim();
        // Both fields are required: either one left empty or only spaces stops the request before
        // anything is sent.
        if (name.isEmpty() || family.isEmpty()) {
            MToast.showError(getContext(), "لطفا نام و نام خانوادگی خود را وارد کنید", Toast.LENGTH_SHORT);
            return;
        }
        // The argument is read at click time and must hold the "person" put there by
        // LoginActivationFragment. Its token identifies the user to the server.
        PersonInfo person = getArguments().getParcelable("person");
        ctr_loading.setVisibility(View.VISIBLE);
        ctr_saveBtn.setEnabled(false);
        WebUtil.makeRequest(getContext(), "https://mobileadmin.example/api/userapi.ashx?func=setName")
                .addPostParam("token", person.token)
                .addPostParam("name", name)
                .addPostParam("family", family)
                .postAsync(1, this);
    }

    @Override
    public void onSuccess(int requestCode, WebResponse response) {
        ctr_loading.setVisibility(View.GONE);
        // The save button is enabled again on both success and failure, so the user can retry
        // after an error.
        ctr_saveBtn.setEnabled(true);
        PersonInfo person = LoginGetMobileFragment.getPerson(response);
        if (person == null) {
            MToast.showError(getContext(), LoginGetMobileFragment.getErrorText(response, "خطا در ثبت نام"), Toast.LENGTH_SHORT);
            return;
        }
        // Saving the reply's user means the local copy carries whatever the server sent back,
        // including the new name.
        person.save(getContext());
        ((LoginActivity) getActivity()).openMainActivity(person);
    }

    @Override
    public void onFail(int requestCode, WebResponse response) {
        // A failed request only makes the form usable again. No message is shown.
        ctr_loading.setVisibility(View.GONE);
        ctr_saveBtn.setEnabled(true);
    }
}
