/*
 * Sends a payload with failover between an optional alternative URI from the policy and a fixed
 * default URI, trying each URI at most once per message. SendMessage validates the payload and
 * wraps it in a Message that records attempted URIs and the last result. doSendMessage picks the
 * next untried URI and hands the payload to the IMessageSender. Its callback either reports the
 * result or calls doSendMessage again on the sender's thread when no reply arrived or the parsed
 * reply asks for a resend. While the policy blocks transmission, nothing is sent and a success
 * result explains the block.
 */
package mitavo.analytics.monitor;

import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

class MessagingSubSystem implements IMessagingSubSystem {
    /**
     * Used in place of a null callback so later code can call back without null checks.
     */
    private class VoidCallback implements ICallback<SendMessageResult> {
        @Override
        public void Callback(SendMessageResult result) {
        }
    }

    private final IMessageReceiver m_receiver;
    private final IMessageSender m_sender;
    private final MonitorPolicy m_policy;
    private final ILogAnalyticsMonitor m_log;
    private final URI m_defaultUri;

    public MessagingSubSystem(IMessageReceiver receiver, IMessageSender sender,
            MonitorPolicy policy, URI defaultUri, ILogAnalyticsMonitor log) {
        m_receiver = Guard.isNotNull(receiver, "receiver");
        m_sender = Guard.isNotNull(sender, "sender");
        m_policy = Guard.isNotNull(policy, "policy");
        m_defaultUri = Guard.isNotNull(defaultUri, "factory");
        m_log = Guard.isNotNull(log, "log");
    }

    @Override
    public void SendMessage(MessagePayload messagePayload,
            ICallback<SendMessageResult> callback) {
        // The caller is told of an empty payload only if it supplied a callback, and nothing is
        // sent.
        if (messagePayload == null || messagePayload.Data == null) {
            if (null != callback) {
                SendMessageResult result = new SendMessageResult();
                result.Result = SendResult.Failure;
                result.ShouldResend = false;
                result.Message = "Message payload was empty";
                callback.Callback(result);
            }
            return;
        }

        if (callback == null) {
            callback = new VoidCallback();
        }

        // A fresh attempted list per message means failover state is never shared between
        // messages.
        doSendMessage(new Message(messagePayload, new ArrayList<URI>()),
                callback);
    }

    private void doSendMessage(final Message message,
            final ICallback<SendMessageResult> callback) {
        if (message == null) {
            return;
        }

        // A blocked send is reported as Success with ShouldResend false, so callers treat the data
        // as handled rather than queueing it for retry.
        if (m_policy.TransmissionBlocking.IsBlocking(Timing.Uptime())) {
            Calendar time = Timing.Now();
            time.add(Calendar.MILLISECOND,
                    (int) m_policy.TransmissionBlocking.BlockingUntil
                            .getMilliSeconds());
            SendMessageResult result = new SendMessageResult();
            result.Message = "Data is blocked until "
                    + StringUtil.ToNiceDateTime(time)
                    + ". "
                    + m_policy.TransmissionBlocking.GetBlockingDescription();
            result.Result = SendResult.Success;
            result.ShouldResend = false;

            callback.Callback(result);
            return;
        }

        // The alternative URI is preferred on the first attempt and skipped once it has been tried
        // for this message.
        URI uriToSendTo = m_policy.Info.AlternativeUri;
        if (uriToSendTo != null) {
            if (!message.UriAttempted.contains(uriToSendTo)) {
                message.UriAttempted.add(uriToSendTo);
            } else {
                uriToSendTo = null; // use default uri
            }
        }

        if (uriToSendTo == null) {
            uriToSendTo = m_defaultUri;
            // If the alternative equals the default, the first attempt records that URI and the
            // retry finds it already attempted, so the same URI is never contacted twice.
            if (uriToSendTo == null
                    || message.UriAttempted.contains(uriToSendTo)) {
                SendMessageResult result = new SendMessageResult();
                result.Result = SendResult.Failure;
                result.ShouldResend = false;
                // The final failure repeats the message of the last attempt, or an empty string if
                // none completed.
                result.Message = null == message.LastSendResult ? ""
                        : message.LastSendResult.Message;

                callback.Callback(result);

                return;
            }
            message.UriAttempted.add(uriToSendTo);
        }

        ICallback<MessageResponse> messageCallback = new ICallback<MessageResponse>() {

            @Override
            public void Callback(MessageResponse response) {
                try {
                    // A transport failure moves straight on to the next untried URI, ending in the
                    // exhausted-URIs failure once both have been used.
                    if (!response.ResponseReceived) {
                        SendMessageResult result = new SendMessageResult();
                        result.Message = response.ErrorMessage;
                        result.Result = SendResult.Failure;
                        result.ShouldResend = false;

                        message.LastSendResult = result;

                        doSendMessage(message, callback);
                        return;
                    }

                    // The receiver decides from the reply body whether to resend; a resend goes to
                    // the next untried URI, not the same one.
                    SendMessageResult sendResult = m_receiver
                            .ParseResponse(response);
                    message.LastSendResult = sendResult;
                    if (sendResult.ShouldResend) {
                        doSendMessage(message, callback);
                    } else {
                        callback.Callback(message.LastSendResult);
                    }
                } catch (Exception e) {
                    // An exception here is only logged, so the caller's callback is not invoked
                    // for that message.
                    m_log.logError("Failed to receive message: "
                            + e.getMessage());
                }
            }
        };

        m_sender.SendMessage(uriToSendTo, message.Payload, messageCallback); // asynch
    }

    /**
     * Holds per-message failover state that is read and updated across successive asynchronous
     * attempts.
     */
    private class Message {
        public MessagePayload Payload;
        public List<URI> UriAttempted;
        public SendMessageResult LastSendResult;

        public Message(MessagePayload payload, List<URI> uriAttempted) {
            Payload = payload;
            UriAttempted = uriAttempted;
        }
    }

    @Override
    public void Dispose() {
        // Shutting down the sender rejects later sends, which then come back as failed responses.
        m_sender.Dispose();
    }
}
