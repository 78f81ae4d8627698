// Stand-in for the application server that loads the module: starts it at boot, serves until its
// standard input closes, then shuts the module down and stops nginx.
package com.me.devicemanagement.framework.server.wintre;

import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger.EventLogger;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.metrack.WintreMetrack;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.AppServerWebserverActions;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WebserverStartedStatus;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class HostServer {

    public static void main(String[] args) throws Exception {
        File home = new File(System.getProperty("server.home", "server_home")).getAbsoluteFile();
        System.out.println("Server home : " + home);
        // the module's log goes to a file, as in the host, so the console keeps to the outcome
        File log = new File(home, "logs/wintre.log");
        log.getParentFile().mkdirs();
        Logger root = Logger.getLogger("");
        for (Handler handler : root.getHandlers()) {
            root.removeHandler(handler);
        }
        FileHandler file = new FileHandler(log.getPath(), true);
        file.setFormatter(new SimpleFormatter());
        root.addHandler(file);
        System.out.println("Log : " + log);
        WebserverStartedStatus status = WintreInstances.AppServerInstance.initialize();
        System.out.println("Started : " + status);
        System.out.println("Usage report : " + WintreMetrack.getMetrackData().toString(2));
        System.out.println("Serving; close standard input (Ctrl-D) to stop.");
        try {
            while (System.in.read() != -1) {
                // serve until the input closes
            }
        } catch (IOException ex) {
            // an unreadable input ends the run too
        }
        EventLogger event = WintreInstances.AppServerInstance.getEventLogger();
        if (WintreInstances.AppServerInstance.hasInstance()) {
            // restores the unthrottled conf and restarts nginx with it
            System.out.println("Module shut down : " + WintreInstances.AppServerInstance.getInstance().fullShutdown());
        }
        new AppServerWebserverActions(event).stopNginx();
        System.out.println("Nginx stopped : " + new AppServerWebserverActions(event).isNginxNotRunning());
        file.close();
    }
}
