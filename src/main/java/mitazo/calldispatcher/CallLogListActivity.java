package mitazo.calldispatcher;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog.Calls;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/**
* A simple list activity to choose a call log entry.
* The entry is later to be checked for name information
*
*/
public class CallLogListActivity extends ListActivity {
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
				super.onCreate(savedInstanceState);

				// Only the row id, cached name, number and call type are loaded, in the call log's
				// default sort order.
				Cursor callLogCursor = getContentResolver().query(
								Calls.CONTENT_URI,
								new String[]{ Calls._ID, Calls.CACHED_NAME, Calls.NUMBER, Calls.TYPE },
								null,
								null, 
								Calls.DEFAULT_SORT_ORDER);

				startManagingCursor(callLogCursor); //The activity will now destroy cursor and requery it as configuration changes ..
				CallLogAdapter callLogAdapter = new CallLogAdapter( this, this, callLogCursor);
				setListAdapter(callLogAdapter);
		}

		@Override
		protected void onListItemClick(ListView l, View v, int position, long id) {
				super.onListItemClick(l, v, position, id);
				
				TextView number = (TextView)v.findViewById(R.id.number_entry);
				// The number is read back from the row's R.id.number_entry view, not from the
				// cursor, so that view must hold the plain number text.
				String numberValue = (String)number.getText();
				
				Bundle bundle = new Bundle();
				// FindActivity reads this result under the key "number" for request code 2.
				bundle.putString("number", numberValue);
				
				Intent resultIntent = new Intent();
				resultIntent.putExtras(bundle);
			
				setResult(RESULT_OK, resultIntent);
				finish();
		}
}
