/*
 * Shows the caller text as a floating system window over other apps for as long as the service
 * lives. Appearance comes from static fields and shared preferences read in onCreate, and
 * onDestroy removes the window. When hide-on-tap is on and touches are not suppressed, the window
 * is set up to receive touches and onTouch hides the message through App.hideMessage on a tap
 * inside the view.
 */
package mitazo.calldispatcher;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.widget.TextView;

public class InfoService extends Service implements View.OnTouchListener {
    /**
     * Set from outside before the service starts; onCreate reads text, transparency, textSize and
     * the position when it builds the window.
     */
    public static String text;
    public static int transparency;
    public static int textSize;
    public static int posX, posY;
    private static int textGravity, gravity;
    private static boolean hideOnTap, wide, corners, border, background;
    public static boolean suppressTouch = false;
    /**
     * When true, onCreate keeps transparency, textSize, posX and posY as they are instead of
     * reloading them from preferences.
     */
    public static boolean restored = false;
    TextView messageView;

    @Override
    public void onCreate() {
        super.onCreate();
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            if (!restored) {
                restoreSettings(settings);
            }
            textGravity = settings.getInt("msgTextGravity", Gravity.CENTER);
            gravity = settings.getInt("msgGravity", Gravity.BOTTOM);
            corners = settings.getBoolean("msgCorners", true);
            border = settings.getBoolean("msgBorder", true);
            background = settings.getBoolean("msgBackground", true);
        } catch (NumberFormatException ex) {
            Log.e("mfCallDispatcher", ex.getMessage());
        }

        // Read outside the try, so they are set even when an earlier read fails.
        wide = settings.getBoolean("msgWide", false);
        hideOnTap = settings.getBoolean("msgHideOnTap", false);

        messageView = new TextView(this);
        messageView.setText(text);
        messageView.setTextColor(Color.WHITE);
        // textSize is in density-independent pixels: 15 gives 15dp text.
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, textSize);
        messageView.setOnTouchListener(this);
        messageView.setGravity(textGravity);

        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);

        // Dark gray background, or a transparent one with a text shadow
        if (background) {
            drawable.setColor(Color.DKGRAY);
        } else {
            drawable.setColor(Color.TRANSPARENT);
            // Without a background the grey shadow keeps the white text readable over any content.
            messageView.setShadowLayer(1f, 0f, 0f, 0xff777777);
        }
        // Two-pixel grey outline.
        if (border) drawable.setStroke(2, 0xff777777);

        // For rounded corners 
        if (corners) drawable.setCornerRadius(5);

        // The drawable stays fully opaque; overall transparency comes from params.alpha below.
        drawable.setAlpha(255); // Transparent level .. 0 to 255

        messageView.setBackgroundDrawable(drawable);

        // Padding: Left, Top, Right, Bottom
        messageView.setPadding(20, 5, 20, 5);

        int width = LayoutParams.WRAP_CONTENT;
        // FILL_PARENT spans the screen width; otherwise the window wraps the text.
        if (wide) width = LayoutParams.FILL_PARENT;

        // When the message may be hidden by a tap, the window has to receive touches
        int flags = 0;
        int type = LayoutParams.TYPE_SYSTEM_OVERLAY;
        // On ICE_CREAM_SANDWICH and later the window becomes TYPE_SYSTEM_ALERT, older versions
        // keep TYPE_SYSTEM_OVERLAY; the flags leave focus with the app underneath, pass outside
        // touches on and report them as ACTION_OUTSIDE. If the SDK string fails to parse, the type
        // stays overlay and the flags are still set.
        if (!suppressTouch && hideOnTap) {
            try {
                int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
                if (sdkVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    type = LayoutParams.TYPE_SYSTEM_ALERT;
                }
            } catch (Exception ex) {
                Log.e("mfCallDispatcher", ex.getMessage());
            }
            flags = LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_NOT_TOUCH_MODAL | LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        } else {
            type = LayoutParams.TYPE_SYSTEM_OVERLAY;
        }

        // TRANSLUCENT lets the rounded corners and a transparent background show what lies behind.
        LayoutParams params = new LayoutParams(width, LayoutParams.WRAP_CONTENT, type, flags, PixelFormat.TRANSLUCENT);

        params.gravity = gravity;
        params.x = posX;
        params.y = posY;
        // transparency is a percentage: 25 gives alpha 1 - 0.25 = 0.75, and 100 gives a fully
        // transparent window.
        params.alpha = 1 - (transparency * 0.01f);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.addView(messageView, params);
    }

    /** Sets transparency, size and position from the saved settings. */
    static void restoreSettings(SharedPreferences settings) {
        transparency = settings.getInt("msgTransparency", 25);
        textSize = settings.getInt("msgTextSize", 15);
        posX = settings.getInt("msgPosX", 0);
        posY = settings.getInt("msgPosY", 0);
    }

    /**
     * Hit-tests the event position against the view's left, top, width and height; only points
     * inside hide the message.
     */
    private void handleTap(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        if (x >= messageView.getLeft() && x <= (messageView.getLeft() + messageView.getWidth()) && y >= messageView.getTop() && y <= (messageView.getTop() + messageView.getHeight())) {
            App.hideMessage(this);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Nulled after removal, so a repeated onDestroy does not remove the view twice.
        if (messageView != null) {
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            wm.removeView(messageView);
            messageView = null;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Same conditions as the window setup in onCreate: ACTION_DOWN counts on
        // ICE_CREAM_SANDWICH and later, ACTION_OUTSIDE before it.
        if (!suppressTouch && hideOnTap) {
            try {
                int sdkVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
                if (sdkVersion >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) handleTap(event);
                } else {
                    if (event.getAction() == MotionEvent.ACTION_OUTSIDE) handleTap(event);
                }
            } catch (Exception ex) {
                Log.e("mfCallDispatcher", ex.getMessage());
            }
        }
        // Returning false leaves the event unconsumed.
        return false;
    }
}
