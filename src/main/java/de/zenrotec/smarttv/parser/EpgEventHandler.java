/*
 * Builds EpgEvent objects from SAX callbacks: each child element's end tag copies its cleaned text
 * into a field of the current event, and the end tag of the item element decides whether that
 * event is added to items or chained onto the previous one. With the filter flag on, this chaining
 * keeps one listed event for each consecutive run of the same service name. Any exception inside a
 * callback is logged and swallowed, so parsing continues with the next tag.
 */
package de.zenrotec.smarttv.parser;

import de.zenrotec.smarttv.model.EpgEvent;
import de.zenrotec.smarttv.notifications.NotificationHelper;

import java.util.Date;

/**
 * Сallback handler SAX
 */
public final class EpgEventHandler extends ElementHandler {
    /**
     * Service name of the event being parsed, set when its service name tag ends and compared
     * against lastEvent at the item's end tag.
     */
    private String lastServiceName = "";
    private EpgEvent lastEvent = null;
    private final boolean filterDuplicates;

    public EpgEventHandler(String element, boolean filter) {
        super(element);
        filterDuplicates = filter;
    }

    @Override
    public final void endElement(String namespaceURI, String localName, String qName) {
        try {
            EpgEvent current = (EpgEvent) this.current;
            if (current != null) {
                if ("e2eventid".equals(localName)) {
                    current.eventId = NotificationHelper.stripSpecialChars(text);
                } else if ("e2eventstart".equals(localName)) {
                    String systime = NotificationHelper.stripSpecialChars(text);
                    try {
                        // The start is given in Unix seconds, so it is multiplied by 1000 to get
                        // milliseconds, e.g. 1000 becomes 1000000. A parse failure keeps the
                        // previous startTime.
                        current.startTime = new Date(Long.parseLong(systime) * 1000);
                    } catch (Exception e) {
                    }
                    // Recomputed after both start and duration because either tag may arrive
                    // first.
                    current.updateEndTime();
                } else if ("e2eventduration".equals(localName)) {
                    String duration = NotificationHelper.stripSpecialChars(text);
                    try {
                        current.duration = Integer.parseInt(duration);
                    } catch (Exception e) {
                    }
                    current.updateEndTime();
                } else if ("e2eventcurrenttime".equals(localName)) {
                    current.currentTime = NotificationHelper.stripSpecialChars(text);
                } else if ("e2eventtitle".equals(localName)) {
                    current.title = NotificationHelper.stripSpecialChars(text);
                } else if ("e2eventdescription".equals(localName)) {
                    // When the text repeats the title as a prefix, the prefix is cut, e.g. title
                    // "News" and text "News at 8" give " at 8"; afterwards every "N/A" is removed.
                    String temp = NotificationHelper.stripSpecialChars(text);
                    // Remove duplicate event info
                    if (current.title == null || (temp == null || !temp.startsWith(current.title)))
                        current.description = temp;
                    else
                        current.description = temp.substring(current.title.length());

                    if (current.description != null)
                        current.description = current.description.replace("N/A", "");
                } else if ("e2eventdescriptionextended".equals(localName)) {
                    String tempExt = NotificationHelper.stripSpecialChars(text);
                    // Remove duplicate event info
                    if (current.title == null || (tempExt == null || !tempExt.startsWith(current.title)))
                        current.extendedDescription = tempExt;
                    else
                        current.extendedDescription = tempExt.substring(current.title.length());

                    if (current.extendedDescription != null)
                        current.extendedDescription = current.extendedDescription.replace("N/A", "");

                } else if ("e2eventservicereference".equals(localName)) {
                    current.serviceReference = NotificationHelper.stripSpecialChars(text);
                    // Events whose reference begins with "1:64:" are flagged as markers.
                    current.isMarker = current.serviceReference != null && current.serviceReference.startsWith("1:64:");
                } else if ("e2eventservicename".equals(localName)) {
                    current.serviceName = NotificationHelper.stripSpecialChars(text);
                    this.lastServiceName = NotificationHelper.stripSpecialChars(text);
                }

                // At the item's own end tag, with filtering on and the same service as the last
                // kept event, the event is attached as lastEvent.next instead of being listed.
                // lastEvent is not advanced in that branch, so each later event on the same
                // service replaces that link.
                if (elementName.equals(localName)) {
                    if (filterDuplicates
                            && lastServiceName != null
                            && lastEvent != null
                            && lastServiceName.equals(lastEvent.serviceName)) {
                        lastEvent.next = current;
                    } else {
                        super.endElement(namespaceURI, localName, qName);
                        lastEvent = current;
                    }
                }
            }
        } catch (Exception e) {
            NotificationHelper.log(e.toString());
        }
    }

    protected final void startItem() {
        current = new EpgEvent();
    }
}
