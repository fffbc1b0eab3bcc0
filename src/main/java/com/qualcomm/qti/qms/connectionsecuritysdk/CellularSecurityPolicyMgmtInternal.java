package com.qualcomm.qti.qms.connectionsecuritysdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.IBinder;
import android.util.Log;

import com.qualcomm.qti.mink.ICellularSDKListener;
import com.qualcomm.qti.mink.IClientEnv;
import com.qualcomm.qti.mink.IConnectionSecurity;
import com.qualcomm.qti.qms.api.mink.IMinkObject;
import com.qualcomm.qti.qms.api.minksocket.MinkSocketFd;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

/**
 * Internal representation of the Cellular Security SDK
 * facilitates communication with the Connection Security TA
 */
public class CellularSecurityPolicyMgmtInternal extends ConnectionSecurityFeature {

    private final static int timeoutMillis = 2000;

    private final static int bufferSize = 1024;

    private static final String LOG_TAG = "PolicyManagement";

    /**
     * Name of the cellular security service
     */
    public static final String SERVICE_NAME = "cellularsecurity";


    /*
     * Sdk Specific abstractions
     */
    /**
     * The internal callback instance
     */
    CellularSecurityPolicyMgmtListener listener;


    /**
     * features retrieved from the TA
     */
    ArrayList <CellularSecurityValues.FeatureID> features;


    /**
     * The connection state
     */
    volatile boolean connected = false;


    /*
     * Mink specific abstractions
     */
    /**
     * The MinkSocket abstraction
     */
    MinkSocketFd socket;


    /**
     * The connection security proxy
     */
    IConnectionSecurity.Proxy connectionSecurityProxy;

    /**
     * The connect nonce
     */
    int connectNonce = 0;

    /**
     * Never assigned in this class, but generateNonce compares against it, so a new nonce never
     * equals its current value.
     */
    int reserveNonce = 0;

    int extraNonce = 0;

    /**
     * The cellularSetPolicyMgmtInt nonce
     */
    int setIntNonce = 0;

    /**
     * The cellularSetPolicyMgmtStr nonce
     */
    int setStrNonce = 0;

    /**
     * The cellularGetPolicyMgmtInt nonce
     */
    int getIntNonce = 0;

    /**
     * The generatePolicyMgmtStr nonce
     */
    int genStrNonce = 0;

    /**
     * Kept here because connectInternal passes it to the MinkSocketFd it creates.
     */
    Context context;


    /**
     * Creates a new CellularSecurityPolicyMgmtInternal instance
     *
     * @param context   The application's context
     * @param listener  The listener for Cellular security events
     * @param cert A byte[] containing the certificate name to be used as ID for the mink connection.
     */
    public CellularSecurityPolicyMgmtInternal(Context context, CellularSecurityPolicyMgmtListener listener,
                                              byte[] cert) {
        super(context, cert);
        this.context = context;
        // The same bytes identify the client in the service binding (getService) and in the Mink
        // connect call made from onConnect.
        this.mClientCertificate = cert;
        this.listener = listener;
        features = new ArrayList<>();
    }

    /**
     * internally converts given hex to bytes
     * @param s - the hex
     * @return byte[]
     */
    private byte[] hexToBytes(String s) {
        // Two hex digits make one byte, high digit first: "7f" gives (7 << 4) + 15 = 127.
        byte[] result;
        int i, j;

        // An odd length would leave the last byte with only one digit.
        if ((s.length() % 2) != 0)
            throw new IllegalArgumentException("Invalid Hexadecimal String");

        result = new byte[s.length() / 2];

        for (i = 0, j = 0; i < s.length(); i += 2) {
            result[j++] = (byte) ((Character.digit(s.charAt(i), 16) << 4) +
                    Character.digit(s.charAt(i + 1), 16));
        }
        return result;
    }

