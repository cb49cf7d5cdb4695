/*
 * Marks a component method as a Kafka listener; KafKaConsumerConfig resolves placeholders in both
 * values and gives the method its own consumer.
 */
package com.velmeto.anno;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description Kafka 消费者注解
 */

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
@Documented
public @interface KCMessageListener {
    String topicId();

    String groupId();
}
