/*
 * Shows the podcast preferences screen inside a support-library activity with an up-enabled
 * toolbar. It also lets other code read the stored default play mode without opening the screen.
 */
package com.mivorio.dev245803.app721966;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

	/**
	 * Falls back to STREAM when nothing is stored. The stored string must be a PlayerType name, or
	 * valueOf throws IllegalArgumentException.
	 */
	public static PlayerType getDefaultPlayMode(Context context) {
		PlayerType playerType = PlayerType.STREAM;
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(context);
		if (sharedPreferences != null) {
			playerType = PlayerType.valueOf(sharedPreferences.getString(
					PodcastPreferencesFragment.PREFERENCE_DEFAULT_PLAY_MODE,
					PlayerType.STREAM.name()));
		}
		return playerType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_preferences_layout);
		// The fragment is replaced rather than added, so a recreated activity does not end up with
		// a second copy in the container.
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.podcast_pref_content,
						new PodcastPreferencesFragment()).commit();
		toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar is optional in the layout; without it, the setup below applies to any action
		// bar the theme provides, or is skipped.
		if (toolbar != null) {
			setSupportActionBar(toolbar);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayUseLogoEnabled(false);
			actionBar.setDisplayShowTitleEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setTitle(R.string.options_menu_preferences);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdLoader.onActivityStop(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up button finishes this activity and returns to whichever activity started it.
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return super.onOptionsItemSelected(item);
	}

	protected Toolbar toolbar;
}
