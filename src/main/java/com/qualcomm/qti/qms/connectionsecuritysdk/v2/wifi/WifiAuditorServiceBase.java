/*
 * Binds to a service manager, asks it for the "wifi-service2" binder using the client certificate,
 * and reports the resulting ConnectionStatus to the listener. Remote scan, status, deauth and
 * feedback events arrive on binder threads and are posted as messages to a Handler. The Handler
 * then calls the listener or feedback delegate on its own thread. The service field is shared
 * state: it is set on connect, cleared on disconnect, failure or release, and used by the query
 * and scan methods.
 */
package com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.util.Pair;

import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionSecurityFeature;
import com.qualcomm.qti.qms.connectionsecuritysdk.ConnectionStatus;
import com.qualcomm.qti.qms.connectionsecuritysdk.IServiceManager;
import com.qualcomm.qti.qms.connectionsecuritysdk.SDKUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

class WifiAuditorServiceBase extends ConnectionSecurityFeature {

	private static final String TAG = "WifiAuditorService";
	public static final String SERVICE_NAME = "wifi-service2";

	private IWifiAuditorService2 service;
	private WifiAuditorListener2 listener;
	private WifiAuditorService2.WifiAuditorServiceFeedbackDelegate feedbackDelegate;
	/**
	 * The listener field is still null when this initializer runs; setListener in the constructor
	 * replaces the handler's listener reference afterwards.
	 */
	private final CallbackHandler handler = new CallbackHandler(this,
			listener);

