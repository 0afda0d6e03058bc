/*
 * Builds a StandbyStatus for each occurrence of the chosen element and sets inStandby from the
 * cleaned text of e2instandby; the base class then adds the finished object to items.
 */
package de.zenrotec.smarttv.parser;

import de.zenrotec.smarttv.model.StandbyStatus;
import de.zenrotec.smarttv.notifications.NotificationHelper;

/**
 * Парсер SAX для просмотра состояния устройства
 */
public final class StandbyHandler extends ElementHandler {
    public StandbyHandler(String element) {
        super(element);
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        // Before any item has started, current is null, so tags seen then are ignored.
        StandbyStatus current = (StandbyStatus) this.current;
        if (current != null) {
            if ("e2instandby".equals(localName)) {
                current.inStandby = NotificationHelper.stripSpecialChars(text);
            }
        }
        super.endElement(namespaceURI, localName, qName);
    }

    @Override
    protected final void startItem() {
        current = new StandbyStatus();
    }
}
