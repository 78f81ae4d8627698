/*
 * backupConf has to run before apply or restoreConf, because both of them read the backup copies
 * and never the live confs. Each apply call builds a fresh NgxConfMaps and a Keys over it,
 * collects the http-level lines and one directive set per request group, and then hands them to
 * write. write renders every file in memory and checks every marker before it writes any file, and
 * each file is replaced atomically through a temp file. Any failure inside apply is logged and
 * turned into false.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.collections.Pair;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.collections.map.AutoKeyMap;
import com.me.devicemanagement.framework.utility.collections.map.AutoStrictMap;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.string.StringBuilderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.map.NginxMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.BandwidthZone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.RequestGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers.NgxMarkers;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreZone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Bandwidth;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Writes the allocated zones into the nginx conf files: maps and zone declarations after the http
 * marker, limit directives after each request group's location marker, each inside a generated
 * BEGIN/END block. The text is always rebuilt from the pristine backup taken by backupConf().
 */
public class NgxConfModifier {

    /**
     * The key or value "" is given to agents that a map does not list; the skip handling also uses
     * it for requests whose agent key is empty.
     */
    private static final NgxString EMPTY = new NgxString("");
    private static final String INDENT = "    ";

    /**
     * Index i pairs each conf with the backup file "i_<name>", so two confs with the same file
     * name cannot collide; the array order has to stay the same between backup, restore and write.
     */
    private final FileX[] webserverConfFiles;
    private final FolderX backupPath;
    private final NgxMarkers markers;
    private final EventLogger event;

    public NgxConfModifier(FileX[] webserverConfFiles, FolderX backupPath, NgxMarkers markers, EventLogger event) {
        this.webserverConfFiles = webserverConfFiles;
        this.backupPath = backupPath;
        this.markers = markers;
        this.event = event;
    }

    /** Copies each conf into the backup folder, without any generated block a crash may have left. */
    public void backupConf() throws IOException {
        for (int i = 0; i < webserverConfFiles.length; i++) {
            // Removing the generated blocks keeps the backup pristine even when the live conf
            // still holds a previous run's output, so regenerating never nests or duplicates
            // blocks.
            backup(i).write(withoutGeneratedBlocks(webserverConfFiles[i].requiresExist().read()));
        }
    }

    /** Puts the backed-up confs back. */
    public void restoreConf() throws IOException {
        for (int i = 0; i < webserverConfFiles.length; i++) {
            writeAtomically(webserverConfFiles[i], backup(i).requiresExist().read());
        }
    }

    /**
     * Regenerates the confs for the allocated request groups. Bandwidth is written only when
     * enabled with a usable bandwidth, request rates only when enabled. Returns false, leaving the
     * confs untouched, when anything fails (a marker missing included).
     */
    public boolean apply(AutoStrictMap<AgentGroup, String, AgentGroup> agentGroups, StrictSet<RequestGroup> requestGroups, NgxVariable agentId,
                         Bandwidth usableBandwidth, boolean isBandwidthLimitingEnabled, boolean isRequestRateLimitingEnabled,
                         Optional<Pair<String, Set<String>>> skipCondition) {
        try {
            // New maps on every call, so nothing from an earlier apply leaks into the new text.
            final NgxConfMaps maps = new NgxConfMaps();
            NgxVariable agentKey = agentId;
            NgxString overallKey = new NgxString("all");
            // With a skip condition, zones are keyed by the skip maps' output variables instead of
            // the raw agent id and the constant "all", and both skip maps join the candidate maps.
            if (skipCondition.isPresent()) {
                maps.skip.init(skipCondition.get(), agentId);
                maps.allMaps.add(maps.skip.agent);
                maps.allMaps.add(maps.skip.overall);
                agentKey = maps.skip.agent.getOutputVariable();
                overallKey = maps.skip.overall.getOutputVariable();
            }
            final Keys keys = new Keys(maps, agentGroups.values(), agentKey, overallKey);

            final Map<RequestGroup, Set<String>> locations = new LinkedHashMap<>();
            for (RequestGroup requestGroup : requestGroups) {
                final Set<String> location = new LinkedHashSet<>();
                // The group gets its entry before the null-resource check, so its location marker
                // is still required by write even when it contributes no directives.
                locations.put(requestGroup, location);
                final WintreResource resource = requestGroup.getResource();
                if (resource == null) {
                    continue;
                }
                // Connection limits are always written; request rates only when they are enabled,
                // and bandwidth only when it is enabled and a usable bandwidth is known.
                addZones(maps.connection, "conn", resource.getConnection(), keys, location);
                if (isRequestRateLimitingEnabled) {
                    addZones(maps.requestRate, "req", resource.getRequestRate(), keys, location);
                }
                if (isBandwidthLimitingEnabled && usableBandwidth != null) {
                    addBandwidth(maps, requestGroup, resource.getBandwidth(), keys, usableBandwidth, skipCondition.isPresent(), location);
                }
            }

            final List<String> http = new ArrayList<>();
            // Only the maps in use are written, sorted by their rendered text, so the map order in
            // the conf does not depend on the order in which the maps were created.
            maps.allMaps.stream().filter(NginxMap::isUsed).map(map -> text(map.toNgxString(0))).sorted().forEach(http::add);
            // Zone declarations follow the maps: connection before request rate, and within each
            // the six tables in this fixed order.
            for (Resource table : Arrays.asList(maps.connection, maps.requestRate)) {
                for (AutoKeyMap<WintreZone<?, ?>, NgxZone> zones : Arrays.asList(table.overall, table.perAgent, table.customOverall,
                        table.others_customOverall, table.customPerAgent, table.others_customPerAgent)) {
                    zones.values().forEach(zone -> http.add(text(zone.toNgxString(0))));
                }
            }
            // A missing marker throws inside write before any file is written; the catch below
            // then returns false.
            write(http, locations);
            return true;
        } catch (Exception ex) {
            event.confModify.FAILED_MODIFYING_WEBSERVER_CONF(ex);
            return false;
        }
    }

