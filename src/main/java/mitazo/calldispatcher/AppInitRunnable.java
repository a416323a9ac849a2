/*
 * Holds a context so that App.initialize can be posted as a Runnable.
 */
package mitazo.calldispatcher;

import android.content.Context;

class AppInitRunnable implements Runnable {
	private final Context context;

	AppInitRunnable(Context context) {
		super();
		this.context = context;
	}

	@Override
	public void run() {
		App.initialize(context);
	}
}
