/*
 * Gives every screen the same start. The subclass sets its layout first. If the toolbar is enabled
 * and present in that layout, it becomes the action bar, with Up shown only when a parent is
 * reachable. After the subclass's own onCreate has run, onPostCreate reads the toolbar's colours
 * and hands them to onToolbarSwatchReady. Keeping state across a configuration change goes through
 * onRetainCustomNonConfigurationInstance.
 */
package com.privinor.hiphoprapmusic;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.widget.Toolbar;

/**
 * Base of the app's screens: lays out the screen and makes its toolbar the action bar.
 */
public abstract class AndromoActivity extends Activity {

    protected abstract boolean isDetailActivity();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    /**
     * Called once the toolbar is the action bar, with its colour and its icon colour; -1 stands
     * for a colour the toolbar does not have.
     */
    protected abstract void onToolbarSwatchReady(int toolbarColor, int toolbarIconColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the toolbar lookup below, or findViewById finds nothing
        // and no action bar is set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setActionBar(toolbar);
                // getActionBar can still return null, so Up is set only when an action bar exists.
                if (getActionBar() != null) {
                    getActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
                }
            }
        }
    }

    /** The toolbar's colours are reported once the screen's own onCreate has built its views. */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (isToolbarEnabled() && (toolbar != null)) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; a null, image or gradient background
            // reports -1.
            int toolbarColor = (background instanceof ColorDrawable)
                    ? ((ColorDrawable) background).getColor() : -1;
            onToolbarSwatchReady(toolbarColor, ThemeUtils.getIconColor(toolbar.getContext()));
        }
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Where a screen's own options menu ends; this app adds no items of its own here. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        // The inflater and addCommonItems play no part; the result is the framework's default for
        // the menu.
        return super.onCreateOptionsMenu(menu);
    }

    /** What a screen keeps across a configuration change; nothing by default. */
    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }

    @Override
    public final Object onRetainNonConfigurationInstance() {
        // Final, so subclasses override onRetainCustomNonConfigurationInstance instead, and
        // whatever that returns is what the framework keeps.
        return onRetainCustomNonConfigurationInstance();
    }

    /** Tells whether a screen can go Up to a parent screen. */
    public static class ParentHelper {
        /** True when the manifest gives the activity a parent to go Up to. */
        public boolean isReachable(Activity activity, String navigationStyle) {
            // navigationStyle plays no part; only a parent that getParentActivityIntent can
            // resolve for the activity counts.
            return activity.getParentActivityIntent() != null;
        }
    }
}
