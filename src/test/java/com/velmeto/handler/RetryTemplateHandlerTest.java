/*
 * Checks RetryTemplateHandler through an anonymous subclass whose doBiz throws a given number of
 * times, counting every call in attempts.
 */
package com.velmeto.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class RetryTemplateHandlerTest {

    private final AtomicInteger attempts = new AtomicInteger();

    /**
     * 前 failures 次失败, 之后返回 "done".
     */
    private Object execute(int failures, int retryTime) throws InterruptedException {
        // A one-millisecond sleep keeps the retries fast.
        return new RetryTemplateHandler() {
            @Override
            protected Object doBiz() {
                if (attempts.incrementAndGet() <= failures) {
                    throw new IllegalStateException("attempt " + attempts.get() + " failed");
                }
                return "done";
            }
        }.setRetryTime(retryTime).setSleepTime(1).execute();
    }

    @Test
    void returnsResultAfterEarlierFailures() throws InterruptedException {
        // Two failures, then success on call 3 of 5 allowed, so execute returns done after three
        // calls.
        assertEquals("done", execute(2, 5));
        assertEquals(3, attempts.get());
    }

    @Test
    void returnsFalseWhenEveryAttemptFails() throws InterruptedException {
        // Three failures with three attempts use up the loop, so execute returns Boolean false.
        assertEquals(false, execute(3, 3));
        assertEquals(3, attempts.get());
    }
}