    /** Declares (once) and limits every applied, limited zone of the resource group's slots. */
    private void addZones(Resource table, String kind, WintreResource.ResourceGroup<?, ?, ?, ?> resourceGroup, Keys keys, Set<String> location) {
        // Overall zones are counted on the overall key and per-agent zones on the agent key;
        // custom groups use the OTHERS maps for the OTHERS group and the forward maps for every
        // other group.
        addZones(table.overall, resourceGroup.overall, keys.overall, location);
        addZones(table.perAgent, resourceGroup.perAgent, keys.agent, location);
        resourceGroup.customOverall.forEach((group, resource) -> addZones(group.isOthers() ? table.others_customOverall : table.customOverall,
                resource, group.isOthers() ? keys.othersOverall(table, kind) : keys.forward(group), location));
        resourceGroup.customPerAgent.forEach((group, resource) -> addZones(group.isOthers() ? table.others_customPerAgent : table.customPerAgent,
                resource, group.isOthers() ? keys.othersAgent(table, kind) : keys.forwardEachAgent(group), location));
    }

    private void addZones(AutoKeyMap<WintreZone<?, ?>, NgxZone> table, WintreResource.Resource<?, ?, ?> resource, NgxString key, Set<String> location) {
        // Only applied zones that really limit are used; an unlimited zone gets neither a
        // declaration nor a directive.
        for (WintreZone<?, ?> zone : resource.getAppliedZones()) {
            if (!zone.isLimited()) {
                continue;
            }
            // A zone shared by several request groups is declared only once, yet each location
            // gets its own directive; the LinkedHashSet drops a repeated directive within one
            // location.
            if (!table.containsKey(zone)) {
                table.put(new NgxZone(zone, key));
            }
            location.add(text(table.get(zone).toLocationString()));
        }
    }

    /**
     * One limit_rate per location: a plain value when every agent gets the same, else a map from
     * the agent key to the per-connection rate of the agent's group.
     */
    private void addBandwidth(NgxConfMaps maps, RequestGroup requestGroup, WintreResource.BandwidthResourceGroup bandwidth, Keys keys,
                              Bandwidth usableBandwidth, boolean isSkipPresent, Set<String> location) {
        if (!bandwidth.isAllocated()) {
            return;
        }
        final StrictMap<AgentGroup, BandwidthZone> applied = bandwidth.getAppliedZones();
        // Without an OTHERS zone, agents outside every group default to dont_limit.
        final BandwidthZone others = Optional.ofNullable(bandwidth.getOthersAppliedZone()).orElseGet(BandwidthZone::dont_limit);
        final NgxString othersValue = others.getValue(usableBandwidth);
        final NginxMap map = new NginxMap("wintre: bandwidth per connection in " + requestGroup.getName(), keys.agent,
                new NgxVariable("wintre_bw_" + sanitize(requestGroup.getName())), othersValue);
        // Only agents whose group value differs from the default get entries: if group A resolves
        // to the same value as othersValue, none of A's agents is listed.
        for (AgentGroup group : keys.agentGroups) {
            final NgxString value = applied.getOrDefault(group, others).getValue(usableBandwidth);
            if (!value.equals(othersValue)) {
                group.getAgents().forEach(agent -> map.put(new NgxString(agent), value));
            }
        }
        if (isSkipPresent) {
            // Requests whose agent key is empty get a rate of 0, which nginx's limit_rate treats
            // as no limit.
            map.put(EMPTY, new NgxString("0"));
        }
        if (map.size() == 1) {
            // A default of "0" is no limit, so no directive is needed at all.
            if (!othersValue.get().equals("0")) {
                location.add(text(others.toLocationString(usableBandwidth)));
            }
            return;
        }
        // The directive names the output variable of the map that getSimilarMap returns, which
        // need not be the map built here.
        final NginxMap similar = maps.getSimilarMap(map);
        maps.bandwidthMaps.put(requestGroup, similar);
        location.add(text(similar.toLocationString()));
    }

