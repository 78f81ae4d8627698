/*
 * Turns the mapped main XML into a WintreConfiguration in one fixed pass. read() first resolves
 * constants, the server location, the conf and throttling files, the bargainer class and the skip
 * condition, and builds the configuration from them. It then fills that configuration in order:
 * variables, agent groups, the group tree, major profiles, minor profiles. Each step needs what
 * the earlier ones registered: agent groups and resources may name variables, profiles look up
 * major and agent groups, and minor profiles resolve group names through groupsByMajor, filled
 * while reading the tree. Every inconsistency becomes an InvalidWintreConfigException carrying the
 * XML location.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.collections.Pair;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.auto.AutoIncrement;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreProfileBargainer;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.Clazz;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.VariableNumber;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.VariablePercentage;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf.WintreConfXML;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.constants.WintreConstants;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MinorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ConnectionState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.RequestRateState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ZonedUBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers.NgxMarkers;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.BandwidthWithState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResourceLocked;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.RequestRate;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Zone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.io.FileNotFoundException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Builds the WintreConfiguration from the mapped main XML: constants, markers, files, variables,
 * agent groups, the group tree and the profiles with their resources.
 */
public final class WintreXMLReader {

    private final WintreConfXML xml;
    private final EventLogger event;
    /**
     * One counter for every major group, minor group and request, so group ids are unique across
     * the whole tree.
     */
    private final AutoIncrement groupIds = AutoIncrement.from(0);
    /**
     * One counter shared by connection and request-rate zones; with the different prefixes, no two
     * generated zone names are equal.
     */
    private final AutoIncrement zoneIds = AutoIncrement.from(0);
    // Every group below a major group, by name (names are unique within a major group).
    private final Map<MajorGroup, Map<String, Group<?>>> groupsByMajor = new HashMap<>();
    /**
     * Set in read() before any read step runs; every later step adds to it.
     */
    private WintreConfiguration conf;

    /**
     * Private: each instance does one read, so its counters and name maps start empty.
     */
    private WintreXMLReader(WintreConfXML xml, EventLogger event) {
        this.xml = xml;
        this.event = event;
    }

    /** Reads the whole configuration; any inconsistency is an InvalidWintreConfigException. */
    public static WintreConfiguration readConfiguration(EventLogger event, WintreConfXML confModel) throws InvalidWintreConfigException, FileNotFoundException {
        return new WintreXMLReader(confModel, event).read();
    }

    private WintreConfiguration read() throws InvalidWintreConfigException, FileNotFoundException {
        WintreConfXML.Constants c = xml.constants;
        WintreConstants constants = new WintreConstants(c, c.bandwidthLimiting, c.requestRateLimiting, c.usableBandwidthPercentage, c.serverLocation, c.backupPath, c.infoLogger, c.bandwidthThrottlingType, event);
        // Relative paths below resolve against the server location given by the system property,
        // or its default, as read now.
        FolderX serverLocation = new FolderX(constants.getServerLocation().getValue());

        FileX[] webserverConfFiles = new FileX[xml.webserverConfs.length];
        for (int i = 0; i < webserverConfFiles.length; i++) {
            // Web server conf files must already exist, while throttling files are only resolved
            // against the server location and not checked.
            webserverConfFiles[i] = serverLocation.file(xml.webserverConfs[i].path).requiresExist();
        }
        FileX[] throttlingFiles = new FileX[xml.throttlingFiles.length];
        for (int i = 0; i < throttlingFiles.length; i++) {
            throttlingFiles[i] = serverLocation.file(xml.throttlingFiles[i].path);
        }
        // asSubclass rechecks the type that ProfileBargainer.validate already requires.
        Class<? extends WintreProfileBargainer> bargainer = xml.profileBargainer.clazz.asSubclass(WintreProfileBargainer.class);

        Optional<Pair<String, Set<String>>> skip = Optional.empty();
        if (xml.skipThrottling != null) {
            // Keeps the XML order and drops repeated values.
            Set<String> values = new LinkedHashSet<>();
            for (WintreConfXML.SkipThrottling.Value value : xml.skipThrottling.values) {
                values.add(value.value);
            }
            skip = Optional.of(new Pair<>(xml.skipThrottling.variable, values));
        }

        // The configuration must exist before the steps below, since each of them registers into
        // it.
        conf = new WintreConfiguration(constants, new NgxMarkers(xml.markers.http, xml.markers.location), webserverConfFiles, throttlingFiles, bargainer, skip, event);
        readVariables();
        readAgentGroups();
        readGroups();
        readMajorProfiles();
        readMinorProfiles();
        return conf;
    }

