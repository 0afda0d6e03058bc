/*
 * Holds one programme guide event filled in by the SAX parser; next can chain a following event on
 * the same service, and updateEndTime derives endTime from startTime and duration.
 */
package de.zenrotec.smarttv.model;

import java.util.Date;

public final class EpgEvent {
    public Date startTime;

    public int duration = 0;
    private Date endTime;

    public String currentTime;

    public String title;
    public String description;

    public String extendedDescription;

    private String extraInfo = "";
    public EpgEvent next;
    public String eventId;
    private String parentalRating = "0";
    private String recordingStatus = "0";
    private String repeatType = "3";
    private String recordingFlags = "0";
    private String aspectRatio = "0";
    public String serviceReference;
    private boolean hasTimer = false;
    private boolean isRecording = false;
    public boolean isMarker = false;
    private boolean isProtected = false;
    private boolean isSubtitled = false;
    private boolean isHd = false;
    private boolean isNew = false;
    private boolean isRepeat = false;
    public String serviceName;
    private Date reminderTime = null;
    /**
     * Must run again whenever startTime or duration changes. The division truncates, e.g. 5430
     * seconds gives 90 minutes. A null start or negative duration leaves endTime unchanged.
     */
    public void updateEndTime() {
        if (startTime != null && duration >= 0) {
            // duration is given in seconds, the end time is computed in minutes
            endTime = org.apache.commons.lang3.time.DateUtils.addMinutes(startTime, ((duration) / 60));
        }
    }

}
