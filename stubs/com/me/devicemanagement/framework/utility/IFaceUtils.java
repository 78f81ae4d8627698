// Stand-in for the host framework's utility: lookups over interface-typed constants.
package com.me.devicemanagement.framework.utility;

import com.me.devicemanagement.framework.utility.contains.ContainsId;

public final class IFaceUtils {

    private IFaceUtils() {
    }

    /**
     * Returns the first element whose getId() equals id, or null when none does.
     */
    public static <T extends ContainsId> T convert(T[] values, int id) {
        for (T value : values) {
            Integer valueId = value.getId();
            if (valueId != null && valueId == id) {
                return value;
            }
        }
        return null;
    }
}
