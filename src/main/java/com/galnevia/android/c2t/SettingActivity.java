/*
 * Shows the app's settings screen, filled from the R.xml.setting preference resource when the
 * activity is created.
 */
package com.galnevia.android.c2t;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * 本アプリの設定Activity
 *
 */
public class SettingActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.setting);
	}
}
