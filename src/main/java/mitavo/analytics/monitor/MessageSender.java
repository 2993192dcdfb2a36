/*
 * Sends a message payload as an HTTP POST to the endpoint's monitor handler and reports every
 * outcome to the caller through an ICallback as a MessageResponse. SendMessage builds the target
 * URI and configures the connection on the calling thread, then checks the daily bandwidth quota
 * before any network traffic. If sending is allowed, one pooled task sends cookies and writes the
 * body, and it queues a second task that reads the reply, stores cookies, and adds both sizes to
 * the policy's daily usage. Errors at each stage are logged and turned into a response with
 * ResponseReceived false.
 */
package mitavo.analytics.monitor;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Class MessageSender. The class used for sending data and receiving result
 * using Java.net.URLConnection
 */

class MessageSender implements IMessageSender {
    /**
     * A cached pool creates threads on demand, so many concurrent sends never wait for each other;
     * after Dispose shuts it down, execute rejects new tasks with an exception that the
     * surrounding catch reports through the callback.
     */
    private final ExecutorService m_executorService = Executors
            .newCachedThreadPool();

    private final ILogAnalyticsMonitor m_log;
    private final MonitorPolicy m_policy;
    /**
     * Keeps cookies from one server reply so they can be attached to later requests from this
     * sender.
     */
    private final SimpleCookieManager m_cookieManager;

    public MessageSender(ILogAnalyticsMonitor log, MonitorPolicy policy) {
        m_log = Guard.isNotNull(log, "log");
        m_policy = Guard.isNotNull(policy, "policy");
        m_cookieManager = new SimpleCookieManager(log);
    }

    @Override
    public void Dispose() {
        // Already queued write and read tasks still finish and call back, because shutdown does
        // not interrupt running work.
        m_executorService.shutdown();
    }

    @Override
    public void SendMessage(final URI endpointUri,
            final MessagePayload messagePayload,
            final ICallback<MessageResponse> callback) {
        // The payload content becomes the query string of the target URI, and the binary Data
        // becomes the POST body.
        final URI uri = MessageSendingHelper.GetUri(endpointUri,
                messagePayload.Content);
        try {
            // openConnection only creates the connection object, so no network traffic happens
            // until connect is called on the pooled thread.
            HttpURLConnection request = (HttpURLConnection) new URL(
                    uri.toString()).openConnection();
            if (request == null) {
                throw new UnsupportedOperationException(
                        "Could not create a HttpURLConnection");
            }

            request.setDoInput(true);
            request.setDoOutput(true);
            // Only the connect phase is limited; reading the response has no timeout set here.
            request.setConnectTimeout(10 * 1000); // 10 sec.
            request.setRequestMethod(HttpMethod);
            request.setRequestProperty("Content-Type", ContentType);
            // The length is the byte count of Data, which is the same number checked against the
            // quota and later added to daily usage.
            request.setRequestProperty("Content-Length",
                    Integer.toString(messagePayload.Data.length));

            // The quota check happens before any task is queued, so a rejected message is reported
            // synchronously on the caller's thread.
            if (!MessageSendingHelper.CanSendWithinDailyBandwidth(m_policy,
                    messagePayload.Data.length)) {
                // Usage is shown in whole KB, for example 2,150,400 bytes becomes 2100 KB.
                String description = "Bandwidth quota is reached ("
                        + (int) (m_policy.Info.BandwidthUtilization / 1024L)
                        + " KB)";

                MessageResponse errResponse = new MessageResponse();
                errResponse.ResponsePayload = null;
                errResponse.ResponseReceived = false;
                errResponse.ErrorMessage = description;
                callback.Callback(errResponse);

                return;
            }

            m_executorService.execute(new Runnable() {

                @Override
                public void run() {
                    try {

                        // Cookies must be set before connect, because request headers cannot be
                        // changed once the connection is open.
                        m_cookieManager.trySetCookies(request);
                        request.connect();
                        OutputStream os = request.getOutputStream();
                        os.write(messagePayload.Data);
                        os.flush();
                        os.close();

                        // the response is read on a separate thread
                        m_executorService.execute(new Runnable() {

                            @Override
                            public void run() {
                                try {
                                    StringBuilder sb = new StringBuilder();

                                    InputStream is = request
                                            .getInputStream();
                                    InputStreamReader isr = new InputStreamReader(
                                            is);
                                    BufferedReader rd = new BufferedReader(isr);
                                    String line;
                                    while ((line = rd.readLine()) != null) {
                                        sb.append(line);
                                    }
                                    rd.close();
                                    isr.close();
                                    is.close();

                                    // Cookies are taken from the reply headers after the body has
                                    // been read, and then the connection is released.
                                    m_cookieManager
                                            .tryStoreCookies(request);
                                    request.disconnect();

                                    // add bandwidth consumption of response
                                    MessageSendingHelper.AddToDailyBandwidth(
                                            m_policy, sb.length());
                                    // add bandwidth consumption of request
                                    MessageSendingHelper.AddToDailyBandwidth(
                                            m_policy,
                                            messagePayload.Data.length);

                                    MessageResponse response = new MessageResponse();
                                    response.ErrorMessage = null;
                                    response.ResponsePayload = sb.toString();
                                    response.ResponseReceived = true;
                                    callback.Callback(response);
                                } catch (Exception e) {
                                    // A failure while reading, including an HTTP error status
                                    // thrown by getInputStream, becomes a non-received response so
                                    // the caller can try another endpoint.
                                    String errorMsg = String.format(
                                            "Failed to receive message: %1$s",
                                            e.getMessage());
                                    m_log.logError(errorMsg);
                                    MessageResponse response = new MessageResponse();
                                    response.ErrorMessage = errorMsg;
                                    response.ResponsePayload = null;
                                    response.ResponseReceived = false;
                                    callback.Callback(response);
                                }
                            }

                        });// new Runnable() { read }

                    } catch (Exception e) {
                        // This catch covers cookie setup, connecting, writing the body, and
                        // rejection of the read task by a shut-down pool.
                        String errorMsg = String
                                .format("Failed to connect to analytics server: %1$s",
                                        e.getMessage());
                        m_log.logError(errorMsg);
                        MessageResponse response = new MessageResponse();
                        response.ErrorMessage = errorMsg;
                        response.ResponsePayload = null;
                        response.ResponseReceived = false;
                        callback.Callback(response);
                    }
                }
            });// new Runnable() { write }

        } catch (Exception e) {
            // Reached for a malformed URI, connection setup errors, or rejection of the write task
            // after Dispose.
            String message = String
                    .format("Failed to send message asynchronously to endpoint '%1$s': %2$s",
                            uri.toString(), e.getMessage());
            m_log.logError(message);
            MessageResponse errResponse = new MessageResponse();
            errResponse.ResponsePayload = null;
            errResponse.ResponseReceived = false;
            errResponse.ErrorMessage = message;
            callback.Callback(errResponse);
        }
    }

    private static final String ContentType = "text/xml; charset=UTF-8";

    private static final String HttpMethod = "POST";

}
