/*
 * Click listener that forwards every click to lookupNumber on the FindActivity it was built with.
 */
package mitazo.calldispatcher;

import android.view.View;

class FindLookupClickListener implements View.OnClickListener {

	final FindActivity activity;
	
	FindLookupClickListener(FindActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.lookupNumber();
	}
}
