/*
 * Runs the login flow as a series of fragments in one holder view, starting with the mobile-number
 * step. If a saved user already exists it skips the flow and goes straight to openMainActivity.
 * Each step calls setFragment to move on, and the current fragment is kept across recreation. On
 * success it opens MainActivity unless it was opened from inside the app, then returns
 * LOGIN_SUCCESS to the caller.
 */
package ir.ac.zaldato.bookreader;

import android.content.Intent;
import android.os.Bundle;
import android.os.PersistableBundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import ir.ac.zaldato.bookreader.fragments.LoginActivationFragment;
import ir.ac.zaldato.bookreader.fragments.LoginGetMobileFragment;
import ir.ac.zaldato.bookreader.fragments.LoginGetNameFragment;
import ir.ac.zaldato.bookreader.model.PersonInfo;

public class LoginActivity extends BaseActivity {
    public static final int LOGIN_SUCCESS = 1;

    /**
     * True when opened from MainActivity.goToLoginPage; the result then goes back to that caller
     * and no new MainActivity is started.
     */
    boolean inApp = false;
    Fragment fragment = null;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PersonInfo person = PersonInfo.load(this);
        if (person != null) {
            openMainActivity(person);
        } else {
            setContentView(R.layout.activity_login);

            inApp = this.getIntent().getBooleanExtra("inapp", false);


            // After recreation the fragment manager already holds the steps, so only the reference
            // is restored instead of restarting at the mobile step.
            if (savedInstanceState != null) {// fragment recreated
                fragment = getSupportFragmentManager().getFragment(savedInstanceState, "myFragmentName");
            } else {
                setFragment("mobile", null);
            }
        }
    }

    /**
     * An unrecognized name keeps the previous fragment, which is then given the args and committed
     * again.
     */
    public void setFragment(String fragmentName, Bundle args) {
        switch (fragmentName) {
            case "mobile":
                fragment = LoginGetMobileFragment.newInstance();
                break;
            case "activation":
                fragment = new LoginActivationFragment();
                break;
            case "name":
                fragment = new LoginGetNameFragment();
                break;
        }

        if (fragment != null && args != null)
            fragment.setArguments(args);

        if (fragment != null) {
            FragmentManager fmanager = getSupportFragmentManager();
            fmanager.beginTransaction()
                    .replace(R.id.loginFragmentHolder, fragment)
                    .commit();
        }

    }

    public void openMainActivity(PersonInfo personInfo) {
        if (!inApp) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("person", personInfo);
            startActivity(intent);
        }
        // MainActivity.onActivityResult checks this exact code before telling its fragments about
        // the login.
        setResult(LOGIN_SUCCESS);
        finish();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate reads back after recreation.
        getSupportFragmentManager().putFragment(outState, "myFragmentName", fragment);
    }

}
