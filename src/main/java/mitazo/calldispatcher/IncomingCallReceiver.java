/*
 * Reacts to phone-state broadcasts to show, time out and hide the caller message and notification
 * for incoming calls. State across broadcasts lives in static fields: ringing sets callActive, a
 * later offhook with callActive set means the incoming call was answered, and offhook without it
 * marks an outgoing call; idle clears both. Settings are reread from the default shared
 * preferences on each broadcast, so changes take effect on the next call.
 */
package mitazo.calldispatcher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.format.Time;

/**
* The Receiver is called when an incoming phone-call occurs
* Specified that way in the Manifest file of the application
*
*/
public final class IncomingCallReceiver extends BroadcastReceiver {
  /**
   * Static because each broadcast may reach a new receiver instance; it is set only when ringing
   * actually produced a message or notification.
   */
  private static boolean callActive = false;
  /**
   * Public so other classes can tell an outgoing call from an incoming one.
   */
  public static boolean outgoingCall = false;
  private static boolean notifyIncoming = false;
  private static boolean msgIncoming = false;
  private static boolean msgUntilAnswer = false;
  private static boolean msgUntilTime = false;
  private static boolean msgExceptKnown = false;
  private static boolean ntfExceptKnown = false;
  /**
   * Holds the last successfully parsed msgInTime value.
   */
  private static long msgTimeMillis = 5000; //default is 5 seconds
  private String message;
  private Time ringTime = new Time();
  private Time lastEventTime = new Time();
  private Time offhookTime = new Time();
  private Time idleTime = new Time();

  @Override
  public void onReceive(Context context, Intent intent) {
    Bundle bundle = intent.getExtras();
    // A broadcast without extras carries no state and is ignored.
    if (bundle == null) { return; }

    String stateStr = bundle.getString("state");
    // Phone is idle
    if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_IDLE)) {
      lastEventTime.setToNow();
      idleTime.setToNow();
      callActive = false;
      outgoingCall = false;
      // Idle always hides the message, whichever direction the call had.
      App.hideMessage(context);
    }

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( App.getAppContext());

    // Phone is live
    if (stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
      offhookTime.setToNow();
      idleTime.setToNow();

      // an incoming call was answered; otherwise it is an outgoing call
      if (callActive) {
        lastEventTime.setToNow();
        outgoingCall = false;
        // Both hide options are read at answer time and may apply together: msgInUntilAnswer hides
        // the message at once, msgInUntilTime hides it after msgTimeMillis.
        msgUntilAnswer = settings.getBoolean("msgInUntilAnswer", false);
        msgUntilTime = settings.getBoolean("msgInUntilTime", false);
        String timeStr = "";
        try {
          timeStr = settings.getString("msgInTime", "5000");
          // A value that is not a number, such as "abc", is logged and the previous msgTimeMillis
          // stays, 5000 unless an earlier parse changed it.
          msgTimeMillis = Long.parseLong(timeStr);
        } catch (NumberFormatException e) {
          System.out.println("Could not parse " + e);
        }

        if (msgUntilAnswer) {
          App.hideMessage(context);
        }

        if (msgUntilTime) {
          App.hideMessageDelayed(context, msgTimeMillis);
        }
      } else {
        // This also covers an answered incoming call for which ringing showed nothing, since
        // callActive stayed false.
        outgoingCall = true;
      }
    }

    // Read on every broadcast, after the offhook handling and before the ringing handling that
    // depends on them.
    notifyIncoming = settings.getBoolean("ntfIn", false);
    msgIncoming = settings.getBoolean("msgIn", true);
    msgExceptKnown = settings.getBoolean("msgInExceptKnown", false);
    ntfExceptKnown = settings.getBoolean("ntfInExceptKnown", false);

    // Phone is ringing
    if ((msgIncoming || notifyIncoming) &&
        stateStr.equalsIgnoreCase(TelephonyManager.EXTRA_STATE_RINGING)) {
          String inPhoneNumber = bundle.getString("incoming_number");
          ringTime.setToNow();
          lastEventTime.setToNow();

    // Known numbers can suppress the message and the notification separately; isKnownNumber is
    // only asked when an exclusion is enabled.
    if (msgExceptKnown || ntfExceptKnown) {
      boolean isKnown = App.isKnownNumber(inPhoneNumber);
      if (isKnown && msgExceptKnown) msgIncoming = false;
      if (isKnown && ntfExceptKnown) notifyIncoming = false;
    }

    if (msgIncoming || notifyIncoming) {
      callActive = true;
      outgoingCall = false;
      boolean isContact = false;
      // isContact stays false when findNumber finds nothing, so the extra toast below can still
      // appear.
      if (App.findNumber(inPhoneNumber)) isContact = App.isContactFound();

      if (notifyIncoming) {
        message = App.getNotificationText();
        App.showNotification(message, App.lookupName, message);
      }

      if (msgIncoming) {
        message = App.getMessageText();
        App.showMessage(context, message);
        // The toast is shown only when the number is not a contact and callExtraText is non-empty.
        if (!isContact && !"".equals(App.callExtraText)) App.showToast(App.callExtraText);
      }
    }
    }
  }
}
