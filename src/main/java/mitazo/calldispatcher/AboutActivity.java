/*
 * Shows the about layout and puts the installed versionName into the about_version format string.
 * When the package manager cannot find the app's own package, "?" takes the version's place.
 */
package mitazo.calldispatcher;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/**
* The About tab: the app's name, version and what it does.
*/
public class AboutActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);

		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			version = "?";
		}
		TextView versionView = (TextView) findViewById(R.id.about_version);
		versionView.setText(getResources().getString(R.string.about_version, version));
	}
}
