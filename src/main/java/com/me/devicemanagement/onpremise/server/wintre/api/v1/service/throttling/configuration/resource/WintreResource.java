/*
 * Holds a throttling configuration's limits for bandwidth, request rate and connection count, each
 * as an overall limit, a per-agent limit and per-agent-group overrides, with flags telling which
 * are available. The main constructor checks the flag combinations, turns raw per-group variable
 * maps into Request or Connection resources, and assembles one BandwidthResourceGroup and two
 * ResourceGroup instances. Applying a profile stores zones on each resource or on the bandwidth
 * group and marks them allocated. clearAllAppliedZones resets every one of them so zones can be
 * applied again. Limit values are read through Variable objects, which are refreshed with
 * recalculate.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import static com.me.devicemanagement.framework.utility.conditions.Booleanz.requiresFalse;
import static com.me.devicemanagement.framework.utility.conditions.Booleanz.requiresTrue;
import static com.me.devicemanagement.framework.utility.conditions.Objectz.requireNull;
import static java.util.Objects.nonNull;
import static java.util.Objects.requireNonNull;

import com.me.devicemanagement.framework.utility.anno.NotNull;
import com.me.devicemanagement.framework.utility.collections.StrictSet;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.exception.InvalidOperationException;
import com.me.devicemanagement.framework.utility.function.Asable;
import com.me.devicemanagement.framework.utility.function.TriFunction;
import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.BandwidthZone;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.AgentGroup;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.BWState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ConnectionState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.Group;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.RequestRateState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.UBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ZonedUBL;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.RequestRate;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;

import java.util.LinkedHashMap;
import java.util.Map;

public class WintreResource {
  /**
   * Master switch; in the main constructor it is passed as the parent flag to every resource and
   * to the bandwidth, whose constructors then require their own flags to be false when it is
   * false.
   */
  private final boolean isResourceAvailable;
  private BandwidthResourceGroup bandwidthResourceGroup;
  private ResourceGroup<RequestRate, RequestRateState, RequestRateZone, Request> requestRate;
  private ResourceGroup<Positive<Integer>, ConnectionState, ConnectionZone, Connection> connection;

  protected final EventLogger event;

  public WintreResource(
      boolean isResourceAvailable,
      boolean isBandwidthResourceAvailable,
      Variable<BandwidthWithState> bandwidth,
      StrictMap<AgentGroup, Variable<BandwidthWithState>> bandwidthForCustomAgentGroups,
      boolean isOverallRequestRateAvailable,
      Variable<ZonedUBL<RequestRate, RequestRateState>> overallRequestRateVariable,
      boolean isRequestRatePerAgentAvailable,
      Variable<ZonedUBL<RequestRate, RequestRateState>> requestRatePerAgentVariable,
      Map<AgentGroup, Variable<ZonedUBL<RequestRate, RequestRateState>>> requestRateForCustomOverallGroup,
      Map<AgentGroup, Variable<ZonedUBL<RequestRate, RequestRateState>>> requestRateForCustomPerAgentGroup,
      boolean isOverallConnectionAvailable,
      Variable<ZonedUBL<Positive<Integer>, ConnectionState>> overallConnectionVariable,
      boolean isConnectionPerAgentAvailable,
      Variable<ZonedUBL<Positive<Integer>, ConnectionState>> connectionPerAgentVariable,
      Map<AgentGroup, Variable<ZonedUBL<Positive<Integer>, ConnectionState>>> connectionForCustomOverallGroup,
      Map<AgentGroup, Variable<ZonedUBL<Positive<Integer>, ConnectionState>>> connectionForCustomPerAgentGroup,
      EventLogger event) {
    this.event = event;

    event.initialization.resource.CREATING_RESOURCE(isResourceAvailable);

    this.isResourceAvailable = isResourceAvailable;

    if (isResourceAvailable) {
      // An available resource must enable at least one of the five limits; with
      // isResourceAvailable true and all five flags false this check fails.
      requiresTrue(
          isBandwidthResourceAvailable
              || isOverallRequestRateAvailable
              || isRequestRatePerAgentAvailable
              || isOverallConnectionAvailable
              || isConnectionPerAgentAvailable);

      // Bandwidth throttling depends on the overall connection-count limit, so enabling bandwidth
      // without it fails with the logger's exception.
      if (isBandwidthResourceAvailable && !isOverallConnectionAvailable) {
        throw event.initialization.resource.CONNECTION_COUNT_RESOURCE_SHOULD_BE_AVAILABLE();
      }
    }

    // Each custom entry becomes a resource whose availability is whether its variable is non-null;
    // with isResourceAvailable false, a non-null variable conflicts with the Resource
    // constructor's requiresFalse check.
    StrictMap<AgentGroup, Request> requestRateForCustomOverall =
        convertFromRawToMap(
            isResourceAvailable,
            requestRateForCustomOverallGroup,
            (isParentAvailable, isAvailable, variable) ->
                new Request(isParentAvailable, isAvailable, variable));

    StrictMap<AgentGroup, Request> requestRateForCustomPerAgent =
        convertFromRawToMap(
            isResourceAvailable,
            requestRateForCustomPerAgentGroup,
            (isParentAvailable, isAvailable, variable) ->
                new Request(isParentAvailable, isAvailable, variable));

    StrictMap<AgentGroup, Connection> connectionForCustomOverall =
        convertFromRawToMap(
            isResourceAvailable,
            connectionForCustomOverallGroup,
            (isParentAvailable, isAvailable, variable) ->
                new Connection(isParentAvailable, isAvailable, variable));

    StrictMap<AgentGroup, Connection> connectionForCustomPerAgent =
        convertFromRawToMap(
            isResourceAvailable,
            connectionForCustomPerAgentGroup,
            (isParentAvailable, isAvailable, variable) ->
                new Connection(isParentAvailable, isAvailable, variable));

    // Every agent group with a custom bandwidth needs an available custom overall connection
    // limit; a bandwidth entry for a group missing from connectionForCustomOverallGroup, or mapped
    // to null there, is rejected.
    if (nonNull(bandwidthForCustomAgentGroups)) {
      for (AgentGroup agentGroup : bandwidthForCustomAgentGroups.keySet()) {
        if (!(connectionForCustomOverall.containsKey(agentGroup)
            && connectionForCustomOverall.get(agentGroup).isAvailable())) {
          throw event.initialization.resource.CONNECTION_COUNT_RESOURCE_SHOULD_BE_AVAILABLE(
              agentGroup);
        }
      }
    } else {
      // A null map becomes empty because BandwidthResourceGroup requires a non-null map.
      bandwidthForCustomAgentGroups = new StrictMap<>();
    }

    // Checks each bandwidth group again against the custom connection map, failing with an
    // IllegalArgumentException that names the group.
    for (AgentGroup agentGroup : bandwidthForCustomAgentGroups.keySet()) {
      if (!(connectionForCustomOverall.containsKey(agentGroup)
          && connectionForCustomOverall.get(agentGroup).isAvailable())) {
        throw new IllegalArgumentException(
            "Connection Count Resource should be available if bandwidth is throttled. "
                + "For Agent Group ["
                + agentGroup.getName()
                + "]");
      }
    }

    // Custom bandwidth variables stay raw variables rather than resources, so they carry no
    // per-group availability flag of their own.
    this.bandwidthResourceGroup =
        new BandwidthResourceGroup(
            new Bandwidth(isResourceAvailable, isBandwidthResourceAvailable, bandwidth),
            bandwidthForCustomAgentGroups,
            event);

    // Overall and per-agent entries take availability from the explicit flags, not from whether
    // their variable is null.
    this.requestRate =
        new ResourceGroup<>(
            new Request(isResourceAvailable, isOverallRequestRateAvailable, overallRequestRateVariable),
            new Request(isResourceAvailable, isRequestRatePerAgentAvailable, requestRatePerAgentVariable),
            requestRateForCustomOverall,
            requestRateForCustomPerAgent);
    this.connection =
        new ResourceGroup<>(
            new Connection(isResourceAvailable, isOverallConnectionAvailable, overallConnectionVariable),
            new Connection(isResourceAvailable, isConnectionPerAgentAvailable, connectionPerAgentVariable),
            connectionForCustomOverall,
            connectionForCustomPerAgent);

    event.initialization.resource.CREATED_RESOURCE();
  }

  /**
   * Assembles an instance from prebuilt groups with no flag checks and no creation logging, as
   * WintreResourceLocked does when wrapping an existing resource.
   */
  public WintreResource(
      boolean isResourceAvailable,
      BandwidthResourceGroup bandwidthResourceGroup,
      ResourceGroup<RequestRate, RequestRateState, RequestRateZone, Request> requestRate,
      ResourceGroup<Positive<Integer>, ConnectionState, ConnectionZone, Connection> connection,
      EventLogger event) {

    this.isResourceAvailable = isResourceAvailable;
    this.bandwidthResourceGroup = bandwidthResourceGroup;
    this.requestRate = requestRate;
    this.connection = connection;
    this.event = event;
  }

  /**
   * With every flag false and every variable and map null, the main constructor skips the
   * availability checks, builds unavailable resources and a bandwidth with no variable, and leaves
   * all custom maps empty.
   */
  public static WintreResource new_unallocatedResource(EventLogger event) {

    event.initialization.resource.CREATING_UNALLOCATED_RESOURCE();

    return new WintreResource(
        false, false, null, null, false, null, false, null, null, null, false, null, false, null,
        null, null, event);
  }

  /**
   * Builds resources in the raw map's iteration order through the supplied factory, passing the
   * parent flag and an availability of nonNull(variable); a null raw map gives an empty result.
   */
  private <
          VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>,
          STATE_TYPE extends UBL,
          ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>,
          RESOURCE_TYPE extends Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>>
      StrictMap<AgentGroup, RESOURCE_TYPE> convertFromRawToMap(
          boolean isResourceAvailable,
          Map<AgentGroup, Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>>> rawMap,
          TriFunction<
                  Boolean,
                  Boolean,
                  Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>>,
                  RESOURCE_TYPE>
              newResource) {
    StrictMap<AgentGroup, RESOURCE_TYPE> map = new StrictMap<>();
    if (nonNull(rawMap)) {
      rawMap.forEach(
          (agentGroup, variable) ->
              map.put(
                  agentGroup,
                  newResource.apply(isResourceAvailable, nonNull(variable), variable)));
    }
    return map;
  }

  public boolean isResourceAvailable() {
    return isResourceAvailable;
  }

  public BandwidthResourceGroup getBandwidth() {
    return bandwidthResourceGroup;
  }

  /**
   * Setters replace a whole group; WintreResourceLocked overrides all three to throw.
   */
  public void setBandwidthResourceGroup(BandwidthResourceGroup bandwidthResourceGroup) {
    this.bandwidthResourceGroup = bandwidthResourceGroup;
  }

  public ResourceGroup<RequestRate, RequestRateState, RequestRateZone, Request> getRequestRate() {
    return requestRate;
  }

  public void setRequestRate(
      ResourceGroup<RequestRate, RequestRateState, RequestRateZone, Request> requestRate) {
    this.requestRate = requestRate;
  }

  public ResourceGroup<Positive<Integer>, ConnectionState, ConnectionZone, Connection>
      getConnection() {
    return connection;
  }

  public void setConnection(
      ResourceGroup<Positive<Integer>, ConnectionState, ConnectionZone, Connection> connection) {
    this.connection = connection;
  }

  /**
   * Resets allocation on the bandwidth group and on every request and connection resource,
   * custom-group entries included, so zones can be set again; Resource.setAppliedZones refuses a
   * second call until this runs.
   */
  public void clearAllAppliedZones() {
    event.applyProfile.CLEARING_APPLIED_ZONES();
    bandwidthResourceGroup.clearAllAppliedZones();
    requestRate.overall.clearAllAppliedZones();
    requestRate.perAgent.clearAllAppliedZones();
    requestRate.customOverall.values().forEach(Resource::clearAllAppliedZones);
    requestRate.customPerAgent.values().forEach(Resource::clearAllAppliedZones);
    connection.overall.clearAllAppliedZones();
    connection.perAgent.clearAllAppliedZones();
    connection.customOverall.values().forEach(Resource::clearAllAppliedZones);
    connection.customPerAgent.values().forEach(Resource::clearAllAppliedZones);
  }

  /**
   * Connection-count resource whose zones are ConnectionZone objects built on the resource's own
   * variable.
   */
  public static class Connection
      extends Resource<Positive<Integer>, ConnectionState, ConnectionZone> {

    private Connection(
        boolean isParentAvailable,
        boolean isAvailable,
        Variable<ZonedUBL<Positive<Integer>, ConnectionState>> variable) {
      super(isParentAvailable, isAvailable, variable);
    }

    @Override
    protected ConnectionZone newZone(
        Group<?> actualGroup, Variable<ZonedUBL<Positive<Integer>, ConnectionState>> variable) {
      return new ConnectionZone(actualGroup, variable);
    }

    /**
     * Unavailable connection with no variable; its false flag is accepted whether or not the
     * parent is available.
     */
    public static Connection newUnallocated(boolean isResourceAvailable) {
      return new Connection(isResourceAvailable, false, null);
    }
  }

  /**
   * Request-rate resource whose zones are RequestRateZone objects built on the resource's own
   * variable.
   */
  public static class Request extends Resource<RequestRate, RequestRateState, RequestRateZone> {

    private Request(
        boolean isParentAvailable,
        boolean isAvailable,
        Variable<ZonedUBL<RequestRate, RequestRateState>> variable) {
      super(isParentAvailable, isAvailable, variable);
    }

    @Override
    protected RequestRateZone newZone(
        Group<?> actualGroup, Variable<ZonedUBL<RequestRate, RequestRateState>> variable) {
      return new RequestRateZone(actualGroup, variable);
    }

    public static Request newUnallocated(boolean isResourceAvailable) {
      return new Request(isResourceAvailable, false, null);
    }
  }

  /**
   * Bundles one kind of limit; all four fields must be non-null at construction, but they are
   * public and can be reassigned afterwards.
   */
  public static class ResourceGroup<
          VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>,
          STATE_TYPE extends UBL,
          ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>,
          RESOURCE_TYPE extends Resource<VALUE_TYPE, STATE_TYPE, ZONE_TYPE>>
      implements Asable<ResourceGroup<VALUE_TYPE, STATE_TYPE, ZONE_TYPE, RESOURCE_TYPE>> {
    /**
     * overall and perAgent are the instance-wide and per-agent limits; customOverall and
     * customPerAgent key per-group overrides by AgentGroup.
     */
    public RESOURCE_TYPE overall;
    public RESOURCE_TYPE perAgent;
    @NotNull public StrictMap<AgentGroup, RESOURCE_TYPE> customOverall;
    @NotNull public StrictMap<AgentGroup, RESOURCE_TYPE> customPerAgent;

    public ResourceGroup(
        RESOURCE_TYPE overall,
        RESOURCE_TYPE perAgent,
        StrictMap<AgentGroup, RESOURCE_TYPE> customOverall,
        StrictMap<AgentGroup, RESOURCE_TYPE> customPerAgent) {
      this.overall = requireNonNull(overall);
      this.perAgent = requireNonNull(perAgent);
      this.customOverall = requireNonNull(customOverall);
      this.customPerAgent = requireNonNull(customPerAgent);
    }
  }

  /**
   * Base for one throttled limit: an availability flag fixed at construction, a zoned value read
   * through a variable, and the set of zones applied to it, guarded by an allocation flag.
   */
  public abstract static class Resource<
      VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>,
      STATE_TYPE extends UBL,
      ZONE_TYPE extends WintreZone<VALUE_TYPE, STATE_TYPE>> {
    /**
     * isAllocated starts false, becomes true only through setAppliedZones and returns to false in
     * clearAllAppliedZones.
     */
    private final boolean isAvailable;
    private boolean isAllocated;
    private final Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>> variable;
    private final StrictSet<ZONE_TYPE> appliedZones;

    public Resource(
        boolean isParentAvailable,
        boolean isAvailable,
        Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>> variable) {

      // A child cannot be available under an unavailable parent, so in that case the flag must be
      // false and requiresFalse holds it there.
      if (isParentAvailable) {
        this.isAvailable = isAvailable;
      } else {
        this.isAvailable = requiresFalse(isAvailable);
      }
      this.variable = variable;
      this.appliedZones = new StrictSet<>();
      this.isAllocated = false;
    }

    public boolean isAvailable() {
      return isAvailable;
    }

    public boolean isNotAllocated() {
      return !isAllocated;
    }

    /**
     * Reads through the variable; recalculateIfAvailable refreshes it only for available
     * resources, skipping unavailable ones such as those from newUnallocated whose variable is
     * null.
     */
    public ZonedUBL<VALUE_TYPE, STATE_TYPE> getZonedUBL() {
      return variable.get();
    }

    public void recalculate() {
      variable.recalculate();
    }

    public void recalculateIfAvailable() {
      if (isAvailable()) {
        recalculate();
      }
    }

    public StrictSet<ZONE_TYPE> getAppliedZones() {
      return appliedZones;
    }

    /**
     * Template method: the subclass picks the zone type while this resource supplies its own
     * variable.
     */
    public ZONE_TYPE newZone(Group<?> actualGroup) {
      return newZone(actualGroup, variable);
    }

    protected abstract ZONE_TYPE newZone(
        Group<?> actualGroup, Variable<ZonedUBL<VALUE_TYPE, STATE_TYPE>> variable);

    /**
     * Allowed once per allocation cycle: a second call throws InvalidOperationException until
     * clearAllAppliedZones resets the flag, and since that also empties the set, it then holds
     * only the new zones.
     */
    public void setAppliedZones(StrictSet<ZONE_TYPE> zones) {
      if (isAllocated) {
        throw new InvalidOperationException("Overall Resource Zones Already Set");
      }
      appliedZones.addAll(zones);
      isAllocated = true;
    }

    public void clearAllAppliedZones() {
      this.isAllocated = false;
      this.appliedZones.clear();
    }
  }

  /**
   * Overall bandwidth limit; percent and state read the current BandwidthWithState, so they need
   * the variable that the constructor keeps only when the bandwidth is available.
   */
  public static class Bandwidth {
    public final boolean isAvailable;
    public final Variable<BandwidthWithState> bandwidthWithState;

    public Bandwidth(
        boolean isParentAvailable,
        boolean isAvailable,
        Variable<BandwidthWithState> bandwidthWithState) {

      // Variable presence must match availability: an available bandwidth needs a non-null
      // variable, and an unavailable one, or any under an unavailable parent, needs null.
      if (isParentAvailable) {
        this.isAvailable = isAvailable;

        if (isAvailable) {
          this.bandwidthWithState = requireNonNull(bandwidthWithState);
        } else {
          this.bandwidthWithState = requireNull(bandwidthWithState);
        }
      } else {
        this.isAvailable = requiresFalse(isAvailable);
        this.bandwidthWithState = requireNull(bandwidthWithState);
      }
    }

    public Percentage_0_100 percent() {
      return bandwidthWithState.get().percent;
    }

    public BWState state() {
      return bandwidthWithState.get().bwState;
    }
  }

  /**
   * Bandwidth limits as a whole: the overall limit, per-group variables, and the zones applied per
   * agent group in insertion order.
   */
  public static class BandwidthResourceGroup {

    @NotNull private final Bandwidth overall;
    @NotNull private final StrictMap<AgentGroup, Variable<BandwidthWithState>> customAgent;
    @NotNull private LinkedHashMap<AgentGroup, BandwidthZone> appliedZones;
    /**
     * True after apply and false after clearAllAppliedZones.
     */
    private boolean isAllocated;
    private final EventLogger event;

    public BandwidthResourceGroup(
        Bandwidth overall,
        StrictMap<AgentGroup, Variable<BandwidthWithState>> customAgent,
        EventLogger event) {
      this.overall = requireNonNull(overall);
      this.customAgent = requireNonNull(customAgent);
      this.appliedZones = new LinkedHashMap<>();
      this.isAllocated = false;
      this.event = event;
    }

    @NotNull
    public Bandwidth overall() {
      return overall;
    }

    @NotNull
    public StrictMap<AgentGroup, Variable<BandwidthWithState>> customAgent() {
      return customAgent;
    }

    public boolean isAllocated() {
      return isAllocated;
    }

    @NotNull
    public StrictMap<AgentGroup, BandwidthZone> getAppliedZones() {
      return new StrictMap<>(appliedZones);
    }

    /**
     * Zone stored under the OTHERS agent group, or null when no zone is stored under that key,
     * such as before apply or after clearing.
     */
    public BandwidthZone getOthersAppliedZone() {
      return appliedZones.get(AgentGroup.OTHERS(event));
    }

    /**
     * Unlike Resource.setAppliedZones, this can be called again while allocated and replaces the
     * previous zones; every zone needs a non-null state, checked before anything is stored, so a
     * failure leaves the old zones in place.
     */
    public void apply(@NotNull StrictMap<AgentGroup, BandwidthZone> appliedBandwidthZones) {
      appliedBandwidthZones
          .values()
          .forEach(zone -> requireNonNull(zone.state));
      this.appliedZones = new LinkedHashMap<>(requireNonNull(appliedBandwidthZones));
      this.isAllocated = true;
    }

    public void clearAllAppliedZones() {
      this.isAllocated = false;
      this.appliedZones.clear();
    }
  }
}
