/*
 * Outcomes of starting or restarting the webserver together with applying throttling. Positive ids
 * are plain successes; negative ids record which of the two steps failed. convert turns stored ids
 * back into constants.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.track.anno.TrackerCreator;

public enum WebserverTrackingStatus implements ContainsId {
  SUCCESS_START(1),
  SUCCESS_RESTART(2),
  /**
   * -1/-2 mean the server came up but throttling failed. -3/-4 mean both failed. -5/-6 mean
   * throttling applied but the server did not come up.
   */
  STARTED_BUT_FAILED_THROTTLING(-1),
  RESTARTED_BUT_FAILED_THROTTLING(-2),
  UNABLE_TO_START_AND_APPLY_THROTTLING(-3),
  UNABLE_TO_RESTART_AND_APPLY_THROTTLING(-4),
  APPLIED_THROTTLING_BUT_UNABLE_TO_START(-5),
  APPLIED_THROTTLING_BUT_UNABLE_TO_RESTART(-6);
  private final int id;

  @Override
  public Integer getId() {
    return id;
  }

  @TrackerCreator
  public static WebserverTrackingStatus convert(int id) {
    return Objectz.throwIfNull(
        IFaceUtils.convert(WebserverTrackingStatus.values(), id),
        ()->new IllegalArgumentException("Illegal argument for WebserverTrackingStatus : " + id));
  }

  /**
   * There is no static overload here, unlike ApplyStatus, so a raw id must be converted first.
   */
  public boolean isError() {
    return id < 0;
  }

  WebserverTrackingStatus(int id) {
    this.id = id;
  }
}
