/*
 * Shows the caller message and notification for outgoing calls, based on the dialled number.
 * Settings are read from shared preferences on every broadcast, and the known-number exclusions
 * can turn either output off for the current call only. The message can be hidden after a
 * configured delay.
 */
package mitazo.calldispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
* The Receiver is called when an outgoing phone-call occurs
* Specified that way in the Manifest file of the application
*
*/
public class OutgoingCallReceiver extends BroadcastReceiver {
  private static boolean notifyOutgoing = false;
  private static boolean msgOutgoing = false;
  private static boolean msgOutUntilTime = false;
  private static boolean msgExceptKnown = false;
  private static boolean ntfExceptKnown = false;
  private static long msgTimeMillis = 5000;
  private String message = "";

  @Override
  public void onReceive(Context context, Intent intent) {
    // load settings
    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
    notifyOutgoing = settings.getBoolean("ntfOut", false);
    msgOutgoing = settings.getBoolean("msgOut", true);
    msgExceptKnown = settings.getBoolean("msgOutExceptKnown", false);
    ntfExceptKnown = settings.getBoolean("ntfOutExceptKnown", false);


    if (msgOutgoing || notifyOutgoing) {
      // getResultData holds the number as passed along the ordered broadcast; when it is null the
      // EXTRA_PHONE_NUMBER extra is used.
      String outPhoneNumber = getResultData();
      if (outPhoneNumber == null) outPhoneNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);

    if (msgExceptKnown || ntfExceptKnown) {
      boolean isKnown = App.isKnownNumber(outPhoneNumber);
      // The flags are reloaded from settings at the start of each broadcast, so clearing them
      // affects only this call.
      if (isKnown && msgExceptKnown) msgOutgoing = false;
      if (isKnown && ntfExceptKnown) notifyOutgoing = false;
    }

    if (msgOutgoing || notifyOutgoing) {
      // check number ..
      boolean isContact = false;
      if (App.findNumber(outPhoneNumber)) {
        isContact = App.isContactFound();
      }

      if (notifyOutgoing) {
      // show notification
        message = App.getNotificationText();
        App.showNotification(message, App.lookupName, message);
      }

      if (msgOutgoing) {
        // Delay settings are read only when a message will be shown; a non-numeric msgOutTime is
        // logged and the previous msgTimeMillis, initially 5000, stays.
        msgOutUntilTime = settings.getBoolean("msgOutUntilTime", false);
        String timeStr = "";
        try {
          timeStr = settings.getString("msgOutTime", "5000");
          msgTimeMillis = Long.parseLong(timeStr);
        } catch (NumberFormatException e) {
          System.out.println("Could not parse " + e);
        }
        // set message
        message = App.getMessageText();
        App.showMessage(context, message);

        if (msgOutUntilTime) {
          App.hideMessageDelayed(context, msgTimeMillis);
        }
        // The toast appears only when the number is not a contact and callExtraText is non-empty.
        if (!isContact && !"".equals(App.callExtraText)) App.showToast(App.callExtraText);
      }
    }
    }
  }
}
