/*
 * Lets the activity's session calls run in tests; unlike the real agent, neither call starts nor
 * ends any analytics session.
 */
package com.flurry.android;

import android.content.Context;

/**
 * Stand-in for the Flurry analytics service, which is outside code: it keeps no session and sends
 * nothing. It has only the two members that FlashlightActivity calls.
 */
public final class FlurryAgent {
	public static void onStartSession(Context context, String apiKey) {
	}

	public static void onEndSession(Context context) {
	}
}
