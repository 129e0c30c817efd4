/*
 * Immutable progress snapshot holding the units done, the expected total and a message.
 * ProgressFilter compares current with expected to detect completion and to compute a percentage.
 */
package com.mitatro.jct.progress;

public class ProgressState {

    private final long current;
    private final long expected;
    private final String message;

    public ProgressState(long current, long expected, String message) {
        super();
        this.current = current;
        this.expected = expected;
        this.message = message;
    }

    public long getCurrent() {
        return current;
    }

    public String getMessage() {
        return message;
    }

    public long getExpected() {
        return expected;
    }

    @Override
    public String toString() {
        return "ProgressState [current=" + current + ", expected=" + expected + ", message=\"" + message + "\"]";
    }
}
