/*
 * Tests how BwUserProfile validates against a bandwidth ceiling, compares profiles without regard
 * to slot order, and finds the slot covering a minute of the day. The profile helper always sets
 * Monday and Friday, so only names and slots vary between cases. The public slot helper is also
 * used by WintreDataTest.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.TestHome;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.Day;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;

import static org.junit.jupiter.api.Assertions.*;

public class BwUserProfileTest {

    @BeforeAll
    static void home() {
        assertNotNull(TestHome.HOME);
    }

    /**
     * Public and static so other test classes can build slots. Times are HH:mm strings and the
     * bandwidth is a plain int.
     */
    public static BwUserProfileSlot slot(String from, String to, int bandwidth) {
        BwUserProfileSlot slot = new BwUserProfileSlot();
        slot.from = from;
        slot.to = to;
        slot.bandwidth = bandwidth;
        return slot;
    }

    /**
     * The days set is mutable, so a test can clear it to check the no-days case.
     */
    static BwUserProfile profile(String name, BwUserProfileSlot... slots) {
        BwUserProfile profile = new BwUserProfile();
        profile.profileName = name;
        profile.days = new LinkedHashSet<>(Arrays.asList(Day.MONDAY, Day.FRIDAY));
        profile.timeSlots = new LinkedHashSet<>(Arrays.asList(slots));
        return profile;
    }

    @Test
    void validateRefusesEachBrokenPart() {
        // With a ceiling of 50, adjoining slots that share 12:00 pass. Each of these fails on its
        // own: a null name, an empty day set, no slots, slots that overlap from 11:00 to 12:00, a
        // slot bandwidth of 60, and a slot ending before it starts.
        assertTrue(profile("work", slot("09:00", "12:00", 10), slot("12:00", "18:00", 20)).validate(50).isValid);
        assertFalse(profile(null, slot("09:00", "12:00", 10)).validate(50).isValid);
        BwUserProfile noDays = profile("work", slot("09:00", "12:00", 10));
        noDays.days.clear();
        assertFalse(noDays.validate(50).isValid);
        assertFalse(profile("work").validate(50).isValid);
        assertFalse(profile("work", slot("09:00", "12:00", 10), slot("11:00", "13:00", 10)).validate(50).isValid);
        assertFalse(profile("work", slot("09:00", "12:00", 60)).validate(50).isValid);
        assertFalse(profile("work", slot("12:00", "09:00", 10)).validate(50).isValid);
    }

    @Test
    void isSameMatchesEachSlotOnce() {
        BwUserProfile profile = profile("work", slot("09:00", "12:00", 10), slot("12:00", "18:00", 20));
        // Swapping the slot order still matches. A different name, a changed slot bandwidth or a
        // missing slot each breaks sameness.
        assertTrue(profile.isSame(profile("work", slot("12:00", "18:00", 20), slot("09:00", "12:00", 10))));
        assertFalse(profile.isSame(profile("home", slot("09:00", "12:00", 10), slot("12:00", "18:00", 20))));
        assertFalse(profile.isSame(profile("work", slot("09:00", "12:00", 10), slot("12:00", "18:00", 30))));
        assertFalse(profile.isSame(profile("work", slot("09:00", "12:00", 10))));
        // Each slot must match a distinct slot on the other side: two identical 09:00 slots do not
        // match one 09:00 slot plus one 13:00 slot.
        assertFalse(profile("work", slot("09:00", "12:00", 10), slot("09:00", "12:00", 10))
                .isSame(profile("work", slot("09:00", "12:00", 10), slot("13:00", "14:00", 10))));
    }

    @Test
    void getTimeSlotFindsTheSlotCoveringAMinute() {
        BwUserProfileSlot morning = slot("09:00", "12:00", 10);
        BwUserProfile profile = profile("work", morning, slot("12:00", "18:00", 20));
        // Lookup takes minutes from midnight. 540 is 09:00, inside morning. 720 is 12:00, where
        // the afternoon slot starts, so a slot's start is included. 1080 is 18:00, the afternoon
        // slot's end, so the end is excluded and nothing is found.
        assertSame(morning, profile.getTimeSlot(9 * 60).get());
        assertEquals(20, profile.getTimeSlot(12 * 60).get().bandwidth);
        assertFalse(profile.getTimeSlot(18 * 60).isPresent());
    }
}
