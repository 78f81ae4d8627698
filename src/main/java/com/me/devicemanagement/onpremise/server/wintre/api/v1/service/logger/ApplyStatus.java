/*
 * Outcomes of an apply attempt, each with a numeric id. Negative ids are errors and the single
 * positive id is success. convert maps a stored id back to its constant.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.logger;

import com.me.devicemanagement.framework.utility.IFaceUtils;
import com.me.devicemanagement.framework.utility.conditions.Objectz;
import com.me.devicemanagement.framework.utility.contains.ContainsId;
import com.me.devicemanagement.framework.utility.track.anno.TrackerCreator;

/*
*  Success id => +
* Error id => -
*
* */
public enum ApplyStatus implements ContainsId {
  PRE_APPLY_ERROR(-1),
  FAILED_GETTING_PROFILE_BARGAINER(-2),
  ERROR_APPLYING_PROFILE(-3),
  UNABLE_TO_MODIFY_CONF(-4),
  UNTRACEABLE_EXCEPTION_OCCURRED(-5),
  EXCEPTION_OCCURRED(-6),
  SUCCESSFULLY_APPLIED(1);

  private final int id;

  ApplyStatus(int id) {
    this.id = id;
  }

  @Override
  public Integer getId() {
    return id;
  }

  @TrackerCreator
  public static ApplyStatus convert(int id) {
    return Objectz.throwIfNull(
        IFaceUtils.convert(values(), id),
        ()->new IllegalArgumentException("Illegal argument for Applystatus : " + id));
  }

  public boolean isError() {
    return isError(id);
  }

  /**
   * The static form classifies a raw id without converting it first. For example, -3 is an error,
   * while 1 and 0 are not.
   */
  public static boolean isError(int id) {
    return id < 0;
  }
}
