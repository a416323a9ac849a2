/*
 * Cancels the dialog and then ends the whole process with exit status 0.
 */
package mitazo.calldispatcher;

import android.content.DialogInterface;

class ExitClickListener implements DialogInterface.OnClickListener {

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
		System.exit(0);
	}
}
