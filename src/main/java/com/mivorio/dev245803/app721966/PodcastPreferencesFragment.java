/*
 * Builds the preference screen from XML and keeps each list preference's summary equal to its
 * selected entry. It listens for preference changes only while resumed.
 */
package com.mivorio.dev245803.app721966;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Builds the preference screen and caches the play-mode preference.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		addPreferencesFromResource(R.xml.podcast_preferences);
		// The XML must hold a ListPreference under this key, because onResume uses it without a
		// null check.
		playModePreference = (ListPreference) findPreference(PREFERENCE_DEFAULT_PLAY_MODE);
	}

	@Override
	public void onPause() {
		super.onPause();
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			// Unregistering here pairs with the registration in onResume, so no summary updates
			// run while the fragment is paused.
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// getEntry() returns null when the stored value matches no entry, and toString then
		// throws, so the preference needs a valid value.
		playModePreference.setSummary((CharSequence) playModePreference.getEntry()
				.toString());
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.registerOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Only list preferences are updated; other preferences and keys not on this screen
		// (findPreference returns null) are ignored.
		Preference preference = this.findPreference(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.setSummary(listPreference.getEntry());
		}
	}

	private ListPreference playModePreference;

	/**
	 * getDefaultPlayMode in PodcastPreferences reads the same key.
	 */
	protected final static String PREFERENCE_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
}
