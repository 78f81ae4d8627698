/*
 * Controls a set of mutually exclusive message banners, each identified by the action name it
 * passes to MessageProvider. Showing one banner unhides it and hides every other constant. Hiding
 * the low-bandwidth banner also clears the stored minimum-bandwidth warning.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.alert;

import com.me.devicemanagement.framework.webclient.message.MessageProvider;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.data.WintreData;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.WintreInstances;

import java.util.Arrays;

public enum MessageBanner {
  LOW_BANDWIDTH_ALERT("LOW_BANDWIDTH_ALERT"),
  WINTRE_FAILURE_ALERT("WINTRE_FAILURE_ALERT"),
  NEW_FEATURE_ALERT("WINTRE_FEATURE_ALERT");
  private final String actionName;
  /**
   * While this is true, show() on WINTRE_FAILURE_ALERT returns at once, so it neither unhides that
   * banner nor hides the others.
   */
  public static final boolean HIDE_WINTRE_FAILURE_ALERT = true;

  MessageBanner(String actionName) {
    this.actionName = actionName;
  }

  /**
   * For LOW_BANDWIDTH_ALERT this also clears the warn-minimum-bandwidth value, passing the app
   * server instance's event logger.
   */
  void hide() {
    MessageProvider.getInstance().hideMessage(this.actionName);

    if (this == MessageBanner.LOW_BANDWIDTH_ALERT) {
      WintreData.ValidationValues.clearWarnMinimumBandwidth(WintreInstances.AppServerInstance.getEventLogger());
    }
  }

  public void show() {
    if (this == MessageBanner.WINTRE_FAILURE_ALERT
        && HIDE_WINTRE_FAILURE_ALERT) // For now hiding this
    {
      return;
    }

    // showing one banner hides all the others
    MessageProvider.getInstance().unhideMessage(this.actionName);
    Arrays.stream(MessageBanner.values())
        .filter(t -> t != this)
        .forEach(MessageBanner::hide);
  }

  /**
   * Every constant is hidden here, so this path also clears the low-bandwidth warning value.
   */
  public static void hideAll() {
    Arrays.stream(MessageBanner.values()).forEach(MessageBanner::hide);
  }
}
