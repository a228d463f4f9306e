/*
 * Tests the queue worker service end to end. Setup starts a local SQS-compatible server, writes a
 * JSON config with its own free HTTP port, points Library at that file and constructs Library.
 * Most tests then send query-string requests to Library.httpPort and read the JSON answer's
 * success flag, data.message or data.worker_count. Worker counts change asynchronously, so tests
 * poll through await, awaitWorkers and awaitCount before asserting. The SQS client, the config
 * file and Library's static maps and config are shared by all tests, so each test that rewrites
 * the config restores startConfig and reloads it in a finally block, and each test uses its own
 * queue names to keep counts apart.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.PurgeQueueRequest;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.elasticmq.rest.sqs.SQSRestServer;
import org.elasticmq.rest.sqs.SQSRestServerBuilder;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/*
 * Starts an embedded ElasticMQ (the SQS stand-in) and the program as main starts it,
 * then calls each action over HTTP as a user does. Every test stops the workers it starts.
 */
class QueueHandlerTest {

    /**
     * Shared by every test for the whole class; started in start and stopped in stop.
     */
    static SQSRestServer elasticMq;
    static AmazonSQS sqs;
    static Path config;
    /**
     * The config text as first written; tests build their variants from it by exact string replace
     * and write it back afterwards, so the replaced substrings must stay exactly as written here.
     */
    static String startConfig;
    /**
     * Made absolute so the configured command does not depend on the working directory.
     */
    static String worker = new File("stubs/worker.sh").getAbsolutePath();

