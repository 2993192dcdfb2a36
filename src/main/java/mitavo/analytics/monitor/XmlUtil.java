package mitavo.analytics.monitor;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes elements from name/value pairs and reads element text.
 */
class XmlUtil {
	private XmlUtil() {
	}

	static XmlWriter CreateXmlWriter(OutputStream stream) throws IOException {
		return new XmlWriter(stream);
	}

	/**
	 * Starts an element and leaves it open. The values are attribute name/value pairs; a pair
	 * whose value is null is left out, and an odd last value is the element's text (none when
	 * null).
	 */
	static void WriteStartElement(XmlWriter writer, String name, String... values) throws IOException {
		writer.writeStartElement(name);
		int i = 0;
		for (; i + 1 < values.length; i += 2) {
			if (values[i + 1] != null) {
				writer.writeAttribute(values[i], values[i + 1]);
			}
		}
		if (i < values.length && values[i] != null) {
			writer.writeText(values[i]);
		}
	}

	/**
	 * The same as WriteStartElement, then ends the element.
	 */
	static void WriteFullElement(XmlWriter writer, String name, String... values) throws IOException {
		WriteStartElement(writer, name, values);
		writer.writeEndElement();
	}

	/**
	 * The element's own text and CDATA joined, without the text of its child elements; null when
	 * it has none.
	 */
	static String ReadElementText(Element element) {
		StringBuilder sb = null;
		for (Node child = element.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
				sb = sb == null ? new StringBuilder() : sb;
				sb.append(child.getNodeValue());
			}
		}
		return sb == null ? null : sb.toString();
	}
}
