/*
 * Gives each KCMessageListener method on scanned Spring components its own Kafka consumer and runs
 * the listeners on a thread pool. Idle consumers wait in a shared bounded queue. One dispatcher
 * thread takes them out one at a time and submits a poll-and-handle task, which puts the consumer
 * back when it is done. Each record is parsed, passed to the listener and committed on its own;
 * failed records are retried in place, resent with a counter header, or committed and dropped,
 * depending on configuration.
 */
package com.velmeto.anno;

import com.velmeto.entity.CommonResult;
import com.velmeto.entity.QueueObj;
import com.velmeto.handler.MessageHandler;
import com.velmeto.handler.RetryTemplateHandler;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.reflections.Reflections;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * @Description 消费者进行解析
 */

@Configuration
public class KafKaConsumerConfig {

    private final static Logger log = LoggerFactory.getLogger(KafKaConsumerConfig.class);

    @Value("${kafka.console.bootstrap-servers}")
    private String bootstrapServers;

    @Value("${kafka.producer.acks:1}")
    private String acks;

    @Value("${kafka.producer.retries:3}")
    private int retries;

    @Value("${kafka.producer.batchSize:100}")
    private int batchSize;

    @Value("${kafka.producer.keySerializer}")
    private String producerKeySerializer;

    @Value("${kafka.producer.valueSerializer}")
    private String producerValueSerializer;

    /**
     * Passed straight to the consumer; when true, Kafka also commits on its own schedule alongside
     * the per-record commits made here.
     */
    @Value("${kafka.consumer.enableAutoCommit}")
    private String enableAutoCommit;

    @Value("${kafka.consumer.autoCommitIntervalMs}")
    private String autoCommitIntervalMs;

    @Value("${kafka.consumer.sessionTimeoutMs}")
    private String sessionTimeoutMs;

    @Value("${kafka.consumer.autoOffsetReset}")
    private String autoOffsetReset;

    @Value("${kafka.consumer.maxPollRecords}")
    private int maxPollRecords;

    @Value("${kafka.consumer.maxPollIntervalMs}")
    private int maxPollIntervalMs;

    @Value("${kafka.consumer.keyDeserializer}")
    private String consumerKeyDeserializer;

    @Value("${kafka.consumer.valueDeserializer}")
    private String consumerValueDeserializer;

    @Value("${kafka.consumer.reflectionsPrefix}")
    private String reflectionsPrefix;

    /**
     * Used as the timeout of each poll, not as a pause between polls.
     */
    @Value("${kafka.consumer.pollIntervalMs:3000}")
    private int pollIntervalMs;

    /**
     * Chooses blocking commitSync or callback-less commitAsync in commitMethod.
     */
    @Value("${kafka.consumer.commitSync:false}")
    private boolean commitSync;

    /**
     * When false, a record whose listener throws is logged and committed without any retry.
     */
    @Value("${kafka.consumer.retrySwitch:true}")
    private boolean retrySwitch;

    /**
     * True retries inside the same task through RetryTemplateHandler; false resends the record to
     * Kafka with a retry counter header.
     */
    @Value("${kafka.consumer.syncRetry:true}")
    private boolean syncRetry;

    /**
     * Caps retries in both modes; in async mode it is compared with the retryNum header.
     */
    @Value("${kafka.consumer.retryTimes:3}")
    private int retryTimes;

    @Value("${kafka.consumer.retryInterval:2000}")
    private int retryInterval;

    @Resource
    private Environment environment;

    @Resource
    private ApplicationContext applicationContext;

    /**
     * Created in scan after all consumers are queued; doConsume submits every poll task here.
     */
    private ThreadPoolExecutor threadPoolExecutor;

    /**
     * Holds each listener's QueueObj while it is idle; add throws IllegalStateException once 1000
     * entries are present, so registering more than 1000 listeners fails during scan.
     */
    private final Queue<QueueObj> queue = new LinkedBlockingQueue<>(1000);

    /**
     * Only used to resend failed records in async retry mode.
     */
    private KafkaProducer<Object, Object> kafkaProducer;

