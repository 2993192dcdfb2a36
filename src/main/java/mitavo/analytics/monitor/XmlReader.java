package mitavo.analytics.monitor;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * A parsed XML document queried by XPath. Paths are evaluated on the given context node, or on
 * the document when none is given.
 */
class XmlReader {
	private final Document m_document;
	private final XPath m_xpath = XPathFactory.newInstance().newXPath();

	XmlReader(InputStream stream) throws ParserConfigurationException, SAXException, IOException {
		m_document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
	}

	Node GetNode(String xpath) throws XPathExpressionException {
		return GetNode(xpath, m_document);
	}

	/**
	 * The first matching node, or null.
	 */
	Node GetNode(String xpath, Node context) throws XPathExpressionException {
		return (Node) m_xpath.evaluate(xpath, context, XPathConstants.NODE);
	}

	/**
	 * The first matching element, or null.
	 */
	Element GetElement(String xpath) throws XPathExpressionException {
		Node node = GetNode(xpath);
		return node instanceof Element ? (Element) node : null;
	}

	NodeList GetNodeSet(String xpath) throws XPathExpressionException {
		return GetNodeSet(xpath, m_document);
	}

	NodeList GetNodeSet(String xpath, Node context) throws XPathExpressionException {
		return (NodeList) m_xpath.evaluate(xpath, context, XPathConstants.NODESET);
	}
}
