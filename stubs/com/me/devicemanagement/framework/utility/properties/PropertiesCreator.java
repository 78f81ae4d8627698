// Stand-in for the host framework's properties-mapping annotation PropertiesCreator.
package com.me.devicemanagement.framework.utility.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the public static factory (String) that PropertiesUtil uses to build a field's value from its property text.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PropertiesCreator {
}
