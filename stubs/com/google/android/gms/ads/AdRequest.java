/*
 * The builder ignores the test device ID, which the SDK's builder records, and build returns an
 * empty request.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads SDK's ad request; it carries nothing, since no ad network is reached.
 */
public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";
	public static final int ERROR_CODE_NETWORK_ERROR = 2;

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
