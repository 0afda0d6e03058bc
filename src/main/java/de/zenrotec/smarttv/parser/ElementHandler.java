/*
 * Base SAX content handler that collects one object into items for each occurrence of a chosen
 * element name. startElement clears text and, on the chosen element, has the subclass create
 * current through startItem; characters appends to text; endElement adds current to items.
 * Subclasses read text in their own endElement before calling super.
 */
package de.zenrotec.smarttv.parser;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;

public abstract class ElementHandler implements ContentHandler {

	final String elementName;
	String text;

	public final ArrayList<Object> items = new ArrayList<Object>();
	Object current;

	public ElementHandler(String element) {
		elementName = element;
	}

	public void characters(char[] ch, int start, int length) {
		// A single text node can arrive in several chunks, so each chunk is appended rather than
		// assigned.
		text += new String(ch, start, length);
	};

	public void endElement(String namespaceURI, String localName, String qName) {
		if (elementName.equals(localName)) {
			if (current != null)
				items.add(current);
		}
	};

	public void setDocumentLocator(Locator locator) {
	};

	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) {
		text = "";
		if (elementName.equals(localName)) {
			startItem();
		}
	};

	protected abstract void startItem();

	public void endDocument() {
	};

	public void endPrefixMapping(String prefix) {
	};

	public void ignorableWhitespace(char[] ch, int start, int length) {
	};

	public void processingInstruction(String target, String data) {
	};

	public void skippedEntity(String name) {
	};

	public void startDocument() {
	};

	public void startPrefixMapping(String prefix, String uri) {
	};
}
