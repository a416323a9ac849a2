/*
 * Confirm-button listener that starts a download using the activity's current code and updateZip
 * fields, then closes the dialog.
 */
package mitazo.calldispatcher;

import android.content.DialogInterface;

class DbListConfirmListener implements DialogInterface.OnClickListener {

	final DbListActivity activity;
	
	DbListConfirmListener(DbListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int id) {
		activity.startDownload(activity.code, activity.updateZip);
		dialog.cancel();
	}
}
