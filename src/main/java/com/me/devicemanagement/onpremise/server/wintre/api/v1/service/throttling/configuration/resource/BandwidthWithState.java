/*
 * Adapts a variable holding either a don't-limit marker or a 0–100 percentage into a variable of
 * bandwidth state plus percentage, so readers get one pair instead of checking the marker
 * themselves.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.resource;

import com.me.devicemanagement.framework.utility.anno.Nullable;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.framework.utility.datatype.Percentage_0_100;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type.BWState;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;

public class BandwidthWithState {
  @Nullable public final BWState bwState;
  public final Percentage_0_100 percent;

  public BandwidthWithState(@Nullable BWState bwState, Percentage_0_100 percent) {
    this.bwState = bwState;
    this.percent = percent;
  }

  public static Variable<BandwidthWithState> convert(
      Variable<DontLimitable<Percentage_0_100>> variable) {
    return new Variable<>(
        () -> {
          // Each evaluation refreshes the source first, so the pair follows the latest source
          // value; a don't-limit source yields (DONT_LIMIT, 0) and a 40% source yields (PERCENT,
          // 40).
          variable.recalculate();
          DontLimitable<Percentage_0_100> percent = variable.get();
          boolean isBWDontLimit = percent.isDontLimit();
          return new BandwidthWithState(
              isBWDontLimit ? BWState.DONT_LIMIT : BWState.PERCENT,
              (isBWDontLimit ? Percentage_0_100.ZERO() : percent.getValue()));
        });
  }
}
