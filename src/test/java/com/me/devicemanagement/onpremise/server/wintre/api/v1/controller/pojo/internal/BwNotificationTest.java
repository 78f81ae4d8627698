/*
 * Tests how BwNotification validates, compares and converts its comma-separated recipients. Each
 * case is built through the notification helper, which uses the string setters, so every test also
 * runs the parsing. Reading TestHome first runs its static setup of the temp home and the database
 * property.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.TestHome;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class BwNotificationTest {

    /**
     * Reading TestHome.HOME forces the TestHome static initializer to run before any test here.
     */
    @BeforeAll
    static void home() {
        assertNotNull(TestHome.HOME);
    }

    /**
     * Recipients go through the comma-separated setters rather than the sets, so null and empty
     * strings are exercised the same way the UI sends them.
     */
    private static BwNotification notification(boolean enabled, String emails, String mobiles) {
        BwNotification notification = new BwNotification();
        notification.isEnabled = enabled;
        notification.setCommaSeparatedEmailIds(emails);
        notification.setCommaSeparatedMobileNotificationIds(mobiles);
        return notification;
    }

    @Test
    void validateRefusesEnabledWithoutRecipientsAndDisabledWithRecipients() {
        // An enabled notification with no recipients fails and carries a message. A disabled one
        // that still has an email or a mobile id also fails. One mobile id alone is enough when
        // enabled.
        ValidationResponse noRecipient = notification(true, null, null).validate();
        assertFalse(noRecipient.isValid);
        assertNotNull(noRecipient.message);
        assertFalse(notification(false, "a@x.com", null).validate().isValid);
        assertFalse(notification(false, null, "7").validate().isValid);
        assertTrue(notification(true, null, "7").validate().isValid);
        assertTrue(BwNotification.disabled().validate().isValid);
    }

    @Test
    void isSameComparesStateAndBothRecipientSets() {
        // Recipients are compared as sets, so order does not matter. A different state, email or
        // mobile id each breaks sameness.
        assertTrue(notification(true, "a@x.com,b@x.com", "1,2").isSame(notification(true, "b@x.com,a@x.com", "2,1")));
        assertFalse(notification(true, "a@x.com", null).isSame(notification(false, null, null)));
        assertFalse(notification(true, "a@x.com", null).isSame(notification(true, "c@x.com", null)));
        assertFalse(notification(true, "a@x.com", "1").isSame(notification(true, "a@x.com", "1,2")));
        assertFalse(notification(true, "a@x.com", "1").isSame(notification(true, "a@x.com", "3")));
    }

    @Test
    void commaSeparatedIdsConvertBothWays() {
        // Duplicates collapse while the first-seen order is kept: "a,b,a" becomes a, b and "3,1,3"
        // becomes 3, 1, which the getters join back.
        BwNotification notification = notification(true, "a,b,a", "3,1,3");
        assertEquals(new LinkedHashSet<>(Arrays.asList("a", "b")), notification.emailIds);
        assertEquals(Set.of(3L, 1L), notification.mobileNotificationIds);
        assertEquals("a,b", notification.getCommaSeparatedEmailIds());
        assertEquals("3,1", notification.getCommaSeparatedMobileNotificationIds());
        // An empty string leaves the set null, not empty.
        assertNull(notification(true, "", "").emailIds);
        // Mobile ids are parsed as longs without trimming, so " 2" throws NumberFormatException.
        assertThrows(NumberFormatException.class, () -> notification.setCommaSeparatedMobileNotificationIds("1, 2"));
    }
}
