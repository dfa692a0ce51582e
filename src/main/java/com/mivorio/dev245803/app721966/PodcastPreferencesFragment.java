package com.mivorio.dev245803.app721966;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
		implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Builds the preference screen and caches the play-mode preference. If a_4 is still null, this
	 * throws, so it must run after super.onCreate.
	 */
	@Override
	public final void a() {
		if (this.a_4 == null) {
			throw new RuntimeException(
					"This should be called after super.onCreate.");
		}
		PreferenceScreen preferenceScreen = this.a_4
				.a(d_3, this.a_4.c);
		PreferenceManager preferenceManager = this.a_4;
		boolean screenChanged;
		// The old screen is swapped out only when a different one was produced. screenChanged
		// gates the step that follows.
		if (preferenceScreen != preferenceManager.c) {
			if (preferenceManager.c != null) {
				preferenceManager.c.l();
			}
			preferenceManager.c = preferenceScreen;
			screenChanged = true;
		} else {
			screenChanged = false;
		}
		if (screenChanged && preferenceScreen != null) {
			b = true;
			if (c_3 && !e.hasMessages(1)) {
				e.obtainMessage(1).sendToTarget();
			}
		}

		// onResume dereferences playModePreference and relies on it having been set here.
		playModePreference = (ListPreference) this.a_4.c
				.b(PREFERENCE_DEFAULT_PLAY_MODE);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The listener is registered in onResume and removed here, so summaries are updated only
		// while the fragment is resumed.
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		playModePreference.a((CharSequence) playModePreference.f()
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
		// Only list preferences are handled. Keys with no preference on this screen give null and
		// fail the instanceof test.
		Preference preference = this.a(key);
		if (preference instanceof ListPreference) {
			ListPreference listPreference = (ListPreference) preference;
			preference.a(listPreference.f());
		}
	}

	private ListPreference playModePreference;

	/**
	 * This key is shared by this fragment and PodcastPreferences.getDefaultPlayMode.
	 */
	protected final static String PREFERENCE_DEFAULT_PLAY_MODE = "DEFAULT_PLAY_MODE";
}