    /**
     * internally generates random nonce for each mink API call
     * @return random nonce
     */
    private int generateNonce() {
        // Each call draws from a fresh Random. A draw is retried only while it equals the connect,
        // reserve, extra or set-int nonce. While any of those is zero, a draw of 0 is retried, so
        // 0 can act as the cleared value that onSuccess and onError write back.
        Random random = new Random();
        int nonce = 0;
        boolean retry = true;

        while (retry) {
            retry = false;
            nonce = random.nextInt();
            if (this.connectNonce == nonce ||
                    this.reserveNonce == nonce ||
                    this.extraNonce == nonce ||
                    this.setIntNonce == nonce) {
                retry = true;
            }
        }

        return nonce;
    }

    /**
     * Returns the signatures of this app's own package. A failed lookup leaves the empty array in
     * place.
     */
    private Signature[] getSignatures(Context context) {
        PackageManager pm = context.getPackageManager();
        Signature[] sigs = new Signature[0];

        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            sigs = info.signatures;
        } catch (Exception e) {
            // fall back to an empty signature list
        }
        return sigs;
    }

    /**
     * Returns the stack trace of the exception e as a string
     *
     * @param e The exception
     * @return A formatted string containing the exception's stack trace
     */
    private String stackTraceToString(Exception e) {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        e.printStackTrace(pw);
        return sw.toString();
    }


    /**
     * get the policy for specified opcode; errors are reported through the listener
     * @param subOpcode the sub opcode
     * @param asid the asId
     */
    public void cellularGetPolicyMgmtInt(char subOpcode, byte asid) {

        // Setup the call
        if (!this.socket.isConnected()) {
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException("Mink not connected"));
            return;
        }

        // The nonce is stored before the call so the asynchronous onSuccess or onError can match
        // the reply to this request. A newer get overwrites it, so only the latest request is
        // matched.
        int nonce = this.getIntNonce = generateNonce();
        Log.d(LOG_TAG, "===== cellularGetPolicyMgmtInt =====");


        // Try the call, we speak through IConnectionSecurity.Proxy
        try {
            // This returns before any result. A matching onSuccess only starts PMGetInt, which
            // fetches the actual value.
            this.connectionSecurityProxy.generatePolicyMgmtInt(nonce, subOpcode, asid);
            // the onSuccess for this call is in CellularSDKListenerDefined
        } catch (Exception e) {
            Log.d(LOG_TAG, "cellularGetPolicyMgmtInt(): exception in get INT");
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException(e));
        }
    }


    /**
     * set the policy for specified opcode; errors are reported through the listener
     * @param subOpcode the sub opcode
     * @param asid the asId
     * @param value the value to set
     */
    public void cellularSetPolicyMgmtInt(char subOpcode, byte asid, int value) {

        // Setup the call
        if (!this.socket.isConnected()) {
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException("Mink not connected"));
            return;
        }

        // onSuccess clears this nonce and reports onCellularPolicyMgmtSetInt when the TA confirms.
        int nonce = this.setIntNonce = generateNonce();
        Log.d(LOG_TAG, "===== cellularSetPolicyMgmtInt ===== ");


        // Try the call, we speak through IConnectionSecurity.Proxy
        try {
            Log.d(LOG_TAG, "cellularSetPolicyMgmtInt(): trying to set INT through mink socket");
            // the response arrives later in CellularSDKListenerDefined
            this.connectionSecurityProxy
                    .ssgccsSetPolicyMgmtInt(nonce, subOpcode, asid, value);
        } catch (Exception e) {
            Log.d(LOG_TAG, "cellularSetPolicyMgmtInt(): exception in setting INT");
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException(e));
        }
    }


    /**
     * set a string policy for specified opcode; errors are reported through the listener
     * @param subOpcode the sub opcode
     * @param asid the asId
     * @param value the string value as bytes
     */
    public void cellularSetPolicyMgmtStr(char subOpcode, byte asid, byte[] value) {

        // Setup the call
        if (!this.socket.isConnected()) {
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException("Mink not connected"));
            return;
        }

        // No branch in CellularSDKListenerDefined compares against setStrNonce, so only an
        // exception thrown by the call reaches the listener from here.
        int nonce = this.setStrNonce = generateNonce();
        Log.d(LOG_TAG, "===== cellularSetPolicyMgmtStr =====");


        // Try the call, we speak through IConnectionSecurity.Proxy
        try {
            this.connectionSecurityProxy
                    .ssgccsSetPolicyMgmtStr(nonce, subOpcode, asid, value);
        } catch (Exception e) {
            Log.d(LOG_TAG, "cellularSetPolicyMgmtStr(): exception in setting STR");
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException(e));
        }
    }


    /**
     * request the string policy for the specified sub opcode; errors are reported through the listener
     * @param subOpcode the sub opcode
     * @param asid the asId
     */
    public void generatePolicyMgmtStr(char subOpcode, byte asid) {

        // Setup the call
        if (!this.socket.isConnected()) {
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException("Mink not connected"));
            return;
        }

        // No branch in CellularSDKListenerDefined compares against genStrNonce either, so only an
        // exception thrown by the call reaches the listener.
        int nonce = this.genStrNonce = generateNonce();
        Log.d(LOG_TAG, "===== generatePolicyMgmtStr  ===== ");


        // Try the call, we speak through IConnectionSecurity.Proxy
        try {
            this.connectionSecurityProxy
                    .generatePolicyMgmtStr(nonce, subOpcode, asid);
        } catch (Exception e) {
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException(e));
        }
    }

    /**
     * Closes the Mink socket and releases the connection security proxy
     */
    @Override
    protected void releaseResources() {
        if (socket != null) {
            socket.disconnect();
        }
        if (connectionSecurityProxy != null) {
            connectionSecurityProxy.release();
            connectionSecurityProxy = null;
        }
    }


    /**
     * Callback class for the service binding, delivers the service descriptor
     */
    private class ServiceConnectionHandler implements ServiceConnection {

        /**
         * Private members
         */
        private ConnectionStatus status = ConnectionStatus.DISCONNECTED;

        /**
         * Volatile, so a thread other than the binder callback thread reads the latest stored
         * failure.
         */
        public volatile Exception error = null;

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder binder) {
            android.util.Log.d("SConnection", "onServiceConnected()");

            // Set before the call so that any exception leaves a failure status rather than
            // DISCONNECTED.
            this.status = ConnectionStatus.UNKNOWN_AUTH_FAILURE;
            try {
                // The output is packed in retCodes
                int[] retCodes = new int[1];

                android.util.Log.d("SConnection", "requesting service");
                IServiceManager sm = IServiceManager.Stub.asInterface(binder);
                // The service writes its status code into retCodes[0].
                sm.getService(SERVICE_NAME, mClientCertificate, retCodes);

                // The code is used as an ordinal, so the order of ConnectionStatus must match the
                // service's codes. An out-of-range code throws, and that exception ends up in
                // error.
                this.status = ConnectionStatus.values()[retCodes[0]];
                if (ConnectionStatus.CONNECTED != this.status) {
                    // Any status other than CONNECTED becomes an exception named after the status,
                    // so it ends up in error.
                    throw new SecurityException(this.status.toString());
                }
            } catch (Exception e) {
                android.util.Log.d("SConnection", "Oops exception "+ e.toString()+" "+e.getMessage()+" ");
                this.error = e;
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            this.status = ConnectionStatus.DISCONNECTED;
        }
    }

    /**
     * The nonce is stored before the socket exists so the TA's reply can be recognised. The method
     * returns true as soon as connect() is called. connected only becomes true when onSuccess sees
     * this nonce.
     */
    public boolean connectInternal() {
        // A connection made earlier is closed first.
        releaseResources();
        int connectNonce = this.generateNonce();
        this.connectNonce = connectNonce;
        this.socket = new MinkSocketFd(context,
                new MinkConnectionListener(275, mClientCertificate, connectNonce));

        Log.d(LOG_TAG, "Attempting connection");
        this.socket.connect();
        return true;
    }

    @Override
    public boolean isConnected() {
        // This reflects the TA's reply to connect, not the socket state. It stays false until
        // onSuccess matches the connect nonce.
        return this.connected;
    }

    /**
     * The MinkConnectionListener
     */
    private class MinkConnectionListener implements MinkSocketFd.ConnectionListener {

        /**
         * The service identifier
         */
        private int uid;

        /**
         * The client certificate
         */
        private byte[] clientCertificate;

        /**
         * The connection nonce
         */
        private int nonce;

        /**
         * The mink object
         */
        private IMinkObject minkObject;


        /**
         * The MinkListener constructor
         *
         * @param uid               The service identifier
         * @param clientCertificate The client certificate
         * @param nonce             The connection nonce
         */
        public MinkConnectionListener(int uid, byte[] clientCertificate, int nonce) {
            this.uid = uid;
            this.clientCertificate = clientCertificate;
            this.nonce = nonce;
        }

        @Override
        public void onConnect(IMinkObject minkObject) {
            /** Calling connect always provides a client environment */
            IClientEnv.Proxy clientProxy = null;
            try {
                Log.d(LOG_TAG, "onConnect");
                // The client environment is only needed to open the service object. It is released
                // in finally once connectionSecurityProxy wraps that object.
                clientProxy = new IClientEnv.Proxy(minkObject);
                Log.d(LOG_TAG, "UID: " + Integer.toString(this.uid));
                IMinkObject connectionSecurityObj = clientProxy.open(this.uid);

                connectionSecurityProxy = new IConnectionSecurity.Proxy(connectionSecurityObj);
                android.util.Log.d(LOG_TAG, "Proxy connection opened");

                // Wraps the callback so the TA's onSuccess and onError replies reach
                // CellularSDKListenerDefined. It is kept in a field for the life of the
                // connection.
                this.minkObject = new ICellularSDKListener.MinkObject(new CellularSDKListenerDefined());


                // The output which is packed in an array
                int[][] featureIds = new int[1][CellularSecurityValues.FeatureID.values().length];

                connectionSecurityProxy.connect(this.nonce, this.clientCertificate,
                        this.minkObject, featureIds,
                        featureIds[0].length * Integer.SIZE);

                // Cleared first so a reconnect does not keep features from an earlier session.
                features.clear();

                Log.d(LOG_TAG, "FeatureListByte: " + Arrays.toString(featureIds[0]));
                if (null != featureIds[0]) {
                    for (int i = 0; i < featureIds[0].length; i++) {
                        Log.d(LOG_TAG, "i: " + Integer.toString(i) + " FeatureListBytes[0][i] " +
                                Integer.toString(featureIds[0][i]));
                        for (CellularSecurityValues.FeatureID featureId : CellularSecurityValues.FeatureID.values()) {
                            Log.d(LOG_TAG, Integer.toString(featureId.getVal()));
                            // Each returned value maps to the FeatureID with the same getVal().
                            // Values with no match are skipped.
                            if (featureId.getVal() == featureIds[0][i]) {
                                features.add(featureId);
                                break;
                            }
                        }
                    }
                } else {
                    listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException(
                            ("Unable to connect to Connection Security TA")));
                }


                Log.d(LOG_TAG, "mFeatureIDs.size(): " + Integer.toString(features.size()));
                // The connection only counts as successful if the TA reported supported features
                if (features.size() > 0) {
                    listener.onConnected(features);
                } else {
                    listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException(
                            "No licenses available"));
                }

            } catch (Exception e) {
                listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException((e)));
            } finally {
                // Release the client environment
                if (null != clientProxy) {
                    clientProxy.release();
                }

                // Runs in finally so a thread waiting on this listener is woken on failure as well
                // as success.
                synchronized (this) {
                    notify();
                }
            }
        }

        @Override
        public void onConnectionError(MinkSocketFd.ConnectionError connectionError) {
            // Clears the flag so isConnected reports false after a socket failure.
            connected = false;
            Log.d(LOG_TAG, "onConnectionError");
            listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException(connectionError.toString()));
        }

        @Override
        public void onDisconnect() {
            Log.d(LOG_TAG, "onDisconnect");
            connected = false;
        }
    }


    /**
     * Sdk specific callback from the TA
     */
    public class CellularSDKListenerDefined implements ICellularSDKListener {

        @Override
        public void onError(int nonce, int errorCode) {
            // The branches compare against separate nonces. A reply is routed by whichever pending
            // request carries the same value.
            if (nonce == connectNonce) {
                listener.onConnectionError(new CellularSecurityValues.SecureChannelException("Error val: " + errorCode));
            }

            if (nonce == setIntNonce) {
                Log.d(LOG_TAG, "Error: Modem Resp for cellularSetPolicyMgmtInt");
                listener.onCellularPolicyMgmtSetIntError(new CellularSecurityValues.SecureChannelException("Error val: " + errorCode));
            }
            if (nonce == getIntNonce) {
                listener.onCellularGetPolicyMgmtIntError(new CellularSecurityValues.SecureChannelException("Error val: " + errorCode));
                Log.d(LOG_TAG, "Error: Modem Resp for GetPolicyManagmentInt");
                // Cleared so a later reply with the same value is not matched again.
                getIntNonce = 0;
            }
        }

        @Override
        public void onSuccess(int nonce) {
            Log.d(LOG_TAG, "nonce: " + String.format("0x%08X", nonce));

            // This is the only place connected becomes true.
            if (nonce == connectNonce) {
                connectNonce = 0;
                connected = true;
            }

            if (nonce == setIntNonce) {
                Log.d(LOG_TAG, "Info: modem resp for cellularSetPolicyMgmtInt");
                setIntNonce = 0;
                listener.onCellularPolicyMgmtSetInt();
            }
            // Success here only means the TA accepted the request. The value is read by PMGetInt
            // on a new thread, so this callback thread is not held by its 2000 ms sleep.
            if (nonce == getIntNonce) {
                Log.d(LOG_TAG, "Info: modem resp for GetPolicyManagmentInt");
                getIntNonce = 0;
                CellularSecurityPolicyMgmtInternal.PMGetInt pmGetInt = new CellularSecurityPolicyMgmtInternal.PMGetInt();
                new Thread(pmGetInt).start();
            }
        }
    }

    public class PMGetInt implements Runnable {

        @Override
        public void run() {
            try {
                // The fetch starts 2000 ms after the success callback.
                Thread.sleep(timeoutMillis);
                char[] subOpcode = new char[1];
                byte[] asId = new byte[1];
                int[] value = new int [1];
                // One-element arrays serve as out parameters filled by the proxy.
                int[] retcode = new int[1];
                if (!socket.isConnected()) {
                    listener.onConnectionError(new CellularSecurityValues.ConnectionSecurityTAException("Mink not connected"));
                    return;
                }
                connectionSecurityProxy.ssgccsGetPolicyMgmtInt (subOpcode, asId, retcode, value);
                Log.i(LOG_TAG,"Response for cellularGetPolicyMgmtInt received: " +
                        "retcode: " + Integer.toString(retcode[0]) +
                        " value: " + Integer.toString(value[0]) +
                        " subopcode: " + Integer.toString(subOpcode[0]) +
                        " asid: " + asId[0]);
                // These values come from the fetch, not from the arguments of the original get
                // request.
                listener.onCellularGetPolicyMgmtInt(subOpcode[0], asId[0], value[0]);
            } catch(Exception e) {
                // Any failure, including an interrupted sleep, is reported as a get-int error
                // rather than a connection error.
                listener.onCellularGetPolicyMgmtIntError(new CellularSecurityValues.ConnectionSecurityTAException(e));
            }

        }
    }
}
