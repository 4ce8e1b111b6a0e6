/*
 * Creates a fresh EpubViewFragment for each pager page. The address and a page index counted from
 * the end are passed to it as fragment arguments.
 */
package ir.ac.zaldato.epubreader.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import ir.ac.zaldato.epubreader.fragment.EpubViewFragment;

public class MyPagerAdapter extends FragmentPagerAdapter {

	int pageCount;
	String addr;
	public MyPagerAdapter(FragmentManager fragmentManager, int pageCount, String addr) {
		super(fragmentManager);
		this.pageCount=pageCount;
		this.addr=addr;
		
	}

	@Override
	public int getCount() {
		return pageCount;
	}

	@Override
	public Fragment getItem(int position) {
		EpubViewFragment f = new EpubViewFragment();
		Bundle b=new Bundle();
		b.putString("addr", addr);
		// Reverses the order: with pageCount 5, position 0 gets index 4 and position 4 gets index
		// 0.
		b.putInt("ind", getCount() - position -1);
		f.setArguments(b);
		return f;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// Titles use the raw pager position, not the reversed index.
		return "Page " + position;
	}
}
