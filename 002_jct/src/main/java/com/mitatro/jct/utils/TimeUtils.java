package com.mitatro.jct.utils;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctResourceException;
import com.mitatro.jct.exceptions.JctTimeoutException;

import java.util.function.Supplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Class that contains methods to help with sleeping and waiting.
 */
public class TimeUtils {

	private TimeUtils() {
	}
	
    private static final Log log = LogFactory.getLog(TimeUtils.class);

    /**
     * A simple wrapper for Thread.sleep, fixing the checked exception.
     *
     * @param timeInMs Time to sleep, in milliseconds
     * @param reason Why we are waiting. Will be logged.
     * @throws JctTimeoutException when the thread is interrupted while sleeping.
     */
    public static void sleep(long timeInMs, String reason)
        throws com.mitatro.jct.exceptions.JctTimeoutException {
        try {
            if (log.isDebugEnabled()) {
                String msg = "Waiting for " + timeInMs + " ms";
                // reason must not be null. It is only read when debug logging is enabled.
                if (!reason.isEmpty()) {
                    msg = msg + " (" + reason + ")";
                }
                log.debug(msg);
            }
            Thread.sleep(timeInMs);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so callers can still see the interruption. The
            // interruption itself is reported as JctTimeoutException.
            Thread.currentThread().interrupt();
            throw new com.mitatro.jct.exceptions.JctTimeoutException("Interrupted", e);
        }
    }

    /**
     * Waits until the supplied condition is fulfilled.
     *
     * @param condition            a supplier of boolean values that should evaluate to true when the condition is
     *                             fulfilled
     * @param pollingIntervalMs    Time between checks for the condition.
     * @param timeoutMs            Time after which a timeout exception is thrown (but there might be 2 additional
     *                             retries)
     * @param descriptiveReasonEnd Description for why the method is waiting, but as used at the end of a sentence. Will
     *                             be used in debug and exception messages!
     * @throws JctProtocolException if such exception is thrown by the supplier
     * @throws JctResourceException if such exception is thrown by the supplier
     */
    public static void waitUntil(JctBooleanSupplier condition, long pollingIntervalMs,
            long timeoutMs, String descriptiveReasonEnd)
        throws JctProtocolException, JctResourceException {
        // now() is wall-clock time, so system clock changes shift elapsedTime.
        long start = now();
        int additionalRetries = 0;
        // Past the deadline, the condition is checked three more times before failing. With
        // timeoutMs 1000 and polling 100, checks run at about 1100 and 1200, and the 1300 check
        // throws.
        long retries = 2; // avoid failures that happen right at the edge to cutoff, add 2 more retries

        //noinspection InfiniteLoopStatement
        while (true) {
            // Checked exceptions from the condition propagate immediately, without any retry.
            Boolean isConditionFulfilled = condition.evaluate();
            long elapsedTime = now() - start;

            if (log.isDebugEnabled()) {
                String msg = String.format("Value was %s while %s after %dms", isConditionFulfilled.toString(),
                        descriptiveReasonEnd, elapsedTime);
                log.debug(msg);
            }

            if (isConditionFulfilled) {
                return;
            }

            // The comparison is strictly greater, so a check at exactly timeoutMs does not yet
            // count as a timeout.
            if (elapsedTime > timeoutMs) {
                additionalRetries++;
                if (additionalRetries > retries) {
                    // The reported count is always retries + 1, which is 3.
                    throw new com.mitatro.jct.exceptions.JctTimeoutException(String.format("Timeout occured while %s" +
                            " after %dms and %d additional retries", descriptiveReasonEnd, elapsedTime,
                            additionalRetries));
                } else {
                    log.debug(String.format("Timeout occured after %sms while %s, but still retrying %d times",
                            elapsedTime, descriptiveReasonEnd, retries));
                }
            }
            // Interruption during this sleep ends the wait with JctTimeoutException rather than a
            // normal timeout.
            sleep(pollingIntervalMs, descriptiveReasonEnd);
        }
    }

