/*
 * Stand-in for the analytics server, which can't be had here. It is not the real server: it
 * serves only what the library sends and reads. Each POST to /monitor.ashx whose body is a
 * Monitor document is kept and printed, and answered with a success Response of the request's
 * own protocol version, a new cookie when the request carries none, and one SettingsChange for
 * each Name=Value given at start. Any other body is answered with a failure Response.
 *
 * Run alone:  java stubs/mitavo/analytics/stub/AnalyticsServerStub.java 8642 MinSecondsBetweenForceSync=0
 */
package mitavo.analytics.stub;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class AnalyticsServerStub {
	private final HttpServer m_server;
	private final String[] m_settings;
	private final List<String> m_received = new ArrayList<String>();

	/**
	 * Starts listening on 127.0.0.1.
	 *
	 * @param port the port, or 0 for a free one
	 * @param settings Name=Value pairs sent as SettingsChange in every reply
	 */
	public AnalyticsServerStub(int port, String... settings) throws IOException {
		m_settings = settings;
		m_server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		m_server.createContext("/monitor.ashx", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				Handle(exchange);
			}
		});
		m_server.start();
	}

	public static void main(String[] args) throws IOException {
		AnalyticsServerStub stub = new AnalyticsServerStub(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
		System.out.println("Analytics server stub listening on http://127.0.0.1:" + stub.getPort() + "/");
	}

	public int getPort() {
		return m_server.getAddress().getPort();
	}

	/**
	 * The Monitor documents received so far, oldest first.
	 */
	public List<String> getReceived() {
		synchronized (m_received) {
			return new ArrayList<String>(m_received);
		}
	}

	public void stop() {
		m_server.stop(0);
	}

	private void Handle(HttpExchange exchange) throws IOException {
		byte[] body = ReadAll(exchange.getRequestBody());
		byte[] reply;
		try {
			Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(body)).getDocumentElement();
			if (!"POST".equals(exchange.getRequestMethod()) || !"Monitor".equals(request.getTagName())) {
				throw new IllegalArgumentException("expected a POST of a Monitor document");
			}
			String text = new String(body, StandardCharsets.UTF_8);
			synchronized (m_received) {
				m_received.add(text);
			}
			System.out.println(text);
			reply = Reply(request);
		} catch (Exception e) {
			reply = Failure(e.getMessage());
		}
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, reply.length);
		OutputStream out = exchange.getResponseBody();
		out.write(reply);
		out.close();
	}

	private byte[] Reply(Element request) throws Exception {
		Document reply = NewDocument();
		Element response = reply.createElement("Response");
		reply.appendChild(response);
		response.setAttribute("status", "success");
		response.setAttribute("ver", request.getAttribute("ver"));
		if (request.getElementsByTagName("Cookie").getLength() == 0) {
			Element cookie = reply.createElement("Cookie");
			cookie.setTextContent(UUID.randomUUID().toString());
			response.appendChild(cookie);
		}
		for (int i = 0; i < m_settings.length; i++) {
			String[] setting = m_settings[i].split("=", 2);
			Element change = reply.createElement("SettingsChange");
			change.setAttribute("id", Integer.toString(i + 1));
			change.setAttribute("name", setting[0]);
			change.setAttribute("value", setting.length > 1 ? setting[1] : "");
			response.appendChild(change);
		}
		return ToBytes(reply);
	}

	private static byte[] Failure(String message) throws IOException {
		try {
			Document reply = NewDocument();
			Element response = reply.createElement("Response");
			reply.appendChild(response);
			response.setAttribute("status", "failure");
			response.setAttribute("message", String.valueOf(message));
			return ToBytes(reply);
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Document NewDocument() throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
	}

	private static byte[] ToBytes(Document document) throws Exception {
		StringWriter writer = new StringWriter();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(writer));
		return writer.toString().getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] ReadAll(InputStream stream) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		for (int n; (n = stream.read(chunk)) > 0;) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}
}
