package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.accessloganalyser;

import java.util.HashSet;
import java.util.Set;

/**
 * The access-log totals of one range, for store, swd and other requests. A total stays null until
 * it is set.
 */
public class Request {

    public final Totals store = new Totals();
    public final Totals swd = new Totals();
    public final Totals others = new Totals();

    public static class Totals {
        public Integer totalRequest;
        public Integer totalDataTransfer;
        public Integer totalDuration;
        public Integer total503;
        public Integer total200;
        public Integer uniqueResourceId;

        /** The bytes and the distinct resource ids of the lines read in one analysis. */
        long bytes;
        final Set<String> resourceIds = new HashSet<>();

        public void setTotalRequest(final Integer totalRequest) {
            this.totalRequest = totalRequest;
        }

        /**
         * In MB.
         */
        public void setTotalDataTransfer(final Integer totalDataTransfer) {
            this.totalDataTransfer = totalDataTransfer;
        }

        /**
         * In ms.
         */
        public void setTotalDuration(final Integer totalDuration) {
            this.totalDuration = totalDuration;
        }

        public void setTotal503(final Integer total503) {
            this.total503 = total503;
        }

        public void setTotal200(final Integer total200) {
            this.total200 = total200;
        }

        /**
         * The count of distinct resource ids.
         */
        public void setUniqueResourceId(final Integer uniqueResourceId) {
            this.uniqueResourceId = uniqueResourceId;
        }
    }
}
