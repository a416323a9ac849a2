/*
 * Dialog button listener that just cancels the dialog, without starting anything or touching the
 * activity.
 */
package mitazo.calldispatcher;

import android.content.DialogInterface;

class DbListCancelListener implements DialogInterface.OnClickListener {

	final DbListActivity activity;
	
	DbListCancelListener(DbListActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int id) {
		dialog.cancel();
	}
}
