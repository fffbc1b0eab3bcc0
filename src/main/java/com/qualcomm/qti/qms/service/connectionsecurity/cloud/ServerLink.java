/*
 * Sends HTTP requests either on the calling thread (sendSync) or on an AsyncTask (sendAsync), and
 * both paths go through performRequest. performRequest opens an HttpURLConnection, writes a body
 * only for PUT, and reads the reply as text or bytes into a Response. Failures are not thrown:
 * recordException stores them on the Response. For async calls, CallbackTask hands the result to
 * ResponseCallbacks, and scheduleTimeout can cancel the task after a number of seconds, which
 * routes to onTaskTimedOut instead.
 */
package com.qualcomm.qti.qms.service.connectionsecurity.cloud;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

public class ServerLink {

    private static final String TAG = "ConnSec.ServerLink";


    /**
     * Stores the exception so callers and onPostExecute can tell failure from success; the
     * response keeps its defaults, so its return code reads 0.
     */
    static void recordException(Response resp, String msg, Exception e) {
        Log.d(TAG, msg + "\n" + Log.getStackTraceString(e));
        resp.exception = e;
    }

    /**
     * Copies in 2048-byte chunks until read returns -1, blocking until the stream ends; a read of
     * 0 bytes just loops again.
     */
    public static byte[] readBinaryFromInputStream(InputStream in) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int nRead;
        byte[] data = new byte[2048];
        while ((nRead = in.read(data)) >= 0) {
            baos.write(data, 0, nRead);
        }
        return baos.toByteArray();
    }

    /**
     * Never returns null; the task argument is null for synchronous calls, which turns off the
     * cancellation checks below.
     */
    private static Response performRequest(Request r, AsyncTask task) {
        Response resp = new Response();
        HttpURLConnection conn = null;
        InputStream in = null;
        BufferedReader br = null;
        OutputStream out = null;

        try {
            // These are thrown as plain Exception so the last catch records them on the response
            // rather than letting them escape.
            if (r == null) {
                throw new Exception("Null Request Object");
            }

            if (r.url == null) {
                throw new Exception("Null URL in Request Object");
            }

            conn = (HttpURLConnection)(new URL(r.url)).openConnection();
            conn.setRequestMethod(r.method);
            conn.setInstanceFollowRedirects(true);
            // Timeouts are 10 s to connect and 30 s per blocking read, independent of the
            // scheduleTimeout timer.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(30000);

            if (r.headers != null) {
                for (Map.Entry<String, String> e : r.headers.entrySet()) {
                    conn.setRequestProperty(e.getKey(), e.getValue());
                }
            }

            // Only PUT sends r.body; for every other method the body is ignored, and output must
            // be enabled before getOutputStream is called.
            if (r.method.equals("PUT")) {
                conn.setDoOutput(true);
            }

            if (r.method.equals("PUT")) {
                out = conn.getOutputStream();
                out.write(r.body);
                out.flush();
                out.close();
            }

            // Asking for the status code is what sends the request and reads the status line.
            int statusCode = conn.getResponseCode();
            Map<String, List<String>> respHeader = conn.getHeaderFields();

            // 4xx and 5xx responses deliver their body through the error stream
            if (statusCode/100 == 4 || statusCode/100 == 5) {
                in = conn.getErrorStream();
            } else {
                in = conn.getInputStream();
            }
            // An error answer without a body has no error stream, and reads as an empty body.
            if (in == null) {
                in = new ByteArrayInputStream(new byte[0]);
            }

            // The flag picks the Response constructor: binary puts the bytes in bodyBytes with
            // body left as "", text fills body and leaves bodyBytes null.
            if (r.binaryResponse) {
                byte[] respBody = readBinaryFromInputStream(in);
                resp = new Response(statusCode, respHeader, respBody);
            } else {
                String respBody;
                String line;
                // Lines are rejoined with "\n", so "a\r\nb" becomes "a\nb\n", and a last line
                // without a newline gains one.
                br = new BufferedReader(new InputStreamReader(in));
                StringBuilder sb = new StringBuilder();
                line = br.readLine();
                while (line != null) {
                    sb.append(line);
                    sb.append("\n");
                    line = br.readLine();
                    // Checked after each line; on cancel the still-empty default response is
                    // returned, and the finally block below still runs to disconnect.
                    if (task != null) {
                        if (task.isCancelled()) {
                            return resp;
                        }
                    }
                }
                respBody = sb.toString();
                resp = new Response(statusCode, respHeader, respBody);
            }
        } catch (MalformedURLException e) {
            recordException(resp, "MalformedURLException:", e);
        } catch (UnknownHostException e) {
            recordException(resp, "UnknownHostException:", e);
        } catch (SSLHandshakeException e) {
            recordException(resp, "SSLHandshakeException:", e);
        } catch (SocketTimeoutException e) {
            recordException(resp, "SocketTimeoutException", e);
        } catch (IOException e) {
            recordException(resp, "IOException", e);
        } catch (Exception e) {
            recordException(resp, "Exception", e);
        } finally {
            // Cleanup errors are only logged, so they never replace the response being returned.
            try {
                if (conn != null) {
                    conn.disconnect();
                }

                if (out != null) out.close();
                if (in != null) in.close();
                if (br != null) br.close();
            } catch (IOException e) {
                Log.e(TAG, "Failed to clean up i/o streams:\n" + Log.getStackTraceString(e));
            }
        }

        return resp;
    }

    /**
     * Carries one request per task; doInBackground reads only requests[0].
     */
    static class CallbackTask extends AsyncTask<Request, Void, Response> {

        private ResponseCallbacks callbacks;

        public CallbackTask(ResponseCallbacks callbacks) {
            super();
            this.callbacks = callbacks;
        }

        // automatically done on worker thread (separate from UI thread)
        @Override
        protected Response doInBackground(Request... requests) {
            // Passing itself lets performRequest stop reading once the task is cancelled.
            return performRequest(requests[0], this);
        }

        @Override
        protected void onCancelled(Response response) {
            if (callbacks != null) {
                callbacks.onTaskTimedOut();
            } else {
                Log.d(TAG, "No callbacks setup, ignore cancel event");
            }
        }

        @Override
        protected void onPostExecute(Response response) {

            // get back to UI thread, and publish the results
            if (callbacks != null) {
                if (response.exception != null) {
                    callbacks.onExceptionReceived(response.exception);
                } else {
                    callbacks.onResponseReceived(response);
                }
            } else {
                Log.d(TAG, "No callbacks setup, ignore results");
            }
        }
    }

    /**
     * Zero or a negative value means no timer; for example, 5 gives a 5000 ms delay. Each call
     * starts its own HandlerThread, and the runnable quits that looper after cancelling, which
     * ends the thread. If the task has already finished, cancel has no effect.
     */
    private static void scheduleTimeout(int timeOutSec, final CallbackTask task) {
        if (timeOutSec <= 0) {
            return;
        }
        HandlerThread timer = new HandlerThread("Timer");
        timer.start();
        final Handler timerHandler = new Handler(timer.getLooper());
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                task.cancel(true);
                timerHandler.getLooper().quit();
            }
        }, timeOutSec*1000);
    }

    /**
     * The task is started before the timer is scheduled, so the timeout counts from after execute
     * returns.
     */
    public static void sendAsync(final Request r, final ResponseCallbacks callbacks, int timeOutSec) {
        CallbackTask task = new CallbackTask(callbacks);
        task.execute(r);
        scheduleTimeout(timeOutSec, task);
    }

    /**
     * performRequest reads these fields directly; headers may be null, which skips setting request
     * properties.
     */
    public static class Request {
        private String url;
        private String method;
        private Map<String, String> headers = new HashMap<>();
        private byte[] body = new byte[0];
        private boolean binaryResponse = false;

        private Request() {

        }

        /**
         * Defaults to a text response.
         */
        public Request(String url, String method, Map<String, String> headers, byte[] body) {
            this(url, method, headers, body, false);
        }

        public Request(String url, String method, Map<String, String> headers, byte[] body, boolean binary) {
            this.url = url;
            this.method = method;
            this.headers = headers;
            this.body = body;
            binaryResponse = binary;
        }
    }

    /**
     * A response built with the no-argument constructor stands for failure or cancellation: code
     * 0, empty body, null bytes.
     */
    public static class Response {
        private Map<String, List<String>> headers = new HashMap<>();
        private String body = "";
        private byte[] bodyBytes = null;
        private int returnCode;
        private Exception exception = null;

        public Response() {

        }

        public Exception getException() {
            return exception;
        }

        public String getResponseBody() {
            return body;
        }

        public byte[] getResponseBodyBytes() {
            return bodyBytes;
        }

        public Map<String, List<String>> getResponseHeaders() {
            return headers;
        }

        public int getReturnCode() {
            return returnCode;
        }

        public void setException(Exception exception) {
            this.exception = exception;
        }

        public Response(int returnCode, Map<String, List<String>> headers, String body) {
            this(returnCode, headers, body, null);
        }

        /**
         * For binary replies, body is set to "" and the data is held in bodyBytes.
         */
        public Response(int returnCode, Map<String, List<String>> headers, byte[] body) {
            this(returnCode, headers, "", body);
        }

        public Response(int returnCode, Map<String, List<String>> headers, String body, byte[] bodyBytes) {
            this.returnCode = returnCode;
            this.headers = headers;
            this.body = body;
            this.bodyBytes = bodyBytes;
        }
    }

    /**
     * Blocks the calling thread until the exchange ends or a connect or read timeout fires; there
     * is no overall time limit or cancellation here.
     */
    public static Response sendSync(Request r) {
        return performRequest(r, null);
    }

    /**
     * Each async task ends in one of these calls, unless callbacks is null.
     */
    public interface ResponseCallbacks {
        void onExceptionReceived(Exception e);
        void onResponseReceived(Response resp);
        void onTaskTimedOut();
    }
}
