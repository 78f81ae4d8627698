/*
 * Pushes a chosen set of profiles onto the configuration's group tree in two passes. The first
 * pass reloads every agent group and then sets a resource on each group. A major group takes its
 * resource from the major profile, and everything below it takes resources from that group's minor
 * profile, or a new unallocated resource where the profile has none. Only then does the second
 * pass walk the tree calling allocate, parent before children. First-pass failures are logged
 * before being rethrown; allocation failures propagate without that log.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.apply;

import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.WintreProfile;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MajorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.MinorGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ContainsChild;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

public class WintreProfileApplier {

	private final WintreConfiguration configuration;
	private final EventLogger event;

	public WintreProfileApplier(WintreConfiguration configuration, EventLogger event) {
		this.configuration = configuration;
		this.event = event;
	}

	public void applyDefaultProfile() throws InvalidWintreConfigException {
		event.applyProfile.DEFAULT();
		applyProfile(ApplicableProfiles.getDefault(configuration));
	}

	public void applyProfile(ApplicableProfiles applicableProfiles) throws InvalidWintreConfigException {
		try {
			event.applyProfile.INITIALIZE(applicableProfiles);
			// Agent groups are reloaded before resources are set, and allocation runs only once
			// initialisation has completed, so allocate is never reached with a partly assigned
			// tree.
			initAgentGroup();
			initResource(applicableProfiles.majorAppliedProfile, applicableProfiles.minorProfiles);
		} catch (Exception ex) {
			event.applyProfile.ERROR_INITIALIZING();
			throw ex;
		}
		allocateResource();
	}

	private void initAgentGroup() throws InvalidWintreConfigException {
		configuration.getAgentGroups().valuesX().forEachX((AgentGroup agentGroup) -> agentGroup.reload());
	}
	
	private void initResource(WintreProfile majorAppliedProfile, StrictMap<MajorGroup, WintreProfile> minorProfiles) throws InvalidWintreConfigException {
		// A null major profile, as getDefault yields when no profile is flagged default, is
		// rejected before any group is touched.
		if (majorAppliedProfile == null) {
			throw new InvalidWintreConfigException("No major profile to apply");
		}
		// Major groups are processed in order and a missing entry throws mid-loop, so groups
		// handled earlier keep the resources already set on them.
		for (MajorGroup majorGroup : configuration.getMajorGroups()) {
			if (!majorAppliedProfile.getResourceMap().containsKey(majorGroup)) {
				throw new InvalidWintreConfigException("Resource not available for Major group [" + majorGroup.getName() + "] in Profile [" + majorAppliedProfile.getName() + "]");

			} else if (!minorProfiles.containsKey(majorGroup)) {
				throw new InvalidWintreConfigException("Resource not available for Major group [" + majorGroup.getName() + "] in Minor Profile Map");

			} else {
				event.applyProfile.APPLYING_MAJOR_PROFILE(majorAppliedProfile, majorGroup);
				WintreResource resource = majorAppliedProfile.getResourceMap().get(majorGroup);
				// The resource is the profile's own object, so zones applied on an earlier run are
				// cleared before the group takes it again.
				resource.clearAllAppliedZones();
				majorGroup.setResource(resource);
				for (MinorGroup<MajorGroup, ?> minorGroup : majorGroup.getChildren()) {
					initResource(1, minorGroup, minorProfiles.get(majorGroup));
				}

			}
		}
	}

	
	/**
	 * The level value only feeds the log events. It is 1 for a major group's direct children and
	 * grows by 2 per nesting, so a grandchild logs 3 and the next depth logs 5. One minor profile
	 * covers the whole subtree, and a group it has no resource for gets a new unallocated resource
	 * rather than its parent's.
	 */
	private void initResource(int level, Group<?> group, WintreProfile profile) {
		if (profile.containsResource(group)) {
			event.applyProfile.APPLYING_PROFILE_FOR(level, profile, group);
			WintreResource resource = profile.getResource(group);
			resource.clearAllAppliedZones();
			group.setResource(resource);
		} else {
			event.applyProfile.APPLYING_UNALLOCATED_PROFILE_FOR(level, group);
			group.setResource(WintreResource.new_unallocatedResource(event));
		}
		// Only minor groups are descended here; any other group, such as a request group, receives
		// its resource and ends that branch.
		if (group instanceof MinorGroup) {
			MinorGroup<?, ?> minorGroup = (MinorGroup<?, ?>) group;
			if (minorGroup.getChildren() == null) {
				return;
			}
			for (Object child : minorGroup.getChildren()) {
				initResource(level + 2, (Group<?>) child, profile);
			}
		}
	}

	private void allocateResource() throws InvalidWintreConfigException {
		for (MajorGroup majorGroup : configuration.getMajorGroups()) {
			allocateResource(majorGroup);
		}
	}

	/**
	 * Pre-order walk in which a group allocates before its children; any ContainsChild is
	 * descended, and null child lists are skipped.
	 */
	private void allocateResource(Group<?> group) throws InvalidWintreConfigException {
		group.allocate();
		if (group instanceof ContainsChild) {
			ContainsChild<?, ?> groupContainsChild = (ContainsChild<?, ?>) group;
			if (groupContainsChild.getChildren() != null) {
				for (Object child : groupContainsChild.getChildren()) {
					allocateResource((Group<?>) child);
				}
			}
		}
	}

}
