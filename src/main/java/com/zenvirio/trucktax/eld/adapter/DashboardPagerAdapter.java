/*
 * Supplies the four dashboard pages to a view pager: home, self inspection, self certification and
 * report. getItem returns each page's fragment from that fragment class's static accessor.
 * getItemPosition reports every page as unchanged, so on notifyDataSetChanged the pager keeps the
 * fragments it already holds instead of asking for new ones.
 */
package com.zenvirio.trucktax.eld.adapter;

import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.zenvirio.trucktax.eld.activity.DashboardActivity;
import com.zenvirio.trucktax.eld.activity.fragment.HomeFragment;
import com.zenvirio.trucktax.eld.activity.fragment.ReportFragment;
import com.zenvirio.trucktax.eld.activity.fragment.SelfCertificationFragment;
import com.zenvirio.trucktax.eld.activity.fragment.SelfInspectionFragment;
import com.zenvirio.trucktax.eld.util.EldHelper;

public class DashboardPagerAdapter extends FragmentPagerAdapter {
	
	/**
	 * Records the position of the latest getItem call; it is static, so all instances share it,
	 * and only the log line in getItemPosition reads it.
	 */
	static int	lastPosition;

	public DashboardPagerAdapter(DashboardActivity dashboardActivity) {
		super(dashboardActivity.getSupportFragmentManager());
		Log.i(EldHelper.logTag, "Trans SectionsPagerAdapter Sections Pager Adapter");
	}

	@Override
	public int getItemPosition(Object object) {
		Log.i(EldHelper.logTag, "Trans SectionsPagerAdapter get Item Position " + lastPosition);
		// POSITION_UNCHANGED tells the pager not to remove or re-create the page when the data set
		// changes.
		return POSITION_UNCHANGED;
	}

	@Override
	public android.support.v4.app.Fragment getItem(int position) {
		Log.i(EldHelper.logTag, "Trans SectionsPagerAdapter get Item " + position);
		// FragmentPagerAdapter calls getItem only when no fragment for that position is already
		// attached, so this tracks page creations, not page switches.
		lastPosition = position;
		// Called to instantiate the fragment for the given page.
		switch (position) {
		case 0:
			// HomeFragment
			return HomeFragment.getCurrentInstance();
		case 1:
			// Self Inspection Fragment
			return SelfInspectionFragment.getInstance();
		case 2:
			// Self Certification Fragment
			return SelfCertificationFragment.getInstance();
		case 3:
			// Report Fragment
			return ReportFragment.getInstance();
		// Any position outside 0 to 3 falls back to the home page, though getCount keeps the pager
		// within that range.
		default:
			return HomeFragment.getCurrentInstance();
		}

	}

	@Override
	public int getCount() {
		// Show 4 total pages:
		// 1.HomeFragment
		// 2.Self Inspection Fragment
		// 3.Self Certification Fragment
		// 4.Report Fragment
		return 4;
	}

}
