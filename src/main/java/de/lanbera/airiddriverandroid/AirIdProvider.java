/*
 * A security provider named "AirID" that carries the Android Context the terminal factory uses to
 * build its terminal list.
 */
package de.lanbera.airiddriverandroid;

import android.content.Context;

import java.security.Provider;

public class AirIdProvider extends Provider {
	private final Context context;

	public AirIdProvider(Context context) {
		super("AirID", 1.0, "airid");
		this.context = context;
	}

	public Context getContext() {
		return this.context;
	}

}
