package it.motive.inverterneo.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.motive.inverterneo.CommandsFragment;
import it.motive.inverterneo.ModbusFragment;
import it.motive.inverterneo.MonitorFragment;
import it.motive.inverterneo.ParametersFragment;
import it.motive.inverterneo.TimerFragment;

/**
 * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Each field holds the most recent fragment created for its page and is replaced whenever
	 * getItem builds a new one.
	 */
	public static Fragment monfragment;
	public static Fragment cfragment;
	public static Fragment tfragment;
	public static Fragment pfragment;
	public static Fragment modfragment;
	
	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	/**
	 * FragmentPagerAdapter calls this only when no fragment for the position already exists.
	 * Positions outside 0–4 yield null.
	 */
	@Override
	public Fragment getItem(int position) {
		// getItem is called to instantiate the fragment for the given page.
		switch (position){
		case 0:
			monfragment = new MonitorFragment();
			return monfragment;
		case 1:
			cfragment = new CommandsFragment();
			return cfragment;
		case 2:
			pfragment = new ParametersFragment();
			return pfragment;
		case 3:
			tfragment = new TimerFragment();
			return tfragment;
		case 4:
			modfragment = new ModbusFragment();
			return modfragment;
		default: 
			return null;

		}
	}

	/**
	 * Must match the number of cases in getItem.
	 */
	@Override
	public int getCount() {
		// Show 5 total pages.
		return 5;
	}
}
