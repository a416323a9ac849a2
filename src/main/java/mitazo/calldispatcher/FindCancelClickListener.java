package mitazo.calldispatcher;

import android.view.View;

class FindCancelClickListener implements View.OnClickListener {

	final FindActivity activity;
	
	FindCancelClickListener(FindActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.lookupNumber();
	}
}
