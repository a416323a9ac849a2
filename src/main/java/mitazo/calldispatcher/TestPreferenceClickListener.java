/*
 * Makes a click on the msgTest preference show the message preview with false, unlike the true
 * used after settings change, and returns true to report the click handled.
 */
package mitazo.calldispatcher;

import android.preference.Preference;

class TestPreferenceClickListener implements Preference.OnPreferenceClickListener {

	final Settings settings;

	TestPreferenceClickListener(Settings settings) {
		super();
		this.settings = settings;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		App.previewMessage(false);
		return true;
	}

}
