/*
 * Builds the zones nginx must enforce for one group by combining the resource of the profile being
 * applied with its parent's resource. allocate() first checks that both resources are set, then
 * handles connections, request rate and bandwidth in that order; the bandwidth step reads the
 * connection slots that the first step has just filled. For connection and request rate, a slot's
 * applied zones are all zones of the matching parent slot plus, when it limits, one of its own.
 * Bandwidth zones are percentages scaled by the share of the zone above.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.BandwidthZone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.BandwidthWithState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource.BandwidthResourceGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource.Connection;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource.Request;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource.Resource;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreResource.ResourceGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource.WintreZone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.InvalidWintreConfigException;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Function;

/**
 * A named group with the resource of the profile being applied. allocate() turns that resource,
 * together with the parent's allocated one, into the zones nginx enforces for this group: a
 * child can tighten its parent's limits but never escape them.
 */
public abstract class AbstractGroup<SELF> implements Group<SELF> {

    protected final String name;
    protected final int id;
    protected final EventLogger event;
    /**
     * Null until setResource() is called; allocate() refuses to run without it, and the bandwidth
     * step reads its connection slots.
     */
    private WintreResource resource;

    public AbstractGroup(String name, int id, EventLogger event) {
        this.name = name;
        this.id = id;
        this.event = event;
    }

    @Override
    public String getName() {
        return name;
    }

    /** The id drawn for this group when the configuration was read. */
    public int getId() {
        return id;
    }

    @Override
    public WintreResource getResource() {
        return resource;
    }

    @Override
    public void setResource(WintreResource resource) {
        this.resource = resource;
    }

    /**
     * Connection zones first (bandwidth reads them), then request rate, then bandwidth. The
     * parent must have been allocated before.
     */
    @Override
    public void allocate() throws InvalidWintreConfigException {
        // Fails early, so a group that no profile reached is reported by name instead of as a
        // NullPointerException further down.
        if (resource == null) {
            throw new InvalidWintreConfigException("No resource set for group [" + name + "]");
        }
        WintreResource parentResource = null;
        // A group with no parent, or whose parent is not a Group, keeps parentResource null and is
        // allocated as a root: its slots start from no zones and its bandwidth from no limit.
        if (this instanceof ContainsParent) {
            Object parent = ((ContainsParent<?, ?>) this).getParent();
            if (parent instanceof Group) {
                parentResource = ((Group<?>) parent).getResource();
                // This only checks that the parent has a resource; the caller must still allocate
                // parents before children, because the parent's applied zones are read as they
                // stand.
                if (parentResource == null) {
                    throw new InvalidWintreConfigException("Parent of group [" + name + "] is not allocated");
                }
            }
        }
        // Order matters: allocateBandwidth reads the custom connection slots that the first call
        // carries down from the parent.
        try {
            allocate(resource.getConnection(), parentResource == null ? null : parentResource.getConnection(), Connection::newUnallocated);
            allocate(resource.getRequestRate(), parentResource == null ? null : parentResource.getRequestRate(), Request::newUnallocated);
            allocateBandwidth(resource.getBandwidth(), parentResource == null ? null : parentResource.getBandwidth());
        } catch (RuntimeException ex) {
            // Runtime failures from the helpers become a config exception that names this group
            // and keeps the cause.
            throw new InvalidWintreConfigException("Unable to allocate resource for group [" + name + "] : " + ex, ex);
        }
    }

    /**
     * Shared by connection and request rate: newUnallocated builds an empty slot of the right kind
     * from this group's resource availability.
     */
    private <V extends ContainsComparisonOperations<V, ?>, S extends UBL, Z extends WintreZone<V, S>, R extends Resource<V, S, Z>> void allocate(ResourceGroup<V, S, Z, R> own, ResourceGroup<V, S, Z, R> parent, Function<Boolean, R> newUnallocated) {
        if (parent != null) {
            // Custom slots of the parent that this group lacks are carried down, so their zones
            // still apply here.
            for (AgentGroup agentGroup : parent.customOverall.keySet()) {
                if (!own.customOverall.containsKey(agentGroup)) {
                    // The new slot takes this group's availability flag, and allocateSlot below
                    // still gives it the parent slot's zones.
                    own.customOverall.put(agentGroup, newUnallocated.apply(resource.isResourceAvailable()));
                }
            }
            for (AgentGroup agentGroup : parent.customPerAgent.keySet()) {
                if (!own.customPerAgent.containsKey(agentGroup)) {
                    own.customPerAgent.put(agentGroup, newUnallocated.apply(resource.isResourceAvailable()));
                }
            }
        }
        // Overall and per-agent slots each pair with the same slot of the parent; with no parent
        // they start from no zones.
        allocateSlot(own.overall, parent == null ? null : parent.overall);
        allocateSlot(own.perAgent, parent == null ? null : parent.perAgent);
        // These loops run after the carry-down, so every custom slot of the parent has a
        // counterpart here.
        for (AgentGroup agentGroup : own.customOverall.keySet()) {
            allocateSlot(own.customOverall.get(agentGroup), parent == null ? null : parent.customOverall.get(agentGroup));
        }
        for (AgentGroup agentGroup : own.customPerAgent.keySet()) {
            allocateSlot(own.customPerAgent.get(agentGroup), parent == null ? null : parent.customPerAgent.get(agentGroup));
        }
    }