	private class AuditorServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			ConnectionStatus[] statusValues = ConnectionStatus.values();
			// This single-element array is an out-parameter that getService fills with a
			// ConnectionStatus ordinal. Presetting UNKNOWN_AUTH_FAILURE means a status the call
			// never writes reads as that failure.
			int[] statusOrdinal = new int[1];
			statusOrdinal[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE.ordinal();
			try {
				IServiceManager sm = IServiceManager.Stub
						.asInterface(binder);
				binder = sm.getService(SERVICE_NAME, mClientCertificate,
						statusOrdinal);

				service = IWifiAuditorService2.Stub.asInterface(binder);
				// An ordinal past the end of ConnectionStatus.values() is mapped to
				// UNKNOWN_AUTH_FAILURE, which keeps the array index below in range.
				if (statusOrdinal[0] >= statusValues.length)
					statusOrdinal[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE
							.ordinal();

				ConnectionStatus status = statusValues[statusOrdinal[0]];
				// Result callbacks are registered only on CONNECTED, plus the feedback callback
				// when a delegate was given; the listener is told the status either way.
				if (status == ConnectionStatus.CONNECTED) {
					service.registerCallback(callback);
					if (feedbackDelegate != null)
						service.setFeedbackDelegate(feedbackCallback);
				}
				if (listener != null)
					listener.onConnectionStatusUpdate(status);
			} catch (Exception e) {
				// Even when the binding fails, the listener still gets whatever status getService
				// wrote, or the preset failure; CONNECTED becomes that failure when the callbacks
				// could not be registered.
				service = null;
				if (listener != null) {
					if (statusOrdinal[0] >= statusValues.length
							|| statusOrdinal[0] == ConnectionStatus.CONNECTED.ordinal())
						statusOrdinal[0] = ConnectionStatus.UNKNOWN_AUTH_FAILURE
								.ordinal();

					ConnectionStatus status = statusValues[statusOrdinal[0]];
					listener.onConnectionStatusUpdate(status);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			if (listener != null) {
				listener
						.onConnectionStatusUpdate(ConnectionStatus.DISCONNECTED);
			}

			service = null;
			// Pending messages of each kind the handler posts are dropped, so no queued scan,
			// status, feedback or deauth event reaches the listener after a disconnect.
			handler.removeMessages(SDKUtils.HandlerMessage.START.ordinal());
			handler.removeMessages(SDKUtils.HandlerMessage.DETECT
					.ordinal());
			handler.removeMessages(SDKUtils.HandlerMessage.STATUS
					.ordinal());
			handler.removeMessages(SDKUtils.HandlerMessage.FEEDBACK
					.ordinal());
			handler.removeMessages(SDKUtils.HandlerMessage.PASSIVE_DETECT
					.ordinal());
		}

	}

	WifiAuditorServiceBase(Context context,
			WifiAuditorListener2 listener,
			WifiAuditorService2.WifiAuditorServiceFeedbackDelegate feedbackDelegate,
			byte[] clientCertificate) {
		this(context, listener, clientCertificate);

		this.feedbackDelegate = feedbackDelegate;
	}

	WifiAuditorServiceBase(Context context,
			WifiAuditorListener2 listener, byte[] clientCertificate) {
		super(context, clientCertificate);

		mServiceConnection = new AuditorServiceConnection();

		setListener(listener);
	}

	private void deliverFeedback(
			WifiAuditorService2.AccessPointFeedback feedback) {
		feedbackDelegate.handleFeedback(feedback);
	}

	private void setListener(WifiAuditorListener2 listener) {

		this.listener = listener;

		// Set listener for nested class
		handler.setListener(listener);

	}

	/**
	 * Holds the owning service and the listener only through weak references, so queued messages
	 * do not keep them alive. Once the listener has been collected, handleMessage discards every
	 * message.
	 */
	private static final class CallbackHandler extends Handler {

		private WeakReference<WifiAuditorServiceBase> serviceRef;
		private WeakReference<WifiAuditorListener2> listenerRef;

		CallbackHandler(WifiAuditorServiceBase service,
				WifiAuditorListener2 listener) {
			super();

			serviceRef = new WeakReference<>(service);
			listenerRef = new WeakReference<>(listener);
		}

		void setListener(WifiAuditorListener2 listener) {

			if (listenerRef != null) {

				listenerRef.clear();
			}

			listenerRef = new WeakReference<>(listener);

		}

		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {

			if (listenerRef.get() == null)
			{
				return;
			}
			// msg.what is the ordinal of an SDKUtils.HandlerMessage, because each message posted
			// to this handler is built with HandlerMessage.X.ordinal().
			switch (SDKUtils.HandlerMessage.values()[msg.what]) {
			case START:
				listenerRef.get().onScanStart();
				break;
			case DETECT:
				List<WifiAuditorListener2.WifiScanResult> scanResults = (List<WifiAuditorListener2.WifiScanResult>) msg.obj;
				WifiAuditorListener2.WifiAuditorResult[] auditorResults = WifiAuditorListener2.WifiAuditorResult
						.values();
				// arg2 carries the raw result code from the service. A code with no
				// WifiAuditorResult at that ordinal is reported as UNKNOWN; for example, 7 with
				// five values.
				if ((auditorResults.length <= msg.arg2)) {
					listenerRef.get().onScanResultsAvailable(
							WifiAuditorListener2.WifiAuditorResult.UNKNOWN, scanResults);
				} else {
					listenerRef.get().onScanResultsAvailable(
							auditorResults[msg.arg2], scanResults);
				}
				break;
			case STATUS:
				listenerRef
						.get()
						.onConnectionStatusUpdate(
								ConnectionStatus.fromCode((Integer) msg.obj));
				break;
			case FEEDBACK:
				serviceRef.get()
						.deliverFeedback((WifiAuditorService2.AccessPointFeedback) msg.obj);
				break;
			case PASSIVE_DETECT:
				// arg1 holds DEAUTH.ordinal(), which is 3 and equals DEAUTH's value, so
				// fromValue(3) yields DEAUTH. Any other vector is ignored here.
				switch (WifiAuditorListener2.WifiAttackVector
						.fromValue(msg.arg1)) {
				case DEAUTH:
					Pair<String, String> p = (Pair<String, String>) msg.obj;
					listenerRef.get().onDeauthAttackDetected(p.first, p.second, msg.arg2);
					break;
				}
				break;
			default:
				super.handleMessage(msg);
				break;
			}
		}
	}

	/**
	 * These binder-thread stubs do no work themselves; they only repackage each remote event as a
	 * handler message.
	 */
	private IWifiAuditorServiceCallback2 callback = new IWifiAuditorServiceCallback2.Stub() {

		@Override
		public void onConnectionStatusUpdate(int status) {

			handler.sendMessage(handler
					.obtainMessage(SDKUtils.HandlerMessage.STATUS.ordinal(),
							status));
		}

		@Override
		public void onScanResultsAvailable(int result,
				List<IWifiScanResult2> scanResult) {

			handler.sendMessage(handler.obtainMessage(
					SDKUtils.HandlerMessage.DETECT.ordinal(),
					WifiAuditorListener2.AttackVectorResult.NO_THREAT
							.ordinal(), result, scanResult));
		}

		@Override
		public void onScanStart() {

			handler.sendMessage(handler
					.obtainMessage(SDKUtils.HandlerMessage.START
							.ordinal()));
		}

        @Override
        public void onDeauthAttackDetected(String SSID, String BSSID, int mode) {

            // The pair is built as (BSSID, SSID), the reverse of this method's parameter order.
            // handleMessage then passes first and second straight into the listener's (BSSID,
            // SSID, mode) signature.
            handler.sendMessage(handler.obtainMessage(
                SDKUtils.HandlerMessage.PASSIVE_DETECT.ordinal(),
                WifiAuditorListener2.WifiAttackVector.DEAUTH.ordinal(), mode,
                new Pair<String, String>(BSSID, SSID)));
        }
	};

	private IWifiServiceFeedbackDelegate feedbackCallback = new IWifiServiceFeedbackDelegate.Stub() {

		@Override
		public void getFeedback(IAccessPointFeedback feedback)
				throws RemoteException {

			// SSID and BSSID are read over binder here, before posting, so getSsid and getBssid on
			// the wrapper make no remote calls. A RemoteException from these reads propagates and
			// no message is posted.
			WifiAccessPointFeedback feedbackInterfaceImpl = new WifiAccessPointFeedback(
					feedback, feedback.getSsid(), feedback.getBssid());
			// Handle feedback on the handler's thread
			handler.sendMessage(handler.obtainMessage(
					SDKUtils.HandlerMessage.FEEDBACK.ordinal(),
					feedbackInterfaceImpl));

		}
	};

	@Override
	protected void releaseResources() {
		// Failures while unregistering are ignored, so service is still cleared below.
		try {
			// unregister callbacks
			if (service != null)
				service.unregisterCallback(callback);
		} catch (Exception e) {

		}
		service = null;
	}

	public ArrayList<WifiAuditorService2.TrustedAp> getTrustedAPs() {
		List<ITrustedAp> trustedAPListData = null;
		try {

			// With no service this call throws NullPointerException, which is caught below like a
			// remote failure, so an empty list is returned.
			trustedAPListData = service.getTrustedAps();

		} catch (RemoteException ex) {
			Log.i(TAG, "error:" + ex.getMessage());
			trustedAPListData = null;
		} catch (Exception e) {
			Log.i(TAG, "error:" + e.getMessage());
			trustedAPListData = null;
		}

		if (trustedAPListData == null)
			trustedAPListData = new ArrayList<ITrustedAp>();

		return new ArrayList<>(trustedAPListData);
	}

	public boolean isActiveDelegate(
			WifiAuditorService2.WifiAuditorServiceFeedbackDelegate delegate) {
		boolean active = false;
		try {
			// The delegate is compared by reference, then the remote service confirms that the
			// feedback callback is registered; a RemoteException leaves the result false.
			if ((feedbackDelegate != null)
					&& (feedbackDelegate == delegate)
					&& (service != null)
					&& service.isDelegateRegistered(feedbackCallback)) {
				active = true;
			}
		} catch (RemoteException e) {

		}
		return active;
	}

	@Override
	public boolean isConnected() {
		return (service != null ? true : false);
	}

	public void removeTrustedAP(
			WifiAuditorService2.TrustedAp entryToRemove) {
		try {

			List<ITrustedAp> trustedAPListData = service.getTrustedAps();
			if (trustedAPListData != null) {
				// Every entry that ITrustedAp.isEqual matches is removed, so duplicates all go.
				// With no service, the NullPointerException is caught and only logged.
				for (ITrustedAp entry : trustedAPListData) {

					if (ITrustedAp.isEqual(entry, entryToRemove)) {
						service.removeTrustedAp(entry);
					}
				}
			}

		} catch (RemoteException ex) {
			Log.i(TAG, "error:" + ex.getMessage());
		} catch (Exception e) {
			Log.i(TAG, "error:" + e.getMessage());
		}
	}

	protected void scan() {
		try {
			// Without a connected service the scan request is silently skipped; a RemoteException
			// is silently ignored too.
			if (isConnected())
				service.scan();
		} catch (RemoteException e) {

		}
	}

}
