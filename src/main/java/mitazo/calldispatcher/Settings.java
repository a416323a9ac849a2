/*
 * Preference screen for the message and notification options. Besides showing the settings XML, it
 * enables dependent options only when they apply and turns list choices into derived preferences.
 * The static update methods each read one list value from the default shared preferences and
 * commit booleans, gravities or dialling codes derived from it; onSharedPreferenceChanged calls
 * each of them when its source key changes. The change listener is live only between onResume and
 * onPause, and onPause also calls App.applySettings. onCreate stores a quarter of the screen size
 * as dpiX and dpiY for the SeekBarPreference position ranges.
 */
package mitazo.calldispatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;

public class Settings extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Entry values are set in code, overriding the XML, so the stored strings are exactly these;
	 * "5000" is also the default that onCreate gives both interval lists.
	 */
	final private static CharSequence[] intervalValues = { "5000", "10000", "15000", "20000", "25000", "30000" };
	/**
	 * Serves three lists: the outbound show mode, the text alignment, and msgPos when the message
	 * is wide.
	 */
	final private static CharSequence[] shortValues = { "0", "1", "2" };
	final private static CharSequence[] showModeValues = { "0", "1", "2", "3" };
	/**
	 * Nine positions, one for each of the cases 0 to 8 in updateGravity.
	 */
	final private static CharSequence[] positionValues = { "0", "1", "2", "3", "4", "5", "6", "7", "8" };

	/**
	 * Derives three booleans from msgInShow: "0" turns all three off, "1" sets only msgIn, "2"
	 * adds msgInUntilAnswer and "3" adds msgInUntilTime. Any other value that is not "0" counts as
	 * enabled.
	 */
	public static void updateInboundPrefs() {
		Context context = App.getContext();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		String inShow = prefs.getString("msgInShow", "0");
		boolean inboundEnabled = !"0".equals(inShow);
		boolean untilAnswer = "2".equals(inShow);
		boolean untilTime = "3".equals(inShow);

		editor.putBoolean("msgIn", inboundEnabled);
		editor.putBoolean("msgInUntilAnswer", untilAnswer);
		editor.putBoolean("msgInUntilTime", untilTime);
		editor.commit();
	}

	/**
	 * Same scheme for outbound, with one mode fewer: "0" is off, "1" is on, and "2" is on with
	 * msgOutUntilTime.
	 */
	public static void updateOutboundPrefs() {
		Context context = App.getContext();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		String outShow = prefs.getString("msgOutShow", "0");
		boolean outboundEnabled = !"0".equals(outShow);
		boolean untilTime = "2".equals(outShow);

		editor.putBoolean("msgOut", outboundEnabled);
		editor.putBoolean("msgOutUntilTime", untilTime);
		editor.commit();
	}

	/**
	 * Looks up userCountry and copies the dial code and trunk prefix at the same index in App's
	 * tables. An unknown or empty country keeps the previous App.userCode and App.userTrunk, which
	 * are then written back unchanged.
	 */
	public static void updateCountryCodes() {
		Context context = App.getContext();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		App.userCountry = prefs.getString("userCountry", "");

		int countryIndex = App.indexOfCountry(App.userCountry);

		if (countryIndex >= 0) {
			App.userCode = (String) App.countryCodes[countryIndex];
			App.userTrunk = (String) App.trunkPrefixes[countryIndex];
		}

		editor.putString("userCode", App.userCode);
		editor.putString("userTrunk", App.userTrunk);
		editor.commit();
	}

	/**
	 * Maps msgTextAlign "1" to RIGHT and "2" to LEFT; anything else, including the default "0",
	 * gives CENTER. The result is stored as msgTextGravity.
	 */
	public static void updateTextGravity() {
		Context context = App.getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		int textGravity = Gravity.CENTER;
		String textAlign = prefs.getString("msgTextAlign", "0");
		if ("1".equals(textAlign)) {
			textGravity = Gravity.RIGHT;
		} else if ("2".equals(textAlign)) {
			textGravity = Gravity.LEFT;
		}

		editor.putInt("msgTextGravity", textGravity);
		editor.commit();
	}

	/**
	 * Turns msgPos into a Gravity value stored as msgGravity, e.g. "5" gives TOP | RIGHT, and the
	 * default "2" gives BOTTOM. A value that doesn't parse leaves where at 0, which is the centre,
	 * while a number outside 0..8 matches no case and keeps BOTTOM.
	 */
	public static void updateGravity() {
		Context context = App.getContext();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();

		int where = 0;
		String msgPos = prefs.getString("msgPos", "2");
		try {
			where = Integer.parseInt(msgPos);
		} catch (NumberFormatException e) {
			System.out.println("Could not parse " + e);
		}

		int gravity = Gravity.BOTTOM;

		switch (where) {
		case 0:
			gravity = Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL;
			break;

		case 1:
			gravity = Gravity.TOP;
			break;

		case 2:
			gravity = Gravity.BOTTOM;
			break;

		case 3:
			gravity = Gravity.RIGHT;
			break;

		case 4:
			gravity = Gravity.LEFT;
			break;

		case 5:
			gravity = Gravity.TOP | Gravity.RIGHT;
			break;

		case 6:
			gravity = Gravity.TOP | Gravity.LEFT;
			break;

		case 7:
			gravity = Gravity.BOTTOM | Gravity.RIGHT;
			break;

		case 8:
			gravity = Gravity.BOTTOM | Gravity.LEFT;
			break;
		}

		editor.putInt("msgGravity", gravity);
		editor.commit();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		addPreferencesFromResource(R.xml.settings);

		ListPreference inShow = (ListPreference) findPreference("msgInShow");
		ListPreference outShow = (ListPreference) findPreference("msgOutShow");
		ListPreference inTime = (ListPreference) findPreference("msgInTime");
		ListPreference outTime = (ListPreference) findPreference("msgOutTime");
		inShow.setEntryValues(showModeValues);
		outShow.setEntryValues(shortValues);
		inTime.setEntryValues(intervalValues);
		outTime.setEntryValues(intervalValues);
		inTime.setDefaultValue("5000");
		outTime.setDefaultValue("5000");

		CheckBoxPreference inExceptKnownPref = (CheckBoxPreference) findPreference("msgInExceptKnown");
		CheckBoxPreference outExceptKnownPref = (CheckBoxPreference) findPreference("msgOutExceptKnown");
		CheckBoxPreference ntfInExceptKnownPref = (CheckBoxPreference) findPreference("ntfInExceptKnown");
		CheckBoxPreference ntfOutExceptKnownPref = (CheckBoxPreference) findPreference("ntfOutExceptKnown");

		CheckBoxPreference ntfInPref = (CheckBoxPreference) findPreference("ntfIn");
		CheckBoxPreference ntfOutPref = (CheckBoxPreference) findPreference("ntfOut");

		// These enabled states follow the same rules as onSharedPreferenceChanged, so the screen
		// opens consistent with the stored values. The two places must be changed together.
		boolean ntfInEnabled = ntfInPref.isChecked();
		if (ntfInEnabled) {
			ntfInExceptKnownPref.setEnabled(true);
		} else {
			ntfInExceptKnownPref.setEnabled(false);
		}
		boolean ntfOutEnabled = ntfOutPref.isChecked();
		if (ntfOutEnabled) {
			ntfOutExceptKnownPref.setEnabled(true);
		} else {
			ntfOutExceptKnownPref.setEnabled(false);
		}

		// Disable inbound exceptions not needed
		if ("0".equals(inShow.getValue())) {
			inExceptKnownPref.setEnabled(false);
		} else {
			inExceptKnownPref.setEnabled(true);
		}

		// Disable outbound exceptions not needed
		if ("0".equals(outShow.getValue())) {
			outExceptKnownPref.setEnabled(false);
		} else {
			outExceptKnownPref.setEnabled(true);
		}

		// Disable timer if not needed
		if ("3".equals(inShow.getValue())) {
			inTime.setEnabled(true);
		} else {
			inTime.setEnabled(false);
		}
		// The timed mode is "2" for outbound but "3" for inbound, matching updateOutboundPrefs and
		// updateInboundPrefs.
		if ("2".equals(outShow.getValue())) {
			outTime.setEnabled(true);
		} else {
			outTime.setEnabled(false);
		}

		// Update base DPI values
		DisplayMetrics metrics = new DisplayMetrics();
		// A quarter of the screen in pixels becomes the reach of the position sliders: a
		// 480-pixel-wide screen gives dpiX 120, so posX runs from -120 to 120. The sliders were
		// built at addPreferencesFromResource, before this runs, so they use the values stored on
		// the previous opening, or 50 the first time.
		Display display = this.getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(App.getContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("dpiX", metrics.widthPixels / 4);
		editor.putInt("dpiY", metrics.heightPixels / 4);
		editor.commit();

		// Update where names
		CheckBoxPreference msgWidePref = (CheckBoxPreference) findPreference("msgWide");
		ListPreference textAlignPref = (ListPreference) findPreference("msgTextAlign");
		ListPreference countryPref = (ListPreference) findPreference("userCountry");
		textAlignPref.setEntryValues(shortValues);
		// The stored userCountry is therefore always one of App.countryIds.
		countryPref.setEntryValues(App.countryIds);

		ListPreference msgLocPref = (ListPreference) findPreference("msgPos");
		// A value that doesn't parse counts as position 0.
		int pos = 0;
		try {
			pos = Integer.parseInt(msgLocPref.getValue());
		} catch (NumberFormatException e) {
			System.out.println("Could not parse " + e);
		}

		SeekBarPreference posXSlider = (SeekBarPreference) findPreference("msgPosX");

		boolean isChecked = msgWidePref.isChecked();
		// A wide message offers only three vertical placements and no horizontal offset. So posX
		// is disabled, the list switches to the line names with values 0..2, and a stored position
		// above 2 is reset to the first entry.
		if (isChecked) {
			posXSlider.setEnabled(false);
			msgLocPref.setEntries(getResources().getStringArray(R.array.where_line_names));
			msgLocPref.setEntryValues(shortValues);
			if (pos > 2) {
				msgLocPref.setValueIndex(0);
			}
		} else {
			posXSlider.setEnabled(true);
			msgLocPref.setEntries(getResources().getStringArray(R.array.where_names));
			msgLocPref.setEntryValues(positionValues);
		}

		CheckBoxPreference userLocationPref = (CheckBoxPreference) findPreference("userLocation");
		EditTextPreference userAreaPref = (EditTextPreference) findPreference("userArea");

		// Country and area apply only when userLocation is checked.
		isChecked = userLocationPref.isChecked();
		if (isChecked) {
			countryPref.setEnabled(true);
			userAreaPref.setEnabled(true);
		} else {
			countryPref.setEnabled(false);
			userAreaPref.setEnabled(false);
		}

		Preference testPref = findPreference("msgTest");

		testPref.setOnPreferenceClickListener(new TestPreferenceClickListener(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the screen stops listening for changes and applies the saved settings.
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		App.applySettings();
		// Only a preview suppresses touches; a call's message stays.
		if (InfoService.suppressTouch) App.hideMessage(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered only while the screen is visible; onCreate has already set the enabled
		// states, and from here on each change keeps them in step.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Each block re-applies, for its key, the enabled-state rule that onCreate uses. The
		// blocks further down recompute derived preferences.
		if ("msgInShow".equals(key)) {
			String msgInShow = sharedPreferences.getString("msgInShow", "0");
			ListPreference inTime = (ListPreference) findPreference("msgInTime");
			if ("3".equals(msgInShow)) {
				inTime.setEnabled(true);
			} else {
				inTime.setEnabled(false);
			}
			CheckBoxPreference inExceptKnown = (CheckBoxPreference) findPreference("msgInExceptKnown");
			if ("0".equals(msgInShow)) {
				inExceptKnown.setEnabled(false);
			} else {
				inExceptKnown.setEnabled(true);
			}
		}
		if ("msgOutShow".equals(key)) {
			String msgOutShow = sharedPreferences.getString("msgOutShow", "0");
			ListPreference outTime = (ListPreference) findPreference("msgOutTime");
			if ("2".equals(msgOutShow)) {
				outTime.setEnabled(true);
			} else {
				outTime.setEnabled(false);
			}
			CheckBoxPreference outExceptKnown = (CheckBoxPreference) findPreference("msgOutExceptKnown");
			if ("0".equals(msgOutShow)) {
				outExceptKnown.setEnabled(false);
			} else {
				outExceptKnown.setEnabled(true);
			}
		}
		if ("userLocation".equals(key)) {
			CheckBoxPreference userLocationPref = (CheckBoxPreference) findPreference("userLocation");
			ListPreference countryPref = (ListPreference) findPreference("userCountry");
			EditTextPreference userAreaPref = (EditTextPreference) findPreference("userArea");
			boolean isChecked = userLocationPref.isChecked();
			if (isChecked) {
				countryPref.setEnabled(true);
				userAreaPref.setEnabled(true);
			} else {
				countryPref.setEnabled(false);
				userAreaPref.setEnabled(false);
			}
		}
		if ("msgWide".equals(key)) {
			SeekBarPreference posXSlider = (SeekBarPreference) findPreference("msgPosX");
			ListPreference msgLocPref = (ListPreference) findPreference("msgPos");
			int pos = 0;
			try {
				pos = Integer.parseInt(msgLocPref.getValue());
			} catch (NumberFormatException e) {
				System.out.println("Could not parse " + e);
			}
			// Reads the new value from the preferences instead of the checkbox, then makes the
			// same wide or non-wide switch as onCreate.
			boolean isChecked = sharedPreferences.getBoolean("msgWide", false);
			if (isChecked) {
				posXSlider.setEnabled(false);
				msgLocPref.setEntries(getResources().getStringArray(R.array.where_line_names));
				msgLocPref.setEntryValues(shortValues);
				// Resetting msgPos changes a stored value, which calls this method again with key
				// msgPos and so recomputes msgGravity.
				if (pos > 2) {
					msgLocPref.setValueIndex(0);
				}
			} else {
				posXSlider.setEnabled(true);
				msgLocPref.setEntries(getResources().getStringArray(R.array.where_names));
				msgLocPref.setEntryValues(positionValues);
			}
		}
		// Derived values are recomputed only when their own source key changes; the other keys
		// only change enabled states.
		if ("msgTextAlign".equals(key)) {
			updateTextGravity();
		}
		if ("msgPos".equals(key)) {
			updateGravity();
		}
		if ("userCountry".equals(key)) {
			updateCountryCodes();
		}
		if ("msgInShow".equals(key)) {
			updateInboundPrefs();
		}
		if ("msgOutShow".equals(key)) {
			updateOutboundPrefs();
		}
		if ("ntfIn".equals(key)) {
			CheckBoxPreference ntfInExceptKnownPref = (CheckBoxPreference) findPreference("ntfInExceptKnown");
			CheckBoxPreference ntfInPref = (CheckBoxPreference) findPreference("ntfIn");
			boolean isChecked = ntfInPref.isChecked();
			if (isChecked) {
				ntfInExceptKnownPref.setEnabled(true);
			} else {
				ntfInExceptKnownPref.setEnabled(false);
			}
		}
		if ("ntfOut".equals(key)) {
			CheckBoxPreference ntfOutExceptKnownPref = (CheckBoxPreference) findPreference("ntfOutExceptKnown");
			CheckBoxPreference ntfOutPref = (CheckBoxPreference) findPreference("ntfOut");
			boolean isChecked = ntfOutPref.isChecked();
			if (isChecked) {
				ntfOutExceptKnownPref.setEnabled(true);
			} else {
				ntfOutExceptKnownPref.setEnabled(false);
			}
		}
		// Every change, including keys that match no block, redraws the preview with true, the
		// same argument the slider uses.
		App.previewMessage(true);
	}

}