    /**
     * Each class is created once through its public no-arg constructor. Each listed method becomes
     * a named variable whose supplier calls that method on the shared instance every time it is
     * read, so values are taken at use time, not while reading.
     */
    private void readVariables() throws InvalidWintreConfigException {
        for (Clazz clazz : xml.classes) {
            final Object instance;
            try {
                instance = clazz.name.getConstructor().newInstance();
            } catch (ReflectiveOperationException ex) {
                throw new InvalidWintreConfigException(clazz.getLocation() + " : unable to instantiate " + clazz.name, ex);
            }
            for (Clazz.Method method : clazz.methods) {
                // Rejects a method with no variable name, or one whose name any earlier class or
                // method already registered.
                if (method.variable == null || conf.hasVariable(method.variable)) {
                    throw new InvalidWintreConfigException(method.getLocation() + " : variable missing or defined twice [" + method.variable + "]");
                }
                final Method target;
                try {
                    // getMethod with no parameter types finds only a public method that takes no
                    // arguments.
                    target = clazz.name.getMethod(method.name);
                } catch (NoSuchMethodException ex) {
                    throw new InvalidWintreConfigException(method.getLocation() + " : no method " + method.name, ex);
                }
                final String location = method.getLocation();
                // Errors thrown inside the method come out as InvalidWintreConfigException with
                // the method's own cause and the XML location captured above.
                conf.addVariable(method.variable, () -> {
                    try {
                        return target.invoke(instance);
                    } catch (InvocationTargetException ex) {
                        throw new InvalidWintreConfigException(location + " : " + target.getName() + " failed", ex.getCause());
                    } catch (IllegalAccessException ex) {
                        throw new InvalidWintreConfigException(location + " : " + target.getName() + " not accessible", ex);
                    }
                });
            }
        }
    }

    private void readAgentGroups() throws InvalidWintreConfigException {
        for (WintreConfXML.AgentGroupTag tag : xml.agentGroups) {
            // The reserved OTHERS name is refused in any letter case.
            if (tag.name.equalsIgnoreCase(AgentGroup.OTHERS_NAME)) {
                throw new InvalidWintreConfigException(tag.getLocation() + " : the name " + AgentGroup.OTHERS_NAME + " is reserved");
            }
            ThrowableSupplier<Set<String>, InvalidWintreConfigException> agents;
            if (tag.variable != null) {
                // requireVariable only checks that the variable exists; its value is fetched
                // whenever the agents supplier runs.
                ThrowableSupplier<Object, InvalidWintreConfigException> variable = requireVariable(tag.variable, tag.getLocation());
                String location = tag.getLocation();
                agents = () -> toIds(variable.get(), location);
            } else {
                Set<String> ids = new LinkedHashSet<>();
                for (WintreConfXML.AgentGroupTag.Agent agent : tag.agents) {
                    ids.add(agent.id);
                }
                agents = () -> ids;
            }
            AgentGroup group = new AgentGroup(tag.name, agents, event);
            group.reload();
            try {
                conf.addAgentGroup(group);
            } catch (IllegalArgumentException ex) {
                // addAgentGroup signals a repeated name with IllegalArgumentException, which is
                // turned into a located config error here.
                throw new InvalidWintreConfigException(tag.getLocation() + " : agent group defined twice [" + tag.name + "]", ex);
            }
        }
    }

    /**
     * Accepts any Collection and turns each element into its String.valueOf text, so duplicates
     * collapse: [101, "101", 102] gives {"101", "102"}. Anything else, including null, is an
     * error.
     */
    private static Set<String> toIds(Object value, String location) throws InvalidWintreConfigException {
        if (!(value instanceof Collection)) {
            throw new InvalidWintreConfigException(location + " : the variable did not give a collection of agent ids : " + value);
        }
        Set<String> ids = new LinkedHashSet<>();
        for (Object id : (Collection<?>) value) {
            ids.add(String.valueOf(id));
        }
        return ids;
    }

