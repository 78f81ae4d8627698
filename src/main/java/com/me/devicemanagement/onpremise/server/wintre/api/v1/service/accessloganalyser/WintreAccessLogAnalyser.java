package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.accessloganalyser;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.AppServerWebserverActions;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Builds ranges from BandwidthConfigurationLog rows, each indexed by its start time and its end
 * time, and adds to each range the lines of nginx's access log that fall in it.
 */
public class WintreAccessLogAnalyser {

	private final TreeMap<Long, Request> minRangeData = new TreeMap<>();
	private final TreeMap<Long, Request> maxRangeData = new TreeMap<>();
	private final HashMap<Long, Long> logIdMap = new HashMap<>();
	private final Set<Request> analysed = new HashSet<>();

	/**
	 * Adds the access-log lines that nginx wrote since the last analysis to the rows of the last
	 * nDay days. Each line is read once: the log is moved aside and nginx reopens its logs (see
	 * AppServerWebserverActions.takeAccessLog), then the moved log is read and deleted once its
	 * totals are written; a log left by a failed analysis is replaced by the next one.
	 */
	public static void analyse(final int nDay) throws Exception {
		final FileX log = new AppServerWebserverActions(WintreInstances.AppServerInstance.getEventLogger()).takeAccessLog();
		if (log == null) {
			return;
		}
		final WintreAccessLogAnalyser analyser = new WintreAccessLogAnalyser(WintreData.Tracker.getLastNDaysDataForAnalyser(nDay));
		try (Stream<String> lines = Files.lines(log.toPath())) {
			lines.forEach(analyser::add);
		}
		for (Map.Entry<Long, Long> range : analyser.logIdMap.entrySet()) {
			final Request request = analyser.minRangeData.get(range.getKey());
			if (analyser.analysed.contains(request)) {
				// every store and swd column is written, as the report reads a row only when all are set
				WintreData.Tracker.updateAccessLogAnalysedData(range.getValue(), row -> {
						set(row::set, "STORE", request.store);
						set(row::set, "SWD", request.swd);
						row.set("TOTAL_OTHER_DATA_TRANSFERRED_IN_MB", plus(request.others.totalDataTransfer, megabytes(request.others.bytes)));
				});
			}
		}
		log.delete();
	}

	/**
	 * One line of the log format "$msec $status $body_bytes_sent $request_time $arg_resourceID $uri"
	 * goes to the range that starts at or before its time and ends at or after it; a line in no
	 * range is skipped. Other locations than /store/ and /swd/ count only their data.
	 */
	private void add(final String line) {
		final String[] field = line.split(" ", 6);
		final long time = Math.round(Double.parseDouble(field[0]) * 1000);
		final Map.Entry<Long, Request> from = this.minRangeData.floorEntry(time);
		final Map.Entry<Long, Request> to = this.maxRangeData.ceilingEntry(time);
		if (from == null || to == null || from.getValue() != to.getValue()) {
			return;
		}
		final Request request = from.getValue();
		this.analysed.add(request);
		final Request.Totals totals = field[5].startsWith("/store/") ? request.store : field[5].startsWith("/swd/") ? request.swd : request.others;
		totals.bytes += Long.parseLong(field[2]);
		if (totals == request.others) {
			return;
		}
		totals.totalRequest = plus(totals.totalRequest, 1);
		totals.totalDuration = plus(totals.totalDuration, Math.round(Double.parseDouble(field[3]) * 1000));
		totals.total200 = plus(totals.total200, "200".equals(field[1]) ? 1 : 0);
		totals.total503 = plus(totals.total503, "503".equals(field[1]) ? 1 : 0);
		if (!"-".equals(field[4])) {
			totals.resourceIds.add(field[4]);
		}
	}

