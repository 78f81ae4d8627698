// Stand-in for the host framework's retry helper: runs code again, with a pause, until its result is accepted.
package com.me.devicemanagement.framework.utility.repeat;

import com.me.devicemanagement.framework.utility.BooleanBiResult;
import com.me.devicemanagement.framework.utility.function.ThrowableSupplier;

import java.util.Objects;
import java.util.function.Predicate;

/**
 * Builder: Repeat.codeWithoutException(code).until(accept).retry(times, delayMs).execute().
 * execute runs the code up to times times (once without retry), sleeping delayMs between runs,
 * and returns success with the first accepted result, else failed() once the runs are used up.
 * Retries are driven by the result only: an exception from the code ends execute at once and is
 * rethrown. Without until, any result is accepted.
 */
public final class Repeat<T, X extends Exception> {

    private final ThrowableSupplier<? extends T, X> code;
    private Predicate<? super T> accept = result -> true;
    private int times = 1;
    private long delayMs = 0;

    private Repeat(ThrowableSupplier<? extends T, X> code) {
        this.code = Objects.requireNonNull(code);
    }

    public static <T, X extends Exception> Repeat<T, X> codeWithoutException(ThrowableSupplier<? extends T, X> code) {
        return new Repeat<>(code);
    }

    public Repeat<T, X> until(Predicate<? super T> accept) {
        this.accept = Objects.requireNonNull(accept);
        return this;
    }

    public Repeat<T, X> retry(int times, long delayMs) {
        if (times < 1 || delayMs < 0) {
            throw new IllegalArgumentException("Invalid retry : " + times + " times, " + delayMs + " ms");
        }
        this.times = times;
        this.delayMs = delayMs;
        return this;
    }

    public BooleanBiResult<T> execute() throws X, InterruptedException {
        for (int run = 1; run <= times; run++) {
            T result = code.get();
            if (accept.test(result)) {
                return new BooleanBiResult<>(true, result);
            }
            if (run < times) {
                Thread.sleep(delayMs);
            }
        }
        return BooleanBiResult.failed();
    }
}
