// Stand-in for the host framework's interface of objects with a numeric id.
package com.me.devicemanagement.framework.utility.contains;

public interface ContainsId {

    Integer getId();
}
