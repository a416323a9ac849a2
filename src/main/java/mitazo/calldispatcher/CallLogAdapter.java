/*
 * Fills call-log rows inflated from calllog_list_row. Each row shows the cached name, or the
 * number when no name is cached, then the number and an icon for the call type. The cursor must
 * carry the NUMBER, CACHED_NAME and TYPE columns of CallLog.Calls, and their indexes are looked up
 * on every bind. The activity supplies the resources the icons come from.
 */
package mitazo.calldispatcher;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.provider.CallLog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

class CallLogAdapter extends CursorAdapter {
	private final LayoutInflater inflater;
	final CallLogListActivity activity;

	public CallLogAdapter(CallLogListActivity activity, Context context, Cursor c) {
		super(context, c);
		this.activity = activity;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		String number = cursor.getString(cursor.getColumnIndex(CallLog.Calls.NUMBER));
		String name = cursor.getString(cursor.getColumnIndex(CallLog.Calls.CACHED_NAME));
		int type = cursor.getInt(cursor.getColumnIndex(CallLog.Calls.TYPE));
		Drawable icon = null;

		TextView tv = (TextView) view.findViewById(R.id.name_entry);
		if (App.isEmpty(name)) {
			tv.setText(number);
		} else {
			tv.setText(name);
		}

		tv = (TextView) view.findViewById(R.id.number_entry);
		tv.setText(number);

		// A type other than incoming, outgoing or missed leaves icon null. That clears the image
		// on a recycled row instead of keeping the previous row's icon.
		switch (type) {
		case CallLog.Calls.INCOMING_TYPE:
			icon = activity.getResources().getDrawable(android.R.drawable.sym_call_incoming);
			break;

		case CallLog.Calls.OUTGOING_TYPE:
			icon = activity.getResources().getDrawable(android.R.drawable.sym_call_outgoing);
			break;

		case CallLog.Calls.MISSED_TYPE:
			icon = activity.getResources().getDrawable(android.R.drawable.sym_call_missed);
			break;
		}
		ImageView iv = (ImageView) view.findViewById(R.id.type_entry);
		iv.setImageDrawable(icon);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list attaches the row itself; bindView fills it
		// afterwards.
		return inflater.inflate(R.layout.calllog_list_row, parent, false);
	}
}
