/*
 * Wraps a ViewPager's existing page listener: all three callbacks are forwarded to the wrapped
 * listener when one exists, and selecting a page also resends the snapshot while a session is
 * active.
 */
package com.obvimex.design;

import android.support.v4.view.ViewPager;

import vessel.utils.AppLog;

public final class PageChangeWrapper implements ViewPager.OnPageChangeListener {

	ViewPager.OnPageChangeListener delegate;
	DesignManager manager;
	
	public PageChangeWrapper(DesignManager manager, ViewPager.OnPageChangeListener delegate) {
		this.delegate = delegate;
		this.manager = manager;
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset,
			int positionOffsetPixels) {
		
		if (delegate != null)
			delegate.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}

	@Override
	public void onPageSelected(int position) {
		
		AppLog.log("Vessel onPageselected"+position);
		if (delegate != null)
			delegate.onPageSelected(position);

		// The refresh reports the newly selected page, whose index becomes part of the screen key.
		if (manager.isSessionActive())
			manager.refresh();
		
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (delegate != null)
			delegate.onPageScrollStateChanged(state);
	}
	
}
