/*
 * Integration tests that drive KafkaPlugin through the host's init and invoke calls against a live
 * broker and check the single answer row each call returns. The helpers build the host's
 * configuration and input from alternating key/value arguments, so each test first creates a
 * configured plugin and then issues WRITE and READ calls on it. The ordering test also runs a raw
 * KafkaConsumer that shares the plugin's properties.
 */
package com.telbetix.kafka.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorConf;
import Telbetix.smeui.wscspi.datastructure.wscconnector.SPIWsCConnectorInput;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

// Runs against the broker that kafka/with-broker.sh starts on localhost:9092.
class KafkaPluginTest {

    /**
     * JUnit Jupiter creates a new instance per test method by default, so each test gets a fresh
     * topic and group id and sees no records or committed offsets from another test.
     */
    private final String suffix = UUID.randomUUID().toString();
    private final String topic = "topic-" + suffix;

    /**
     * Settings are alternating key/value pairs applied after the base servers, group and protocol,
     * so a pair with the same key overrides them; an odd count throws
     * ArrayIndexOutOfBoundsException on settings[i + 1].
     */
    private KafkaPlugin plugin(String... settings) {
        SPIWsCConnectorConf conf = new SPIWsCConnectorConf();
        conf.addData(KafkaPlugin.SERVERS, "localhost:9092");
        conf.addData(KafkaPlugin.GROUP_ID, "group-" + suffix);
        conf.addData(KafkaPlugin.PROTOCOL, "PLAINTEXT");
        for (int i = 0; i < settings.length; i += 2) {
            conf.addData(settings[i], settings[i + 1]);
        }
        KafkaPlugin kp = new KafkaPlugin();
        assertTrue(kp.init(null, conf));
        return kp;
    }

    /**
     * Returns only the first row of the response's data table, the row from which every test reads
     * the code, status, raw text and stack trace.
     */
    private HashMap<String, String> invoke(KafkaPlugin kp, String method, String... fields) {
        SPIWsCConnectorInput input = new SPIWsCConnectorInput();
        for (int i = 0; i < fields.length; i += 2) {
            input.addData(fields[i], fields[i + 1]);
        }
        return kp.invoke(method, input).getDataTable().get(0);
    }

    @Test
    void writeThenReadReturnsTheMessagesInOrder() {
        KafkaPlugin kp = plugin();
        // This message is written before the group's first READ, and the test expects that READ to
        // report no records.
        assertEquals("200", invoke(kp, "WRITE", "Topic", topic, "Message", "before").get(KafkaPlugin.RESPONSECODE));

        HashMap<String, String> first = invoke(kp, "READ", "Topic", topic);
        assertEquals("200", first.get(KafkaPlugin.RESPONSECODE));
        assertTrue(first.get(KafkaPlugin.RESPONSERAWTEXT).contains("no records found"));

        // a member of the group that stops polling makes the next READ's join wait until it is dropped, after 8 s
        Properties idleProperties = new Properties();
        // Copying kp.properties puts the idle consumer on the same broker and in the same group;
        // disabling auto-commit keeps it from committing offsets for that group.
        idleProperties.putAll(kp.properties);
        idleProperties.put("max.poll.interval.ms", "8000");
        idleProperties.put("enable.auto.commit", "false");
        try (KafkaConsumer<String, String> idle = new KafkaConsumer<String, String>(idleProperties)) {
            idle.subscribe(List.of(topic));
            // Polling until partitions are assigned ensures the consumer has joined the group
            // before the writes start.
            while (idle.assignment().isEmpty()) {
                idle.poll(Duration.ofMillis(100));
            }
            HashMap<String, String> sent = invoke(kp, "WRITE", "Topic", topic, "Message", "{\"id\":1}");
            assertEquals("{\"response\":\"Message Sent!\"}", sent.get(KafkaPlugin.RESPONSERAWTEXT));
            // A WRITE with no Message field still sends a record, which the READ below expects as
            // an entry with no value key.
            invoke(kp, "WRITE", "Topic", topic);
            invoke(kp, "WRITE", "Topic", topic, "Message", "plain text");

            HashMap<String, String> read = invoke(kp, "READ", "Topic", topic);
            assertEquals("200", read.get(KafkaPlugin.RESPONSECODE));
            assertEquals("*OK", read.get(KafkaPlugin.STATUS));
            // Expected shape: three records in send order, with a JSON message returned as a
            // nested object and plain text as a string.
            JSONArray records = new JSONObject(read.get(KafkaPlugin.RESPONSERAWTEXT)).getJSONArray("records");
            assertEquals(3, records.length());
            assertEquals(1, records.getJSONObject(0).getJSONObject("value").getInt("id"));
            assertFalse(records.getJSONObject(1).has("value"));
            assertEquals("plain text", records.getJSONObject(2).getString("value"));
        }
    }

