// Stand-in for the host framework's marker interface of types that can be viewed as SELF.
package com.me.devicemanagement.framework.utility.function;

/**
 * Marker with no abstract methods; T is the implementing type itself.
 */
public interface Asable<T> {
}
