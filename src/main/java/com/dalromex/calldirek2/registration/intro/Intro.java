/*
 * Hosts the intro as a swipeable ViewPager whose adapter serves three fixed fragment pages in
 * order: free calls, invite, then rate.
 */
package com.dalromex.calldirek2.registration.intro;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dalromex.calldirek2.R;

public class Intro extends FragmentActivity {
	private static final int NUMBER_OF_PAGES = 3;
	private ViewPager mViewPager;
	private IntroPagerAdapter mIntroPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.intro_main);
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		mIntroPagerAdapter = new IntroPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mIntroPagerAdapter);
	}

	
	/**
	 * Each page is created once when the adapter is built, and getItem hands back that same
	 * instance; FragmentPagerAdapter calls getItem only for positions it has not yet attached.
	 */
	private class IntroPagerAdapter extends FragmentPagerAdapter {
		
		Fragment[] pages = {new FreeCallFragment(), new InviteFragment(), new RateFragment()}; 
		public IntroPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return pages[position];
		}
		
		@Override
		public int getCount(){
			// The count comes from the array, so adding a fragment to pages adds a page; ViewPager
			// requests only positions below this count.
			return pages.length; 
		}
	}
}
