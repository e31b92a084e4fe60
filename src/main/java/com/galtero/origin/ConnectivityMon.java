/*
 * Tracks whether the device has a network connection and tells registered listeners when that
 * changes. getInstance lazily creates one shared monitor. Its constructor registers a connectivity
 * broadcast receiver on the application context and reads the first state from the active network.
 * Each connectivity broadcast logs the reported network and every network the manager knows of,
 * calls each listener with the new state, and then stores that state for isConnected. shutdown
 * drops the listeners, unregisters the receiver and clears the singleton, so a later getInstance
 * builds and registers a fresh monitor.
 */
package com.galtero.origin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.galtero.GalteRoApplication;

import java.util.ArrayList;

public class ConnectivityMon {

    // Singleton instance
	private static ConnectivityMon mInstance = null;

	// Context where we were first called from (please be $applicationContext)
	private Context mFirstCaller;
	
	// Cached reference to ConnectivityManager.
    private ConnectivityManager mConnMan;

	// TRUE if connectivity is available with the current or a new network
	private boolean mIsConnected;
	
	// Our client intent listeners
	private ArrayList<IOnConnectivityChangedListener> mListeners = new ArrayList<IOnConnectivityChangedListener>();
	
	// Create and return the instance of ConnectivityMon.
	//  @return Instance of ConnectivityMon
	public static ConnectivityMon getInstance() {
		// Builds the monitor on the first call and returns that same object until shutdown clears
		// it.
		return (mInstance != null) ? mInstance : (mInstance = new ConnectivityMon());
	}
	
	// Private constructor.
	private ConnectivityMon() {
		// The application object is used rather than any caller's context, so the receiver
		// registration is tied to the application's lifetime.
		mFirstCaller = GalteRoApplication.getInstance();
		mConnMan = (ConnectivityManager)mFirstCaller.getSystemService(Context.CONNECTIVITY_SERVICE);		
		mFirstCaller.registerReceiver(mConnEventsReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
		NetworkInfo ni = mConnMan.getActiveNetworkInfo();
		// With no active network, the starting state is not connected.
		mIsConnected = false;
		if (ni != null)
			mIsConnected = ni.isConnected();
	}
	
	// Shutdown the instance.
    public void shutdown() {
    	mListeners.clear();
		// Unregistering a receiver that is no longer registered throws IllegalArgumentException;
		// catching it lets shutdown run more than once.
		try {
			mFirstCaller.unregisterReceiver(mConnEventsReceiver);
		} catch (IllegalArgumentException e) {
			// Never mind: Already unregistered
		}
    	// Clearing the singleton makes the next getInstance construct a new monitor, which
    	// registers its own receiver.
    	mInstance = null;
    }
	
    // Returns TRUE if the device is connected
	public boolean isConnected() { return mIsConnected; }
	
	// Add a connectivity changed listener.
    public void addListener(IOnConnectivityChangedListener lst) {
    	// Listeners are kept in a list, so adding the same one twice makes it get notified twice.
    	mListeners.add(lst);
    }
    
    // Remove a connectivity changed listener.
    public void removeListener(IOnConnectivityChangedListener lst) {
    	mListeners.remove(lst);
    }
    
    // BroadcastReceiver for connectivity events.
	private BroadcastReceiver mConnEventsReceiver = new BroadcastReceiver() {
		private static final String TAG = "ConnectivityMonitorReceiver";
        // One builder is reused for every dump and is emptied at the start of each.
        private StringBuilder mDebugBuf = new StringBuilder();

		@Override
        public void onReceive(Context context, Intent intent) {
        	// Only connectivity broadcasts that carry the network info extra are handled; any
        	// other intent leaves the state unchanged.
        	if ((intent == null) || !intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)
        										|| !intent.hasExtra(ConnectivityManager.EXTRA_NETWORK_INFO))         
        		return;
        	NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        	NetworkInfo.State niState = ni.getState();
        	// The network counts as connected only in the CONNECTED state; connecting, suspended
        	// and disconnected states all give false.
        	boolean isConnected = false;
        	int listenerCount = mListeners.size();
        	if (niState == NetworkInfo.State.CONNECTED)
        		isConnected = true;
    		Log.i(TAG, "RECEIVED CONNECTIVITY INTENT ON NETWORK:");
    		dumpNetworkState(ni);
    		Log.i(TAG, "FULL NETWORK STATE LIST:");
    		NetworkInfo[] allNetworkInfo = mConnMan.getAllNetworkInfo();
    		if (allNetworkInfo != null) {
    			for (int i=0; i<allNetworkInfo.length; i++) {
		    		dumpNetworkState(allNetworkInfo[i]);
    			}
    		}
    		// Listeners are called before mIsConnected is updated, so a listener that calls
    		// isConnected during the callback still sees the previous value.
    		for (int i=0; i<listenerCount; i++) {
    			mListeners.get(i).onConnectivityChanged(isConnected);
    		}
    		mIsConnected = isConnected;
        }
        
        // Dump entire state of the network adapter wrapped under this NetworkInfo
        // @param, NetworkInfo to use as the source of dumped traits
        private void dumpNetworkState(NetworkInfo ni) {
			// Writes one log entry of up to four lines: type name with subtype, state with
			// detailed state, the availability flags, and a reason line only when a reason is
			// given.
			NetworkInfo.State state = ni.getState();
			NetworkInfo.DetailedState detState = ni.getDetailedState();
			mDebugBuf.setLength(0);
        	mDebugBuf.append("Network name '");
        	mDebugBuf.append(ni.getTypeName());
        	mDebugBuf.append('\'');
        	String subTypeName = ni.getSubtypeName();
        	if (!TextUtils.isEmpty(subTypeName)) {
        		mDebugBuf.append("/'");
        		mDebugBuf.append(subTypeName);
        		mDebugBuf.append('\'');
        	}
        	mDebugBuf.append(", type ");
        	mDebugBuf.append(ni.getType());
        	mDebugBuf.append('/');
        	mDebugBuf.append(ni.getSubtype());
        	mDebugBuf.append('\n');
    		mDebugBuf.append("State '");
    		mDebugBuf.append(state.toString());
    		mDebugBuf.append('\'');
    		if (detState != null) {
    			mDebugBuf.append('/');
    			mDebugBuf.append(detState.toString());
    			mDebugBuf.append('\'');
    		}
    		mDebugBuf.append('\n');
    		mDebugBuf.append(ni.isAvailable() ? "'Available'" : "'Not available'");
    		mDebugBuf.append(' ');
    		mDebugBuf.append(ni.isConnected() ? "'Connected'" : "'Not connected'");
    		mDebugBuf.append(' ');
    		// When roaming or failover is false it adds no text, leaving only the separating
    		// spaces.
    		mDebugBuf.append(ni.isRoaming() ? "'In roaming'" : "");
    		mDebugBuf.append(' ');
    		mDebugBuf.append(ni.isFailover() ? "'Failover'" : "");
    		String reason = ni.getReason();
    		if (!TextUtils.isEmpty(reason)) {
    			mDebugBuf.append('\n');
	    		mDebugBuf.append("Reason '");
	    		mDebugBuf.append(reason);
	    		mDebugBuf.append('\'');
    		}
    		mDebugBuf.append('\n');
    		Log.i(TAG, mDebugBuf.toString());
        }
	};


}
