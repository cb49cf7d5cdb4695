/*
 * Runs a subclass's doBiz up to retryTime times and sleeps sleepTime milliseconds after each
 * exception. The fluent setters return this, so configuration chains straight into execute.
 */
package com.velmeto.handler;

import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * @Description 同步重试模板
 */

@Slf4j
public abstract class RetryTemplateHandler {

    private int retryTime;

    private int sleepTime;

    public RetryTemplateHandler setRetryTime(int retryTime) {
        this.retryTime = retryTime;
        return this;
    }

    public RetryTemplateHandler setSleepTime(int sleepTime) {
        this.sleepTime = sleepTime;
        return this;
    }

    /**
     * 需要重试的业务
     */
    protected abstract Object doBiz() throws Exception;

    /**
     * 最多执行 retryTime 次, 成功返回业务结果, 全部失败返回 false.
     */
    public Object execute() throws InterruptedException {
        // With retryTime zero or negative the loop never runs and false comes back without any
        // doBiz call.
        for (int i = 1; i <= retryTime; i++) {
            try {
                return doBiz();
            } catch (Exception e) {
                log.error("retry {} fail err is: {}", i, e.toString());
                // The sleep also follows the final failed attempt, and an interrupt here leaves
                // through InterruptedException, ending the retries.
                TimeUnit.MILLISECONDS.sleep(sleepTime);
            }
        }
        return false;
    }
}
