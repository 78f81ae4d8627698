package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.accessloganalyser;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.HashMap;
import java.util.TreeMap;
import java.util.function.Consumer;

/**
 * Builds ranges from BandwidthConfigurationLog rows, each indexed by its start time and its end
 * time.
 */
public class WintreAccessLogAnalyser {

	private final TreeMap<Long, Request> minRangeData = new TreeMap<>();
	private final TreeMap<Long, Request> maxRangeData = new TreeMap<>();
	private final HashMap<Long, Long> logIdMap = new HashMap<>();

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