    @Test
    void readWritesItsAnswerToTheResponseFile(@TempDir File dir) throws Exception {
        KafkaPlugin kp = plugin();
        // The new directory does not exist yet, so reading the file afterwards checks that READ
        // creates missing parent directories.
        File out = new File(dir, "new/answer.json");
        HashMap<String, String> read = invoke(kp, "READ", "Topic", topic, "ResponseFilePath", out.getPath());
        assertEquals("200", read.get(KafkaPlugin.RESPONSECODE));
        assertEquals(read.get(KafkaPlugin.RESPONSERAWTEXT), Files.readString(out.toPath()));

        // A path of only whitespace is rejected with 500, *ERROR and a fixed message as the raw
        // text.
        HashMap<String, String> empty = invoke(kp, "READ", "Topic", topic, "ResponseFilePath", " ");
        assertEquals("500", empty.get(KafkaPlugin.RESPONSECODE));
        assertEquals("*ERROR", empty.get(KafkaPlugin.STATUS));
        assertEquals("Output file is required", empty.get(KafkaPlugin.RESPONSERAWTEXT));
    }

    @Test
    void unknownMethodAndFailedWritesAnswerAnError() {
        KafkaPlugin kp = plugin();
        HashMap<String, String> unknown = invoke(kp, "DELETE", "Topic", topic);
        assertEquals("500", unknown.get(KafkaPlugin.RESPONSECODE));
        assertEquals("*ERROR", unknown.get(KafkaPlugin.STATUS));
        assertTrue(unknown.get(KafkaPlugin.ERRORSTACKTRACE).contains("Method not found"));

        HashMap<String, String> noTopic = invoke(kp, "WRITE", "Message", "lost");
        assertEquals("500", noTopic.get(KafkaPlugin.RESPONSECODE));
        assertEquals("*ERROR", noTopic.get(KafkaPlugin.STATUS));
        assertTrue(noTopic.get(KafkaPlugin.ERRORSTACKTRACE).contains("Topic cannot be null"));

        // Two million one-byte characters exceed the Kafka producer's default max.request.size of
        // 1,048,576 bytes, so the send fails with RecordTooLargeException.
        HashMap<String, String> tooLarge = invoke(kp, "WRITE", "Topic", topic, "Message", "x".repeat(2000000));
        assertEquals("500", tooLarge.get(KafkaPlugin.RESPONSECODE));
        assertTrue(tooLarge.get(KafkaPlugin.ERRORSTACKTRACE).contains("RecordTooLargeException"));
    }

    @Test
    void initSetsTheSslPropertiesOnlyWhenGiven() {
        KafkaPlugin ssl = plugin(KafkaPlugin.TRUSTSTORE_PATH, "trust.jks", KafkaPlugin.TRUSTSTORE_PWD, "trustpwd",
                KafkaPlugin.KEYSTORE_PATH, "key.jks", KafkaPlugin.KEYSTORE_PWD, "keystorepwd", KafkaPlugin.KEY_PWD, "keypwd");
        assertEquals("trust.jks", ssl.properties.get("ssl.truststore.location"));
        assertEquals("trustpwd", ssl.properties.get("ssl.truststore.password"));
        assertEquals("key.jks", ssl.properties.get("ssl.keystore.location"));
        assertEquals("keystorepwd", ssl.properties.get("ssl.keystore.password"));
        assertEquals("keypwd", ssl.properties.get("ssl.key.password"));

        // With empty paths and an empty key password, and the store passwords absent, no ssl.* key
        // is set at all, while bootstrap.servers still comes from the base configuration.
        KafkaPlugin plain = plugin(KafkaPlugin.TRUSTSTORE_PATH, "", KafkaPlugin.KEYSTORE_PATH, "", KafkaPlugin.KEY_PWD, "");
        assertEquals("localhost:9092", plain.properties.get("bootstrap.servers"));
        assertFalse(plain.properties.keySet().stream().anyMatch(key -> key.toString().startsWith("ssl.")));
    }
}
