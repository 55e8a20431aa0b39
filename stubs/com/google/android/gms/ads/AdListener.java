/*
 * Listener base class whose failure callback is empty unless a subclass overrides it.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the mobile ads SDK's listener: the activity overrides the failure callback.
 */
public abstract class AdListener {

	public void onAdFailedToLoad(int errorCode) {
	}
}
