/*
 * Holds a bandwidth notification setting: an enabled flag plus sets of e-mail recipients and
 * mobile notification ids. Jackson fills both sets as LinkedHashSet and leaves null sets out of
 * its output. The comma-separated accessors turn each set into one string and back. validate
 * checks that the flag and the recipients agree, and isSame compares two settings and logs the
 * first difference it finds.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.me.devicemanagement.framework.utility.anno.NotNull;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;

public class BwNotification {

    /**
     * When true, validate needs at least one recipient; when false, it rejects any recipient.
     */
    public boolean isEnabled;

    /**
     * A LinkedHashSet keeps recipients in input order and drops duplicates; a null set is omitted
     * when serialised.
     */
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonDeserialize(as = LinkedHashSet.class)
    public Set<String> emailIds;

    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonDeserialize(as = LinkedHashSet.class)
    public Set<Long> mobileNotificationIds;

    /**
     * Kept out of JSON both ways and starts false on every new instance.
     */
    @JsonIgnore
    public boolean isLowBandwidthAlertSent = false;

    @JsonIgnore
    public String getCommaSeparatedEmailIds () {
        // Joins in set order, so {"a@x","b@y"} gives "a@x,b@y"; an empty set gives "" and null
        // stays null.
        return emailIds == null ? null : String.join(",", emailIds);
    }

    @JsonIgnore
    public void setCommaSeparatedEmailIds (final String emailIds) {
        // Null or "" gives a null set, not an empty one, so an empty set read back through the
        // getter ("") comes back as null; "a,a" collapses to one entry.
        this.emailIds = (emailIds != null && !emailIds.isEmpty()) ? Arrays.stream(emailIds.split(",")).collect(Collectors.toCollection(LinkedHashSet::new)) : null;
    }

    @JsonIgnore
    public String getCommaSeparatedMobileNotificationIds () {
        // Each Long becomes its decimal text, so {5,12} gives "5,12".
        return mobileNotificationIds == null ? null : mobileNotificationIds.stream().map(id -> id + "").collect(Collectors.joining(","));
    }

    @JsonIgnore
    public void setCommaSeparatedMobileNotificationIds (final String mobileNotificationIds) {
        // Every piece goes through Long.parseLong, so a non-numeric piece throws
        // NumberFormatException and the field keeps its old value.
        this.mobileNotificationIds = (mobileNotificationIds != null && !mobileNotificationIds.isEmpty()) ? Arrays.stream(mobileNotificationIds.split(",")).map(Long::parseLong).collect(Collectors.toCollection(LinkedHashSet::new)) : null;
    }

    /**
     * Both sets stay null, so the result passes validate.
     */
    public static BwNotification disabled () {
        BwNotification bwNotification = new BwNotification();
        bwNotification.isEnabled = false;
        return bwNotification;
    }

    @JsonIgnore
    public ValidationResponse validate () {
        // Returns the first failing response; a null set and an empty set count the same.
        final EventLogger eventlogger = WintreInstances.AppServerInstance.getEventLogger();
        if (this.isEnabled) {
            // enabled notifications need at least one e-mail or mobile recipient
            if ((this.emailIds == null || this.emailIds.isEmpty()) && (this.mobileNotificationIds == null || this.mobileNotificationIds.isEmpty())) {
                return eventlogger.api.validation.ATLEAST_1_NOTIFICATION_SHOULD_BE_PRESENT();
            }
        } else {
            // E-mails are checked before mobile ids, so when both are present only the e-mail
            // error is returned.
            if (this.emailIds != null && !this.emailIds.isEmpty()) {
                return eventlogger.api.validation.EMAIL_IDS_SHOULD_NOT_PRESENT_IF_NOTIFICATION_DISABLED();
            }
            if (this.mobileNotificationIds != null && !this.mobileNotificationIds.isEmpty()) {
                return eventlogger.api.validation.MOBILE_NOTTIFICATION_IDS_SHOULD_NOT_PRESENT_IF_NOTIFICATION_DISABLED();
            }
        }
        return ValidationResponse.VALID();
    }

    @JsonIgnore
    public boolean isSame(@NotNull final BwNotification bwNotification) {
        final EventLogger eventlogger = WintreInstances.AppServerInstance.getEventLogger();
        if (this.isEnabled != bwNotification.isEnabled) {
            // Only this side's state is passed to the logger.
            eventlogger.api.validation.NOTIFICATION_IN_DIFFERENT_STATE(this.isEnabled);
            return false;
        }
        final int curEmailLength = this.emailIds == null ? 0 : this.emailIds.size();
        final int oldEmailLength = bwNotification.emailIds == null ? 0 : bwNotification.emailIds.size();
        if (curEmailLength != oldEmailLength) {
            eventlogger.api.validation.CURRENT_AND_OLD_EMAIL_COUNT_NOT_MATCH(curEmailLength, oldEmailLength);
            return false;
        }
        // The sizes are already equal, so containment in one direction means the sets are equal:
        // {a,b} against {b,a} passes.
        if (!Objectz.getOrDefault(this.emailIds, new HashSet<>())
                .containsAll(Objectz.getOrDefault(bwNotification.emailIds, new HashSet<>()))) {
            eventlogger.api.validation.CURRENT_AND_OLD_EMAIL_LIST_NOT_MATCH();
            return false;
        }
        final int curMobLength = this.mobileNotificationIds == null ? 0 : this.mobileNotificationIds.size();
        final int oldMobLength = bwNotification.mobileNotificationIds == null ? 0 : bwNotification.mobileNotificationIds.size();
        if (curMobLength != oldMobLength) {
            eventlogger.api.validation.CURRENT_AND_OLD_MOB_COUNT_NOT_MATCH(curMobLength, oldMobLength);
            return false;
        }
        if (!Objectz.getOrDefault(this.mobileNotificationIds, new HashSet<>())
                .containsAll(Objectz.getOrDefault(bwNotification.mobileNotificationIds, new HashSet<>()))) {
            eventlogger.api.validation.CURRENT_AND_OLD_MOB_LIST_NOT_MATCH();
            return false;
        }
        return true;
    }

}
