package mitazo.calldispatcher;

import android.view.View;

class FindClearClickListener implements View.OnClickListener {

	final FindActivity activity;
	
	FindClearClickListener(FindActivity activity) {
		super();
		this.activity = activity;
	}
	
	@Override
	public void onClick(View v) {
		activity.pickContact();
	}
}
