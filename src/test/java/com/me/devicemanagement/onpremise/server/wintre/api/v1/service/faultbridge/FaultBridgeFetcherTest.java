/*
 * Checks that the fault-bridge override file is read only when FaultBridgeFetcher.reload runs, and
 * that its values reach the limits WintreRequiredValues reports. Other tests share the file, so
 * the finally block deletes it and reloads to leave no overrides behind.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.TestHome;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.WintreRequiredValues;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

class FaultBridgeFetcherTest {
    static final WintreRequiredValues HOST = WintreRequiredValues.DC_INSTANCE();
    static final Path FILE = TestHome.file("conf/DeviceManagementOnpremise/Wintre/wintre_fault_bridge.conf");

    /**
     * Replaces the whole file, dropping earlier keys, and reloads at once so the next get() sees
     * the new values.
     */
    static void bridge(String text) throws Exception {
        Files.writeString(FILE, text);
        FaultBridgeFetcher.reload();
    }

    @Test
    void overridesAreReadFromTheFileUntilReloadAndReachTheRequiredValues() throws Exception {
        try {
            FaultBridgeFetcher.reload();
            assertFalse(FaultBridgeFetcher.get().forceDirectAgentConnCount.isPresent());
            Files.writeString(FILE, "forceDirectAgentConnCount=7\nforceDSBandwidth=30\n");
            // Writing the file alone changes nothing, because get() serves the copy loaded at the
            // last reload.
            assertFalse(FaultBridgeFetcher.get().forceDirectAgentConnCount.isPresent());
            FaultBridgeFetcher.reload();
            assertEquals(7, HOST.getMaxDirectAgentConnectionCount().getValue().get());
            assertEquals(30.0, HOST.getDSGroupBandwidth().getValue().get().doubleValue());

            bridge("disableDSLimiting=true\nforceDSBandwidth=30\n");
            // disableDSLimiting wins over forceDSBandwidth: the bandwidth reports no limit even
            // though 30 is still set.
            assertTrue(HOST.getDSGroupBandwidth().isDontLimit());

            // The unparseable count leaves noTraceForWintre unset as well, so the test expects one
            // bad value to drop the other keys in the file.
            bridge("noTraceForWintre=true\nforceDSConnCount=many\n");
            assertFalse(FaultBridgeFetcher.get().noTraceForWintre.isPresent());
        } finally {
            Files.deleteIfExists(FILE);
            FaultBridgeFetcher.reload();
        }
    }
}