    private void readGroups() throws InvalidWintreConfigException {
        for (WintreConfXML.MajorGroupTag tag : xml.majorGroups) {
            // Two major-group tags with the same name give one major group, and their minor groups
            // share one name map.
            MajorGroup major = conf.newOrExistingMajorGroup(tag.name, groupIds);
            Map<String, Group<?>> groups = groupsByMajor.computeIfAbsent(major, m -> new HashMap<>());
            // Reserves the major group's own name, so no group below it may reuse it; putIfAbsent
            // keeps this harmless when a major tag repeats.
            groups.putIfAbsent(major.getName(), major);
            for (WintreConfXML.MinorGroupTag minorTag : tag.minorGroups) {
                readMinorGroup(major, conf.newMinorGroup(major, minorTag.name, groupIds), minorTag, groups);
            }
        }
        // At least one major group is required.
        if (conf.getMajorGroups().isEmpty()) {
            throw new InvalidWintreConfigException(xml.getLocation() + " : no <major-group>");
        }
    }

    /**
     * Walks the minor-group tree depth first. The raw cast lets a minor group of any type
     * parameters be passed as the parent of its child minor groups.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void readMinorGroup(MajorGroup major, MinorGroup<?, ?> minor, WintreConfXML.MinorGroupTag tag, Map<String, Group<?>> groups) throws InvalidWintreConfigException {
        // The name is registered before the children are read, so a child named like its parent is
        // rejected as a repeat.
        addGroupName(groups, minor, major, tag.getLocation());
        for (WintreConfXML.MinorGroupTag childTag : tag.minorGroups) {
            readMinorGroup(major, conf.newMinorGroup((MinorGroup) minor, childTag.name, groupIds), childTag, groups);
        }
        for (WintreConfXML.Request request : tag.requests) {
            // First a clash with a direct child of this minor group, including the nested minor
            // groups added just above; addGroupName then catches a clash anywhere else in the
            // major group.
            if (minor.hasChild(request.name)) {
                throw new InvalidWintreConfigException(request.getLocation() + " : group defined twice [" + request.name + "]");
            }
            conf.newRequest(minor, request.name, groupIds);
            // The request is fetched back by name, since the value newRequest returns is not kept.
            addGroupName(groups, (Group<?>) minor.getChild(request.name), major, request.getLocation());
        }
    }

    /**
     * Names are unique per major group, not globally: two requests named "download" under
     * different minor groups of one major group fail, but the same name under two major groups is
     * allowed.
     */
    private static void addGroupName(Map<String, Group<?>> groups, Group<?> group, MajorGroup major, String location) throws InvalidWintreConfigException {
        if (groups.putIfAbsent(group.getName(), group) != null) {
            throw new InvalidWintreConfigException(location + " : group name [" + group.getName() + "] used twice in major group [" + major.getName() + "]");
        }
    }

    /**
     * In a major profile, resources name only major groups, and every major group needs exactly
     * one resource.
     */
    private void readMajorProfiles() throws InvalidWintreConfigException {
        for (WintreConfXML.Profile tag : xml.profiles) {
            WintreProfile profile = new WintreProfile(tag.name, tag.isDefault);
            for (WintreConfXML.Resource resource : tag.resources) {
                MajorGroup major = conf.getMajorGroup(resource.group);
                if (major == null) {
                    throw new InvalidWintreConfigException(resource.getLocation() + " : no major group [" + resource.group + "]");
                }
                addResource(profile, major, resource);
            }
            // Checks completeness only after all resources are added, so each missing major group
            // is reported by name.
            for (MajorGroup major : conf.getMajorGroups()) {
                if (!profile.containsResource(major)) {
                    throw new InvalidWintreConfigException(tag.getLocation() + " : profile [" + tag.name + "] has no resource for major group [" + major.getName() + "]");
                }
            }
            try {
                conf.addMajorProfile(profile);
            } catch (IllegalArgumentException ex) {
                throw new InvalidWintreConfigException(tag.getLocation() + " : profile defined twice [" + tag.name + "]", ex);
            }
        }
        // At least one major profile must be marked default.
        if (conf.getDefaultMajorProfile() == null) {
            throw new InvalidWintreConfigException(xml.getLocation() + " : no default major <profile>");
        }
    }

