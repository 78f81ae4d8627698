// Stand-in for the host's product settings loader: reads SERVER_HOME/conf/product.conf (key=value) at each call.
package com.me.devicemanagement.framework.webclient.common;

import com.me.devicemanagement.framework.utility.file.FileX;
import com.me.devicemanagement.framework.utility.file.FolderX;

import java.io.IOException;
import java.io.UncheckedIOException;

public class ProductUrlLoader {

    private static final ProductUrlLoader INSTANCE = new ProductUrlLoader();

    private ProductUrlLoader() {
    }

    public static ProductUrlLoader getInstance() {
        return INSTANCE;
    }

    /** The file the settings are read from. */
    public FileX getSettingsFile() {
        return FolderX.SERVER_HOME().cd("conf").file("product.conf");
    }

    /**
     * The value of the key (e.g. "productcode") in the product settings file, or null when the
     * file or the key is absent. A file that cannot be read throws UncheckedIOException.
     */
    public String getValue(String key) {
        FileX settings = getSettingsFile();
        if (!settings.exists()) {
            return null;
        }
        try {
            String value = settings.readAsProperties().getProperty(key);
            return value == null ? null : value.trim();
        } catch (IOException ex) {
            throw new UncheckedIOException("Cannot read " + settings, ex);
        }
    }
}
