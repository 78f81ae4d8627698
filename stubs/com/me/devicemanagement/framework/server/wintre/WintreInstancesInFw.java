// Stand-in for the host framework's hook class that the module's app-server instance extends.
package com.me.devicemanagement.framework.server.wintre;

public class WintreInstancesInFw {

    /**
     * The framework-side base of the module's app-server instance; it adds nothing, so the
     * subclass's static initialize/reinitialize/modified are the entry points.
     */
    public static class AppServerInstance {
    }
}
