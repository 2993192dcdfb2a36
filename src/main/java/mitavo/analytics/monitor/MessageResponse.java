/*
 * Holds one server reply for MessageReceiver: whether it arrived, the payload text, and any error
 * message.
 */
package mitavo.analytics.monitor;

class MessageResponse {
        boolean ResponseReceived;
        String ResponsePayload;
        String ErrorMessage;
        
        MessageResponse() {
        
        }

        MessageResponse(String payload) {
                ResponsePayload = payload;
                ErrorMessage = null;
                ResponseReceived = true;
        }
}
