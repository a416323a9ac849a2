/*
 * Dialog preference whose slider edits an integer between minValue and maxValue. Every move is
 * pushed straight into InfoService's static display fields and the preview message is redrawn, so
 * the effect shows live. OK persists the slider value; Cancel restores the value read when the
 * dialog opened and redraws the preview again. The msgPosX and msgPosY sliders take their range
 * from dpiX and dpiY, which Settings stores as a quarter of the screen size.
 */
package mitazo.calldispatcher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.DialogPreference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

public final class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener {
	/**
	 * Static, so every instance shares it: it holds the value and key of whichever preference last
	 * set them.
	 */
	private static int savedValue;
	private TextView valueText;
	private SeekBar seekBar;
	private int currentValue;
	private static String preferenceKey;
	private final int minValue;
	private final int maxValue;
	private final int defaultValue;
	private String units;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		// The range depends on the key, so the key is read here straight from the android:key
		// attribute. A preference declared without a key throws on the equals calls below.
		preferenceKey = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "key");

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		// Both default to 50, so the position range is -50..50 until Settings has stored screen
		// values.
		final int dpiX = prefs.getInt("dpiX", 50);
		final int dpiY = prefs.getInt("dpiY", 50);

		//Attributes.
		if (preferenceKey.equals("msgPosX")) {
			// Position sliders are centred on zero: with dpiX 120, posX runs from -120 to 120.
			minValue = -dpiX;
			maxValue = dpiX;
		} else if (preferenceKey.equals("msgPosY")) {
			minValue = -dpiY;
			maxValue = dpiY;
		} else {
			minValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/mitazo.calldispatcher", "minValue", 0);
			maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/mitazo.calldispatcher", "maxValue", 100);
		}
		defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 50);
		units = attrs.getAttributeValue("http://schemas.android.com/apk/res/mitazo.calldispatcher", "units");
		// Units, when present, get a leading space, so "px" is shown as "18 px"; without units the
		// bare number is shown.
		if (null == units) {
			units = "";
		} else {
			units = " " + units;
		}
	}

	@Override
	public CharSequence getSummary() {
		// The XML summary is used as a format string, and its first %s receives the persisted
		// value plus units, e.g. "Size: %s" becomes "Size: 18 px". A preference with no summary
		// throws here.
		String summary = super.getSummary().toString();
		int value = getPersistedInt(defaultValue);
		return String.format(summary, value + units);
	}

	@Override
	protected View onCreateDialogView() {
		currentValue = getPersistedInt(defaultValue);
		// Remembered so that a cancelled dialog can put InfoService back to the value it had when
		// the dialog opened.
		savedValue = currentValue;
		preferenceKey = super.getKey();

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.seekbar_dialog, null);

		TextView minTextView = (TextView) view.findViewById(R.id.min_value);
		minTextView.setText(Integer.toString(minValue));

		TextView maxTextView = (TextView) view.findViewById(R.id.max_value);
		maxTextView.setText(Integer.toString(maxValue));

		seekBar = (SeekBar) view.findViewById(R.id.seek_bar);
		// SeekBar counts from 0, so the range is shifted: with min -120 and max 120 the bar spans
		// 0..240, and a value of 30 sits at progress 150.
		seekBar.setMax(maxValue - minValue);
		seekBar.setProgress(currentValue - minValue);
		seekBar.setOnSeekBarChangeListener(this);

		valueText = (TextView) view.findViewById(R.id.current_value);
		valueText.setText(Integer.toString(currentValue) + units);

		return view;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);

		// Cancel: the InfoService fields were changed live while sliding, so they are set back to
		// savedValue and the preview is redrawn. Nothing is persisted.
		if (!positiveResult) {
			if (preferenceKey.equals("msgTransparency")) {
				InfoService.transparency = savedValue;
			}
			if (preferenceKey.equals("msgTextSize")) {
				InfoService.textSize = savedValue;
			}
			if (preferenceKey.equals("msgPosX")) {
				InfoService.posX = savedValue;
			}
			if (preferenceKey.equals("msgPosY")) {
				InfoService.posY = savedValue;
			}

			App.previewMessage(true);
		} else {
			// OK: the slider value is saved, and notifyChanged refreshes the summary built by
			// getSummary.
			if (shouldPersist()) {
				persistInt(currentValue);
			}
			notifyChanged();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		// Undoes the shift made in onCreateDialogView: progress 150 with min -120 gives 30.
		currentValue = minValue + value;
		valueText.setText(Integer.toString(currentValue) + units);

		// Only these four keys drive InfoService; for any other key, a move just updates the label
		// and redraws the preview.
		if (preferenceKey.equals("msgTransparency")) {
			InfoService.transparency = currentValue;
		}
		if (preferenceKey.equals("msgTextSize")) {
			InfoService.textSize = currentValue;
		}
		if (preferenceKey.equals("msgPosX")) {
			InfoService.posX = currentValue;
		}
		if (preferenceKey.equals("msgPosY")) {
			InfoService.posY = currentValue;
		}

		App.previewMessage(true);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seek) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seek) {
	}

}
