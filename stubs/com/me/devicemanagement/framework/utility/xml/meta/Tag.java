// Stand-in for the host framework's XML mapping annotation: the element name of a tag class or of a child-tag field.
package com.me.devicemanagement.framework.utility.xml.meta;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * On a tag class: its element name. On a child-tag field: the element name for that field,
 * overriding the class's. See XMLMapper.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.FIELD})
public @interface Tag {
    String value();
}
