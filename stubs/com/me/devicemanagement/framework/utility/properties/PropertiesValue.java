// Stand-in for the host framework's properties-mapping annotation PropertiesValue.
package com.me.devicemanagement.framework.utility.properties;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the public instance method returning the String that PropertiesUtil writes for a field's value.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PropertiesValue {
}
