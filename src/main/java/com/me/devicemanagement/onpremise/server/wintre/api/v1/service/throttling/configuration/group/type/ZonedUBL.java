/*
 * Pairs a state value with a zone, and builds recalculating variables of such pairs from a
 * variable of values that may be marked as not limited. convert reads the source variable once to
 * create a single Zone, then returns a Variable whose supplier recalculates the source, writes a
 * new value into that same Zone and wraps a freshly computed state with it.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.throttling.configuration.group.type;

import com.me.devicemanagement.framework.utility.datatype.ContainsComparisonOperations;
import com.me.devicemanagement.framework.utility.datatype.DontLimitable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Variable;
import com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype.Zone;

import java.util.function.Function;

public class ZonedUBL<VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL> {

    public final STATE_TYPE state;
    public final Zone<VALUE_TYPE> zone;

    public ZonedUBL(STATE_TYPE state, Zone<VALUE_TYPE> zone) {
        this.state = state;
        this.zone = zone;
    }

    public static <VALUE_TYPE extends ContainsComparisonOperations<VALUE_TYPE, ?>, STATE_TYPE extends UBL, REQ_RATE extends ContainsComparisonOperations<REQ_RATE, ?>> Variable<ZonedUBL<REQ_RATE, STATE_TYPE>> convert(Variable<DontLimitable<VALUE_TYPE>> variable, Function<DontLimitable<VALUE_TYPE>, STATE_TYPE> stateFunction, Function<DontLimitable<VALUE_TYPE>, Zone<REQ_RATE>> zoneSupplier, Function<DontLimitable<VALUE_TYPE>, REQ_RATE> reqRateFunction) {
        // Makes the zone supplier below see a computed value rather than an unset one.
        if (variable.get() == null) {
            variable.recalculate();
        }
        final DontLimitable<VALUE_TYPE> value = variable.get();
        final Zone<REQ_RATE> zone = zoneSupplier.apply(value);
        // Every ZonedUBL produced shares and mutates the one zone object, so earlier results also
        // see later zone values.
        return new Variable<>(() -> {
            variable.recalculate();
            zone.value = reqRateFunction.apply(variable.get());
            return new ZonedUBL<>(stateFunction.apply(variable.get()), zone);
        });
    }

}
