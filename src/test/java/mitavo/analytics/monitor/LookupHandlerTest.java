/*
 * Checks that LookupHandler answers a lookup only when its own deadline passes. Three lookups
 * share one callback that queues each reply. Only the 50 ms lookup is answered, as a timeout. The
 * 60 s lookup and the one added with TimeSpan.Zero stay pending.
 */
package mitavo.analytics.monitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * LookupHandler answering lookups whose deadline has passed, and only those.
 */
public class LookupHandlerTest extends MonitorTestCase {

	@Test
	public void onlyExpiredLookupsTimeOutAndTheEarliestDeadlineCounts() throws Exception {
		LookupHandler handler = new LookupHandler(log);
		final BlockingQueue<LookupReply> replies = new LinkedBlockingQueue<LookupReply>();
		ILookupCallback callback = new ILookupCallback() {
			@Override
			public void onCallback(LookupReply reply) {
				replies.add(reply);
			}
		};
		try {
			handler.AddLookup("late", TimeSpan.FromSeconds(60), callback);
			handler.AddLookup("none", TimeSpan.Zero, callback);
			// This lookup is added last but has the shortest deadline, and it must still fire
			// first, so the handler cannot be waiting on the first lookup's 60 seconds.
			handler.AddLookup("soon", TimeSpan.FromMilliseconds(50), callback);

			LookupReply reply = replies.poll(5, TimeUnit.SECONDS);
			assertTrue(reply != null && reply.getKey().equals("soon") && reply.isTimeout());
			String[] keys = handler.GetLookupKeys();
			// The order of GetLookupKeys is not asserted, so the keys are sorted before they are
			// compared.
			Arrays.sort(keys);
			assertArrayEquals(new String[] { "late", "none" }, keys);
			assertTrue(replies.isEmpty());
		} finally {
			handler.Dispose();
		}
	}
}
