/*
 * Two-valued outcome of a send, held in SendMessageResult.Result.
 */
package mitavo.analytics.monitor;

/* default */ enum SendResult {
	Success,
	Failure};
