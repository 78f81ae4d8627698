// Stand-in for the host framework's properties-mapping annotation PropertiesIgnore.
package com.me.devicemanagement.framework.utility.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Excludes a public field from properties mapping, in both directions.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface PropertiesIgnore {
}
