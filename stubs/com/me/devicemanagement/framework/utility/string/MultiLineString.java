// Stand-in for the host framework's string type holding several lines.
package com.me.devicemanagement.framework.utility.string;

import java.util.ArrayList;
import java.util.List;

/**
 * One line per add; toString joins the lines with "\n".
 */
public class MultiLineString {

    private final List<String> lines = new ArrayList<>();

    public MultiLineString add(String line) {
        lines.add(line);
        return this;
    }

    @Override
    public String toString() {
        return String.join("\n", lines);
    }
}
