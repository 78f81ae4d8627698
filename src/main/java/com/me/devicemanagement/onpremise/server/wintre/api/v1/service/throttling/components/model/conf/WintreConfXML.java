package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.conf;

import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.framework.utility.xml.Validation;
import com.me.devicemanagement.framework.utility.xml.XMLTag;
import com.me.devicemanagement.framework.utility.xml.meta.Attr;
import com.me.devicemanagement.framework.utility.xml.meta.Tag;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreProfileBargainer;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.Clazz;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.VariableNumber;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.model.VariablePercentage;

/**
 * The main throttling XML (wintre_main_configuration.xml). Element names come from @Tag, attribute
 * names are the field names, arrays are repeated child elements. WintreXMLReader turns it into a
 * WintreConfiguration.
 */
@Tag("wintre")
public class WintreConfXML extends XMLTag {

    public Constants constants;
    public Markers markers;
    public WebserverConf[] webserverConfs;
    public ThrottlingFile[] throttlingFiles;
    public ProfileBargainer profileBargainer;
    public SkipThrottling skipThrottling;
    public Clazz[] classes;
    public AgentGroupTag[] agentGroups;
    public MajorGroupTag[] majorGroups;
    public Profile[] profiles;
    public MinorProfiles[] minorProfiles;

    @Override
    public Validation validate() {
        return Validation.failIf(constants == null || markers == null || profileBargainer == null || webserverConfs.length == 0,
                "<constants>, <markers>, <profile-bargainer> and at least one <webserver-conf> are required");
    }

    /** The throttling constants (WintreConstants). */
    @Tag("constants")
    public static class Constants extends XMLTag {
        @Attr
        public BW_LIMITING_SWITCH bandwidthLimiting;
        @Attr
        public REQ_RATE_LIMITING_SWITCH requestRateLimiting;
        @Attr
        public Percentage_0_100 usableBandwidthPercentage;
        /** "property" or "property:default", the server home. */
        @Attr
        public SystemProperty serverLocation;
        /** Relative to the server location. */
        @Attr
        public String backupPath;
        @Attr
        public String infoLogger;
        @Attr
        public BW_THR_TYPE bandwidthThrottlingType;
    }

    /** The nginx conf markers (NgxMarkers). */
    @Tag("markers")
    public static class Markers extends XMLTag {
        @Attr
        public String http, location;

        @Override
        public Validation validate() {
            return Validation.failIf(http == null || http.trim().isEmpty() || location == null || location.trim().isEmpty(), "http and location markers are required");
        }
    }

    /** An nginx conf file to modify, relative to the server location. */
    @Tag("webserver-conf")
    public static class WebserverConf extends XMLTag {
        @Attr
        public String path;

        @Override
        public Validation validate() {
            return Validation.failIf(path == null, "path is required");
        }
    }

    /** A throttling file, relative to the server location. */
    @Tag("throttling-file")
    public static class ThrottlingFile extends XMLTag {
        @Attr
        public String path;

        @Override
        public Validation validate() {
            return Validation.failIf(path == null, "path is required");
        }
    }

    /** The WintreProfileBargainer implementation. */
    @Tag("profile-bargainer")
    public static class ProfileBargainer extends XMLTag {
        @Attr("class")
        public Class<?> clazz;

        @Override
        public Validation validate() {
            return Validation.failIf(clazz == null || !WintreProfileBargainer.class.isAssignableFrom(clazz), "class must implement " + WintreProfileBargainer.class.getName());
        }
    }

    /** Requests whose nginx variable (name without $) has one of the values are not throttled. */
    @Tag("skip-throttling")
    public static class SkipThrottling extends XMLTag {
        @Attr
        public String variable;
        public Value[] values;

        @Override
        public Validation validate() {
            return Validation.failIf(variable == null || !variable.matches("[A-Za-z0-9_]+") || values.length == 0, "a variable name ([A-Za-z0-9_]+) and at least one <value> are required");
        }

        @Tag("value")
        public static class Value extends XMLTag {
            @Attr
            public String value;
        }
    }

    /** A named set of agent ids: from a variable that returns a collection, or fixed agent children. */
    @Tag("agent-group")
    public static class AgentGroupTag extends XMLTag {
        @Attr
        public String name, variable;
        public Agent[] agents;

        @Override
        public Validation validate() {
            return Validation.failIf(name == null || (variable == null) == (agents.length == 0), "a name and either a variable or <agent> children are required");
        }

        @Tag("agent")
        public static class Agent extends XMLTag {
            @Attr
            public String id;
        }
    }

    @Tag("major-group")
    public static class MajorGroupTag extends XMLTag {
        @Attr
        public String name;
        public MinorGroupTag[] minorGroups;
    }

    @Tag("minor-group")
    public static class MinorGroupTag extends XMLTag {
        @Attr
        public String name;
        public MinorGroupTag[] minorGroups;
        public Request[] requests;
    }

    /** A request group: one nginx location. */
    @Tag("request")
    public static class Request extends XMLTag {
        @Attr
        public String name;
    }

    /** A profile: its resources, one per group. */
    @Tag("profile")
    public static class Profile extends XMLTag {
        @Attr
        public String name;
        @Attr("default")
        public boolean isDefault;
        public Resource[] resources;
    }

    /** The minor profiles of one major group. */
    @Tag("minor-profiles")
    public static class MinorProfiles extends XMLTag {
        @Attr
        public String group;
        public Profile[] profiles;
    }

    /**
     * The limits of one group. Values are numbers, DONT_LIMIT, or =variable. available="false"
     * gives an unallocated resource (the group inherits its parent's limits).
     */
    @Tag("resource")
    public static class Resource extends XMLTag {
        @Attr
        public String group;
        @Attr
        public boolean available = true;
        @Attr
        public VariablePercentage bandwidth;
        @Attr
        public VariableNumber connection, connectionPerAgent, requestRate, requestRatePerAgent;
        public AgentGroupResource[] agentGroups;
    }

    /** The limits of one agent group (or OTHERS) within a resource. */
    @Tag("agent-group-resource")
    public static class AgentGroupResource extends XMLTag {
        @Attr
        public String name;
        @Attr
        public VariablePercentage bandwidth;
        @Attr
        public VariableNumber connection, connectionPerAgent, requestRate, requestRatePerAgent;
    }
}
