/*
 * Models one nginx map directive: an input string, an output variable and key-to-value entries,
 * with a default entry seeded at construction. toNgxString renders the whole block, and
 * toLocationString renders a limit_rate line that reads the output variable. Any call to
 * getOutputVariable marks the map as used. equals(NginxMap) compares the input and the entries, so
 * identical maps can be shared.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.map;

import com.me.devicemanagement.framework.utility.collections.map.AutoKey2PK2V1Map;
import com.me.devicemanagement.framework.utility.collections.map.StrictMap;
import com.me.devicemanagement.framework.utility.contains.ContainsName;
import com.me.devicemanagement.framework.utility.string.StringBuilderX;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NginxDirective;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxString;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier.NgxVariable;

import java.util.Map;
import java.util.Objects;

public class NginxMap implements NginxDirective {

    private final String name;
    private final NgxString inputString;
    private final NgxVariable outputVariable;
    /**
     * Entry store; toNgxString renders the entries in this map's own iteration order.
     */
    private final AutoKey2PK2V1Map<NgxString, String, NgxString> map;
    
    /**
     * Set by used() and never reset.
     */
    private boolean isUsed = false;

    public static final NgxString _default = new NgxString("default");

    public NginxMap(String name, NgxString inputString, final NgxVariable outputVariable, NgxString defaultOutput, AutoKey2PK2V1Map<NgxString, String, NgxString> map) {
        this.name = Objects.requireNonNull(name);
        this.inputString = Objects.requireNonNull(inputString);
        this.outputVariable = Objects.requireNonNull(outputVariable);
        this.map = Objects.requireNonNull(map);
        // Seeds the default entry before any other put.
        put(_default, defaultOutput);
    }

    public NginxMap(String name, NgxString inputString, final NgxVariable outputVariable, NgxString defaultOutput) {
        // Builds the entry store from StrictMap::new and NgxString::get.
        this(name, inputString, outputVariable, defaultOutput,new AutoKey2PK2V1Map<>(StrictMap::new, NgxString::get));
    }
    
    public NginxMap(ContainsName obj, NgxVariable inputVariable, final NgxVariable outputVariable, NgxString _defaultOutput) {
        // Takes the map's name from obj. It passes the input variable as the input string, so an
        // NgxVariable serves as an NgxString here.
        this(obj.getName(), inputVariable, outputVariable, _defaultOutput);
    }

    public NgxString getInputString() {
        return inputString;
    }

    public NgxVariable getOutputVariable() {
        // Reading the variable marks the map used, so every caller of this getter counts as a
        // reference.
        used();
        return outputVariable;
    }

    public void put(NgxString key, NgxString value) {
        map.put(key, value);
    }
    
    public int size(){
        return map.size();
    }

    /**
     * Overloads rather than overrides Object.equals, so it applies only where both sides are
     * statically NginxMap. It checks size, then the input string, then each key and value. Name
     * and output variable are not compared, so maps that differ only there count as equal.
     */
    public boolean equals(NginxMap nmap) {
        if (map.size() != nmap.map.size()) {
            return false;
        }
        // Compares by reference: an equal but separate NgxString instance makes the maps unequal.
        if (inputString != nmap.inputString) {
            return false;
        }
        for (Map.Entry<NgxString, NgxString> entry : map.entrySet()) {
            if (!nmap.map.containsKey(entry.getKey())) {
                return false;
            }
            if (!nmap.map.get(entry.getKey()).equals(entry.getValue())) {
                return false;
            }
        }
        return true;
    }
    
    public void used(){
        isUsed = true;
    }
    
    public boolean isUsed(){
        return isUsed;
    }

    @Override
    public StringBuilderX toNgxString(int indent) {
        final StringBuilderX sb = new StringBuilderX(indent);
        sb.append("#"+name);
        sb.append("map " + inputString + " " + outputVariable + " {").up();
        // Each entry becomes one line; for example, key default with value 0 gives "default", four
        // tabs, then "0;".
        map.forEach((key,value)->sb.append(key + "\t\t\t\t"+value+";"));
        sb.down().append("}");
        return sb;
    }

    public StringBuilderX toLocationString() {
        StringBuilderX sb = new StringBuilderX();
        // Goes through getOutputVariable, so rendering a location line also marks this map used.
        sb.append("limit_rate " + getOutputVariable() + ";");
        return sb;
    }

}
