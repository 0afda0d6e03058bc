/*
 * Fills a SessionInfo with the cleaned text of e2sessionid for each occurrence of the chosen item
 * element, so items ends up holding the parsed session objects.
 */
package de.zenrotec.smarttv.parser;

import de.zenrotec.smarttv.notifications.NotificationHelper;

import org.xml.sax.Attributes;

/**
 * Парсер сеанса
 * Используется для получения идентификатора сеанса
 */
public final class SessionHandler extends ElementHandler {
    public SessionHandler(String element) {
        super(element);
    }

    @Override
    public final void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
        super.startElement(namespaceURI, localName, qName, atts);
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        SessionInfo current = (SessionInfo) this.current;
        if (current != null) {
            if ("e2sessionid".equals(localName)) {
                current.sessionId = NotificationHelper.stripSpecialChars(text);
            }
        }
        // Runs after the field is read, so the item's own end tag adds the finished SessionInfo to
        // items.
        super.endElement(namespaceURI, localName, qName);
    }

    protected final void startItem() {
        current = new SessionInfo();
    }
}
