/*
 * Stand-in for the Google Mobile Ads SDK, which no registry here serves. It shows no ads: it only
 * takes the settings that PlayerActivity builds, so that the screen runs.
 */
package com.google.android.gms.ads;

import java.util.List;

public class RequestConfiguration {
	
	public static class Builder {
		
		/**
		 * This stub ignores the ids, unlike the real builder, which keeps them.
		 */
		public Builder setTestDeviceIds(List<String> ids) {
			return this;
		}
		
		public RequestConfiguration build() {
			return new RequestConfiguration();
		}
	}
}
