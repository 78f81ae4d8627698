package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.faultbridge;

import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.util.Optional;
import java.util.function.Function;

/**
 * Support overrides ("fault bridge"), read from wintre_fault_bridge.conf beside wintre_settings.conf.
 * No file means no override. The values are cached until reload().
 */
public class FaultBridgeFetcher {

    private static FaultBridge cache = null;

    public static synchronized FaultBridge get() {
        if (cache == null) {
            cache = read();
        }
        return cache;
    }

    /**
     * Drops the cache, so the next get() reads the file again.
     */
    public static synchronized void reload() {
        cache = null;
    }

    private static FaultBridge read() {
        FaultBridge bridge = new FaultBridge();
        FileX file = FolderX.SERVER_HOME().cd("conf").cd("DeviceManagementOnpremise").cd("Wintre").file("wintre_fault_bridge.conf");
        if (!file.exists()) {
            return bridge;
        }
        try {
            Properties p = file.readAsProperties().map(new Properties());
            bridge.noTraceForWintre = parse(p.noTraceForWintre, Boolean::valueOf);
            bridge.disableDSLimiting = parse(p.disableDSLimiting, Boolean::valueOf);
            bridge.forceDirectAgentConnCount = parse(p.forceDirectAgentConnCount, DontLimitable::positiveInteger);
            bridge.forceDSConnCount = parse(p.forceDSConnCount, DontLimitable::positiveInteger);
            bridge.forceDSBandwidth = parse(p.forceDSBandwidth, DontLimitable::percentage);
            return bridge;
        } catch (Exception ex) {
            // An unreadable file overrides nothing.
            WintreInstances.AppServerInstance.getLogger().exception("Unable to read the fault bridge file " + file, ex);
            return new FaultBridge();
        }
    }

    private static <T> Optional<T> parse(String value, Function<String, T> parser) {
        return value == null || value.trim().isEmpty() ? Optional.empty() : Optional.of(parser.apply(value.trim()));
    }

    /**
     * The overrides. An empty Optional leaves the calculated value in force.
     */
    public static class FaultBridge {
        /** true: Wintre is not started, and a reinitialize shuts it down fully. */
        public Optional<Boolean> noTraceForWintre = Optional.empty();
        public Optional<DontLimitable<Positive<Integer>>> forceDirectAgentConnCount = Optional.empty();
        public Optional<DontLimitable<Positive<Integer>>> forceDSConnCount = Optional.empty();
        /** true: the DS share is not limited and the DS list is empty. */
        public Optional<Boolean> disableDSLimiting = Optional.empty();
        public Optional<DontLimitable<Percentage_0_100>> forceDSBandwidth = Optional.empty();
    }

    /**
     * The file's properties, keyed by these field names.
     */
    public static class Properties {
        public String noTraceForWintre;
        public String forceDirectAgentConnCount;
        public String forceDSConnCount;
        public String disableDSLimiting;
        public String forceDSBandwidth;
    }
}
