// Stand-in for the host framework's configuration location: says where in a configuration a value was read.
package com.me.devicemanagement.framework.utility.file;

/**
 * Where a value was read, e.g. "wintre_main_configuration.xml:/wintre/constants". XML tags
 * implement it; a lambda works as well.
 */
@FunctionalInterface
public interface Location {
    String getLocation();
}