    @BeforeAll
    static void start() throws Exception {
        int sqsPort = freePort();
        elasticMq = SQSRestServerBuilder.withPort(sqsPort).withInterface("localhost").start();
        // Blocks until the server accepts requests, so the queue creation below does not race its
        // startup.
        elasticMq.waitUntilStarted();
        String endpoint = "http://localhost:" + sqsPort;
        // Static dummy credentials and an explicit endpoint with a region send the SDK client to
        // the local server instead of a real AWS region.
        sqs = AmazonSQSClientBuilder.standard()
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("x", "x")))
                .withEndpointConfiguration(new EndpointConfiguration(endpoint, "us-east-1")).build();
        // Five messages are queued before Library is constructed, so the first test can expect one
        // worker from the autohandle run at start.
        send(sqs.createQueue("app_start").getQueueUrl(), 5);

        // server_port gets a second free port, apart from the queue port; the app and process
        // prefixes map to the stub worker, bad maps to a command that cannot run, and
        // app_configblocked is blocked from the start.
        startConfig = """
                {"server_port": %d, "region": "us-east-1", "endpoint": "%s", "access_key": "x", "secret_key": "x",
                 "prefix_config": {"app": "%s {queueName}", "process": "%s {queueName}", "bad": "/nonexistent/consumer {queueName}"},
                 "default_script_path": "default-cli {queueName}", "base_path": "%s",
                 "allowed_ip_addresses": "127.0.0.1,localhost", "auto_max_worker_each_queue": 5,
                 "blocked_queues": {"1": "app_configblocked"}}
                """.formatted(freePort(), endpoint, worker, worker, worker);
        config = Files.createTempFile("sqs-framework-path", ".json");
        Files.writeString(config, startConfig);
        // Library reads its config from queuePathFile, so this must be set before the constructor
        // runs.
        Library.queuePathFile = config.toString();
        // Tests reach the service through Library.httpPort, which the first test expects to equal
        // server_port from the config rather than the argument given here.
        new Library(4100);
    }

    @AfterAll
    static void stop() {
        elasticMq.stopAndWait();
    }

    @Test
    void startServesTheConfiguredPortAndRunsAutohandleOnce() throws Exception {
        assertEquals(new JSONObject(startConfig).getInt("server_port"), Library.httpPort);
        // A second bind on the same port must fail, which shows the service is listening there.
        assertThrows(IOException.class, () -> Library.startServer(Library.httpPort)); // the port is taken
        awaitWorkers("app_start", 1); // 5 messages, 10 for one worker
        get("action=free&queue=app_start&count=0");
        awaitWorkers("app_start", 0);
        // Deleting the queue stops later autohandle calls in other tests from starting workers for
        // its messages.
        sqs.deleteQueue(sqs.getQueueUrl("app_start").getQueueUrl());
    }

    @Test
    void addStartsWorkers() throws Exception {
        sqs.createQueue("app_add");
        assertAnswer(true, "Worker added successfully.", get("action=add&queue=app_add&count=2"));
        awaitWorkers("app_add", 2);
        get("action=free&queue=app_add&count=0");
        awaitWorkers("app_add", 0);
    }

    @Test
    void removeStopsWorkers() throws Exception {
        sqs.createQueue("app_remove");
        get("action=add&queue=app_remove&count=3");
        awaitWorkers("app_remove", 3);
        assertAnswer(true, "Worker removed successfully.", get("action=remove&queue=app_remove&count=1"));
        awaitWorkers("app_remove", 2);
        get("action=remove&queue=app_remove&count=2");
        awaitWorkers("app_remove", 0);
    }

    @Test
    void freeKeepsTheGivenCount() throws Exception {
        sqs.createQueue("app_free");
        get("action=add&queue=app_free&count=3");
        awaitWorkers("app_free", 3);
        assertAnswer(true, "Command executed successfully.", get("action=free&queue=app_free&count=1"));
        awaitWorkers("app_free", 1);
        Thread.sleep(1500); // the stopped workers' threads end
        assertFalse(Library.continuousFailure.containsKey("app_free")); // a stop is no failure
        get("action=free&queue=app_free&count=0");
        awaitWorkers("app_free", 0);
    }

    @Test
    void countworkerCountsOneQueueOrAllWorkers() throws Exception {
        sqs.createQueue("app_count");
        // Workers from other tests may still be alive, so the total is taken as a baseline and the
        // expected total is that baseline plus 2.
        int others = count(get("action=countworker"));
        get("action=add&queue=app_count&count=2");
        awaitWorkers("app_count", 2);
        awaitCount("action=countworker", others + 2);
        JSONObject withCount = get("action=countworker&queue=app_count&count=1"); // count is for add, free and remove
        assertEquals("app_count", withCount.getString("queue_name"));
        // The answer still reports both workers, so the count parameter does not cap what
        // countworker returns.
        assertEquals(2, count(withCount));
        get("action=free&queue=app_count&count=0");
        awaitWorkers("app_count", 0);
    }

    @Test
    void autohandleStartsWorkersForMessagesAndFreesAnEmptyQueueDownToOne() throws Exception {
        String url = sqs.createQueue("app_auto").getQueueUrl();
        send(url, 25);
        // process_failed has a configured prefix and waiting messages, so zero workers there shows
        // the skip list is what holds it back.
        send(sqs.createQueue("process_failed").getQueueUrl(), 20);
        assertAnswer(true, "Command executed successfully.", get("action=autohandle"));
        awaitWorkers("app_auto", 3); // ceil(25 / 10), under auto_max_worker_each_queue
        assertEquals(0, Library.getConsumersCount("process_failed")); // skip-listed

        // Purging leaves zero messages, so the next autohandle scales app_auto down to one worker
        // instead of stopping it.
        sqs.purgeQueue(new PurgeQueueRequest(url));
        get("action=autohandle");
        awaitWorkers("app_auto", 1);
        get("action=free&queue=app_auto&count=0");
        awaitWorkers("app_auto", 0);
    }

    @Test
    void forceBlockStopsAddAndAutohandle() throws Exception {
        send(sqs.createQueue("app_forced").getQueueUrl(), 15);
        assertAnswer(true, "Queue added to force block list.", get("action=force-block&queue=app_forced&value=1"));
        assertAnswer(false, "Skipped, Queue (app_forced) exists in block list.", get("action=add&queue=app_forced&count=1"));
        get("action=autohandle");
        assertEquals(0, Library.getConsumersCount("app_forced"));
    }

    @Test
    void initconfigReloadsBlockedQueues() throws Exception {
        sqs.createQueue("app_configblocked");
        sqs.createQueue("app_later");
        assertAnswer(false, "Skipped, Queue (app_configblocked) exists in block list.", get("action=add&queue=app_configblocked&count=1"));
        try {
            // Swapping the blocked name checks that initconfig rereads the file rather than
            // keeping the list loaded at start.
            Files.writeString(config, startConfig.replace("\"1\": \"app_configblocked\"", "\"1\": \"app_later\""));
            assertAnswer(true, "Command executed successfully.", get("action=initconfig"));
            assertAnswer(false, "Skipped, Queue (app_later) exists in block list.", get("action=add&queue=app_later&count=1"));
        } finally {
            Files.writeString(config, startConfig);
            Library.initializeJson();
        }
    }

    @Test
    void requestFromAnAddressNotAllowedChangesNothing() throws Exception {
        sqs.createQueue("app_open");
        try {
            // The allow list no longer holds a local address; the initconfig request still passes
            // because the old list is checked for it, and the add after it must then change
            // nothing.
            Files.writeString(config, startConfig.replace("127.0.0.1,localhost", "203.0.113.10"));
            get("action=initconfig");
            get("action=add&queue=app_open&count=1");
            // The pause gives a wrongly accepted add time to start a worker, so the zero count
            // below means something.
            Thread.sleep(500);
            assertEquals(0, Library.getConsumersCount("app_open"));
            assertFalse(Library.processList.containsKey("app_open"));
        } finally {
            Files.writeString(config, startConfig);
            // Reloading through initializeJson bypasses the HTTP allow list, which is needed here
            // because requests from this machine are now refused.
            Library.initializeJson();
        }
    }

    @Test
    void mistakesAnswerFalseWithTheirMessage() throws Exception {
        assertAnswer(false, "Invalid action/parameters.", get("action=nope"));
        // The name matches the app prefix, but no such queue exists on the server, so the lookup
        // in the server's queue list fails.
        assertAnswer(false, "Invalid queue name(app_missing), Queue not found in aws queue list.",
                get("action=add&queue=app_missing&count=1"));
    }

    @Test
    void aWorkerThatCannotStartIsRetriedUntilTheFailureLimit() throws Exception {
        // bad_q falls under the bad prefix, whose command does not exist, so every start fails and
        // triggers a retry.
        sqs.createQueue("bad_q");
        assertAnswer(true, "Worker added successfully.", get("action=add&queue=bad_q&count=1"));
        await(() -> Library.continuousFailure.containsKey("bad_q") && Library.continuousFailure.get("bad_q").get("count") > 10);
        // The pause lets any further retry show up before the exact failure count is checked.
        Thread.sleep(1000);
        assertEquals(12, Library.continuousFailure.get("bad_q").get("count")); // 11 retries allowed, the 12th failure refused
        // No process stays registered for the queue once retries stop.
        assertTrue(Library.processList.get("bad_q").isEmpty());
    }

    @Test
    void aWorkerThatFillsItsErrorStreamStillEnds() throws Exception {
        // The script writes more to stderr than a pipe buffer holds; if that stream were not
        // drained the process would block on write and never exit.
        Path noisy = Files.createTempFile("noisy", ".sh");
        Files.writeString(noisy, "#!/bin/sh\nyes $(printf %01000d 0) | head -n 70 >&2\n"); // 70 kB, more than a pipe holds
        noisy.toFile().setExecutable(true);
        sqs.createQueue("noisy_q");
        try {
            // The noisy entry is inserted before the bad entry by text replace, so the JSON stays
            // valid.
            Files.writeString(config, startConfig.replace("\"bad\":", "\"noisy\": \"" + noisy + " {queueName}\", \"bad\":"));
            Library.initializeJson();
            assertAnswer(true, "Worker added successfully.", get("action=add&queue=noisy_q&count=1"));
            // await returns silently after about ten seconds, so the assertion below is what fails
            // if the worker hangs.
            await(() -> Library.processList.get("noisy_q").isEmpty());
            assertTrue(Library.processList.get("noisy_q").isEmpty());
        } finally {
            Files.writeString(config, startConfig);
            Library.initializeJson();
        }
    }

    @Test
    void failuresOverTheBlockLimitBlockTheQueueForAnHour() throws Exception {
        // Built directly with a dummy command to test the failure policy without running anything;
        // the first call creates the queue's state map in continuousFailure.
        RunnableCommand runnable = new RunnableCommand("unused", "app_throttled");
        assertTrue(runnable.canAddWorkerOnFailure());
        Map<String, Integer> state = Library.continuousFailure.get("app_throttled");
        int now = (int) (System.currentTimeMillis() / 1000);

        // 21 failures are over the block limit, so this call refuses and marks the queue blocked.
        state.put("count", 21);
        assertFalse(runnable.canAddWorkerOnFailure());
        assertEquals(1, state.get("blocked"));
        state.put("time", now - 61); // while blocked, an old failure does not reset the count
        assertFalse(runnable.canAddWorkerOnFailure());

        // A blocked_time over an hour old lifts the block, and counting restarts at 1.
        state.put("blocked_time", now - 3601);
        assertTrue(runnable.canAddWorkerOnFailure());
        assertEquals(0, state.get("blocked"));
        assertEquals(1, state.get("count"));

        state.put("count", 15);
        state.put("time", now - 61); // the last failure is over a minute old: counting starts again
        assertTrue(runnable.canAddWorkerOnFailure());
        assertEquals(1, state.get("count"));

        // force_blocked refuses regardless of the count and the times.
        state.put("force_blocked", 1);
        assertFalse(runnable.canAddWorkerOnFailure());
    }

    @Test
    void limitsChooseThePerQueueThenTheEachQueueThenTheDefaultValue() {
        JSONObject loaded = Library.jsonConfig;
        try {
            Library.jsonConfig = new JSONObject("""
                    {"auto_max_worker": {"app_a": 7}, "auto_max_worker_each_queue": 4,
                     "auto_min_worker": {"app_a": 2}, "auto_min_worker_each_queue": 1,
                     "worker_count_for_one_worker": {"app_a": 50}}""");
            assertEquals(7, Library.getAutoMaxWorkerLimit("app_a"));
            assertEquals(4, Library.getAutoMaxWorkerLimit("app_b"));
            assertEquals(2, Library.getAutoMinWorkerLimit("app_a"));
            assertEquals(1, Library.getAutoMinWorkerLimit("app_b"));
            assertEquals(50, Library.getMessageCountForOneWorker("app_a"));
            // No each-queue key exists for this setting, so app_b gets the default of 10.
            assertEquals(10, Library.getMessageCountForOneWorker("app_b"));

            Library.jsonConfig = new JSONObject();
            // With an empty config the defaults are 1 for the maximum and 0 for the minimum.
            assertEquals(1, Library.getAutoMaxWorkerLimit("app_b"));
            assertEquals(0, Library.getAutoMinWorkerLimit("app_b"));
        } finally {
            // Other tests read the loaded config, so the original object is put back.
            Library.jsonConfig = loaded;
        }
    }

    @Test
    void cliPathComesFromThePrefixElseTheDefaultScriptPath() throws Exception {
        // app_x matches the app prefix; other_x matches no prefix.
        assertEquals(worker + " {queueName}", Library.getCliPath("app_x"));
        assertEquals("default-cli {queueName}", Library.getCliPath("other_x"));
        try {
            Library.queuesFrameworkPath = null; // as at a start
            // Renaming the key hides prefix_config, so app_x falls back to default_script_path.
            Files.writeString(config, startConfig.replace("\"prefix_config\"", "\"no_prefix_config\""));
            Library.initializeJson();
            assertEquals("default-cli {queueName}", Library.getCliPath("app_x"));
        } finally {
            Files.writeString(config, startConfig);
            Library.initializeJson();
        }
    }

    /**
     * Lets the polled condition throw checked exceptions, which a Supplier cannot.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls up to 100 times at 100 ms, about ten seconds, and returns without failing on timeout,
     * so callers assert afterwards.
     */
    static void await(Check check) throws Exception {
        for (int i = 0; i < 100 && !check.ok(); i++) {
            Thread.sleep(100);
        }
    }

    static void awaitWorkers(String queue, int expected) throws Exception {
        awaitCount("action=countworker&queue=" + queue, expected);
    }

    static void awaitCount(String query, int expected) throws Exception {
        await(() -> count(get(query)) == expected);
        // The final assertion turns a timeout into a failure that shows the last count seen.
        assertEquals(expected, count(get(query)));
    }

    static JSONObject get(String query) throws Exception {
        // The whole body is read and parsed as one JSON object, so a reply that is not JSON
        // throws.
        try (InputStream in = new URL("http://localhost:" + Library.httpPort + "/?" + query).openStream()) {
            return new JSONObject(new String(in.readAllBytes()));
        }
    }

    static int count(JSONObject answer) {
        // Expects worker_count under data, as countworker answers.
        return answer.getJSONObject("data").getInt("worker_count");
    }

    static void assertAnswer(boolean success, String message, JSONObject answer) {
        assertEquals(success, answer.getBoolean("success"), answer.toString());
        assertEquals(message, answer.getJSONObject("data").getString("message"));
    }

    static void send(String queueUrl, int messages) {
        for (int i = 0; i < messages; i++) {
            // Messages are sent one at a time, each with a distinct body.
            sqs.sendMessage(queueUrl, "message " + i);
        }
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick a free port; the socket is closed before returning so the
        // caller can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
