/*
 * Validates fixed-length keys whose characters encode a day-of-year window, and lets verifyKey
 * accept each unexpired key a limited number of times. isExpired reads two offset characters and
 * two digit shifts from the head of the key, then two three-digit fields from the nine-character
 * tail, and compares the decoded days with today's UTC day of year. Use counts live in one static
 * map shared by every caller.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.secretkey;

import com.me.devicemanagement.framework.utility.datatype.auto.AutoIncrement;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class SecretKeyValidator {
    /**
     * Per-key use counters. Entries for expired keys are removed only during an accepted verifyKey
     * call.
     */
    private static final Map<String, AutoIncrement> usedKeys = new HashMap<>();

    public static class Decoder {
        public static synchronized boolean isValid(String key) {
            if (key == null) return false;
            if (key.length() != 13) return false;
            return !isExpired(key);
        }

        public static synchronized boolean verifyKey(String key) {
            if (!isValid(key)) return false;
            if (!usedKeys.containsKey(key))
                usedKeys.put(key, AutoIncrement.from(1));

            // A new key starts at 1, and next() is called on each pass, so a key passes at 1 and 2
            // and is refused from 3 on.
            if (usedKeys.get(key).get() < 3) {
                usedKeys.get(key).next();
                // Keys are collected into a set first, so the map is not changed while its key set
                // is being streamed.
                usedKeys.keySet().stream().filter(Decoder::isExpired).collect(Collectors.toSet()).forEach(usedKeys::remove);
                return true;
            }
            return false;
        }

        // The key carries an encoded day-of-year window; it is expired outside that window
        public static boolean isExpired(String key) {
            int offset = getOffset(key.substring(0, 2));
            int randFrom = Integer.parseInt(key.substring(2, 3));
            int randTo = Integer.parseInt(key.substring(3, 4));
            // The offset picks where the six digits start in the tail; offset 0 reads tail
            // characters 0-2 for the start day and 3-5 for the end day.
            Integer fromDay = decodeDay(key.substring(4, 13).substring(offset, offset + 3), randFrom);
            Integer toDay = decodeDay(key.substring(4, 13).substring(offset + 3, offset + 6), randTo);
            if (fromDay == null || toDay == null) return true;
            int currentDay = ZonedDateTime.now(ZoneOffset.UTC).getDayOfYear();
            return currentDay < fromDay || currentDay > toDay;
        }

        private static Integer decodeDay(String dayStr, int randStart) {
            int day = Integer.parseInt(dayStr) - randStart;
            // Example: "125" with shift 2 gives 123 and padded "123"; "007" with shift 2 gives 5
            // and padded "005".
            dayStr = (day < 100 ? "0" : "") + (day < 10 ? "0" : "") + day;

            if (day <= 0 || day > 935) return null;

            // Moves the first digit to the end: "123" becomes "231", giving day 231, and "005"
            // becomes "050", giving 50.
            return Integer.parseInt(new StringBuilder(dayStr).deleteCharAt(0).append(dayStr.charAt(0)).toString());
        }
    }

    /**
     * Adds each character's letter-position parity weighted by 1 << i; for "ab", 'a' gives 0 and
     * 'b' gives 1 * 2, so the offset is 2.
     */
    private static int getOffset(String chars) {
        int sum = 0;
        for(int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            sum += (c - (c >= 'a' ? 'a' : 'A' - 1)) % 2 * (1 << i);
        }
        return sum;
    }

    public static class Encoder {
    }
}
