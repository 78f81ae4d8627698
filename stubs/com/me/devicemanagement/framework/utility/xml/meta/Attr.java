// Stand-in for the host framework's XML mapping annotation: marks a field read from an attribute.
package com.me.devicemanagement.framework.utility.xml.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The field is read from the attribute of the same name, or from the attribute named by value()
 * when given (for names that are not Java identifiers, such as "default" or "class"). See XMLMapper.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Attr {
    String value() default "";
}
