/*
 * Makes a framework PreferenceActivity use an AppCompat action bar by routing its lifecycle
 * callbacks, menu inflation, title and content views through one AppCompatDelegate. Subclasses get
 * an Up arrow at creation, which the options handler treats as a Back press. On large screens they
 * also get a two-pane header layout.
 */
package com.talnoria.ahd.material.boilerplate;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    /**
     * Created lazily by getDelegate and kept for the activity's lifetime; every override reads it
     * through getDelegate, so none sees it null.
     */
    private AppCompatDelegate delegate;

    /**
     * Returns {@code true} if the given context specifies a large screen layout (at least 640x480dp).
     *
     * @param context The context to use for accessing the current configuration.
     * @return true if the screen is at least 640x480dp, false if screen smaller.
     */
    protected static boolean isLargeScreen(final Context context) {
        // The mask keeps only the size bits, ordered small 1, normal 2, large 3, xlarge 4, so a
        // masked value of 3 or 4 passes and 2 does not.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Provides access to the activity's app compat delegate, creating it on first use.
     *
     * @return The activity's app compat delegate.
     */
    private AppCompatDelegate getDelegate() {
        if (delegate == null) {
            delegate = AppCompatDelegate.create(this, null);
        }
        return delegate;
    }

    /**
     * May return null, for example under a theme without an action bar, so callers must check, as
     * enableHomeAsUp does.
     */
    public ActionBar getSupportActionBar2() {
        return getDelegate().getSupportActionBar();
    }

    @Override
    public void addContentView(final View view, final ViewGroup.LayoutParams params) {
        // Like the setContentView overloads, this hands the view to the delegate so it lands in
        // the AppCompat-managed layout rather than the framework window.
        getDelegate().addContentView(view, params);
    }

    protected void enableHomeAsUp() {
        ActionBar actionBar = getSupportActionBar2();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().getMenuInflater();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().invalidateOptionsMenu();
    }

    @Override
    public void onConfigurationChanged(final Configuration configuration) {
        super.onConfigurationChanged(configuration);
        getDelegate().onConfigurationChanged(configuration);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Order matters: AppCompat needs its inflater factory installed and its own onCreate run
        // before super.onCreate inflates anything, and the action bar can be queried only
        // afterwards, hence enableHomeAsUp last.
        getDelegate().installViewFactory();
        getDelegate().onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
        enableHomeAsUp();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        getDelegate().onDestroy();
    }

    @Override
    public boolean onIsMultiPane() {
        // Returning true makes PreferenceActivity show headers and their content side by side;
        // smaller screens show one pane at a time.
        return isLargeScreen(this);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // The Up arrow enabled in onCreate arrives as android.R.id.home and acts exactly like
            // Back, not as navigation to a declared parent.
            case android.R.id.home:
                super.onBackPressed();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onPostCreate(final Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().onPostCreate(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().onPostResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().onStop();
    }

    @Override
    protected void onTitleChanged(final CharSequence title, final int color) {
        super.onTitleChanged(title, color);
        // Copies every title change into the delegate so the AppCompat action bar shows the same
        // text as the window title.
        getDelegate().setTitle(title);
    }

    @Override
    public void setContentView(final int layoutResID) {
        getDelegate().setContentView(layoutResID);
    }

    @Override
    public void setContentView(final View view) {
        getDelegate().setContentView(view);
    }

    @Override
    public void setContentView(final View view, final ViewGroup.LayoutParams params) {
        getDelegate().setContentView(view, params);
    }

}
