/*
 * Records acceptance by committing eulaAccepted = true to the default shared preferences, then
 * cancels the dialog. App.appContext must already be set when the button is pressed.
 */
package mitazo.calldispatcher;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

class EulaAcceptListener implements android.content.DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.appContext);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean("eulaAccepted", true);
		editor.commit();
		dialog.cancel();
	}

};
