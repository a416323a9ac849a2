/*
 * Chooses one contacts implementation per process by platform level: LegacyContactResolver below
 * Eclair and ModernContactResolver from Eclair on. The choice is cached in a static field after
 * the first getInstance call. Subclasses supply the contact intent, the phone numbers for a cursor
 * row and the known-contact test, and they can use the two static query helpers, which close every
 * cursor they open.
 */
package mitazo.calldispatcher;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

public abstract class ContactResolver {
	public abstract Intent createContactIntent();

	public abstract List<String> getPhoneNumbers(Context context, Cursor cursor);

	public abstract Boolean isKnownContact(Context context, String number);

	/** The column's values in the rows of uri whose selection column equals id. */
	static List<String> queryColumn(Context context, Uri uri, String column, String selection, String id) {
		// The id is bound as the single ? argument, so it is never spliced into the selection
		// text. A null cursor gives an empty list.
		List<String> values = new ArrayList<String>();
		Cursor c = context.getContentResolver().query(uri, new String[] { column }, selection + " = ?", new String[] { id }, null);
		if (c != null) {
			while (c.moveToNext()) {
				values.add(c.getString(0));
			}
			c.close();
		}
		return values;
	}

	/** Whether a filter uri, with the number appended, finds any row. */
	static Boolean hasRows(Context context, Uri filterUri, String number) {
		// A null or empty number is answered false without any query. Otherwise the number is
		// URI-encoded and appended to the filter uri as a path segment.
		if (App.isEmpty(number)) return false;
		Cursor c = context.getContentResolver().query(Uri.withAppendedPath(filterUri, Uri.encode(number)), null, null, null, null);
		if (c == null) return false;
		boolean found = c.getCount() > 0;
		c.close();
		return found;
	}

	private static ContactResolver instance;

	public static ContactResolver getInstance() {
		if (instance == null) {
			try {
				// Build.VERSION.SDK holds the level as a string; if parsing it fails, the error is
				// rethrown as IllegalStateException.
				if (Integer.parseInt(Build.VERSION.SDK) < Build.VERSION_CODES.ECLAIR) {
					instance = new LegacyContactResolver();
				} else {
					instance = new ModernContactResolver();
				}

			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}

		return instance;
	}
}
