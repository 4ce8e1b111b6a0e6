/*
 * Default hooks for the app's fragments: back press is not consumed, redisplay and login callbacks
 * do nothing, and the navigator comes from the hosting MainActivity.
 */
package ir.ac.zaldato.bookreader.fragments;

import androidx.fragment.app.Fragment;

import ir.ac.zaldato.bookreader.MainActivity;
import ir.ac.zaldato.bookreader.tools.NavigationManager;

public class BaseFragment extends Fragment {

    public boolean onBackPressed() {
        return false;
    }

    public NavigationManager getNavigator() {
        if (getActivity() instanceof MainActivity)
            return ((MainActivity) getActivity()).navManager;

        return null;
    }

    public void onAgainDisplayed() {

    }

    public void onUserLoggedIn() {

    }

}