    @PostConstruct
    public void scan() {
        // Only classes that Reflections reports as annotated with Component under
        // reflectionsPrefix are scanned, and getDeclaredMethods skips inherited methods.
        Reflections reflections = new Reflections(reflectionsPrefix);
        Set<Class<?>> classes = reflections.getTypesAnnotatedWith(Component.class);
        // The peek steps run only because collect ends each stream; the collected lists are
        // discarded.
        classes.stream().peek(c -> {
            Method[] methods = c.getDeclaredMethods();
            Arrays.stream(methods).filter(m -> m.isAnnotationPresent(KCMessageListener.class))
                    .peek(m -> {
                        // The method is later invoked on the container-managed instance of the
                        // class, not on a new object.
                        Object bean = applicationContext.getBean(c);
                        consumerActive(m, bean);
                    })
                    .collect(Collectors.toList());
        }).collect(Collectors.toList());

        // 初始化 kafkaProducer
        kafkaProducer = initProducer();
        // 初始化线程池
        threadPoolExecutor = initThreadPool();
        // Started only after the producer and pool exist, since doConsume uses both.
        new Thread(() -> {
            for (; ; ) {
                try {
                    QueueObj queueObj = queue.poll();
                    if (queueObj != null && queueObj.getConsumer() != null) {
                        doConsume(queueObj);
                    }
                    // The 500 ms sleep follows every take, whether or not a consumer was found, so
                    // at most two dispatches happen per second across all listeners; with four
                    // listeners, each is polled at most about every two seconds.
                    TimeUnit.MILLISECONDS.sleep(500);
                } catch (InterruptedException e) {
                    // An interruption is logged and the loop continues, so this thread never ends.
                    log.info("sleep err is:" + e);
                }
            }
        }).start();
    }

    /**
     * Polls the consumer once in a pool task and handles each returned record in order. The
     * QueueObj is returned to the queue only when the task ends, so no two tasks ever share a
     * KafkaConsumer.
     */
    private void doConsume(QueueObj queueObj) {
        // 开启线程池进行消息的消费
        threadPoolExecutor.execute(() -> {

            try {

                KafkaConsumer<String, String> consumer = queueObj.getConsumer();
                Method method = queueObj.getMethod();
                Object obj = queueObj.getObject();

                // 返回消息集合
                ConsumerRecords<String, String> msgList = consumer.poll(pollIntervalMs);
                // poll blocks for up to pollIntervalMs and returns at most maxPollRecords records.
                if (null != msgList && msgList.count() > 0) {
                    msgList.forEach(item -> {
                        String jsonValue = item.value();
                        // 消息解析
                        CommonResult commonResult;
                        try {
                            commonResult = MessageHandler.handler(jsonValue);
                        } catch (Exception e) {
                            // 解析失败的消息提交后跳过, 不影响同批的其它消息
                            log.error("parse err is：" + e);
                            commitMethod(commitSync, consumer, item);
                            return;
                        }
                        // The listener receives the parsed CommonResult as its only argument;
                        // anything it throws arrives wrapped in InvocationTargetException, and
                        // that wrapper is what gets logged.
                        try {
                            // 消息消费
                            method.invoke(obj, commonResult);
                            // 手动提交
                            commitMethod(commitSync, consumer, item);
                        } catch (Exception e) {
                            log.error("error cause by is：" + e);
                            // 是否需要重试
                            if (retrySwitch) {
                                // 是否为同步
                                if (syncRetry) {
                                    try {
                                        // doBiz reruns the listener and commits on success, so a
                                        // passing retry commits exactly as a passing first attempt
                                        // would.
                                        RetryTemplateHandler retryTemplateHandler = new RetryTemplateHandler() {
                                            @Override
                                            protected Object doBiz() throws Exception {
                                                method.invoke(obj, commonResult);
                                                // 手动提交
                                                commitMethod(commitSync, consumer, item);
                                                return true;
                                            }
                                        };
                                        // The result is cast to Boolean; false counts as giving
                                        // up, and the record is then committed anyway.
                                        boolean execute = (Boolean) retryTemplateHandler.setRetryTime(retryTimes).setSleepTime(retryInterval).execute();
                                        if (!execute) {
                                            log.error("retry fail err is ：" + e);
                                            commitMethod(commitSync, consumer, item);
                                        }
                                    } catch (Exception ex) {
                                        // If the retry template itself throws, the record is only
                                        // logged and is not committed here.
                                        log.error("***Unexpected error***" + ex);
                                    }

                                } else {
                                    // 每条消息的重试次数放在它的消息头里
                                    Header retryHeader = item.headers().lastHeader("retryNum");
                                    // A missing header means this is the first failure; the header
                                    // value is a decimal number written as UTF-8 text.
                                    int retryNum = retryHeader == null ? 0 : Integer.parseInt(new String(retryHeader.value(), StandardCharsets.UTF_8));
                                    // With retryTimes 3, failures at counts 0, 1 and 2 resend with
                                    // counts 1, 2 and 3, and a failure at count 3 commits, so the
                                    // listener runs at most four times.
                                    if (retryNum > (retryTimes - 1)) {
                                        // 证明可以提交了
                                        commitMethod(commitSync, consumer, item);
                                    } else {
                                        // 异步重试往队列中扔数据
                                        kafkaProducer.send(new ProducerRecord(item.topic(), item.partition(), item.timestamp(), item.key(), item.value(),
                                                Collections.singletonList(new RecordHeader("retryNum", String.valueOf(retryNum + 1).getBytes(StandardCharsets.UTF_8)))));
                                        // The resent copy keeps its topic, partition, timestamp,
                                        // key and value but carries only the retryNum header; the
                                        // failed original is not committed in this branch.
                                        log.info("retry send queue...");
                                    }
                                }
                            } else {
                                // With retry switched off, the failed record is committed and
                                // dropped.
                                commitMethod(commitSync, consumer, item);
                            }
                        }
                    });
                }
            } finally {
                // Runs even when poll or a commit throws, so the consumer stays in the rotation.
                queue.add(queueObj);
            }
        });
    }