	/**
	 * Writes the six columns of one location; its distinct resource ids are counted within each
	 * analysis and added to what earlier analyses wrote.
	 */
	private static void set(final BiConsumer<String, Object> row, final String location, final Request.Totals totals) {
		row.accept("TOTAL_" + location + "_REQUEST", plus(totals.totalRequest, 0));
		row.accept("TOTAL_" + location + "_DATA_TRANSFERRED_IN_MB", plus(totals.totalDataTransfer, megabytes(totals.bytes)));
		row.accept("TOTAL_" + location + "_REQUEST_TIME_IN_MILLI", plus(totals.totalDuration, 0));
		row.accept("TOTAL_" + location + "_503", plus(totals.total503, 0));
		row.accept("TOTAL_" + location + "_200", plus(totals.total200, 0));
		row.accept("UNIQUE_" + location + "_RES_ID", plus(totals.uniqueResourceId, totals.resourceIds.size()));
	}

	/** MB of 1,000,000 bytes, as the report turns MB into Mbps by 8 bits a byte. */
	private static long megabytes(final long bytes) {
		return Math.round(bytes / 1_000_000.0);
	}

	private static Integer plus(final Integer total, final long value) {
		return Math.toIntExact((total == null ? 0 : total) + value);
	}

	/**
	 * Each row becomes one range whose Request holds that row's store, swd and other totals.
	 */
	private WintreAccessLogAnalyser(final DataObject dataObject) throws DataAccessException {
		dataObject.getRows("BandwidthConfigurationLog").forEachRemaining(row -> {
						// a configuration still in effect has no end time yet
						final long endTime = (row.get("CONF_END_TIME") == null) ? System.currentTimeMillis() : row.getLong("CONF_END_TIME");
						updateRange(new AnalysableRange(row.getLong("LOG_ID"), row.getLong("CONF_APPLYING_TIME"), endTime), request -> {
								// Counters are read as int through getInt.
								this.update(row, "TOTAL_STORE_REQUEST", request.store::setTotalRequest);
								this.update(row, "TOTAL_STORE_DATA_TRANSFERRED_IN_MB", request.store::setTotalDataTransfer);
								this.update(row, "TOTAL_STORE_REQUEST_TIME_IN_MILLI", request.store::setTotalDuration);
								this.update(row, "TOTAL_STORE_503", request.store::setTotal503);
								this.update(row, "TOTAL_STORE_200", request.store::setTotal200);
								this.update(row, "UNIQUE_STORE_RES_ID", request.store::setUniqueResourceId);
								this.update(row, "TOTAL_SWD_REQUEST", request.swd::setTotalRequest);
								this.update(row, "TOTAL_SWD_DATA_TRANSFERRED_IN_MB", request.swd::setTotalDataTransfer);
								this.update(row, "TOTAL_SWD_REQUEST_TIME_IN_MILLI", request.swd::setTotalDuration);
								this.update(row, "TOTAL_SWD_503", request.swd::setTotal503);
								this.update(row, "TOTAL_SWD_200", request.swd::setTotal200);
								this.update(row, "UNIQUE_SWD_RES_ID", request.swd::setUniqueResourceId);
								this.update(row, "TOTAL_OTHER_DATA_TRANSFERRED_IN_MB", request.others::setTotalDataTransfer);
						});
				});
	}

	private void update(final Row row, final String columnName, final Consumer<Integer> integerConsumer) {
		// A null column is skipped, leaving that Request field as it was.
		if (row.get(columnName) != null) {
			integerConsumer.accept(row.getInt(columnName));
		}
	}

	public void updateRange(final AnalysableRange range, final Consumer<Request> consumer) {
		consumer.accept(this.addRange(range.logId, range.startTime, range.endTime));
	}

	public Request addRange (final long logId, long from, long to) {
		// Keyed by time: a later range with the same start or end time replaces the earlier entry.
		// Both maps share one Request.
		this.logIdMap.put(from, logId);
		final Request request = new Request();
		this.minRangeData.put(from, request);
		this.maxRangeData.put(to, request);
		return request;
	}
}
