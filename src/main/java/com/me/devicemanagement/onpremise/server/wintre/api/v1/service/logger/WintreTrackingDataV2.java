/*
 * Version 2 tracking payload, built from nested classes with public fields: current bandwidth
 * settings, general timings and scheduler counters, apply-outcome reason counts, webserver start
 * statistics and access-log slot details. Fields start as null and are filled by callers. toJSON
 * hands the whole object to TrackerUtilV1.ENCODER. The errorInFetching factory builds a payload
 * that carries only a failure cause and leaves every section null.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

import com.me.devicemanagement.framework.utility.properties.PropertiesIgnore;
import com.me.devicemanagement.framework.utility.properties.PropertiesUtil;
import com.me.devicemanagement.framework.utility.properties.Propertiex;
import com.me.devicemanagement.framework.utility.track.TrackerData;
import com.me.devicemanagement.framework.utility.track.TrackerUtilV1;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.AllocationType;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.BwErrorControlStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.constants.ConfigurationType;

import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WintreTrackingDataV2 extends TrackerData {
  /**
   * Set only through errorInFetching(cause); a normal payload leaves it null.
   */
  public String errorInFetching = null;
  public GeneralData generalData;

  @Override
  public int getVersion() {
    return 2;
  }

  public CurrentSettings currentSettings;

  /**
   * Every field is a boxed type, so a setting that was never read stays null instead of defaulting
   * to 0 or false.
   */
  public static class CurrentSettings {
    public Boolean isBandwidthControlEnabled = null;
    public ConfigurationType configurationType = null;
    public Integer outgoingBandwidth = null;
    public AllocationType allocationType = null;
    public Integer allocatedBandwidthForAllDays = null;
    public List<Integer> allocatedBandwidthForSlotDays = null;
    public Integer minimumRecommendedBandwidth = null;
    public Boolean isNotificationEnabled = null;
    public Boolean isEmailNotificationEnabled = null;
    public Boolean isMobileNotificationEnabled = null;
    public BwErrorControlStatus latestErrorStatus = null;
  }

  public static class GeneralData {
    // GeneralTime
    public Long settingsIntroducedTime = null;
    public Long firstSettingsOpenedTime = null;
    public Long firstSettingsSavedTime = null;
    public Long lastBandwidthEnabledTime = null;
    public Long lastBandwidthDisabledTime = null;
    public Long schedulerSkippedCount = null;
    public Long schedulerLastSkippedTime = null;
    public Long schedulerLastSkippedDelay = null;
    public Long lastSchedulerRunTime = null;
    public String lastSchedulerNeedToRunTime = null;

    /**
     * Excluded from toProperties output. As a primitive it defaults to 0 rather than null.
     */
    @PropertiesIgnore
    public int modificationCountInLastNDays;

    @PropertiesIgnore
    public Long metrackGeneratedTime;

    public Propertiex toProperties() throws InvocationTargetException, IllegalAccessException {
      return PropertiesUtil.mapToProperty(this);
    }
  }

  /**
   * reasonCount maps a reason string to how many times it occurred.
   */
  public static class Count {
    public Map<String, Integer> reasonCount;
  }

  /**
   * Keyed by ApplyStatus, so both the success outcome and each error outcome can carry their own
   * reason counts.
   */
  public Map<ApplyStatus, Count> applyStatusInLastNDays = null;
  public Webserver webserver;

  public static class Webserver {
    /**
     * Count here resolves to Webserver.Count, because the nested class shadows the outer Count
     * inside Webserver.
     */
    public Map<WebserverTrackingStatus, Count> webserverStatusInLastNDays =
        null; // webserver status : WebserverTrackingStatus
    /**
     * Summary statistics over the restarts; count is the number of samples behind min, max,
     * average and percentile90.
     */
    public static class StartDuration {
      public Long min, max, average,
          percentile90,
          count;
    }
    public StartDuration webserverRestartDurationInLastNDays;
    public static class Count {
      public Map<String, Integer> reasonCount;
    }
  }

  public static class AccessLog {
    public static class SlotDetail {
      public Long startTime;
      public Integer durationInMs,
          bandwidthInMbps,
          directAgentCount,
          dsCount,
          dsAgentCount;
    }
    public SlotDetail slotDetail;

    /**
     * store and swd share this counter shape, covering request count, 200 and 503 responses,
     * unique resources, transfer size and time.
     */
    public static class Request {
      public Integer count, status200, status503, uniqueResourceId, dataTransferInMB, requestTimeInMilli;
    }
    public Request store, swd;
    public Integer otherDataTransferredInMB;
  }
  public AccessLog accessLog;



  /**
   * Returns an otherwise empty payload, so every section except the cause is null.
   */
  public static WintreTrackingDataV2 errorInFetching(String cause) {
    WintreTrackingDataV2 trackingDataV2 = new WintreTrackingDataV2();
    trackingDataV2.errorInFetching = cause;
    return trackingDataV2;
  }

  public JSONObject toJSON() {
    return TrackerUtilV1.ENCODER.encode(this,true);
  }
}