    /** Writes every conf from its backup, or none when a marker is missing. */
    private void write(List<String> http, Map<RequestGroup, Set<String>> locations) throws IOException {
        final Map<String, RequestGroup> byMarker = new LinkedHashMap<>();
        // A request group's marker is the location marker prefix followed by the group name.
        locations.keySet().forEach(group -> byMarker.put(markers.getLocation() + group.getName(), group));
        final Set<String> found = new LinkedHashSet<>();
        final String[] texts = new String[webserverConfFiles.length];
        for (int i = 0; i < webserverConfFiles.length; i++) {
            final StringBuilder out = new StringBuilder();
            // The -1 limit keeps the trailing empty piece: "a\n" splits into ["a", ""], becomes
            // "a\n\n" here, and the final cut below leaves "a\n" again.
            for (String line : backup(i).requiresExist().read().split("\n", -1)) {
                out.append(line).append('\n');
                // Generated lines line up with a marker on its own line, one level in from one after a brace.
                final String indent = line.substring(0, line.length() - line.stripLeading().length()) + (line.trim().startsWith("#") ? "" : INDENT);
                // Location markers are checked first and the first match wins, so a line gets at
                // most one block.
                final String marker = byMarker.keySet().stream().filter(m -> containsMarker(line, m)).findFirst().orElse(null);
                if (marker != null) {
                    found.add(marker);
                    appendBlock(out, indent, locations.get(byMarker.get(marker)));
                } else if (containsMarker(line, markers.getHttp())) {
                    found.add(markers.getHttp());
                    appendBlock(out, indent, http);
                }
            }
            texts[i] = out.substring(0, out.length() - 1);
        }
        // Checked only after every file has been scanned, so a marker may live in any of the
        // confs.
        if (!found.contains(markers.getHttp())) {
            throw new IllegalStateException("Http marker [" + markers.getHttp() + "] not found in the webserver conf");
        }
        for (String marker : byMarker.keySet()) {
            if (!found.contains(marker)) {
                throw new IllegalStateException("Location marker [" + marker + "] not found in the webserver conf");
            }
        }
        // Each file is replaced atomically on its own, not all of them together.
        for (int i = 0; i < webserverConfFiles.length; i++) {
            writeAtomically(webserverConfFiles[i], texts[i]);
        }
    }

    /** The marker starts the line or follows a block's opening brace, and ends at a space or the line end. */
    private static boolean containsMarker(String line, String marker) {
        // The marker "#m" matches "#m" and "location / {#m", but not "#m2" or "# x #m".
        return Pattern.compile("(^|\\{)\\s*" + Pattern.quote(marker) + "(\\s|$)").matcher(line).find();
    }

    private static void appendBlock(StringBuilder out, String indent, Iterable<String> directives) {
        // Empty directive lists write no BEGIN/END pair, which leaves the conf text unchanged.
        if (!directives.iterator().hasNext()) {
            return;
        }
        out.append(indent).append(NgxMarkers.GENERATED_BEGIN).append('\n');
        for (String directive : directives) {
            // Each line of a multi-line directive gets the marker's indent.
            for (String line : directive.split("\n")) {
                out.append(indent).append(line).append('\n');
            }
        }
        out.append(indent).append(NgxMarkers.GENERATED_END).append('\n');
    }

    private static String withoutGeneratedBlocks(String text) {
        final StringBuilder out = new StringBuilder();
        boolean inBlock = false;
        for (String line : text.split("\n", -1)) {
            // Trimming lets indented BEGIN/END lines match; both marker lines and everything
            // between them are dropped.
            if (line.trim().equals(NgxMarkers.GENERATED_BEGIN)) {
                inBlock = true;
            } else if (line.trim().equals(NgxMarkers.GENERATED_END)) {
                inBlock = false;
            } else if (!inBlock) {
                out.append(line).append('\n');
            }
        }
        // Removes the '\n' added after the last piece, so text with no generated blocks comes back
        // unchanged; "" gives "" again.
        return out.substring(0, out.length() - 1);
    }

