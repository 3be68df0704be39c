/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It shows no ads: it only
 * takes the calls that PlayerActivity makes, so that the screen runs.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
	
	/**
	 * Empty in this stub, unlike the real SDK, which initializes itself.
	 */
	public static void initialize(Context context) {
	}
	
	public static void setRequestConfiguration(RequestConfiguration configuration) {
	}
}
