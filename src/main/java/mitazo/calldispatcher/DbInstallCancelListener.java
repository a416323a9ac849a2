/*
 * Cancels the given DbInstallTask, interrupting its thread, whenever its progress dialog is
 * cancelled, which stops the unpacking.
 */
package mitazo.calldispatcher;

import android.content.DialogInterface;

class DbInstallCancelListener implements DialogInterface.OnCancelListener {

	final DbInstallTask task;
	
	DbInstallCancelListener(DbInstallTask task) {
		super();
		this.task = task;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		task.cancel(true);
	}
}
