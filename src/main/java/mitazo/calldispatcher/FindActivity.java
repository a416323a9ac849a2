/*
 * Looks up a phone number that is typed in, picked from contacts or chosen from the call log, and
 * shows what App finds in a dialog. Both pickers are started for a result, request code 1 for
 * contacts and 2 for CallLogListActivity; onActivityResult fills numberField and runs
 * lookupNumber. A contact with several numbers first gets a chooser dialog handled by
 * FindResultClickListener.
 */
package mitazo.calldispatcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;

import java.util.List;

/**
* Activity for searching information about a phone-number
*/
public class FindActivity extends Activity {
  private ContactResolver contactResolver;
  EditText numberField;
  private Cursor contactCursor;
  private static String resultText = "";
  private Button callLogButton = null;
  private Button contactsButton = null;
  private Button okButton = null;

  /** Called when the activity is first created. */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.lookup);

    /* manage contacts */
    contactResolver = ContactResolver.getInstance();
    numberField = (EditText) findViewById(R.id.et_number);
    /* call log button */
    callLogButton = (Button) findViewById(R.id.btn_calllog);
    callLogButton.setOnClickListener( new FindCallLogClickListener( this ));
    /* contacts button */
    contactsButton = (Button) findViewById(R.id.btn_contacts);
    contactsButton.setOnClickListener(new FindContactsClickListener( this ));
    /* ok button */
    okButton = (Button) findViewById(R.id.btn_ok);
    okButton.setOnClickListener(new FindLookupClickListener( this ));
  }

  final void pickContact() {
    try {
      // A failure to start the picker, such as no activity handling the intent, is only logged.
      startActivityForResult(contactResolver.createContactIntent(), 1);
    } catch (Exception e) {
      Log.e("mfCallDispatcher", e.toString());
    }
  }

  final void openCallLog(){
    Intent callLogIntent = new Intent(this, CallLogListActivity.class);

    try {
      startActivityForResult(callLogIntent, 2);
    } catch (Exception e) {
      Log.e("mfCallDispatcher", e.toString());
    }
  }

  final void lookupNumber() {
    String query = numberField.getText().toString();
    // Reset on every lookup so an earlier result is never shown again.
    resultText = "";
    boolean isContact = false;
    if (App.findNumber(query)) {
      isContact = App.isContactFound();
      // The six App fields filled by findNumber are joined with newlines into the result text.
      String[] parts = { App.lookupName, App.lookupLine2, App.lookupLine3, App.lookupLine4, App.lookupLine5, App.lookupLine6 };
      resultText = App.join(parts, "\n");
    }
    // No match, or a match whose fields are all empty, shows the find_nothing string.
    if (resultText.length() <= 0) resultText = getResources().getString(R.string.find_nothing);
    // The extra text is appended only when the match is not a contact.
    if (!isContact && !"".equals(App.lookupExtraText)) resultText = resultText.concat("\n\n").concat(App.lookupExtraText);

    App.showDialog(this, App.getAppContext().getResources().getString(R.string.find_result), resultText,
            getResources().getString(R.string.okay), null);
  }

  @Override
  public void onActivityResult(int reqCode, int resultCode, Intent data) {
    super.onActivityResult(reqCode, resultCode, data);
    // A cancelled picker changes nothing.
    if (resultCode != RESULT_OK) return;

    switch (reqCode) {
      case 1:
        contactCursor = managedQuery(data.getData(), null, null, null, null);
        List<String> phones = contactResolver.getPhoneNumbers(this, contactCursor);
        final CharSequence[] items = phones.toArray(new String[phones.size()]);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(App.getAppContext().getResources().getString(R.string.choose_number));
        builder.setItems(items, new FindResultClickListener(this, items));
        AlertDialog pickPhone = builder.create();

        // With more than one number the user chooses; with one, its dashes are removed, so
        // "555-0100" becomes "5550100", and the lookup runs at once; with none, the field is
        // cleared and the lookup still runs.
        if (phones.size() > 1) {
          pickPhone.show();
        } else {
          String number = phones.size() > 0 ? items[0].toString().replace("-", "") : "";
          numberField.setText(number);
          lookupNumber();
        }
        break;
      case 2:
        try {
          // The "number" extra is the one CallLogListActivity puts in its result.
          String number = data.getStringExtra("number");
          numberField.setText(number);
        } catch (Exception e) {
          Log.e("mfCallDispatcher", e.toString());
        }
        // Runs even if reading the extra failed, using whatever the field holds.
        lookupNumber();
        break;
    }
  }
}
