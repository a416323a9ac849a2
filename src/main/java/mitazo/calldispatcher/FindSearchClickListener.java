package mitazo.calldispatcher;

import android.view.View;

class FindSearchClickListener implements View.OnClickListener {

	final FindActivity activity;
	
	FindSearchClickListener(FindActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.openCallLog();
	}
}
