/*
 * Contract for a pager's data source: a page count, a CharSequence for each position, and a view
 * built for a given position.
 */
package ir.misalia.tools.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public interface IPagination {

    View onCreateView(Context context, LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, int position);

    int getCount();

    CharSequence getPage(int position);

}
