/*
 * Read-only view of a WintreResource: it takes over the same group objects and logger and rejects
 * any attempt to replace a group. The groups themselves are shared, so applying or clearing zones
 * through this view still changes them, and clearAllAppliedZones works as before.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.framework.utility.number.Positive;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.ConnectionState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.RequestRateState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.RequestRate;

public class WintreResourceLocked extends WintreResource {

  /**
   * Holds references to the given resource's current groups, so later setter calls on the original
   * do not change which groups this instance uses.
   */
  public WintreResourceLocked(WintreResource resource) {
    super(
        resource.isResourceAvailable(),
        resource.getBandwidth(),
        resource.getRequestRate(),
        resource.getConnection(),
        resource.event);
    event.initialization.resource.LOCKING_RESOURCE();
  }

  @Override
  public void setBandwidthResourceGroup(BandwidthResourceGroup bandwidthResourceGroup) {
    throw new UnsupportedOperationException("Should not change Bandwidth for locked resource");
  }

  @Override
  public void setRequestRate(
      ResourceGroup<RequestRate, RequestRateState, RequestRateZone, Request> requestRate) {
    throw new UnsupportedOperationException("Should not change Request rate for locked resource");
  }

  @Override
  public void setConnection(
      ResourceGroup<Positive<Integer>, ConnectionState, ConnectionZone, Connection> connection) {
    throw new UnsupportedOperationException("Should not change Connection for locked resource");
  }
}