    /**
     * The applied zones of a slot are the parent slot's plus, when this slot limits, a new zone
     * bound to this slot's variable.
     */
    private <V extends ContainsComparisonOperations<V, ?>, S extends UBL, Z extends WintreZone<V, S>, R extends Resource<V, S, Z>> void allocateSlot(R slot, R parentSlot) {
        // Example: if the parent slot applies {A} and this slot limits, the result is {A, B} and
        // nginx enforces both, so the child stays under A; if this slot does not limit, the result
        // is {A}.
        StrictSet<Z> zones = new StrictSet<>();
        if (parentSlot != null) {
            for (Z zone : parentSlot.getAppliedZones()) {
                zones.add(zone);
            }
        }
        // Recalculating first means the availability and limit checks below see the current value.
        slot.recalculateIfAvailable();
        if (slot.isAvailable() && slot.getZonedUBL().state.isLimited()) {
            zones.add(slot.newZone(this));
        }
        slot.setAppliedZones(zones);
    }

    private void allocateBandwidth(BandwidthResourceGroup own, BandwidthResourceGroup parent) {
        // The shared OTHERS instance keys the zone for agents that are in no custom group.
        AgentGroup others = AgentGroup.OTHERS(event);
        StrictMap<AgentGroup, BandwidthZone> parentZones = parent == null ? new StrictMap<>() : parent.getAppliedZones();
        BandwidthZone parentOthers = parent == null ? null : parent.getOthersAppliedZone();
        ResourceGroup<?, ?, ?, Connection> connection = resource.getConnection();

        StrictMap<AgentGroup, BandwidthZone> zones = new StrictMap<>();
        BandwidthZone othersZone;
        // The OTHERS zone is chosen in this order: an explicit OTHERS setting, paired with the
        // OTHERS custom connection slot; else the overall setting, paired with the overall
        // connection slot; else the parent's OTHERS zone, or no limit at the root.
        if (own.customAgent().containsKey(others)) {
            othersZone = newBandwidthZone(own.customAgent().get(others), connection.customOverall.get(others), parentOthers);
        } else if (own.overall().isAvailable) {
            othersZone = newBandwidthZone(own.overall().bandwidthWithState, connection.overall, parentOthers);
        } else {
            othersZone = parentOthers != null ? parentOthers : BandwidthZone.dont_limit();
        }
        zones.put(others, othersZone);

        // Every custom group of the parent or of this group gets a zone, the parent's first in
        // iteration order; OTHERS is removed because it was set above.
        Set<AgentGroup> customGroups = new LinkedHashSet<>(parentZones.keySet());
        customGroups.addAll(own.customAgent().keySet());
        customGroups.remove(others);
        for (AgentGroup agentGroup : customGroups) {
            // A group that the parent did not single out sits under the parent's OTHERS zone.
            BandwidthZone above = parentZones.containsKey(agentGroup) ? parentZones.get(agentGroup) : parentOthers;
            if (own.customAgent().containsKey(agentGroup)) {
                zones.put(agentGroup, newBandwidthZone(own.customAgent().get(agentGroup), connection.customOverall.get(agentGroup), above));
            } else if (parentZones.containsKey(agentGroup)) {
                zones.put(agentGroup, parentZones.get(agentGroup));
            } else {
                zones.put(agentGroup, othersZone);
            }
        }
        own.apply(zones);
    }

    /**
     * This group's share as a percentage of the share above it, split over the connections of
     * its connection zone. Not limited, or no limited connection count to split over, keeps the
     * zone above.
     */
    private BandwidthZone newBandwidthZone(Variable<BandwidthWithState> bandwidth, Connection connection, BandwidthZone above) {
        // Every early return yields the zone above, so a child without its own percentage shares
        // its parent's limit.
        BandwidthZone fallback = above != null ? above : BandwidthZone.dont_limit();
        bandwidth.recalculate();
        BandwidthWithState state = bandwidth.get();
        // Only PERCENT makes a new zone; DONT_LIMIT and ABSOLUTE both fall back.
        if (state.bwState != BWState.PERCENT) {
            return fallback;
        }
        // A limited connection count is required because the new zone is bound to that connection
        // zone.
        if (connection == null || !connection.isAvailable() || !connection.getZonedUBL().state.isLimited()) {
            return fallback;
        }
        double percent = state.percent.get().doubleValue();
        // Percentages compound: a zone above at 50 and an own share of 40 give 50 * 40 / 100 = 20
        // percent. If the zone above is not PERCENT, the own percentage is used as it is.
        if (above != null && above.state == BWState.PERCENT) {
            percent = above.percent.get().doubleValue() * percent / 100D;
        }
        return new BandwidthZone(BWState.PERCENT, new Percentage_0_100(percent), connection.getZonedUBL().zone);
    }

    @Override
    public String toString() {
        return name;
    }
}
