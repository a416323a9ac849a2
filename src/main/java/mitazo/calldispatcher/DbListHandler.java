/*
 * On any message, dismisses and clears the activity's progress dialog, then reloads the list. If
 * the activity is already destroyed, it closes the database helper instead.
 */
package mitazo.calldispatcher;

import android.os.Handler;
import android.os.Message;

class DbListHandler extends Handler {

	final DbListActivity activity;

	DbListHandler(DbListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		activity.progressDialog.dismiss();
		activity.progressDialog = null;

		if (activity.destroyed) {
			activity.dbHelper.close();
			return;
		}
		this.activity.loadDbList();
	}
}
