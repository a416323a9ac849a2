/*
 * Gives ContactResolver the People and Phones tables. The pick intent browses People, the picked
 * row's _ID selects that person's numbers from Phones, and known-number checks go through Phones'
 * filter URL with the number.
 */
package mitazo.calldispatcher;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Contacts.People;
import android.provider.Contacts.Phones;

import java.util.ArrayList;
import java.util.List;

/**
* Contacts through the old android.provider.Contacts, below SDK 5.
*/
@SuppressWarnings("deprecation")
class LegacyContactResolver extends ContactResolver {

	@Override
	public Intent createContactIntent() {
		return new Intent(Intent.ACTION_PICK, People.CONTENT_URI);
	}

	/** The phone numbers of the picked person, the cursor's first row. */
	@Override
	public List<String> getPhoneNumbers(Context context, Cursor cursor) {
		// A null or empty cursor yields a new empty list, never null. Only the first row is read,
		// and a cursor without _ID throws.
		if (cursor == null || !cursor.moveToFirst()) return new ArrayList<String>();
		String id = cursor.getString(cursor.getColumnIndexOrThrow(People._ID));
		return queryColumn(context, Phones.CONTENT_URI, Phones.NUMBER, Phones.PERSON_ID, id);
	}

	@Override
	public Boolean isKnownContact(Context context, String number) {
		return hasRows(context, Phones.CONTENT_FILTER_URL, number);
	}
}
