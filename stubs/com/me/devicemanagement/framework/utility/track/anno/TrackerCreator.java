// Stand-in for the host framework's tracker annotation: marks the static factory that rebuilds a value from its tracked id.
package com.me.devicemanagement.framework.utility.track.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public static factory such as {@code convert(int id)} that turns a tracked id back into
 * its constant; keep the ids it matches stable.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface TrackerCreator {
}
