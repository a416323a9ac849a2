package mitazo.calldispatcher;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;

import java.util.List;

public abstract class ContactResolver {
	public abstract Intent createContactIntent();

	public abstract List parseCallLog(Context context, Cursor cursor);

	public abstract Boolean isKnownContact(Context context, String number);

	private static ContactResolver instance;

	public static ContactResolver getInstance() {
		if (instance == null) {
			try {
				int buildParsed = Integer.parseInt(Build.VERSION.SDK);
				if (buildParsed < 5) {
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
