package com.mivorio.dev245803.app721966;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the app's screens: sets the content view and the toolbar, reports page views and takes
 * Up to the parent screen.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    /**
     * Called once the toolbar is set up; -1 means no color.
     */
    protected abstract void onToolbarSwatchReady(int backgroundColor, int textColor);

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The repeat mode the list screens' setRepeatMode stored, or OFF when none is stored.
     */
    protected Playlist.RepeatMode getStoredRepeatMode() {
        return Playlist.RepeatMode.valueOf(getSharedPreferences(
                "com.mivorio.dev245803.app721966.SoundBoardActivity", MODE_PRIVATE)
                .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * Registers a receiver for the app's own broadcasts; from API 33 other apps can't reach it.
     */
    protected void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
        }
        TypedArray colors = obtainStyledAttributes(new int[] {R.attr.colorPrimary});
        int primaryColor = colors.getColor(0, -1);
        colors.recycle();
        onToolbarSwatchReady(primaryColor, -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Ends a subclass's onCreateOptionsMenu(Menu) after it inflated its own items.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
        super.onCreateOptionsMenu(menu);
        return showMenu;
    }

    /**
     * Up: a detail screen goes back to the screen it came from; a screen that the home screen
     * lists (getParentClassNamesArray names the home screen's classes) goes to the home screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            if (!isDetailActivity()
                    && Arrays.asList(getParentClassNamesArray()).contains(getClass().getName())) {
                startActivity(new Intent(this, HomeActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public static class ActivityHelper {

        /**
         * The parent screen is reachable only with the app's navigation style.
         */
        public boolean isParentReachable(Context context, String style) {
            return context.getString(R.string.navigation_style).equals(style);
        }
    }
}
