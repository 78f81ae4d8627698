package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.components.confmodifier;

import com.me.devicemanagement.framework.utility.string.StringBuilderX;

/**
 * Something written at http level of the nginx conf, starting at the given indentation.
 */
public interface NginxDirective {
    StringBuilderX toNgxString(int indent);
}
