/*
 * Holds a named bandwidth schedule: a set of days and a set of time slots, plus profile and
 * configuration ids that JSON never carries. validate checks the name, days and slots in that
 * order, rejects overlapping slots, then lets each slot check itself against the outgoing
 * bandwidth. isSame compares two profiles and pairs their slots one to one, and getTimeSlot(int)
 * finds the slot that covers a time.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public class BwUserProfile {

    public String profileName;

    @JsonDeserialize(as = LinkedHashSet.class)
    public Set<Day> days;

    @JsonDeserialize(as = LinkedHashSet.class)
    public Set<BwUserProfileSlot> timeSlots;

    /**
     * Set only by a constructor; it is -1 when the no-argument constructor is used, as for a
     * profile built from JSON.
     */
    @JsonIgnore
    private final long profileId;

    @JsonIgnore
    public long configurationId;

    public BwUserProfile(final long profileId, final long configurationId) {
        this.profileId = profileId;
        this.configurationId = configurationId;
    }

    public BwUserProfile () {
        this.profileId = -1;
        this.configurationId = -1;
    }

    @JsonIgnore
    public ValidationResponse validate (final int outgoingBandwidth) {
        final EventLogger eventlogger = WintreInstances.AppServerInstance.getEventLogger();
        if (this.profileName == null) {
            return eventlogger.api.validation.PROFILE_NAME_IS_MANDATORY();
        }
        if (this.days == null || this.days.isEmpty()) {
            return eventlogger.api.validation.EMPTY_DAYS_IN_PROFILE(this.profileName);
        }
        if (this.timeSlots == null || this.timeSlots.isEmpty()) {
            return eventlogger.api.validation.EMPTY_TIME_IN_PROFILE(this.profileName);
        }
        if (BwUserProfile.isSlotsOverlaps(this.timeSlots)) {
            return eventlogger.api.validation.SLOTS_OVERLAP(this.profileName);
        }
        for (final BwUserProfileSlot slot : this.timeSlots) {
            final ValidationResponse response = slot.validate(outgoingBandwidth, this.profileName);
            if (!response.isValid) {
                return response;
            }
        }
        return ValidationResponse.VALID();
    }

    @JsonIgnore
    private static boolean isSlotsOverlaps (final Set<BwUserProfileSlot> slots) {
        // Compares every ordered pair and uses identity to skip a slot against itself, so three
        // slots cost six isOverlap calls.
        for (final BwUserProfileSlot curSlot : slots) {
            for (final BwUserProfileSlot otherSlot : slots) {
                if (curSlot != otherSlot && curSlot.isOverlap(otherSlot)) {
                    return true;
                }
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isSame (final BwUserProfile bwUserProfile) {
        final EventLogger eventlogger = WintreInstances.AppServerInstance.getEventLogger();
        if (!Objects.equals(this.profileName, bwUserProfile.profileName)) {
            eventlogger.api.validation.PROFILE_NAME_NOT_SAME(this.profileName, bwUserProfile.profileName);
            return false;
        }
        if (this.days.size() != bwUserProfile.days.size() || !this.days.containsAll(bwUserProfile.days)) {
            eventlogger.api.validation.DAYS_SIZE_NOT_SAME();
            return false;
        }
        // A different slot count returns false without a log entry.
        if (this.timeSlots.size() != bwUserProfile.timeSlots.size()) {
            return false;
        }
        // each slot must match a distinct slot of the other profile
        StrictSet<BwUserProfileSlot> alreadyMatchedSlots = new StrictSet<>();
        for (final BwUserProfileSlot timeSlot : this.timeSlots) {
            // The lookup always yields the first equal slot of the other profile. If two slots
            // here match the same first slot, the second one fails as already matched.
            final Optional<BwUserProfileSlot> optMatchedSlot = bwUserProfile.getTimeSlot(timeSlot);
            if (!optMatchedSlot.isPresent()) {
                eventlogger.api.validation.UNABLE_TO_MATCH_SLOT(timeSlot);
                return false;
            }
            else if (alreadyMatchedSlots.contains(optMatchedSlot.get())) {
                eventlogger.api.validation.ALREADY_MATCHED_SLOT(timeSlot);
                return false;
            }
            alreadyMatchedSlots.add(optMatchedSlot.get());
        }
        return true;
    }

    @JsonIgnore
    private Optional<BwUserProfileSlot> getTimeSlot (final BwUserProfileSlot bwUserProfileSlot) {
        // Uses the first match in set order, which is input order for a profile read from JSON.
        return this.timeSlots.stream().filter(s -> s.isSame(bwUserProfileSlot)).findFirst();
    }

    @JsonIgnore
    public Optional<BwUserProfileSlot> getTimeSlot (final int time) {
        // Returns an empty Optional when no slot contains the time.
        return this.timeSlots.stream().filter(s -> s.isWithin(time)).findAny();
    }
}
