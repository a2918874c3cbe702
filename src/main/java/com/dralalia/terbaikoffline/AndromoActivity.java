/*
 * Every screen of the app starts the same way. onCreate lets the subclass set its layout. Then,
 * when the subclass enables the toolbar and the layout has one, it installs the toolbar as the
 * support action bar and shows the up arrow if a parent screen is reachable. An up press comes
 * back through onOptionsItemSelected, which asks NavigationHelper for a parent class, starts that
 * screen with CLEAR_TOP and finishes this one. The remaining abstract methods are for subclasses
 * to answer.
 */
package com.dralalia.terbaikoffline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: sets the subclass's content view, the toolbar as the action
 * bar with its title, and up navigation to the first parent screen that the subclass names and
 * the app holds.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Finds the parent screens an activity names. */
    static class NavigationHelper {
        /** True when one of the activity's parent class names is a screen of the app. */
        boolean isReachable(AndromoActivity activity, String style) {
            return getParentClass(activity) != null;
        }

        /**
         * Walks the names in order and returns the first one the class loader knows that is an
         * Activity other than the caller's own class, so a screen that lists itself is skipped.
         * Unknown names are passed over, and null means no name qualified, as with an empty array.
         */
        Class<?> getParentClass(AndromoActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (Activity.class.isAssignableFrom(parent) && parent != activity.getClass()) {
                        return parent;
                    }
                } catch (ClassNotFoundException e) {
                    // not a screen of this app
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set first, or the toolbar lookup below finds nothing and no action
        // bar is installed.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null && isParentReachable()) {
                    actionBar.setDisplayHomeAsUpEnabled(true);
                }
            }
        }
    }

    /** Sets the subclass's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /** Called with the toolbar's background and text colours once they are known; -1 when not. */
    protected void onToolbarSwatchReady(int backgroundColor, int detailTextColor) {
    }

    /** Called when an ad may be loaded after the screen has shown. */
    public void onDelayedAdLoad() {
    }

    /** The options menu hook after the subclass has inflated its items; true shows the menu. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean inflated) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = new NavigationHelper().getParentClass(this);
            if (parent != null) {
                // CLEAR_TOP closes the screens above the parent if it is already in the task, and
                // finish() drops this screen in case it did not sit above the parent.
                startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
                return true;
            }
        }
        // Any other item, or up with no parent found, falls through to the platform's handling.
        return super.onOptionsItemSelected(item);
    }
}
