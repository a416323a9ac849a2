/*
 * Gives ContactResolver the ContactsContract tables. The pick intent browses Contacts, the picked
 * contact's _ID selects its rows of the Phone data kind, and known-number checks go through
 * PhoneLookup's filter URI with the number.
 */
package mitazo.calldispatcher;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.util.ArrayList;
import java.util.List;

/**
* Contacts through ContactsContract, from SDK 5 on.
*/
class ModernContactResolver extends ContactResolver {

	@Override
	public Intent createContactIntent() {
		return new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
	}

	/** The phone numbers of the picked contact, the cursor's first row. */
	@Override
	public List<String> getPhoneNumbers(Context context, Cursor cursor) {
		// A null or empty cursor yields a new empty list, never null. Only the first row is read,
		// and a cursor lacking the _ID column throws.
		if (cursor == null || !cursor.moveToFirst()) return new ArrayList<String>();
		String id = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
		return queryColumn(context, Phone.CONTENT_URI, Phone.NUMBER, Phone.CONTACT_ID, id);
	}

	@Override
	public Boolean isKnownContact(Context context, String number) {
		return hasRows(context, PhoneLookup.CONTENT_FILTER_URI, number);
	}
}
