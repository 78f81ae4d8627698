/*
 * Pins how ApplyFailedReason turns an exception into short text, and how the status enums map
 * numeric ids back to their constants.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class LoggerCodesTest {

    @Test
    void applyFailedReasonKeepsTheMessageAndTheFirstModuleFrame() {
        String text = new ApplyFailedReason(new IllegalStateException("boom")).getText();
        // The text is the message, then "==", then the throwing frame's simple class name and
        // method joined by a dot, then "#" and more.
        assertTrue(text.startsWith("boom==LoggerCodesTest.applyFailedReasonKeepsTheMessageAndTheFirstModuleFrame#"), text);
        String cut = new ApplyFailedReason(new Exception("x".repeat(300))).getText();
        // A 300-character message is cut so that the whole text stays within 192 characters.
        assertTrue(cut.length() <= 192, cut);
        // With a null message the text starts straight with the separator.
        assertEquals("==", new ApplyFailedReason(new RuntimeException()).getText().substring(0, 2));
    }

    @Test
    void convertFindsTheIdAndRefusesAnUnknownOne() {
        assertEquals(ApplyStatus.SUCCESSFULLY_APPLIED, ApplyStatus.convert(1));
        assertTrue(ApplyStatus.convert(-3).isError());
        // For an id that no constant has, convert throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> ApplyStatus.convert(42));
        assertEquals(WebserverTrackingStatus.APPLIED_THROTTLING_BUT_UNABLE_TO_RESTART, WebserverTrackingStatus.convert(-6));
        assertFalse(WebserverTrackingStatus.convert(2).isError());
        assertThrows(IllegalArgumentException.class, () -> WebserverTrackingStatus.convert(0));
    }
}
