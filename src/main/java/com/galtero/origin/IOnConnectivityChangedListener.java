package com.galtero.origin;

/**
 * Listener of {@link ConnectivityMon}: called on the UI thread when the network goes up or down.
 */
public interface IOnConnectivityChangedListener {
	/**
	 * Receives the new state: true when the network came up, false when it went down.
	 */
	void onConnectivityChanged(boolean connected);
}
