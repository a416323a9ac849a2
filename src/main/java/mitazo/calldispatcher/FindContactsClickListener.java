/*
 * Click listener that forwards every click to pickContact on the FindActivity it was built with.
 */
package mitazo.calldispatcher;

import android.view.View;

class FindContactsClickListener implements View.OnClickListener {

	final FindActivity activity;
	
	FindContactsClickListener(FindActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.pickContact();
	}
}
