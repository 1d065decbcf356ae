package com.obvimex.listeners;

import android.view.ViewTreeObserver;

import com.obvimex.design.DesignManager;

import vessel.utils.DelayedAction;

/**
 * Listens for view scrolling and refreshes the design manager shortly afterwards.
 */
public final class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    DesignManager designMgr;
    boolean pending;

    public ScrollListener(DesignManager designMgr) {
        this.designMgr = designMgr;
    }

    @Override
    public void onScrollChanged() {
        //If a timer has already been set - don't do anything new!
        if(pending){
            return;
        }
        DelayedAction threadTimer = new DelayedAction(500L) {
            @Override
            public void execute() {
                pending = false;
                designMgr.refresh();
            }
        };
        // This is set before scheduling so that a timer firing at once can still reset it.
        // Otherwise pending could stay true forever.
        pending = true;
        threadTimer.schedule();
    }
}
