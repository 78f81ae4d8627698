/*
 * Checks how BwThrottlingService.getCompleteDetail assembles the stored bandwidth configuration,
 * its user profiles, and the notification setting. Its two boolean arguments control whether
 * current bandwidth figures and warnings are included. The database is reset before each test, so
 * every test starts with nothing saved.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.TestHome;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetail;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwUserProfileSlot;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.UnexpectedDBDataException;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class BwThrottlingServiceTest {

    @BeforeEach
    void database() {
        TestHome.freshDatabase();
    }

    @Test
    void defaultDetailWhenNothingIsSaved() throws Exception {
        EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
        int minimum = WintreData.ValidationValues.get(event).minimumBandwidth;
        // Raising the stored minimum by 24 makes the returned minimumRequiredBandwidth
        // distinguishable from any default, which proves it is read from the validation values;
        // finally puts the old value back.
        WintreData.ValidationValues.updateMinimumBandwidth(event, minimum + 24);
        try {
            CompleteDetail detail = BwThrottlingService.getCompleteDetail(true, true);
            assertTrue(detail.isDefault());
            assertFalse(detail.bandwidthConfiguration.isBandwidthControlEnabled);
            assertFalse(detail.notification.isEnabled);
            assertEquals(minimum + 24, detail.currentBandwidth.minimumRequiredBandwidth);
            assertNotNull(detail.warnings);
        } finally {
            WintreData.ValidationValues.updateMinimumBandwidth(event, minimum);
        }
        // With both flags false, currentBandwidth and warnings are left null instead of being
        // computed.
        CompleteDetail bare = BwThrottlingService.getCompleteDetail(false, false);
        assertNull(bare.currentBandwidth);
        assertNull(bare.warnings);
    }

    @Test
    void savedConfigurationWithItsProfiles() throws Exception {
        BwConfiguration conf = BwConfiguration.disabled();
        conf.isBandwidthControlEnabled = true;
        conf.allocationType = AllocationType.TIME_SLOTS;
        conf.outgoingBandwidth = 100;
        long id = WintreData.Configuration.add(conf).configurationId;
        // A TIME_SLOTS configuration saved without any user profile is treated as inconsistent
        // data and must throw.
        assertThrows(UnexpectedDBDataException.class, () -> BwThrottlingService.getCompleteDetail(false, false));

        // The profile is bound to the configuration id that the insert returned.
        BwUserProfile profile = new BwUserProfile(-1, id);
        profile.profileName = "work";
        profile.days = Set.of(Day.MONDAY, Day.FRIDAY);
        BwUserProfileSlot slot = new BwUserProfileSlot();
        slot.from = "09:00";
        slot.to = "17:30";
        slot.bandwidth = 50;
        profile.timeSlots = Set.of(slot);
        WintreData.UserProfile.add(profile);

        CompleteDetail detail = BwThrottlingService.getCompleteDetail(false, false);
        assertFalse(detail.isDefault());
        assertFalse(detail.notification.isEnabled);
        assertEquals(id, detail.bandwidthConfiguration.configurationId);
        assertEquals(100, detail.bandwidthConfiguration.outgoingBandwidth);
        BwUserProfile read = detail.bandwidthConfiguration.userProfiles.iterator().next();
        assertEquals(1, detail.bandwidthConfiguration.userProfiles.size());
        assertEquals("work", read.profileName);
        assertEquals(profile.days, read.days);
        BwUserProfileSlot readSlot = read.timeSlots.iterator().next();
        assertEquals(1, read.timeSlots.size());
        // The slot is compared with isSame, which checks the field values; the read-back slot is a
        // new object, so identity would not match.
        assertTrue(readSlot.isSame(slot));
    }
}
