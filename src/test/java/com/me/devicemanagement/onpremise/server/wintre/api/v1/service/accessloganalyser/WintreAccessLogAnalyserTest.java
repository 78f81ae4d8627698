package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.accessloganalyser;

import com.adventnet.persistence.DataObject;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.TestHome;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class WintreAccessLogAnalyserTest {

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws ReflectiveOperationException {
        Field field = WintreAccessLogAnalyser.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    @Test
    void rangesAreKeyedByStartAndEndTimeAndShareOneRequest() throws Exception {
        TestHome.freshDatabase();
        WintreData.Tracker.applyingNoConfiguration();
        long logId = WintreData.Tracker.getLastNDaysDataForAnalyser(1).getRow("BandwidthConfigurationLog").getLong("LOG_ID");
        WintreData.Tracker.updateAccessLogAnalysedData(logId, row -> row.set("TOTAL_STORE_REQUEST", 7).set("TOTAL_OTHER_DATA_TRANSFERRED_IN_MB", 3));

        // Nothing in the module builds the analyser yet, so the test reaches its constructor.
        Constructor<WintreAccessLogAnalyser> constructor = WintreAccessLogAnalyser.class.getDeclaredConstructor(DataObject.class);
        constructor.setAccessible(true);
        WintreAccessLogAnalyser analyser = constructor.newInstance(WintreData.Tracker.getLastNDaysDataForAnalyser(1));
        Map<Long, Request> byStart = field(analyser, "minRangeData");
        Request fromRow = byStart.values().iterator().next();
        assertEquals(7, fromRow.store.totalRequest);
        assertEquals(3, fromRow.others.totalDataTransfer);
        assertNull(fromRow.swd.totalRequest);

        Request request = analyser.addRange(5, 100, 200);
        assertSame(request, byStart.get(100L));
        Map<Long, Request> byEnd = field(analyser, "maxRangeData");
        Map<Long, Long> logIds = field(analyser, "logIdMap");
        assertSame(request, byEnd.get(200L));
        assertEquals(5L, logIds.get(100L));

        analyser.updateRange(new AnalysableRange(6, 100, 300), r -> r.swd.setTotal503(2));
        assertNotSame(request, byStart.get(100L));
        assertEquals(2, byStart.get(100L).swd.total503);
        assertEquals(6L, logIds.get(100L));
    }
}
