/*
 * Gives every screen of the app the same startup and navigation. onCreate asks the subclass for
 * its layout, then sets up or hides the action bar. It colours the status bar unless the screen
 * does so itself, and posts the ad-load hook to the main thread. onPostCreate then hands the
 * theme's primary colour to the screen. The Up button either finishes a detail screen or starts
 * the first parent screen other than itself, and each subclass answers the abstract questions that
 * steer these choices.
 */
package com.Music.CNCO.Offline;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Locale;

/**
 * The screens' base. onCreate sets the screen's layout through its setContentView() hook and sets
 * up the action bar: shown when isToolbarEnabled(), with the Up button for a detail screen or a
 * screen whose parent is reachable. Once the screen's own onCreate has run, the theme's colours go
 * to onToolbarSwatchReady, and onDelayedAdLoad follows from the main thread's queue.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final String TAG = "AndromoActivity";

    /**
     * Created with the activity on the main thread, so its posts run on that thread's looper;
     * onDestroy removes any post still waiting.
     */
    private final Handler adLoadHandler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether the resource name of the application's theme contains a word, e.g. "material".
     */
    public static class ThemeChecker {
        /**
         * A theme id of 0 means no theme is set, and false is returned before
         * getResourceEntryName, which could not resolve it. Both sides are lowercased with
         * Locale.US, so for example an entry named MyMaterialTheme matches "Material" in any
         * device locale.
         */
        public boolean hasTheme(Context context, String name) {
            int theme = context.getApplicationInfo().theme;
            return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase(Locale.US)
                    .contains(name.toLowerCase(Locale.US));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is looked up. A theme without an action bar
        // gives null, and both toolbar steps are then skipped.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        // setStatusBarColor exists only from Lollipop, so older devices keep the status bar their
        // theme gives.
        if (!getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
        }
        // Posted rather than called, so onDelayedAdLoad runs after onCreate has returned, in a
        // later turn of the main thread's queue.
        adLoadHandler.post(delayedAdLoad);
    }

    /**
     * Runs after the screen's onCreate, so the views the screen colours exist. The theme gives the
     * colour; the text colour -1 tells the screen to take it from its toolbar theme.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    /**
     * No analytics service is joined: the screen view is only logged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "Screen view: " + getActivityTypeForAnalytics() + " " + getActivityTitleForAnalytics());
    }

    @Override
    protected void onDestroy() {
        // Removed before the rest of teardown, so the ad hook never runs on a screen that was
        // destroyed before its post came up, for example one finished inside onCreate.
        adLoadHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Passing true means the base shows the menu even when it is empty; a screen that
        // overrides the three-argument form decides for itself.
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Ends the screen's onCreateOptionsMenu, which has filled the menu with the inflater. The result
     * says whether the menu is shown: always when showWhenEmpty, else only with a visible item.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showWhenEmpty) {
        return showWhenEmpty || menu.hasVisibleItems();
    }

    /**
     * Up finishes a detail screen; any other screen returns to the first parent class that is not
     * its own.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()) {
                // Example: with parents {"A", "B"}, where this screen's class is A, screen B is
                // started. An empty array starts nothing, and the screen simply finishes.
                for (String parent : getParentClassNamesArray()) {
                    if (!parent.equals(getClass().getName())) {
                        // CLEAR_TOP brings a parent that is already running to the front and
                        // closes the screens above it, rather than stacking a new copy.
                        startActivity(new Intent().setClassName(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                        break;
                    }
                }
            }
            // Reached by detail and non-detail screens alike, so Up always leaves this screen.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    /** Called once the screen is shown, to load the screen's ads. */
    public void onDelayedAdLoad() {
    }

    /** Sets the screen's layout; called by onCreate. */
    protected abstract void setContentView();

    /** color is the toolbar colour, -1 for none; textColor -1 means take it from the theme. */
    protected abstract void onToolbarSwatchReady(int color, int textColor);

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** True when the screen colours its window itself; else the base colours the status bar. */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();
}
