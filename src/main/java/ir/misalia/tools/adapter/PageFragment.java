/*
 * A fragment that gets its view from the IPagination set on it, passing along its page position.
 */
package ir.misalia.tools.adapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/** One page of an MPagerAdapter: its view is made by the adapter's IPagination. */
public class PageFragment extends Fragment {

    private IPagination pagination;
    private int position;

    public void setPagination(IPagination pagination) {
        this.pagination = pagination;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setPagination must be called before the view is made, since a null pagination fails
        // here; position stays 0 unless it is set.
        return pagination.onCreateView(getContext(), inflater, container, savedInstanceState, position);
    }
}
