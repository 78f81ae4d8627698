/*
 * Holds the throttling model built while a configuration is read. It keeps major groups with their
 * nested minor and request groups, major profiles by name, minor profiles per major group, agent
 * groups, error-group names and named variable suppliers. Builders register entries through the
 * new and add methods, and WintreProfileApplier later reads the groups and default profiles to set
 * and allocate resources. Most collections are name-keyed maps that take the key from the stored
 * object's getName, so callers register by object alone. Group ids come from a caller-owned
 * AutoIncrement, so ids are distinct only as far as callers share one counter.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration;

import com.me.devicemanagement.framework.utility.collections.Pair;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.collections.map.AutoStrictMap;
import com.me.devicemanagement.framework.utility.collections.map.AutoValueMap;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.datatype.auto.AutoIncrement;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreProfileBargainer;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.constants.WintreConstants;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MinorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.RequestGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.AbstractGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsChild;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsParent;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.markers.NgxMarkers;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

public class WintreConfiguration {

	private final WintreConstants constants;
	private final NgxMarkers markers;

	/**
	 * Major groups keyed by their own name; the key extractor and identity value mapping let put
	 * take just the group.
	 */
	private final AutoStrictMap<MajorGroup, String, MajorGroup> majorGroups;
	private final AutoStrictMap<WintreProfile, String, WintreProfile> majorProfilesMap;
	/**
	 * Per major group, a name-keyed map of minor profiles; the supplier gives each major group its
	 * own empty map the first time addMinorProfile sees it.
	 */
	private final AutoValueMap<MajorGroup, AutoStrictMap<WintreProfile, String, WintreProfile>> minorProfileMap;

	private final FileX[] webserverConfFiles;
	private final FileX[] throttlingFiles;
	private final Class<? extends WintreProfileBargainer> profileBargainerClass;
	/**
	 * Maps a variable name to a supplier that computes the value each time a caller invokes it and
	 * may fail with InvalidWintreConfigException.
	 */
	private final StrictMap<String, ThrowableSupplier<Object, InvalidWintreConfigException>> variableMethodReferences;

	private final AutoStrictMap<MajorGroup, String, MajorGroup> errorGroups;

	private final AutoStrictMap<AgentGroup, String, AgentGroup> agentGroups;

	/**
	 * Empty when no skip condition was supplied; stored and returned exactly as given.
	 */
	private final Optional<Pair<String, Set<String>>> skipThrottlingCondition;

	/**
	 * Starts false in the constructor and changes only through enabledBandwidthThrottlingInUI and
	 * disabledBandwidthThrottlingInUI.
	 */
	private boolean isBandwidthThrottlingEnabledInUI;

	private final EventLogger event;

	public WintreConfiguration(WintreConstants constants, NgxMarkers markers, FileX[] webserverConfFiles, FileX[] throttlingFiles, Class<? extends WintreProfileBargainer> profileBargainerClass, Optional<Pair<String, Set<String>>> skipThrottlingCondition,
			EventLogger event) {
		this.constants = constants;
		this.markers = markers;
		this.majorGroups = new AutoStrictMap<>(AbstractGroup::getName, t -> t);
		this.majorProfilesMap = new AutoStrictMap<>(WintreProfile::getName, t -> t);
		this.minorProfileMap = new AutoValueMap<MajorGroup, AutoStrictMap<WintreProfile, String, WintreProfile>>(new StrictMap<>(), () -> new AutoStrictMap<>(WintreProfile::getName, t -> t));
		this.webserverConfFiles = webserverConfFiles;
		this.throttlingFiles = throttlingFiles;
		this.profileBargainerClass = profileBargainerClass;
		this.errorGroups = new AutoStrictMap<>(AbstractGroup::getName, t -> t);
		this.agentGroups = new AutoStrictMap<>(AgentGroup::getName, t -> t);
		this.variableMethodReferences = new StrictMap<>();
		this.skipThrottlingCondition = skipThrottlingCondition;
		this.isBandwidthThrottlingEnabledInUI = false;
		this.event = event;
		this.event.initialization.WINTRE_CONF_CONSTRUCTOR_CALLED(this.skipThrottlingCondition);
	}

	public WintreConstants getConstants() {
		return constants;
	}

	public void addMajorProfile(WintreProfile profile) {
		event.initialization.profile.major.ADDING(profile);
		majorProfilesMap.put(profile);
	}

	public void addMinorProfile(MajorGroup majorGroup, WintreProfile profile) {
		// putIfAbsent creates the empty profile map through the constructor's supplier, so the
		// following get has a map to add into.
		minorProfileMap.putIfAbsent(majorGroup);
		minorProfileMap.get(majorGroup).put(profile);
	}

	public WintreProfile getMajorProfile(String name) {
		return majorProfilesMap.get(name);
	}

	public WintreProfile getDefaultMajorProfile() {
		// Returns the first major profile flagged default in the map's iteration order, or null
		// when none is flagged; if several are flagged, the first one met wins.
		for (Map.Entry<String, WintreProfile> entry : majorProfilesMap.entrySet()) {
			if (entry.getValue().isDefault()) {
				return entry.getValue();
			}
		}
		return null;
	}

	/**
	 * Builds one entry per registered major group holding its default minor profile, which is null
	 * when that group's minor profiles have none flagged; ApplicableProfiles.getDefault pairs this
	 * with the default major profile.
	 */
	public StrictMap<MajorGroup, WintreProfile> getDefaultMinorProfiles() {
		StrictMap<MajorGroup, WintreProfile> minorProfiles = new StrictMap<>();
		for (MajorGroup majorGroup : getMajorGroups()) {
			minorProfiles.put(majorGroup, getDefaultMinorProfile(majorGroup));
		}
		return minorProfiles;
	}

	public WintreProfile getDefaultMinorProfile(MajorGroup majorGroup) {
		// Same first-flagged-wins scan as getDefaultMajorProfile, limited to the minor profiles
		// registered for this major group.
		for (Map.Entry<String, WintreProfile> entry : minorProfileMap.get(majorGroup).entrySet()) {
			if (entry.getValue().isDefault()) {
				return entry.getValue();
			}
		}
		return null;
	}

	public int getProfileCount() {
		// Counts major profiles only; minor profiles are not included.
		return majorProfilesMap.size();
	}

	public FileX[] getWebserverConfFiles() {
		return webserverConfFiles;
	}

	public NgxMarkers getMarkers() {
		return markers;
	}

	public MajorGroup getMajorGroup(String name) {
		return majorGroups.get(name);
	}

	public Collection<MajorGroup> getMajorGroups() {
		return majorGroups.values();
	}

	public boolean isMajorGroupWasError(String name) {
		// Looks only at errorGroups, whether or not the name is also a registered major group.
		return errorGroups.containsKey(name);
	}

	public boolean hasMajorGroup(String name) {
		return majorGroups.containsKey(name);
	}

	public MajorGroup newMajorGroup(String name, AutoIncrement groupIds) throws InvalidWintreConfigException {
		event.initialization.majorGroup.CREATING_MAJOR_GROUP(name);
		// The id is drawn from groupIds before the put, so a duplicate name still advances the
		// counter; the put's IllegalArgumentException becomes the logged already-exists exception.
		MajorGroup group = new MajorGroup(name, groupIds.next(), event);
		try {
			majorGroups.put(group);
			event.initialization.majorGroup.CREATED_MAJOR_GROUP(name);
			return group;
		} catch (IllegalArgumentException ex) {
			throw event.initialization.majorGroup.MAJOR_GROUP_ALREADY_EXISTS_CREATION_FAILED(name, ex);
		}
	}

	public MajorGroup newOrExistingMajorGroup(String name, AutoIncrement groupIds) throws InvalidWintreConfigException {
		// A known name returns the registered group with its original id and does not advance
		// groupIds; only an unknown name creates a group.
		if (hasMajorGroup(name)) {
			return getMajorGroup(name);
		} else {
			return newMajorGroup(name, groupIds);
		}
	}

	public <PARENT_TYPE extends ContainsChild<PARENT_TYPE, MinorGroup<PARENT_TYPE, ?>>> MinorGroup<PARENT_TYPE, ?> newMinorGroup(PARENT_TYPE parent, String groupName, AutoIncrement groupIds) throws InvalidWintreConfigException {
		event.initialization.minorGroup.CREATING_MINOR_GROUP(groupName);
		// Walk up the parent chain to the enclosing major group
		ContainsChild<?, ?> current = parent;
		while (!(current instanceof MajorGroup)) {
			current = (ContainsChild<?, ?>) ((ContainsParent) current).getParent();
		}
		// The duplicate check runs before groupIds.next(), so a rejected name uses no id; names
		// must differ only among children of the same parent.
		if (parent.hasChild(groupName)) {
			throw event.initialization.minorGroup.MINOR_GROUP_ALREADY_EXISTS_CREATION_FAILED(groupName, parent.getName());
		}
		MinorGroup<PARENT_TYPE, ?> minorGroup = new MinorGroup<PARENT_TYPE, Group<MinorGroup<PARENT_TYPE, ?>>>(groupName, groupIds.next(), parent, event);
		parent.addChild(minorGroup);
		event.initialization.minorGroup.CREATED_MINOR_GROUP(groupName);
		return minorGroup;
	}

	public void newRequest(MinorGroup parent, String requestGroupName, AutoIncrement groupIds) {
		// Request groups sit as leaves under a minor group, and each one records the markers'
		// location at the time it is created.
		RequestGroup requestGroup = new RequestGroup(requestGroupName, groupIds.next(), parent, markers.getLocation(), event);
		parent.addChild(requestGroup);
	}

	public void addAgentGroup(AgentGroup newGroup) throws InvalidWintreConfigException {
		// Each registered group is asked whether the new group's agents overlap its own; the first
		// overlap throws from inside the lambda and ends the loop before the put, so a rejected
		// group is never stored.
		agentGroups.forEachx((String name, AgentGroup group) -> {
			if (group.isAgentsAlreadyAvailable(newGroup)) {
				throw event.initialization.agentGroup.AGENT_GROUP_ALREADY_AVAILABLE(newGroup.getName(), name);
			}
		});
		agentGroups.put(newGroup);
	}

	public void addVariable(String variableName, ThrowableSupplier<Object, InvalidWintreConfigException> valueProvider) {
		variableMethodReferences.put(variableName, valueProvider);
	}

	public boolean hasVariable(String variable) {
		return variableMethodReferences.containsKey(variable);
	}

	public ThrowableSupplier<Object, InvalidWintreConfigException> getVariableSupplier(String variableName) {
		return variableMethodReferences.get(variableName);
	}

	public AgentGroup getAgentGroup(String name) {
		// The built-in OTHERS group is matched case-insensitively and is not looked up in
		// agentGroups; every other name goes to the registered map.
		if (name.equalsIgnoreCase(AgentGroup.OTHERS(event).getName())) {
			return AgentGroup.OTHERS(event);
		} else {
			return agentGroups.get(name);
		}
	}

	public AutoStrictMap<AgentGroup, String, AgentGroup> getAgentGroups() {
		return agentGroups;
	}

	/**
	 * Collects the request groups of every major group's subtree into a new set on each call.
	 */
	public StrictSet<RequestGroup> getAllRequestGroup() {
		StrictSet<RequestGroup> requestGroups = new StrictSet<>();

		getMajorGroups().forEach(group -> getAllRequestGroup(group, requestGroups));

		return requestGroups;
	}

	/**
	 * Depth-first walk in which a group with children is only descended and never added, even when
	 * it is also a RequestGroup. A leaf is added only if it is a RequestGroup, and a null child
	 * list counts as no children.
	 */
	private void getAllRequestGroup(Group<?> group, StrictSet<RequestGroup> requestGroups) {
		if (group instanceof ContainsChild) {
			ContainsChild<?, ?> groupContainsChild = (ContainsChild<?, ?>) group;
			if (groupContainsChild.getChildren() != null) {
				for (Object child : groupContainsChild.getChildren()) {
					getAllRequestGroup((Group<?>) child, requestGroups);
				}
			}
		} else if (group instanceof RequestGroup) {
			requestGroups.add(((RequestGroup) group));
		}
	}

	public WintreProfileBargainer getProfileBargainer() throws InstantiationException, IllegalAccessException {
		// Each call creates a new bargainer through the class's no-argument constructor, so
		// callers never share one bargainer instance.
		return profileBargainerClass.newInstance();
	}

	public boolean isBandwidthThrottlingEnabledInUI() {
		return isBandwidthThrottlingEnabledInUI;
	}

	public void enabledBandwidthThrottlingInUI() {
		isBandwidthThrottlingEnabledInUI = true;
	}

	public void disabledBandwidthThrottlingInUI() {
		isBandwidthThrottlingEnabledInUI = false;
	}

	public Optional<Pair<String, Set<String>>> getSkipThrottlingCondition() {
		return skipThrottlingCondition;
	}

}
