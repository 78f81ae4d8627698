package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A time slot of a profile: the bandwidth in Mbps from one time of day ("HH:mm", inclusive) to
 * another (exclusive; "24:00" is the end of the day). The table keeps the times as minutes of day.
 * Equality stays identity: a profile may hold two equal slots until it is validated.
 */
public class BwUserProfileSlot {

    public static final int MINUTES_IN_DAY = 24 * 60;
    private static final Pattern TIME = Pattern.compile("(\\d{1,2}):(\\d{2})");

    public String from;

    public String to;

    public int bandwidth;

    @JsonIgnore
    private final long slotId;

    @JsonIgnore
    public long profileId;

    public BwUserProfileSlot(final long slotId, final long profileId) {
        this.slotId = slotId;
        this.profileId = profileId;
    }

    /**
     * Both ids are -1 here.
     */
    public BwUserProfileSlot() {
        this(-1, -1);
    }

    @JsonIgnore
    public long getSlotId() {
        return slotId;
    }

    /**
     * 570 gives "09:30" and 1440 gives "24:00".
     */
    public static String minuteToTime(final int minuteOfDay) {
        return String.format("%02d:%02d", minuteOfDay / 60, minuteOfDay % 60);
    }

    /**
     * The minute of day of "HH:mm" from 00:00 to 24:00, or -1 when the time is missing or invalid.
     */
    public static int timeToMinute(final String time) {
        final Matcher matcher = time == null ? null : TIME.matcher(time.trim());
        if (matcher == null || !matcher.matches()) {
            return -1;
        }
        final int hour = Integer.parseInt(matcher.group(1));
        final int minute = Integer.parseInt(matcher.group(2));
        final int minuteOfDay = hour * 60 + minute;
        return (minute < 60 && minuteOfDay <= MINUTES_IN_DAY) ? minuteOfDay : -1;
    }

    /**
     * -1 when from is missing or invalid.
     */
    public int fromTimeInMinute() {
        return timeToMinute(from);
    }

    /**
     * -1 when to is missing or invalid.
     */
    public int toTimeInMinute() {
        return timeToMinute(to);
    }

    private boolean hasValidTimes() {
        final int start = fromTimeInMinute();
        return start >= 0 && start < toTimeInMinute();
    }

    /**
     * Whether the minute of day lies in [from, to).
     */
    @JsonIgnore
    public boolean isWithin(final int minuteOfDay) {
        return hasValidTimes() && fromTimeInMinute() <= minuteOfDay && minuteOfDay < toTimeInMinute();
    }

    /**
     * Whether the two slots share a minute; a slot with invalid times overlaps nothing (validate
     * reports it).
     */
    @JsonIgnore
    public boolean isOverlap(final BwUserProfileSlot other) {
        return hasValidTimes() && other.hasValidTimes()
                && fromTimeInMinute() < other.toTimeInMinute() && other.fromTimeInMinute() < toTimeInMinute();
    }

    /**
     * Same times and bandwidth; the ids are ignored.
     */
    @JsonIgnore
    public boolean isSame(final BwUserProfileSlot other) {
        return fromTimeInMinute() == other.fromTimeInMinute() && toTimeInMinute() == other.toTimeInMinute()
                && bandwidth == other.bandwidth;
    }

    /**
     * Valid times with from before to, a bandwidth above 0 and, when the outgoing bandwidth is known
     * (above 0), not above it.
     */
    @JsonIgnore
    public ValidationResponse validate(final int outgoingBandwidth, final String profileName) {
        final EventLogger eventlogger = WintreInstances.AppServerInstance.getEventLogger();
        if (fromTimeInMinute() < 0 || toTimeInMinute() < 0) {
            return eventlogger.api.validation.INVALID_SLOT_TIME(profileName, this);
        }
        if (!hasValidTimes()) {
            return eventlogger.api.validation.SLOT_START_NOT_BEFORE_END(profileName, this);
        }
        if (bandwidth <= 0) {
            return eventlogger.api.validation.INVALID_SLOT_BANDWIDTH(profileName, this);
        }
        if (outgoingBandwidth > 0 && bandwidth > outgoingBandwidth) {
            return eventlogger.api.validation.SLOT_BANDWIDTH_EXCEEDS_OUTGOING(profileName, this, outgoingBandwidth);
        }
        return ValidationResponse.VALID();
    }

    @Override
    public String toString() {
        return from + "-" + to + " " + bandwidth + " Mbps";
    }
}