    /**
     * Minor profiles of a major group may name any group below it, but not the major group itself,
     * whose limits belong to the major profiles.
     */
    private void readMinorProfiles() throws InvalidWintreConfigException {
        Set<MajorGroup> withDefault = new HashSet<>();
        for (WintreConfXML.MinorProfiles tag : xml.minorProfiles) {
            MajorGroup major = conf.getMajorGroup(tag.group);
            if (major == null) {
                throw new InvalidWintreConfigException(tag.getLocation() + " : no major group [" + tag.group + "]");
            }
            Map<String, Group<?>> groups = groupsByMajor.get(major);
            for (WintreConfXML.Profile profileTag : tag.profiles) {
                WintreProfile profile = new WintreProfile(profileTag.name, profileTag.isDefault);
                for (WintreConfXML.Resource resource : profileTag.resources) {
                    Group<?> group = groups.get(resource.group);
                    // Rejects names from another major group, unknown names, and the major group's
                    // own name.
                    if (group == null || group == major) {
                        throw new InvalidWintreConfigException(resource.getLocation() + " : no group [" + resource.group + "] below major group [" + major.getName() + "]");
                    }
                    addResource(profile, group, resource);
                }
                addMinorProfile(major, profile, profileTag.getLocation());
                // Remembers which major groups already have a default, so no DEFAULT profile is
                // added for them below.
                if (profile.isDefault()) {
                    withDefault.add(major);
                }
            }
        }
        // Every major group needs a default minor profile; an empty one leaves its groups
        // unallocated, so they keep the major group's limits.
        for (MajorGroup major : conf.getMajorGroups()) {
            if (!withDefault.contains(major)) {
                addMinorProfile(major, new WintreProfile("DEFAULT", true), xml.getLocation());
            }
        }
    }

    private void addMinorProfile(MajorGroup major, WintreProfile profile, String location) throws InvalidWintreConfigException {
        try {
            conf.addMinorProfile(major, profile);
        } catch (IllegalArgumentException ex) {
            throw new InvalidWintreConfigException(location + " : minor profile defined twice [" + profile.getName() + "] for major group [" + major.getName() + "]", ex);
        }
    }

    /**
     * Checks for a second resource first, so the error carries the tag location instead of the
     * map's own exception.
     */
    private void addResource(WintreProfile profile, Group<?> group, WintreConfXML.Resource tag) throws InvalidWintreConfigException {
        if (profile.containsResource(group)) {
            throw new InvalidWintreConfigException(tag.getLocation() + " : two resources for group [" + group.getName() + "]");
        }
        profile.addResource(group, toResource(tag));
    }

    private WintreResource toResource(WintreConfXML.Resource tag) throws InvalidWintreConfigException {
        String location = tag.getLocation();
        // available="false" ignores every limit and agent-group entry in the tag.
        if (!tag.available) {
            return new WintreResourceLocked(WintreResource.new_unallocatedResource(event));
        }
        // Per-agent-group overrides of the resource's limits, one map per kind of limit.
        StrictMap<AgentGroup, Variable<BandwidthWithState>> customBandwidth = new StrictMap<>();
        StrictMap<AgentGroup, Variable<ZonedUBL<RequestRate, RequestRateState>>> customRequestRate = new StrictMap<>(), customRequestRatePerAgent = new StrictMap<>();
        StrictMap<AgentGroup, Variable<ZonedUBL<Positive<Integer>, ConnectionState>>> customConnection = new StrictMap<>(), customConnectionPerAgent = new StrictMap<>();
        for (WintreConfXML.AgentGroupResource agentTag : tag.agentGroups) {
            String agentLocation = agentTag.getLocation();
            AgentGroup agentGroup = agentTag.name == null ? null : conf.getAgentGroup(agentTag.name);
            // Rejected when the name is missing or unknown, or when an earlier entry in this
            // resource already put a limit for that group into any of the five maps.
            if (agentGroup == null || customConnection.containsKey(agentGroup) || customBandwidth.containsKey(agentGroup)
                    || customRequestRate.containsKey(agentGroup) || customRequestRatePerAgent.containsKey(agentGroup) || customConnectionPerAgent.containsKey(agentGroup)) {
                throw new InvalidWintreConfigException(agentLocation + " : unknown or repeated agent group [" + agentTag.name + "]");
            }
            // Only attributes present on the entry create a map entry.
            putIfPresent(customBandwidth, agentGroup, bandwidth(agentTag.bandwidth, agentLocation));
            putIfPresent(customRequestRate, agentGroup, requestRate(agentTag.requestRate, agentLocation));
            putIfPresent(customRequestRatePerAgent, agentGroup, requestRate(agentTag.requestRatePerAgent, agentLocation));
            putIfPresent(customConnection, agentGroup, connection(agentTag.connection, agentLocation));
            putIfPresent(customConnectionPerAgent, agentGroup, connection(agentTag.connectionPerAgent, agentLocation));
        }
        // Resource-level limits; each is null when its attribute is absent, and the flags passed
        // below record which ones are set.
        Variable<BandwidthWithState> bandwidth = bandwidth(tag.bandwidth, location);
        Variable<ZonedUBL<RequestRate, RequestRateState>> requestRate = requestRate(tag.requestRate, location);
        Variable<ZonedUBL<RequestRate, RequestRateState>> requestRatePerAgent = requestRate(tag.requestRatePerAgent, location);
        Variable<ZonedUBL<Positive<Integer>, ConnectionState>> connection = connection(tag.connection, location);
        Variable<ZonedUBL<Positive<Integer>, ConnectionState>> connectionPerAgent = connection(tag.connectionPerAgent, location);
        // Errors the WintreResource constructor throws as RuntimeException become located config
        // errors.
        try {
            return new WintreResourceLocked(new WintreResource(true,
                    bandwidth != null, bandwidth, customBandwidth,
                    requestRate != null, requestRate, requestRatePerAgent != null, requestRatePerAgent, customRequestRate, customRequestRatePerAgent,
                    connection != null, connection, connectionPerAgent != null, connectionPerAgent, customConnection, customConnectionPerAgent,
                    event));
        } catch (RuntimeException ex) {
            throw new InvalidWintreConfigException(location + " : invalid resource : " + ex.getMessage(), ex);
        }
    }

