/*
 * Cancels the given DbDownloadTask, interrupting its thread, whenever the progress dialog it is
 * attached to is cancelled.
 */
package mitazo.calldispatcher;

import android.content.DialogInterface;

class DbDownloadCancelListener implements DialogInterface.OnCancelListener {

	final DbDownloadTask task;
	
	DbDownloadCancelListener(DbDownloadTask task) {
		super();
		this.task = task;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}
