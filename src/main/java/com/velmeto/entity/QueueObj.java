/*
 * Groups a Kafka string consumer with a target object and a reflected Method, all set at once
 * through the all-args constructor.
 */
package com.velmeto.entity;

import java.lang.reflect.Method;

import org.apache.kafka.clients.consumer.KafkaConsumer;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * @Description 待消费队列中的对象: 消费者和它的监听方法
 */

@Data
@AllArgsConstructor
public class QueueObj {
    private KafkaConsumer<String, String> consumer;
    private Object object;
    private Method method;
}
