// Stand-in for the host framework's interface of objects that describe themselves for the log.
package com.me.devicemanagement.framework.utility.log;

import com.me.devicemanagement.framework.utility.string.MultiLineString;

public interface ContainsLoggableString {

    MultiLineString asLoggableString();
}
