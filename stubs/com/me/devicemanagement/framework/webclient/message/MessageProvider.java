// Stand-in for the host's UI banner registry: remembers, in memory, which banners are shown or hidden.
package com.me.devicemanagement.framework.webclient.message;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.logging.Logger;

public class MessageProvider {

    private static final MessageProvider INSTANCE = new MessageProvider();
    private static final Logger LOGGER = Logger.getLogger(MessageProvider.class.getName());

    /** Banner action name to shown (true) or hidden (false); absent = never touched. */
    private final Map<String, Boolean> shown = new TreeMap<>();

    private MessageProvider() {
    }

    public static MessageProvider getInstance() {
        return INSTANCE;
    }

    public synchronized void hideMessage(String actionName) {
        if (!Boolean.FALSE.equals(shown.put(actionName, false))) {
            LOGGER.fine(() -> "Banner hidden : " + actionName);
        }
    }

    public synchronized void unhideMessage(String actionName) {
        if (!Boolean.TRUE.equals(shown.put(actionName, true))) {
            LOGGER.info(() -> "Banner shown : " + actionName);
        }
    }

    public synchronized boolean isShown(String actionName) {
        return shown.getOrDefault(actionName, false);
    }

    /** The action names of the banners shown now, sorted. */
    public synchronized Set<String> getShownMessages() {
        Set<String> names = new TreeSet<>();
        shown.forEach((name, isShown) -> {
            if (isShown) {
                names.add(name);
            }
        });
        return names;
    }
}
