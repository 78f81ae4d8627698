package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

/**
 * An nginx variable: the text is "$" + name, and the name holds only letters, digits and '_'.
 */
public class NgxVariable extends NgxString {

    private final String name;

    public NgxVariable(String name) {
        super("$" + name);
        if (!name.matches("[A-Za-z0-9_]+")) {
            throw new IllegalArgumentException("Invalid nginx variable name [" + name + "]");
        }
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
