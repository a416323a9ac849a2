/*
 * Click listener that forwards every click to openCallLog on the FindActivity it was built with.
 */
package mitazo.calldispatcher;

import android.view.View;

class FindCallLogClickListener implements View.OnClickListener {

	final FindActivity activity;
	
	FindCallLogClickListener(FindActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.openCallLog();
	}
}
