// Stand-in for the host framework's interface of objects with a display text.
package com.me.devicemanagement.framework.utility.contains;

public interface ContainsText {

    String getText();
}
