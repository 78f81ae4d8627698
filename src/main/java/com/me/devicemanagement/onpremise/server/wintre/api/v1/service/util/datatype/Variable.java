/*
 * Caches the result of a supplier, recomputing it only when recalculate() is called, so get()
 * keeps returning the same value between calls; convert chooses between a fixed value and a
 * computed one.
 */
package com.me.devicemanagement.onpremise.server.wintre.api.v1.service.util.datatype;

import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

public class Variable<OUTPUT> {

    private final Supplier<OUTPUT> calculator;
    private OUTPUT lastOutput = null;

    public Variable(
        Supplier<OUTPUT> calculator
    ) {
        this.calculator = calculator;
    }

    public static <OUTPUT> Variable<OUTPUT> ofValue(OUTPUT value) {
        // The value is captured once, so each recalculate() stores that same value again.
        return new Variable<>(() -> value);
    }

    public static <OUTPUT> Variable<OUTPUT> convert(
        Predicate<Object> directValueChecker,
        Function<Object, OUTPUT> directValueConverter,
        Function<Object, Supplier<OUTPUT>> calculatorSupplier,
        Object value
    ) {
        // A value the checker accepts is converted once, here; any other value becomes a supplier
        // that is evaluated again on every recalculate().
        if( directValueChecker.test(value) ) {
            return ofValue(directValueConverter.apply(value));
        } else {
            return new Variable<>( calculatorSupplier.apply(value) );
        }
    }

    public void recalculate() {
        // Each call runs the calculator again and overwrites the previous cached output.
        this.lastOutput = calculator.get();
    }

    // Returns the value cached by the last recalculate(), null before the first call
    public OUTPUT get() {
        return lastOutput;
    }

}