    /**
     * Called once per annotated method during scan; placeholders in topicId are resolved from the
     * Spring environment before subscribing.
     */
    private void consumerActive(Method method, Object obj) {
        KCMessageListener annotation = method.getAnnotation(KCMessageListener.class);
        String topicId = annotation.topicId();
        topicId = environment.resolvePlaceholders(topicId);
        KafkaConsumer<String, String> consumer = initConsumer(method, topicId);
        QueueObj queueObj = new QueueObj(consumer, obj, method);
        queue.add(queueObj);
    }

    /**
     * Builds one consumer per listener from the shared settings plus the listener's own resolved
     * groupId, then subscribes it to a single topic or a comma-separated list.
     */
    private KafkaConsumer<String, String> initConsumer(Method method, String topicId) {
        KCMessageListener annotation = method.getAnnotation(KCMessageListener.class);
        Properties props = new Properties();
        String groupId = annotation.groupId();
        groupId = environment.resolvePlaceholders(groupId);
        props.put("bootstrap.servers", bootstrapServers);
        props.put("group.id", groupId);
        props.put("enable.auto.commit", enableAutoCommit);
        props.put("auto.commit.interval.ms", autoCommitIntervalMs);
        props.put("session.timeout.ms", sessionTimeoutMs);
        props.put("auto.offset.reset", autoOffsetReset);
        props.put("max.poll.records", maxPollRecords);
        props.put("max.poll.interval.ms", maxPollIntervalMs);
        props.put("key.deserializer", consumerKeyDeserializer);
        props.put("value.deserializer", consumerValueDeserializer);
        KafkaConsumer<String, String> consumer = new KafkaConsumer(props);
        // 可以订阅多个topic
        if (topicId.contains(",")) {
            List<String> topicList = Arrays.asList(topicId.split(","));
            consumer.subscribe(topicList);
        } else {
            consumer.subscribe(Arrays.asList(topicId));
        }
        return consumer;
    }

    /**
     * 提交方法, 只提交到这条消息为止
     */
    private void commitMethod(boolean commitSync, KafkaConsumer<String, String> consumer, ConsumerRecord<String, String> item) {
        // The committed offset is the next one to read, so a record at offset 41 commits 42, for
        // its own topic and partition only.
        Map<TopicPartition, OffsetAndMetadata> offsets = Collections.singletonMap(
                new TopicPartition(item.topic(), item.partition()), new OffsetAndMetadata(item.offset() + 1));
        if (commitSync) {
            consumer.commitSync(offsets);
            log.info("commitSync...");
        } else {
            // No callback is given, so a failed async commit is not reported.
            consumer.commitAsync(offsets, null);
            log.info("commitAsync...");
        }
    }

    /**
     * 初始化 KafkaProducer
     */
    public KafkaProducer<Object, Object> initProducer() {
        // Reuses the consumer's bootstrap servers; retries, acks and batch.size default to 3, 1
        // and 100.
        Properties properties = new Properties();
        properties.put("bootstrap.servers", bootstrapServers);
        properties.put("retries", retries);
        properties.put("acks", acks);
        properties.put("batch.size", batchSize);
        properties.put("key.serializer", producerKeySerializer);
        properties.put("value.serializer", producerValueSerializer);
        return new KafkaProducer<>(properties);
    }

    /**
     * 初始化 线程池
     */
    public ThreadPoolExecutor initThreadPool() {
        // 8 core and 10 maximum threads with up to 256 queued tasks; when all of these are full,
        // CallerRunsPolicy runs the task on the dispatcher thread, which pauses dispatching until
        // the task finishes.
        return new ThreadPoolExecutor(
                8,
                10,
                2,
                TimeUnit.SECONDS,
                new LinkedBlockingDeque<>(256),
                Executors.defaultThreadFactory(),
                new ThreadPoolExecutor.CallerRunsPolicy()
        );
    }
}
