/*
 * Integration tests that start a Spring context with KafKaConsumerConfig and an annotated
 * listener, produce canal-style JSON with a plain producer, and poll what the listener recorded.
 * The listener throws for tables starting with fail and blocks on a latch for table slow. This
 * lets the tests observe retry counts and committed offsets. Each test builds its own context
 * through start, which layers property overrides over example.properties.
 */
package com.velmeto.anno;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velmeto.entity.CommonResult;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.stereotype.Component;

/**
 * Runs against the broker that bin/kafka-broker starts on localhost:9092.
 */
class KafKaConsumerConfigTest {

    /**
     * Loaded once before all tests; start copies it into every context, and the producer and admin
     * client read bootstrap servers from it.
     */
    private static Properties example;

    private static KafkaProducer<String, String> producer;

    @Component
    public static class Listener {

        /**
         * Copy-on-write because the test thread streams it while the listener side appends.
         */
        private final List<CommonResult> received = new CopyOnWriteArrayList<>();

        /**
         * Stays at one until the batch test counts it down, keeping a slow record's handler
         * waiting.
         */
        private final CountDownLatch release = new CountDownLatch(1);

        /**
         * groupId reuses the topic placeholder, so each test's consumer group is named after its
         * topic value; the batch test relies on this to read offsets.
         */
        @KCMessageListener(topicId = "${example.topic}", groupId = "${example.topic}")
        public void onMessage(CommonResult commonResult) throws InterruptedException {
            // Recorded before the failure check, so every attempt of a failing message adds to
            // count.
            received.add(commonResult);
            if (commonResult.getTable().startsWith("fail")) {
                throw new IllegalStateException("listener failed");
            }
            // Waiting here lets the batch test read committed offsets while this record is still
            // being handled.
            if ("slow".equals(commonResult.getTable())) {
                release.await();
            }
        }

        long count(String table) {
            return received.stream().filter(r -> table.equals(r.getTable())).count();
        }
    }

    @BeforeAll
    static void startProducer() throws Exception {
        example = PropertiesLoaderUtils.loadAllProperties("example.properties");
        producer = new KafkaProducer<>(Map.of("bootstrap.servers", example.getProperty("kafka.console.bootstrap-servers")),
                new StringSerializer(), new StringSerializer());
    }

    @AfterAll
    static void closeProducer() {
        producer.close();
    }

    /**
     * A context as an application builds it, with example.properties, this package's listener and the settings.
     */
    private static Listener start(String topics, String... settings) {
        Properties props = new Properties();
        // Copied first so the fixed settings and varargs pairs below override same-named keys.
        props.putAll(example);
        props.put("kafka.consumer.reflectionsPrefix", "com.velmeto.anno");
        props.put("kafka.consumer.pollIntervalMs", "500");
        props.put("kafka.consumer.retryInterval", "100");
        props.put("example.topic", topics);
        // settings are key-value pairs; an odd count throws ArrayIndexOutOfBoundsException on the
        // last key.
        for (int i = 0; i < settings.length; i += 2) {
            props.put(settings[i], settings[i + 1]);
        }
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        // addFirst puts these properties ahead of every other source when placeholders such as
        // ${example.topic} resolve.
        context.getEnvironment().getPropertySources().addFirst(new PropertiesPropertySource("test", props));
        context.register(KafKaConsumerConfig.class, Listener.class);
        context.refresh();
        return context.getBean(Listener.class);
    }

    private static void send(String topic, String table, String userName) throws Exception {
        // Builds a minimal one-row INSERT message with columns ID and USER_NAME; table decides the
        // listener's behaviour.
        send(topic, "{\"data\":[{\"ID\":\"1\",\"USER_NAME\":\"" + userName + "\"}],"
                + "\"database\":\"shop\",\"isDdl\":false,\"old\":null,\"table\":\"" + table + "\",\"type\":\"INSERT\"}");
    }

    private static void send(String topic, String value) throws Exception {
        // get() waits for the broker's acknowledgement, so records land in send order before the
        // next step.
        producer.send(new ProducerRecord<>(topic, value)).get();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls every 200 ms and fails the test once 60 seconds pass without the condition
        // holding.
        long deadline = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
            Thread.sleep(200);
        }
    }

    @Test
    void dispatchesEveryTopicOfThePlaceholder() throws Exception {
        // Two topics in one placeholder value, one message each, so two receipts show both topics
        // reach the same method.
        Listener listener = start("dispatch-a,dispatch-b");
        send("dispatch-a", "ok", "tom");
        send("dispatch-b", "ok", "jerry");
        await(() -> listener.received.size() >= 2);
        // The userName key is USER_NAME camel-cased, as MessageHandlerTest also expects.
        Set<String> userNames = listener.received.stream()
                .map(r -> r.getNewOldData().get(0).getData().get("userName")).collect(Collectors.toSet());
        assertEquals(Set.of("tom", "jerry"), userNames);
    }

    /**
     * Rows give topic, retrySwitch, syncRetry, commitSync and calls per failing message: with
     * retryTimes 2 a message is handled 3 times, with retry off once.
     */
    @ParameterizedTest
    @CsvSource({"sync-retry, true, true, false, 3", "async-retry, true, false, true, 3", "no-retry, false, true, false, 1"})
    void failingMessageIsRetriedThenCommitted(String topic, String retrySwitch, String syncRetry, String commitSync,
                                              long invocations) throws Exception {
        // Produced before the context starts, so both failing messages sit first in the topic.
        send(topic, "fail-a", "tom");
        send(topic, "fail-b", "anna");
        Listener listener = start(topic, "kafka.consumer.retrySwitch", retrySwitch, "kafka.consumer.syncRetry", syncRetry,
                "kafka.consumer.commitSync", commitSync, "kafka.consumer.retryTimes", "2");
        await(() -> listener.count("fail-a") >= invocations && listener.count("fail-b") >= invocations);
        // the ok messages are read after any late retry of the failing ones
        for (long ok = 1; ok <= 2; ok++) {
            send(topic, "ok", "jerry");
            long expected = ok;
            await(() -> listener.count("ok") == expected);
        }
        // each failing message is retried on its own count
        assertEquals(invocations, listener.count("fail-a"));
        assertEquals(invocations, listener.count("fail-b"));
    }

    @Test
    void batchIsHandledAndCommittedRecordByRecord() throws Exception {
        // A timestamped name gives a fresh topic and group, so offsets start at zero.
        String topic = "batch-" + System.currentTimeMillis();
        send(topic, "ok", "tom");
        // The non-JSON record at offset 1 never reaches the listener, yet the committed offset
        // still passes it to reach 2.
        send(topic, "not json");
        send(topic, "slow", "jerry");
        send(topic, "ok", "anna");
        Listener listener = start(topic, "kafka.consumer.commitSync", "true");
        await(() -> listener.count("slow") == 1);
        try (Admin admin = Admin.create(Map.of("bootstrap.servers", example.getProperty("kafka.console.bootstrap-servers")))) {
            // while the third record is handled, only the first two are committed
            assertEquals(2, admin.listConsumerGroupOffsets(topic).partitionsToOffsetAndMetadata().get()
                    .get(new TopicPartition(topic, 0)).offset());
        }
        // Releasing the latch lets slow finish and the last ok record through, giving two ok
        // receipts.
        listener.release.countDown();
        await(() -> listener.count("ok") == 2);
    }
}
