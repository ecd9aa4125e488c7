/*
 * Supplies the pages of a tab pager from PageHolder entries built by setChannels: a home page, one
 * page per channel marked for the tab bar, and a search page last. getItem turns each holder into
 * a new fragment chosen by its flags. getItemPosition makes the pager drop all old fragments after
 * each rebuild. The holders also carry each tab's title, icon and web address for the code that
 * draws the tabs.
 */
package com.daldanix.core.views;

import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.daldanix.beem.R;
import com.daldanix.channels.Channel;
import com.daldanix.core.pages.MapPageFragment;
import com.daldanix.core.pages.SearchPageFragment;

import java.util.ArrayList;

public class PagerAdapter extends FragmentStatePagerAdapter
{
	private FragmentManager fm;
	private Context context;

	/**
	 * Describes one tab; setChannels sets at most one flag per holder, and a holder with no flag
	 * is a channel page, which needs a non-null channel.
	 */
	public class PageHolder {
		public boolean isHome = false;
		boolean isSearch = false;
		boolean isMap = false;

		public Channel channel = null;
		String tabIconUrl = "";
		String tabTitle = "";
		String tabWebUrl = null;

		public String getTabIconUrl() {
			return tabIconUrl;
		}

		public String getTabTitle() {
			return tabTitle;
		}

		public String getTabWebUrl() {
			return tabWebUrl;
		}
	}

	private ArrayList<PageHolder> pages;

	/**
	 * Static, so every adapter shares it; getItem sets it to the search page's index when it
	 * creates that page, and it stays 0 until then.
	 */
	public static int POSITION_SEARCH = 0;

	public PagerAdapter(Context context, FragmentManager fm) {
		super(fm);

		this.context = context;
		this.fm = fm;

		pages = new ArrayList<PageHolder>();
	}

	public ArrayList<PageHolder> getPages() {
		return pages;
	}

	@Override
	public Fragment getItem(int i)
	{
		PageHolder page = pages.get(i);

		if (page.isHome) {
			final HomePageFragment home = new HomePageFragment();
			final Bundle homeBundle = new Bundle();
			homeBundle.putBoolean("SHOW_CHANNELS_BAR", true);
			home.setArguments(homeBundle);
			return home;
		}

		if (page.isSearch) {
			PagerAdapter.POSITION_SEARCH = i;
			SearchPageFragment search = new SearchPageFragment();
			search.setPager(this.fm);
			return search;
		}

		if (page.isMap) {
			MapPageFragment map = new MapPageFragment();
			map.setPager(this.fm);
			return map;
		}

		HomePageFragment home = new HomePageFragment();
		home.setCurrentCategory(page.channel);

		// A channel page shows the channels bar only when its channel has subchannels, while the
		// home page always shows it.
		ArrayList<Channel> subchannels = page.channel.getSubchannels();
		if (subchannels != null && subchannels.size() > 0) {
			Bundle args = new Bundle();
			args.putBoolean("SHOW_CHANNELS_BAR", true);
			home.setArguments(args);
		}

		return home;
	}

	@Override
	public int getCount()
	{
		return pages.size();
	}

	@Override
	public int getItemPosition(Object object)
	{
		// setChannels rebuilds every page, so no page made for the old list is kept.
		return POSITION_NONE;
	}

	public void setChannels(ArrayList<Channel> channels)
	{
		this.pages.clear();

		PageHolder holder = new PageHolder();
		holder.isHome = true;
		holder.tabTitle = this.context.getResources().getString(R.string.tab_home_title);
		// The home tab uses a fixed icon address.
		holder.tabIconUrl = "https://assets.example/app_icons/T1707_Home.png";

		this.pages.add(holder);

		// With channels A and C in the tab bar and B not, the pages are home, A, C and search, so
		// search sits at index 3.
		for (Channel channel : channels)
		{
			if (channel.getInTabBar())
			{
				holder = new PageHolder();
				holder.channel = channel;
				holder.tabTitle = channel.getCategoryName();
				holder.tabIconUrl = channel.getImageUrl();
				holder.tabWebUrl = channel.getWebUrl();
				this.pages.add(holder);
			}
		}

		// search
		holder = new PageHolder();
		holder.isSearch = true;
		holder.tabTitle = this.context.getResources().getString(R.string.tab_search_title);
		holder.tabIconUrl = "https://assets.example/app_icons/ui_icons/icons8-search_filled.png";
		this.pages.add(holder);

		notifyDataSetChanged();
	}
}
