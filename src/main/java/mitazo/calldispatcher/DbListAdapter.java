/*
 * Binds rows from the database-list cursor to list item views and turns each row's status code
 * into a localized label and colour. Each row shows its status, code and name. The code and name
 * views are optional in the layout, so a layout without them still binds.
 */
package mitazo.calldispatcher;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

class DbListAdapter extends SimpleCursorAdapter {

	final DbListActivity activity;
	
	private Context context;
	/**
	 * Layout resource that is inflated for every new row view.
	 */
	private int layoutId;
	
	@SuppressWarnings("deprecation")
	public DbListAdapter(
			DbListActivity activity, 
			Context context, int layoutId, Cursor c,	String[] from, int[] to) {
		super(context, layoutId, c, from, to);

		this.activity = activity;
		this.context = context;
		this.layoutId = layoutId;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = LayoutInflater.from(context);
		// attachToRoot is false because the list view attaches the row itself.
		return inflater.inflate(this.layoutId, parent, false);
    }

	@Override
	public void bindView(View view, Context context, Cursor cursor) {	
		final TextView tvStatus = (TextView) view.findViewById(R.id.label_status2);
		// The cursor must include a status column, as the cursor from DbListStore.queryAll does.
		final String status = cursor.getString(cursor.getColumnIndex("status"));
		
		if("I".equals(status)) {
			tvStatus.setText(App.getContext().getResources().getString(R.string.db_installed));
			tvStatus.setTextColor(0xff00aa00);
		}
		else if("U".equals(status)) {
			tvStatus.setText(App.getContext().getResources().getString(R.string.db_updates));
			tvStatus.setTextColor(0xffaaaa00);
		}
		else if("X".equals(status)) {
			tvStatus.setText(App.getContext().getResources().getString(R.string.db_oldversion));
			tvStatus.setTextColor(0xffaa0000);
		} 
		else {
			tvStatus.setText(App.getContext().getResources().getString(R.string.db_notinstalled));
			tvStatus.setTextColor(0xffaaaaaa);
		}

		final TextView tvCode = (TextView) view.findViewById(R.id.label_code);
		
		// The null checks let a layout omit the code or name label.
		if(tvCode != null) {
			tvCode.setText(cursor.getString(cursor.getColumnIndex("code")));
		}

		final TextView tvName = (TextView) view.findViewById(R.id.label_name);

		if(tvName != null) {
			tvName.setText(cursor.getString(cursor.getColumnIndex("name")));
		}
	}
}
