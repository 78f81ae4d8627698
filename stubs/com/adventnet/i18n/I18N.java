// Stand-in for the host framework's message lookup: reads the module's message bundle.
package com.adventnet.i18n;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class I18N {

    /** wintre_messages.properties at the root of the classpath. */
    private static final String BUNDLE = "wintre_messages";

    /** The message for the key, or the key itself when the bundle has no such message. */
    public static String getMsg(String key) {
        try {
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException ex) {
            return key;
        }
    }
}
