package mitavo.analytics.monitor;

// The result of sending a message to the server
class SendMessageResult {
	/* default */ SendResult Result;
	/* default */ boolean ShouldResend;
	/* default */ String Message;
}