    private FileX backup(int i) {
        return backupPath.file(i + "_" + webserverConfFiles[i].getName());
    }

    private static void writeAtomically(FileX file, String text) throws IOException {
        final Path target = file.toPath().toAbsolutePath();
        // The temp file sits next to the target so the move stays on one file system, which
        // ATOMIC_MOVE needs; otherwise the move throws AtomicMoveNotSupportedException.
        final Path temp = target.resolveSibling("." + target.getFileName() + ".wintre.tmp");
        Files.write(temp, text.getBytes(StandardCharsets.UTF_8));
        Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /** The lines of a rendered directive, without blank ones. */
    private static String text(StringBuilderX builder) {
        // \R splits on any line break, so "\r\n" output also comes out as "\n"-joined lines
        // without blanks.
        return Arrays.stream(builder.toString().split("\\R")).filter(line -> !line.isBlank()).collect(Collectors.joining("\n"));
    }

    private static String sanitize(String name) {
        // "Patch Mgmt-1" becomes "Patch_Mgmt_1", which is usable inside an nginx variable name.
        return name.replaceAll("[^A-Za-z0-9_]", "_");
    }

    /**
     * The nginx keys zones are counted by: the agent key, the overall key, and per agent group the
     * maps that give its agents one shared key (forward) or their own ids (forwardEachAgent).
     * OTHERS keys cover the agents of no configured group.
     */
    private final class Keys {
        final NgxConfMaps maps;
        final List<AgentGroup> agentGroups;
        final NgxVariable agent;
        final NgxString overall;

        Keys(NgxConfMaps maps, Iterable<AgentGroup> agentGroups, NgxVariable agent, NgxString overall) {
            this.maps = maps;
            // Copied into a list, because it is walked again for every bandwidth map and every
            // OTHERS map.
            this.agentGroups = new ArrayList<>();
            agentGroups.forEach(this.agentGroups::add);
            this.agent = agent;
            this.overall = overall;
        }

        NgxVariable forward(AgentGroup group) {
            // Built once per group and cached in maps.agent.forward, so every zone of the group
            // reuses the same variable; every agent id maps to the group name, so they all share
            // one counter.
            if (!maps.agent.forward.containsKey(group)) {
                final NginxMap map = new NginxMap("wintre: agents of " + group.getName() + " counted together", agent,
                        new NgxVariable("wintre_all_" + sanitize(group.getName())), EMPTY);
                group.getAgents().forEach(id -> map.put(new NgxString(id), new NgxString(group.getName())));
                maps.agent.forward.put(group, maps.getSimilarMap(map));
            }
            return maps.agent.forward.get(group).getOutputVariable();
        }

        NgxVariable forwardEachAgent(AgentGroup group) {
            if (!maps.agent.forwardEachAgent.containsKey(group)) {
                final NginxMap map = new NginxMap("wintre: agents of " + group.getName() + " counted each", agent,
                        new NgxVariable("wintre_each_" + sanitize(group.getName())), EMPTY);
                // Each agent id maps to itself, which gives one counter per agent; unlisted agents
                // get the empty default.
                group.getAgents().forEach(id -> map.put(new NgxString(id), new NgxString(id)));
                maps.agent.forwardEachAgent.put(group, maps.getSimilarMap(map));
            }
            return maps.agent.forwardEachAgent.get(group).getOutputVariable();
        }

        NgxVariable othersOverall(Resource table, String kind) {
            // The default is the OTHERS group name, so every unlisted agent shares one key; each
            // kind ("conn" or "req") gets its own variable in its own table.
            return others(table.othersOverall, "wintre_others_all_" + kind, new NgxString(AgentGroup.OTHERS_NAME), "counted together");
        }

        NgxVariable othersAgent(Resource table, String kind) {
            // The default is the agent key itself, so every unlisted agent is counted under its
            // own id.
            return others(table.othersAgent, "wintre_others_each_" + kind, agent, "counted each");
        }

        private NgxVariable others(StrictMap<AgentGroup, NginxMap> container, String variable, NgxString value, String how) {
            // The OTHERS group serves as the cache key, so each container holds at most this one
            // map.
            final AgentGroup others = AgentGroup.OTHERS(event);
            if (!container.containsKey(others)) {
                final NginxMap map = new NginxMap("wintre: agents of no group " + how, agent, new NgxVariable(variable), value);
                // An empty agent key and every agent of a configured group map to "", so only
                // agents in no group are counted.
                map.put(EMPTY, EMPTY);
                agentGroups.forEach(group -> group.getAgents().forEach(id -> map.put(new NgxString(id), EMPTY)));
                container.put(others, maps.getSimilarMap(map));
            }
            return container.get(others).getOutputVariable();
        }
    }
}
