/*
 * Handles a pick from a list of numbers by stripping the dashes from the chosen entry, placing it
 * in the activity's number field and starting a lookup. which indexes numbers, so that array must
 * match the dialog's items one for one.
 */
package mitazo.calldispatcher;

import android.content.DialogInterface;

class FindResultClickListener implements DialogInterface.OnClickListener {

	private final CharSequence[] numbers;
	final FindActivity findActivity;

	FindResultClickListener(FindActivity findActivity, CharSequence[] numbers) {
		super();
		this.findActivity = findActivity;
		this.numbers = numbers;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		String number = numbers[which].toString().replace("-", "");
		findActivity.numberField.setText(number);
		findActivity.lookupNumber();
	}

}
