package com.qualcomm.qti.qms.connectionsecuritysdk.v2.wifi;

import android.content.Context;

import java.util.ArrayList;

/**
 * Wi-Fi auditor service.
 *
 * Create an instance of the {@link WifiAuditorService2} class using
 * {@link #WifiAuditorService2(android.content.Context,
 * WifiAuditorListener2, byte[])} with a {@link WifiAuditorListener2} that
 * receives the audit results.
 *
 * Initiate a scan by calling {@link #scan()} method<blockquote>
 *
 * <pre>
 * msi.scan();
 * </pre>
 *
 * </blockquote>
 */
public class WifiAuditorService2 extends WifiAuditorServiceBase {

    /**
     * Constructor that takes:
     * @param context
     *            An Android Context.
     * @param listener
     *            A {@link WifiAuditorListener2} to report audit results to.
     * @param feedbackDelegate
     *            A {@link WifiAuditorService2.WifiAuditorServiceFeedbackDelegate} to report feedbacks to.
     * @param clientCertificate
     *            A byte array that is your client certificate.
     */
    public WifiAuditorService2(Context context,
        WifiAuditorListener2 listener,
        WifiAuditorServiceFeedbackDelegate feedbackDelegate,
        byte[] clientCertificate) {

        // The base constructor runs first and the delegate is stored afterwards. Feedback
        // registration happens only when a connection is made, so the delegate is in place by
        // then.
        super(context, listener, feedbackDelegate, clientCertificate);

    }

    /**
     * Constructor that takes:
     * @param context
     *            An Android Context.
     * @param listener
     *            A {@link WifiAuditorListener2} to report audit results to.
     * @param clientCertificate
     *            A byte array that is your client certificate.
     */
    public WifiAuditorService2(Context context,
        WifiAuditorListener2 listener,
        byte[] clientCertificate) {
        // Without a feedback delegate, the connection never registers for access point feedback.
        super(context, listener, clientCertificate);
    }

    public boolean connect() {
        return super.connect();
    }

    public void disconnect() {
        super.disconnect();
    }

    /**
     * Never returns null. An unbound service or a failed remote call yields an empty list.
     */
    @Override
    public ArrayList<TrustedAp> getTrustedAPs() {
        return super.getTrustedAPs();
    }

    /**
     * True only if this is the same delegate instance given at construction and the service still
     * reports the feedback callback as registered. A remote failure gives false.
     */
    @Override
    public boolean isActiveDelegate(WifiAuditorServiceFeedbackDelegate delegate) {
        return super.isActiveDelegate(delegate);
    }

    /**
     * Reports whether the service binder is held. onServiceDisconnected clears it.
     */
    @Override
    public boolean isConnected() {
        return super.isConnected();
    }

    /**
     * Removes every stored entry that matches; a remote failure is only logged.
     */
    @Override
    public void removeTrustedAP(TrustedAp entryToRemove) {
        super.removeTrustedAP(entryToRemove);
    }

    /**
     * Does nothing when not connected. Results arrive later through the listener.
     */
    @Override
    public void scan() {
        super.scan();
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /**
     * Callback to report feedback
     */
    public interface WifiAuditorServiceFeedbackDelegate {
        /**
         * Handle feedback for the Access Point
         * @param feedback
         *        An interface type which receives handle in the callback, which
         *        helps client to set the trust on that access point. And it also prompts
         *        to know if the Underlying access point needs feedback or it is already
         *        a trusted Access Point.
         */
        void handleFeedback(AccessPointFeedback feedback);
    }

    /**
     * Feedback interface for Access point
     */
    public interface AccessPointFeedback {
        /**
         * Get AccessPoint SSID
         */
        String getSsid();

        /**
         * Get BSSID from AccessPoint
         */
        String getBssid();

        /**
         * Whether Access point is suppose to receive feedback or is already
         * Trusted Access Point
         */
        boolean needsFeedback();

        /**
         * Set Trust for the Access Point
         */
        boolean setTrusted(boolean trusted);
    }

    /**
     * Interface that specifies Trusted Access Point
     */
    public interface TrustedAp {

        /**
         * Entry Id for the Access Point on the Database
         */
        int getEntryId();

        /**
         * Gets the bssid prefix of the trusted AP
         */
        String getBssidPrefix();

        /**
         * Gets the SSID of the trusted AP
         */
        String getSsid();

        /**
         * Timestamp of the trusted Access Point entry
         */
        long getEntryTimestamp();
    }
  }
