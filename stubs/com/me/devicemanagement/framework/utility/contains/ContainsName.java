// Stand-in for the host framework's interface of objects with a name.
package com.me.devicemanagement.framework.utility.contains;

public interface ContainsName {

    String getName();
}
