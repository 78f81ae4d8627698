/*
 * Turns an exception into one short text for tracking: the message, then "==", then the first
 * stack frame inside the wintre package, written as SimpleClass.method#line. The message is cut so
 * that it plus the location fits within 190 characters.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

import com.me.devicemanagement.framework.utility.contains.ContainsText;

import java.util.Arrays;

public class ApplyFailedReason implements ContainsText {

  private final String text;

  public ApplyFailedReason(Exception e) {
    this.text = shortException(e);
  }

  @Override
  public String getText() {
    return text;
  }

  // message cut to fit, followed by the first wintre stack location
  private static String shortException(Exception e) {
    // A null message becomes empty, so the result is just "==" followed by the location.
    String reason = e.getMessage() == null ? "" : e.getMessage();
    String classNameSuffix =
        Arrays.stream(e.getStackTrace())
            .filter(t -> t.getClassName().startsWith("com.me.devicemanagement.onpremise.server.wintre."))
            .findFirst()
            .map(t -> t.getClassName().substring(t.getClassName().lastIndexOf(".") + 1)
                + "." + t.getMethodName() + "#"
                + t.getLineNumber())
            .orElse("");
    return reason.substring(0,Math.min(reason.length(), 190 - classNameSuffix.length()))
        + "==" + classNameSuffix;
  }
}
