/*
 * Click listener that asks the activity to rebuild its database list when the button is pressed.
 */
package mitazo.calldispatcher;

import android.view.View;

class DbListButtonListener implements View.OnClickListener {

	final DbListActivity activity;
	
	DbListButtonListener(DbListActivity activity) {
		super();
		this.activity = activity;
	}

	@Override
	public void onClick(View view) {
		this.activity.refreshDb();
	}
}
