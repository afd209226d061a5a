/*
 * Turns Wi-Fi P2P broadcasts into status flags, and triggers a peer info request through the given
 * WifiDirectActions. Each broadcast first clears wifiP2pEnabled and connected; then at most one
 * case sets one of them. peersChanged stays true after the first peers-changed broadcast until
 * reset(). A peer request is sent on every peers-changed broadcast. After that, one is also sent
 * on every state broadcast that reports P2P enabled.
 */
package com.galrobex.trucktax.obd.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.galrobex.trucktax.obd.ObdController;

import java.sql.Timestamp;

public class WifiDirectBroadcastReceiver extends BroadcastReceiver {
	private final String tag = "WiFiDirectBroadcastReceiver";
	public boolean peerInfoRequested = false;
	WifiGroupInfoListener listener;
	private ObdController activity;
	private WifiDirectActions actions;
	/**
	 * These flags are static, so every receiver instance shares them.
	 */
	public static boolean wifiP2pEnabled = false;

	public static boolean connected = false;

	private static boolean peersChanged = false;

	public WifiDirectBroadcastReceiver(ObdController activity,
			WifiDirectActions actions, WifiGroupInfoListener listener) {
		super();
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": New Instance of WiFiDirectBroadcastReceiver");
		this.activity = activity;

		this.actions = actions;
		this.listener = listener;
	}

	/**
	 * Clears the shared static flags as well as this instance's flag.
	 */
	public void reset() {
		peerInfoRequested = false;
		wifiP2pEnabled = false;
		connected = false;
		peersChanged = false;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": WiFiDirectBroadcastReceiver on Receive");
		String action = intent.getAction();
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": WIFI_P2P_ action: " + action);
		// The flags are cleared for every broadcast. For example, a connection-changed broadcast
		// leaves wifiP2pEnabled false even if an earlier state broadcast had set it.
		wifiP2pEnabled = false;
		connected = false;
		activity.setStatus(action);
		switch (action) {
		case WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION:

			// respond to new connection or disconnections
			NetworkInfo networkInfo = intent
					.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			ObdController.logAdapter.add(new Timestamp(System
					.currentTimeMillis())
					+ ": WIFI_P2P_ networkInfo " + networkInfo.toString());
			connected = networkInfo.getState() == NetworkInfo.State.CONNECTED;

			break;
		case WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION:
			// Sets fetchPeerInfoMade on the listener only while the controller's setup task exists
			// and is running.
			if (this.activity.getSetupTask() != null
					&& this.activity.getSetupTask().isRunning()) {
				listener.fetchPeerInfoMade = true;
			}
			peersChanged = true;
			// Marks P2P as enabled for this broadcast, so the check below always sends a peer
			// request here.
			wifiP2pEnabled = true;
			break;
		case WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION:

			// respond to this device's wifi state changing

			break;
		case WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION:
			// Check to see if Wi-Fi P2P is enabled

			wifiP2pEnabled = intent.getIntExtra(
					WifiP2pManager.EXTRA_WIFI_STATE, WifiP2pManager.WIFI_P2P_STATE_DISABLED) == WifiP2pManager.WIFI_P2P_STATE_ENABLED;

			ObdController.logAdapter.add(new Timestamp(System
					.currentTimeMillis())
					+ ": wifiP2pStatus" + wifiP2pEnabled);

			break;
		default:
			ObdController.logAdapter.add(new Timestamp(System
					.currentTimeMillis()) + ": WIFI_P2P_ default" + action);
			break;
		}
		// For example, after a peers-changed broadcast, a state broadcast with ENABLED gives true
		// && true and sends a request. A connection broadcast gives false and sends none.
		if (wifiP2pEnabled && peersChanged) {
			ObdController.logAdapter.add(new Timestamp(System
					.currentTimeMillis())
					+ ": requesting peer info from Direct listener");

			actions.requestPeerInfo();
			peerInfoRequested = true;
		}
	}
}