    /**
     * Waits for a specific return value.
     *
     * @param supplier             a supplier of return values that should eventually return expectedValue
     * @param expectedValue        the value that is expected from supplier::get
     * @param pollingIntervalMs    Time between checks for the condition.
     * @param timeoutMs            Time after which a timeout exception is thrown (but there might be 2 additional
     *                             retries)
     * @param descriptiveReasonEnd Description for why the method is waiting, but as used at the end of a sentence. Will
     *                             be used in debug and exception messages!
     * @throws JctTimeoutException  when the timeout was reached.
     * @throws RuntimeException     when an unchecked exception was thrown by the supplier while evaluating
     * @param <T>                   the type of the supplier and the expected value
     */
    public static <T> void waitForValueWithNoCheckedExceptionAllowed(Supplier<T> supplier,
            T expectedValue, long pollingIntervalMs, long timeoutMs, String descriptiveReasonEnd)
        throws com.mitatro.jct.exceptions.JctTimeoutException {
        long start = now();
        int additionalRetries = 0;
        long retries = 2; // avoid failures that happen right at the edge to cutoff, add 2 more retries

        //noinspection InfiniteLoopStatement
        while (true) {
            T currentValue;
            try {
                // RuntimeExceptions are logged at debug and rethrown unchanged, ending the wait
                // with no retry.
                currentValue = supplier.get();
            }catch (RuntimeException e) {
                log.debug("Got runtime exception from supplier while " + descriptiveReasonEnd, e);
                throw e;
            }

            long elapsedTime = now() - start;

            if (log.isDebugEnabled()) {
                // With debug logging enabled, the supplier must not return null because toString()
                // is called on the value.
                String msg = String.format("Value was %s while %s after %dms", currentValue.toString(),
                        descriptiveReasonEnd, elapsedTime);
                log.debug(msg);
            }

            // expectedValue must not be null, since equals is called on it. Matching uses equals,
            // not identity.
            if (expectedValue.equals(currentValue)) {
                return;
            }

            if (elapsedTime > timeoutMs) {
                additionalRetries++;
                if (additionalRetries > retries) {
                    throw new com.mitatro.jct.exceptions.JctTimeoutException(String.format("Timeout occured while %s" +
                            " after %dms", descriptiveReasonEnd, elapsedTime));
                } else {
                    log.debug(String.format("Timeout occured after %sms while %s, but still retrying %d times",
                            elapsedTime, descriptiveReasonEnd, retries));
                }
            }
            sleep(pollingIntervalMs, descriptiveReasonEnd);
        }
    }

    /**
     * Waits until the supplied condition is fulfilled.
     *
     * @param condition            a supplier of boolean values that should evaluate to true when the condition is
     *                             fulfilled
     * @param pollingIntervalMs    Time between checks for the condition.
     * @param timeoutMs            Time after which a timeout exception is thrown (but there might be 2 additional
     *                             retries)
     * @param descriptiveReasonEnd Description for why the method is waiting, but as used at the end of a sentence. Will
     *                             be used in debug and exception messages!
     * @throws JctTimeoutException  when the timeout was reached.
     * @throws RuntimeException     when an unchecked exception was thrown by the supplier while evaluating
     */
    public static void waitUntilWithNoCheckedExceptionAllowed(Supplier<Boolean> condition, long pollingIntervalMs,
            long timeoutMs, String descriptiveReasonEnd)
        throws com.mitatro.jct.exceptions.JctTimeoutException {
        // true is boxed to Boolean.TRUE, so only a true result ends the wait. Timeout and retry
        // rules are those of waitForValueWithNoCheckedExceptionAllowed.
        waitForValueWithNoCheckedExceptionAllowed(condition, true, pollingIntervalMs, timeoutMs, descriptiveReasonEnd);
    }

    /**
     * Wall-clock milliseconds, used as the time base by both wait loops.
     */
    public static long now() {
        return System.currentTimeMillis();
    }
}
