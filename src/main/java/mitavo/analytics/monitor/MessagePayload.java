/*
 * Pairs the serialized XML bytes of one outgoing message with the MessageContent holding its
 * header values.
 */
package mitavo.analytics.monitor;

/**
 * Includes XML with the monitor schema
 */
class MessagePayload {
        final byte[] Data;
        final MessageContent Content;
        
        public MessagePayload(byte[] data, MessageContent content) {
                this.Data = data;
                this.Content = content;
        }
}
