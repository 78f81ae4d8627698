// Stand-in for the host framework's line builder with indentation.
package com.me.devicemanagement.framework.utility.string;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds text line by line. Each append(String) adds one line at the current indentation (four
 * spaces a level); up() indents the lines that follow by one level, down() outdents them.
 * toString ends every line with "\n".
 */
public class StringBuilderX {

    private static final String INDENT = "    ";

    private final List<String> lines = new ArrayList<>();
    private int level;

    public StringBuilderX() {
        this(0);
    }

    public StringBuilderX(int indent) {
        if (indent < 0) {
            throw new IllegalArgumentException("Negative indent : " + indent);
        }
        this.level = indent;
    }

    public StringBuilderX append(String line) {
        lines.add(INDENT.repeat(level) + line);
        return this;
    }

    /**
     * Adds the other builder's lines, each further indented by this builder's current level.
     */
    public StringBuilderX append(StringBuilderX other) {
        for (String line : other.lines) {
            lines.add(INDENT.repeat(level) + line);
        }
        return this;
    }

    public StringBuilderX up() {
        level++;
        return this;
    }

    public StringBuilderX down() {
        if (level == 0) {
            throw new IllegalStateException("Indentation already at zero");
        }
        level--;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
