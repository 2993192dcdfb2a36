package mitavo.analytics.monitor;

// The result of sending a message to the server
class SendMessageResult {
	/* default */ mitavo.analytics.monitor.SendResult Result;
	/* default */ boolean ShouldResend;
	/* default */ String Message;
}
