/*
 * Wraps the Android Wi-Fi P2P manager for the OBD controller. start() gets the manager, opens a
 * channel on the main looper, sets the channel's two int values by reflection, and registers the
 * controller's receiver for four P2P broadcasts. start() must run before any group or peer
 * request, because those requests all use the same manager and channel; requestPeerInfo() runs
 * start() itself when the manager is still null. Results come back later, to WifiActionListener
 * objects or to the shared group info listener. createGroupRequested lets only the first create
 * request reach the manager until onRestart() clears it.
 */
package com.galrobex.trucktax.obd.wifi;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pManager;

import com.galrobex.trucktax.obd.ObdController;
import com.galrobex.trucktax.obd.errors.ErrorLogger;

import java.lang.reflect.Method;
import java.sql.Timestamp;

public class WifiDirectActions {

	/**
	 * Each new instance overwrites this, so it holds the most recently constructed one.
	 */
	public static WifiDirectActions instance;
	private final String tag = WifiDirectActions.class.getSimpleName();
	private ObdController activity;
	private WifiGroupInfoListener groupInfoListener;
	private WifiActionListener createGroupListener;
	/**
	 * Set true only at the end of start(); onRestart() clears it.
	 */
	public boolean initialized = false;
	/**
	 * Blocks a second createGroup request from reaching the manager; only onRestart() clears it.
	 */
	private boolean createGroupRequested = false;
	private WifiP2pManager manager;
	private WifiP2pManager.Channel channel;
	private WifiActions callback;

	public WifiDirectActions(ObdController activity, WifiActions callback) {
		ObdController.logAdapter
				.add(new Timestamp(System.currentTimeMillis())
						+ ": Entering WifiDirectActions-WifiDirectActions");
		this.activity = activity;
		this.callback = callback;

		instance = this;
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Exiting WifiDirectActions-WifiDirectActions");
	}

	private void initManager() {
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Entering WifiDirectActions-setMManager");
		// Must run before initChannel(), which calls initialize on this manager.
		this.manager = (WifiP2pManager) activity.getActivity()
				.getSystemService(Context.WIFI_P2P_SERVICE);
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Exiting WifiDirectActions-setMManager");
	}

	private void initChannel() {
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Entering WifiDirectActions-setMChannel");
		// Passing null means this class gets no callback if the channel disconnects.
		this.channel = manager.initialize(activity.getActivity(), activity
				.getActivity().getMainLooper(), null);

		try {

			// setWifiP2pChannels is hidden, so it is called by reflection

			Method m = manager.getClass().getMethod("setWifiP2pChannels",
					new Class[] { WifiP2pManager.Channel.class, int.class, int.class,
							WifiP2pManager.ActionListener.class });

			Integer lc = 1;
			Integer oc = 6;

			// The listener is empty, so success or failure of this call is not acted on.
			m.invoke(manager, this.channel, lc, oc,
					new WifiP2pManager.ActionListener() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onFailure(int reason) {
						}
					});

		} catch (Exception e) {
			ErrorLogger.logError(e);
		}

		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Exiting WifiDirectActions-setMChannel");
	}

	private void registerBroadcastReceiver() {
		ObdController.logAdapter
				.add(new Timestamp(System.currentTimeMillis())
						+ ": Entering WifiDirectActions-registerWifiDirect");

		// The receiver object comes from the controller and is not created here.
		WifiDirectBroadcastReceiver mReceiver = activity.getWifiDirectReceiver();
		IntentFilter mIFilter = new IntentFilter();
		mIFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		mIFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		mIFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		mIFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

		activity.getActivity().registerReceiver(mReceiver, mIFilter);
		ObdController.logAdapter
				.add(new Timestamp(System.currentTimeMillis())
						+ ": Exiting WifiDirectActions-registerWifiDirect");

	}

	/**
	 * The order matters: the channel needs the manager, and the receiver is registered only once
	 * both exist.
	 */
	void start() {
		initManager();
		initChannel();
		registerBroadcastReceiver();
		initialized = true;
	}

	public void setGroupInfoListener(WifiGroupInfoListener wifiGroupListener) {
		this.groupInfoListener = wifiGroupListener;
	}

	/**
	 * The value is passed on as restartAfterRemove on the "close" listener, which handles the
	 * result of the removal.
	 */
	public void removeGroup(boolean value) {
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Requested WifiDirectActions-removeGroup");

		activity.setStatus("Requesting remove group");

		WifiActionListener listener = new WifiActionListener(activity, this,
				"close");
		listener.restartAfterRemove = value;
		manager.removeGroup(channel, listener);

	}

	/**
	 * Needs setGroupInfoListener() to have been called, because reset() is called on that
	 * listener.
	 */
	public void onRestart() {
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Entering WifiDirectActions-onRestart");
		initialized = false;
		createGroupRequested = false;
		groupInfoListener.reset();

		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Exiting WifiDirectActions-onRestart");
	}

	void requestGroupInfo() {
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Requested WifiDirectActions-requestGroupInfo");
		activity.setStatus("Requesting group info");
		manager.requestGroupInfo(channel, groupInfoListener);
	}

	/**
	 * Only the first call since construction or onRestart() asks the manager to create a group.
	 * Any later call asks for group info after a delay of 1000 instead.
	 */
	void createGroup() {
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Requested WifiDirectActions-createGroup");
		if (!createGroupRequested) {
			activity.setStatus("Requesting create group");
			createGroupRequested = true;
			// The listener is created once and reused for every create request.
			if (this.createGroupListener == null) {
				this.createGroupListener = new WifiActionListener(activity,
						this, "create");
			}
			manager.createGroup(channel, createGroupListener);
		} else {
			activity.setStatus("Create group already requested");
			activity.executeWithDelay("requestingGroupInfo", createGroupRetry,
					1000);

		}
	}

	/**
	 * Runs later, through executeWithDelay, and asks for group info instead of creating a second
	 * group.
	 */
	private Runnable createGroupRetry = new Runnable() {

		@Override
		public void run() {
			activity.setStatus("Requesting group info from createGroup");
			requestGroupInfo();
		}
	};

	/**
	 * Can be reached from the broadcast receiver before start() has run, so it starts the manager
	 * on demand. It returns without a request while no group info listener is set.
	 */
	void requestPeerInfo() {
		ObdController.logAdapter.add(new Timestamp(System.currentTimeMillis())
				+ ": Requested WifiDirectActions-getPeerInfo");
		if (this.manager == null) {
			this.start();
		}
		if (this.groupInfoListener == null) {
			return;
		}
		// Sets fetchPeerInfo on the shared listener, then makes the same requestGroupInfo call
		// that requestGroupInfo() makes.
		groupInfoListener.fetchPeerInfo = true;
		activity.setStatus("Requesting peer info");
		manager.requestGroupInfo(channel, groupInfoListener);
	}

	/**
	 * Needs start() to have set the manager and channel.
	 */
	public void stopPeerDiscovery() {
		this.manager.stopPeerDiscovery(channel, new WifiActionListener(
				activity, this, "stopPeerDiscovery"));
	}
}
