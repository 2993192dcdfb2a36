package mitavo.analytics.monitor;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes an XML document as UTF-8 to a stream.
 */
class XmlWriter {
	private static final String Encoding = "UTF-8";
	private final XMLStreamWriter m_writer;

	XmlWriter(OutputStream stream) throws IOException {
		try {
			m_writer = XMLOutputFactory.newInstance().createXMLStreamWriter(stream, Encoding);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	void writeStartDocument() throws IOException {
		try {
			m_writer.writeStartDocument(Encoding, "1.0");
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	void writeStartElement(String name) throws IOException {
		try {
			m_writer.writeStartElement(name);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Adds an attribute to the element just started. Failures are unchecked, since callers add
	 * attributes outside any try.
	 */
	void writeAttribute(String name, String value) {
		try {
			m_writer.writeAttribute(name, value);
		} catch (XMLStreamException e) {
			throw new IllegalStateException(e);
		}
	}

	void writeText(String text) throws IOException {
		try {
			m_writer.writeCharacters(text);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Ends the innermost open element.
	 */
	void writeEndElement() throws IOException {
		try {
			m_writer.writeEndElement();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	/**
	 * Ends the document and flushes it to the stream, which stays open.
	 */
	void close() throws IOException {
		try {
			m_writer.writeEndDocument();
			m_writer.flush();
			m_writer.close();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}
}
