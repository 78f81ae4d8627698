/*
 * Builds, caches and returns a JSON usage report for the bandwidth-throttling feature, covering
 * apply and webserver outcomes, restart durations, current settings and one representative
 * transfer slot. getMetrackData serves the copy held in memory or on disk while the stored expiry
 * time is still ahead, and otherwise calls getNewMetrackData. That method runs the access-log
 * analysis, gathers general data, and combines getNewCurrentSettings with setTrackingData into a
 * WintreTrackingDataV2. The result is written to metrack.json and a new expiry is stored. The
 * static metrackData field is the cache shared by all calls.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.metrack;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.utility.aggregate.AverageCalculator;
import com.me.devicemanagement.framework.utility.aggregate.Calculator;
import com.me.devicemanagement.framework.utility.aggregate.PercentileCalculator;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;
import com.me.devicemanagement.framework.utility.track.TrackerUtil;
import com.me.devicemanagement.framework.utility.track.TrackerVersions;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.CompleteDetail;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwConfiguration;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwNotification;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwValidationValues;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.BwWarnings;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.controller.pojo.internal.CurrentBandwidth;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.accessloganalyser.WintreAccessLogAnalyser;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.ApplyStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WebserverTrackingStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WintreTrackingDataV2;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WintreTrackingDataV2.AccessLog;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WintreTrackingDataV2.CurrentSettings;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.WintreTrackingDataV2.Webserver;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.schedule.BwScheduleUtil;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.userconfiguration.BwThrottlingService;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.exception.UnexpectedDBDataException;
import com.me.ems.framework.common.api.utils.APIException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;

public class WintreMetrack {

	/**
	 * Lives under the server home at conf/DeviceManagementOnpremise/Wintre/metrack.json and keeps
	 * the last report across restarts, so a still-valid report can be served without being
	 * rebuilt.
	 */
	private static final FileX metrackFile = FolderX.SERVER_HOME()
			.cd("conf")
			.cd("DeviceManagementOnpremise")
			.cd("Wintre")
			.file("metrack.json");

	/**
	 * In-memory cache of the last report, shared by every call. It is filled from metrackFile on
	 * first use and replaced each time a new report is generated.
	 */
	private static JSONObject metrackData = null;

	/**
	 * Registry of tracking-data formats; the static block registers version 2 with the
	 * WintreTrackingDataV2 constructor as its factory.
	 */
	public static final TrackerVersions VERSIONS = new TrackerVersions();

	static {

		VERSIONS.addVersion(2, WintreTrackingDataV2::new);
	}

	/**
	 * Returns the cached report while the stored expiry time is still ahead and builds a fresh one
	 * otherwise. Failures come back as an {"error": ...} object instead of being thrown. The
	 * finally block runs on every path, including the early no-instance return.
	 */
	public static JSONObject getMetrackData() {

		EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
		try {

			event.tracker.RECEIVED();

			// Without an app-server instance there is nothing to report, so the placeholder from
			// TrackerUtil is returned before any file or database access.
			if (!WintreInstances.AppServerInstance.hasInstance()) {
				return TrackerUtil.noData();
			}

			// refresh interval and expire time of the previous metrack
			BwValidationValues validationValues = WintreData.ValidationValues.get(event);

			// metrack data is null only until the previously saved metrack has been loaded from the file
			if (metrackData == null && metrackFile.exists()) {

				event.tracker.PREVIOUS_METRACK_EXISTS();
				metrackData = metrackFile.readAsJSONObject();
			}

			int nDay = validationValues.metrackNDays;
			long refreshTime = TimeUnit.MINUTES.toMillis(validationValues.metrackRefreshIntervalInMin);
			Long expiryTime = validationValues.metrackExpireTime;

			// A null expiry, for example before any report was ever generated, forces
			// regeneration. An expiry equal to the current millisecond still counts as valid.
			if (expiryTime != null && expiryTime >= System.currentTimeMillis()) {

				event.tracker.RETURNING_OLD_METRACK();

			} else {

				WintreTrackingDataV2 data = getNewMetrackData(nDay, event);

				// The file is written before the expiry is advanced. If the write throws, the
				// expiry stays old, so the next call tries to regenerate again.
				metrackData = data.toJSON();
				metrackFile.write(metrackData.toString(4));

				// Example: with a refresh interval of 60 minutes, the next expiry is now +
				// 3,600,000 ms, and calls until then return this report.
				WintreData.ValidationValues.updateMetrackExpireTime(event, System.currentTimeMillis() + refreshTime);
			}

			return metrackData;

		} catch (Exception ex) {

			// convertStackTrace keeps the error text short: at most 200 message characters and 8
			// application frames.
			event.tracker.EXCEPTION_OCCURED_WHILE_READING_TRACK_DATA(ex);
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("error", convertStackTrace(ex));
			return jsonObject;

		} finally {

			// Runs on every path, success or failure, so that calls to this endpoint also keep the
			// scheduler going. Its own failures are only logged, so they never replace the
			// returned value.
			try {
				BwScheduleUtil.runSchedulerIfNotRan(event);

			} catch (Exception ex) {
				event.schedule.EXCEPTION_OCCURRED_WHILE_CHECKING_AND_RUNNING_SCHEDULER_IF_NOT_RAN(ex);
			}
		}
	}

	/**
	 * Any exception during generation is turned into an error-shaped tracking object.
	 * getMetrackData then caches it, writes it and advances the expiry just like a normal report.
	 */
	private static WintreTrackingDataV2 getNewMetrackData(int nDay, EventLogger event) {

		try {

			event.tracker.CREATING_NEW_METRACK();
			// Runs before the rows are read, so the analysed access-log totals for the last nDay
			// days are expected to be stored by the time setTrackingData queries them.
			WintreAccessLogAnalyser.analyse(nDay);

			WintreTrackingDataV2 trackingData = new WintreTrackingDataV2();

			// general data
			trackingData.generalData = WintreData.Tracker.getGeneralData();
			trackingData.generalData.modificationCountInLastNDays = WintreData.Configuration.getConfigurationCount(nDay);
			trackingData.generalData.metrackGeneratedTime = System.currentTimeMillis();

			// current settings
			trackingData.currentSettings = getNewCurrentSettings();

			// other data
			setTrackingData(nDay, trackingData);

			return trackingData;

		} catch (Exception ex) {
			return WintreTrackingDataV2.errorInFetching(convertStackTrace(ex));
		}
	}

	/**
	 * Returns null when the throttling setup is still at its defaults, so the report omits the
	 * settings section entirely. Otherwise it copies only the fields that are present, and missing
	 * sections leave their fields unset.
	 */
	private static CurrentSettings getNewCurrentSettings() throws APIException, UnexpectedDBDataException, InterruptedException, DataAccessException {

		CompleteDetail detail = BwThrottlingService.getCompleteDetail(true, true);
		CurrentSettings cs = new CurrentSettings();

		if (detail.isDefault()) {
			return null;
		}

		if (detail.bandwidthConfiguration != null) {

			BwConfiguration conf = detail.bandwidthConfiguration;
			cs.isBandwidthControlEnabled = conf.isBandwidthControlEnabled;
			cs.configurationType = conf.configurationType;
			cs.outgoingBandwidth = conf.outgoingBandwidth;
			cs.allocationType = conf.allocationType;
			cs.allocatedBandwidthForAllDays = conf.allocatedBandwidthForAllDays;

			if (conf.userProfiles != null) {
				// Flattens every time slot of every user profile into one list of bandwidth
				// values, in profile order and then slot order.
				cs.allocatedBandwidthForSlotDays = conf.userProfiles.stream().flatMap(p -> p.timeSlots.stream()).map(s -> s.bandwidth).collect(Collectors.toList());
			}
		}

		CurrentBandwidth currentBw = detail.currentBandwidth;
		if (currentBw != null) {
			cs.minimumRecommendedBandwidth = currentBw.minimumRequiredBandwidth;
		}

		BwNotification noti = detail.notification;
		if (noti != null) {
			cs.isNotificationEnabled = noti.isEnabled;
			// Email and mobile notifications count as enabled only when their recipient lists are
			// non-null and non-empty, whatever the overall enabled flag says.
			cs.isEmailNotificationEnabled = noti.emailIds != null && !noti.emailIds.isEmpty();
			cs.isMobileNotificationEnabled = noti.mobileNotificationIds != null && !noti.mobileNotificationIds.isEmpty();
		}

		BwWarnings warnings = detail.warnings;
		if (warnings != null) {
			cs.latestErrorStatus = warnings.errorStatus;
		}

		return cs;
	}

	/**
	 * Makes a single pass over the last nDay days of configuration-log rows. It counts apply and
	 * webserver outcomes per reason, collects restart-duration statistics, and picks one slot row.
	 * That row is re-read afterwards to fill the access-log section.
	 */
	private static void setTrackingData(int nDay, WintreTrackingDataV2 trackingData) throws DataAccessException {

		// Keyed by status. Each value maps a failure reason to its occurrence count, and non-error
		// statuses use the empty-string key.
		Map<ApplyStatus, WintreTrackingDataV2.Count> applyStatusReport = new StrictMap<>();
		Webserver webserverReport = new Webserver();
		webserverReport.webserverStatusInLastNDays = new StrictMap<>();
		// min receives only min() calls and max only max() calls. The starting value comes from
		// the factory used here.
		Calculator min = Calculator.WITH_MAX();
		Calculator max = Calculator.WITH_MIN();
		AverageCalculator avg = new AverageCalculator();
		PercentileCalculator per = new PercentileCalculator();
		Calculator nCount = new Calculator();

		// The chosen slot and the state used to compare later rows against it: whether the slot
		// ran faster than configured, its capped apply duration, and its best-fit weight.
		Row slot = null;
		boolean isSpeedGreater = false;
		long applyDurationSlot = 0;
		// Double.MIN_VALUE is the smallest positive double, so the first best-fit candidate with a
		// positive weight always replaces it.
		double weightSlot = Double.MIN_VALUE;
		long THIRTY_MINUTES = TimeUnit.MINUTES.toMillis(30L);

		Iterator<Row> itr = WintreData.Tracker.getLastNDaysStatusData(nDay).getRows("BandwidthConfigurationLog");

		while (itr.hasNext()) {

			Row row = itr.next();
			ApplyStatus applyStatus = null;
			WebserverTrackingStatus webserverStatus = null;

			// HANDLE APPLY STATUS
			Integer appliedStatusCode = row.getInt("APPLIED_STATUS");
			if (appliedStatusCode != null) {

				applyStatus = ApplyStatus.convert(appliedStatusCode);

				if (!applyStatusReport.containsKey(applyStatus)) {

					WintreTrackingDataV2.Count count = new WintreTrackingDataV2.Count();
					count.reasonCount = new HashMap<>();
					applyStatusReport.put(applyStatus, count);
				}

				WintreTrackingDataV2.Count count = applyStatusReport.get(applyStatus);
				// Only error statuses record their failure reason. All successes collapse into one
				// "" bucket, so their count is the number of such rows.
				String reason = applyStatus.isError() ? row.getString("APPLY_FAILED_REASON") : "";
				Integer previousCount = count.reasonCount.get(reason);

				count.reasonCount.put(reason, previousCount == null ? 1 : previousCount + 1);
			}

			// HANDLE WEBSERVER STATUS
			Integer webserverStatusCode = row.getInt("WEBSERVER_START_STATUS");
			if (webserverStatusCode != null) {

				webserverStatus = WebserverTrackingStatus.convert(webserverStatusCode);

				if (!webserverReport.webserverStatusInLastNDays.containsKey(webserverStatus)) {

					WintreTrackingDataV2.Webserver.Count count = new WintreTrackingDataV2.Webserver.Count();
					count.reasonCount = new HashMap<>();
					webserverReport.webserverStatusInLastNDays.put(webserverStatus, count);
				}

				WintreTrackingDataV2.Webserver.Count count = webserverReport.webserverStatusInLastNDays.get(webserverStatus);
				String reason = webserverStatus.isError() ? row.getString("WEBSERVER_ERROR_MESSAGE") : "";
				Integer previousCount = count.reasonCount.get(reason);

				count.reasonCount.put(reason, previousCount == null ? 1 : previousCount + 1);
			}

			// HANDLE WEBSERVER RESTART DURATION
			Integer duration = row.getInt("WEBSERVER_START_DURATION");

			// Rows where either the apply or the webserver start failed add nothing to the
			// duration statistics and are never considered as a slot.
			if (duration != null &&
					applyStatus != null && webserverStatus != null &&
					!applyStatus.isError() && !webserverStatus.isError()) {

				// Rows with status SUCCESS_START are excluded from the duration statistics, but
				// they still go through slot selection below.
				if (webserverStatus != WebserverTrackingStatus.SUCCESS_START) {

					// this might not handle all the attempts of single webserver restart. (min)
					min.min(duration);
					max.max(duration);
					avg.add(duration);
					per.add(duration);
					nCount.add(1.0);
				}

				Long confApplyingTime = row.getLong("CONF_APPLYING_TIME"); // should not be null
				Long confEndTime = row.getLong("CONF_END_TIME"); // can be null
				Integer currentBandwidth = row.getInt("CURRENT_BANDWIDTH");
				Integer storeDataInMB = row.getInt("TOTAL_STORE_DATA_TRANSFERRED_IN_MB");
				Integer swdDataInMB = row.getInt("TOTAL_SWD_DATA_TRANSFERRED_IN_MB");
				Integer storeTimeInMs = row.getInt("TOTAL_STORE_REQUEST_TIME_IN_MILLI");
				Integer swdTimeInMs = row.getInt("TOTAL_SWD_REQUEST_TIME_IN_MILLI");

				if (confApplyingTime != null && currentBandwidth != null &&
						storeDataInMB != null && swdDataInMB != null &&
						storeTimeInMs != null && swdTimeInMs != null) {

					// A configuration still in progress has no end time, so it is measured up to
					// now.
					confEndTime = confEndTime == null ? System.currentTimeMillis() : confEndTime;

					// the apply duration is capped at 2 hours
					long applyDuration = Math.min(confEndTime - confApplyingTime, TimeUnit.HOURS.toMillis(2L));
					// Example: 300 MB from store and 150 MB from swd over a 600,000 ms apply gives
					// 8 × 450 / 600 = 6 Mbps. A zero duration makes the speed infinite, or NaN
					// when no data was moved, and NaN falls into the slower branch.
					int totalDataInMB = storeDataInMB + swdDataInMB;
					// megabits transferred per second of the apply duration
					double actualSpeedInMbps = 8.0 * totalDataInMB / (applyDuration / 1000.0);
					double configuredSpeedInMbps = currentBandwidth;

					// Faster-than-configured rows are preferred. Once the slot is a faster row,
					// only a longer faster row replaces it. Example: a slower 90-minute slot is
					// replaced by a faster 20-minute row, because 20 ≥ 90 / 3.
					if (actualSpeedInMbps > configuredSpeedInMbps) {

						if (isSpeedGreater) {

							// keep the slot with the highest duration
							if (applyDuration > applyDurationSlot) {

								applyDurationSlot = applyDuration;
								slot = row;
							}

						} else {

							// take this row if there is no slot yet, or if it is not much shorter than the slot or lasts at least 30min
							if (slot == null || applyDuration >= (applyDurationSlot / 3) || applyDuration >= THIRTY_MINUTES) {

								applyDurationSlot = applyDuration;
								slot = row;
							}
						}

						isSpeedGreater = true;

					} else {

						// Among rows no faster than configured, a slot of at least 30 minutes is
						// preferred. Example: a faster 10-minute slot gives way to a slower
						// 40-minute row, because 40 / 3 > 10.
						if (slot == null) {

							// no slot chosen yet
							applyDurationSlot = applyDuration;
							slot = row;

						} else if (isSpeedGreater) {

							// replace a short faster slot only with a row lasting more than three times as long
							if (applyDurationSlot < THIRTY_MINUTES && applyDuration / 3 > applyDurationSlot) {

								applyDurationSlot = applyDuration;
								slot = row;
							}

						} else {

							// we need slot with duration >= 30min if not look another slot that best fits both criteria
							if (applyDurationSlot >= THIRTY_MINUTES) {

								if (applyDuration >= THIRTY_MINUTES) {

									// look for best fit
									double currentWeight = (applyDuration * (configuredSpeedInMbps - actualSpeedInMbps)) / configuredSpeedInMbps;
									// Weight is the duration times the unused share of the
									// configured bandwidth. Example: 40 min (2,400,000 ms) at 4 of
									// 10 Mbps gives 2,400,000 × 0.6 = 1,440,000. The slot that
									// first reached 30 minutes never had its own weight recorded.
									if (currentWeight > weightSlot) {

										weightSlot = currentWeight;
										applyDurationSlot = applyDuration;
										slot = row;
									}
								}

							} else {

								// look for slot with duration >= 30min
								if (applyDuration >= THIRTY_MINUTES) {

									applyDurationSlot = applyDuration;
									slot = row;
								}
							}
						}
					}
				}
			}
		}

		// apply status report
		if (applyStatusReport.size() == 1 && applyStatusReport.containsKey(ApplyStatus.SUCCESSFULLY_APPLIED)) {
			// A report containing only successful applies is dropped to keep the payload small. An
			// empty map, when no rows had a status, is still sent.
			trackingData.applyStatusInLastNDays = null;
		} else {
			trackingData.applyStatusInLastNDays = applyStatusReport;
		}

		//  webserver report
		trackingData.webserver = new WintreTrackingDataV2.Webserver();
		boolean isAnyWebserverDataPresent = false;

		// Status counts are sent only if at least one error status occurred. The whole webserver
		// section is dropped when neither counts nor durations are present.
		if (webserverReport.webserverStatusInLastNDays.keySet().stream().noneMatch(WebserverTrackingStatus::isError)) {

			trackingData.webserver.webserverStatusInLastNDays = null;

		} else {

			trackingData.webserver.webserverStatusInLastNDays = webserverReport.webserverStatusInLastNDays;
			isAnyWebserverDataPresent = true;
		}

		// nCount is the number of durations added, so a positive count guarantees that min, max,
		// average and the 90th percentile were actually fed.
		if (nCount.getResult() > 0) {

			trackingData.webserver.webserverRestartDurationInLastNDays = new WintreTrackingDataV2.Webserver.StartDuration();
			trackingData.webserver.webserverRestartDurationInLastNDays.min = Math.round(min.getResult());
			trackingData.webserver.webserverRestartDurationInLastNDays.max = Math.round(max.getResult());
			trackingData.webserver.webserverRestartDurationInLastNDays.average = Math.round(avg.getResult());
			trackingData.webserver.webserverRestartDurationInLastNDays.percentile90 = Math.round(per.getPercentile(90));
			trackingData.webserver.webserverRestartDurationInLastNDays.count = Math.round(nCount.getResult());
			isAnyWebserverDataPresent = true;
		}

		if (!isAnyWebserverDataPresent) {
			trackingData.webserver = null;
		}

		if (slot != null) { // re-read the full record of the chosen slot

			// The iterated rows may not carry every column, so the full record is fetched again by
			// its LOG_ID.
			long logID = slot.getLong("LOG_ID");
			Row row = WintreData.Tracker.getRow(logID);

			// slot
			long applyTime = row.getLong("CONF_APPLYING_TIME"); // should not be null
			Long endTime = row.getLong("CONF_END_TIME"); // can be null
			int bandwidthInMbps = row.getInt("CURRENT_BANDWIDTH");
			Integer directAgentCount = row.getInt("DIRECT_AGENT_COUNT");
			Integer dsCount = row.getInt("DS_COUNT");
			Integer dsAgentCount = row.getInt("DS_AGENT_COUNT");

			// store
			Integer storeCount = row.getInt("TOTAL_STORE_REQUEST");
			Integer storeDataInMB = row.getInt("TOTAL_STORE_DATA_TRANSFERRED_IN_MB");
			Integer storeTimeInMilli = row.getInt("TOTAL_STORE_REQUEST_TIME_IN_MILLI");
			Integer store200 = row.getInt("TOTAL_STORE_200");
			Integer store503 = row.getInt("TOTAL_STORE_503");
			Integer storeUniqueResId = row.getInt("UNIQUE_STORE_RES_ID");

			// swd
			Integer swdCount = row.getInt("TOTAL_SWD_REQUEST");
			Integer swdDataInMB = row.getInt("TOTAL_SWD_DATA_TRANSFERRED_IN_MB");
			Integer swdTimeInMilli = row.getInt("TOTAL_SWD_REQUEST_TIME_IN_MILLI");
			Integer swd200 = row.getInt("TOTAL_SWD_200");
			Integer swd503 = row.getInt("TOTAL_SWD_503");
			Integer swdUniqueResId = row.getInt("UNIQUE_SWD_RES_ID");

			// other
			Integer otherDataInMB = row.getInt("TOTAL_OTHER_DATA_TRANSFERRED_IN_MB");

			// a slot without end time is measured up to now
			endTime = endTime == null ? System.currentTimeMillis() : endTime;

			// fill the data
			AccessLog.SlotDetail slotDetail = new AccessLog.SlotDetail();
			slotDetail.startTime = applyTime;
			// Unlike during selection, the duration here is not capped at 2 hours. toIntExact
			// throws if it exceeds the int range of about 24.8 days, and getNewMetrackData turns
			// that into an error report.
			slotDetail.durationInMs = Math.toIntExact(endTime - applyTime);
			slotDetail.bandwidthInMbps = bandwidthInMbps;
			slotDetail.directAgentCount = directAgentCount;
			slotDetail.dsCount = dsCount;
			slotDetail.dsAgentCount = dsAgentCount;

			AccessLog.Request store = new AccessLog.Request();
			store.count = storeCount;
			store.status200 = store200;
			store.status503 = store503;
			store.uniqueResourceId = storeUniqueResId;
			store.dataTransferInMB = storeDataInMB;
			store.requestTimeInMilli = storeTimeInMilli;

			AccessLog.Request swd = new AccessLog.Request();
			swd.count = swdCount;
			swd.status200 = swd200;
			swd.status503 = swd503;
			swd.uniqueResourceId = swdUniqueResId;
			swd.dataTransferInMB = swdDataInMB;
			swd.requestTimeInMilli = swdTimeInMilli;

			AccessLog accessLog = new AccessLog();
			accessLog.slotDetail = slotDetail;
			accessLog.store = store;
			accessLog.swd = swd;
			accessLog.otherDataTransferredInMB = otherDataInMB;

			trackingData.accessLog = accessLog;
		}
	}

	private static String convertStackTrace(Exception e) {
		// Produces a compact trace such as "msg|com.me.A:42|com.me.B:7|", with the message cut to
		// 200 characters.
		if (e == null) return "null";

		StringBuilder sb = new StringBuilder();

		String message = e.getMessage() != null ? e.getMessage().substring(0, Math.min(e.getMessage().length(), 200)) : "";
		sb.append(message).append("|");

		StackTraceElement[] stackTrace = e.getStackTrace();
		int count = 0;

		// Only frames whose class starts with "com.me" are kept, at most 8 of them, so library
		// frames never take up the budget.
		for (StackTraceElement element : stackTrace) {
			if (count >= 8) break;
			if (element.getClassName().startsWith("com.me")) {
				sb.append(element.getClassName()).append(":").append(element.getLineNumber()).append("|");
				count++;
			}
		}
		return sb.toString();
	}
}
