/*
 * Feeds the main tab pager: FragmentPagerAdapter calls getItem only for a position it holds no
 * fragment for, so each call builds a new instance.
 */
package com.bridelin.picowell.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.bridelin.picowell.fragment.AziendaFragment;
import com.bridelin.picowell.fragment.BlogFragment;
import com.bridelin.picowell.fragment.ContattiFragment;
import com.bridelin.picowell.fragment.CorsiFragment;
import com.bridelin.picowell.fragment.MarketingFragment;

/**
 * The five pages in MainActivity's tab order: HOME, Blog, Corsi, Marketing, Info.
 */
public class TabsPagerAdapter extends FragmentPagerAdapter {

	public TabsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int index) {
		switch (index) {
		case 0:
			return new AziendaFragment();
		case 1:
			return new BlogFragment();
		case 2:
			return new CorsiFragment();
		case 3:
			return new MarketingFragment();
		// Index 4, and any index outside 0 to 3, gives ContattiFragment.
		default:
			return new ContattiFragment();
		}
	}

	@Override
	public int getCount() {
		// Must match the number of tabs MainActivity adds.
		return 5;
	}
}