    private static <V> void putIfPresent(StrictMap<AgentGroup, V> map, AgentGroup agentGroup, V value) {
        if (value != null) {
            map.put(agentGroup, value);
        }
    }

    /**
     * Returns null for an absent attribute. A "=variable" value must name a known variable now,
     * while its value is read later through the configuration's supplier.
     */
    private Variable<BandwidthWithState> bandwidth(VariablePercentage value, String location) throws InvalidWintreConfigException {
        if (value == null) {
            return null;
        }
        if (value.isVariable) {
            requireVariable(value.variable, location);
        }
        return BandwidthWithState.convert(value.toVariable(conf::getVariableSupplier));
    }

    private Variable<ZonedUBL<Positive<Integer>, ConnectionState>> connection(VariableNumber value, String location) throws InvalidWintreConfigException {
        if (value == null) {
            return null;
        }
        Variable<DontLimitable<Positive<Integer>>> variable = toVariable(value, location);
        // Every call takes a fresh zone number, even when the value turns out to be DONT_LIMIT, so
        // the numbers follow the order the limits are read in.
        String zoneName = "wintre_conn_" + zoneIds.next();
        try {
            return ZonedUBL.<Positive<Integer>, ConnectionState, Positive<Integer>>convert(variable, ConnectionState::of,
                    v -> new Zone<>(zoneName, null), v -> v.isDontLimit() ? null : v.getValue());
        } catch (RuntimeException ex) {
            throw new InvalidWintreConfigException(location + " : unable to read connection count : " + ex, ex);
        }
    }

    private Variable<ZonedUBL<RequestRate, RequestRateState>> requestRate(VariableNumber value, String location) throws InvalidWintreConfigException {
        if (value == null) {
            return null;
        }
        Variable<DontLimitable<Positive<Integer>>> variable = toVariable(value, location);
        // Same numbering as connection zones, with the wintre_req_ prefix.
        String zoneName = "wintre_req_" + zoneIds.next();
        try {
            return ZonedUBL.<Positive<Integer>, RequestRateState, RequestRate>convert(variable, RequestRateState::of,
                    v -> new Zone<>(zoneName, null), v -> v.isDontLimit() ? null : new RequestRate(v.getValue()));
        } catch (RuntimeException ex) {
            throw new InvalidWintreConfigException(location + " : unable to read request rate : " + ex, ex);
        }
    }

    private Variable<DontLimitable<Positive<Integer>>> toVariable(VariableNumber value, String location) throws InvalidWintreConfigException {
        // Checks only that the variable exists, so a wrong name fails at read time instead of when
        // the value is first used.
        if (value.isVariable) {
            requireVariable(value.variable, location);
        }
        return value.toVariable(conf::getVariableSupplier);
    }

    /**
     * Checks the name at read time and returns the supplier that reads the variable's value each
     * time it is called.
     */
    private ThrowableSupplier<Object, InvalidWintreConfigException> requireVariable(String name, String location) throws InvalidWintreConfigException {
        if (!conf.hasVariable(name)) {
            throw new InvalidWintreConfigException(location + " : unknown variable [" + name + "]");
        }
        return conf.getVariableSupplier(name);
    }
}
