/*
 * Scales SQS queue consumers up and down from each queue's backlog. run fills the skip list and
 * calls updateWorkers, which resolves credentials, region and endpoint from
 * Library.queuesFrameworkPath and Library.jsonConfig, then treats each key of queuesFrameworkPath
 * as a queue-name prefix. For each matching queue it compares the approximate message count with
 * the recorded consumer count and calls addWorker or freeWorkers. Those methods change
 * Library.processList and Library.queueConsumers, state that WorkerActions also reads and writes,
 * and they start or stop RunnableCommand threads.
 */
import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.DefaultAWSCredentialsProviderChain;
import com.amazonaws.client.builder.AwsClientBuilder.EndpointConfiguration;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.GetQueueAttributesResult;
import com.amazonaws.services.sqs.model.ListQueuesResult;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class Worker {

    /**
     * Static, so the values resolved by the last updateWorkers pass are shared with
     * WorkerActions.varifyQueue; until a pass has run they hold empty strings.
     */
    static String access_key = "";
    static String secret_key = "";
    static String region = "";
    static String endpoint = "";

    public static int MAX_WORKER_CAPACITY = 80;
    private Map<String, Object> parameters;

    /**
     * Queue names that updateWorkers never scales; it reads this map, so run must fill it before
     * updateWorkers is called, otherwise the lookup throws and the pass ends in the catch block.
     */
    private Map<String, String> skipQueues;

    /**
     * Plain pass-throughs to the shared Library values.
     */
    public static String username() {
        return Library.username;
    }
    public static String password() {
        return Library.password;
    }

    /**
     * Negative counts are stored as zero, so the recorded consumer count in Library.queueConsumers
     * never goes below zero.
     */
    public void setConsumers(String queueName, int count) {
        if (count < 0) {
            count = 0;
        }
        Library.queueConsumers.put(queueName, count);
    }

    // the SQS endpoint of the config when it is set (e.g. a local ElasticMQ), else the region's own
    static AmazonSQSClientBuilder endpointOrRegion(AmazonSQSClientBuilder builder) {
        return endpoint.isEmpty() ? builder.withRegion(region) : builder.withEndpointConfiguration(new EndpointConfiguration(endpoint, region));
    }

    public Worker(Map<String, Object> parameters) {
        this.parameters = parameters;
    }

    /**
     * Entry point for one scaling pass: the skip list is rebuilt on every call, then the result of
     * updateWorkers is returned unchanged.
     */
    public String run() throws IOException {
        skipQueues = new HashMap<>();
        skipQueues.put("process_failed", "process_failed");
        skipQueues.put("express_webhook_product_create", "express_webhook_product_create");

        return this.updateWorkers();
    }

    /**
     * One full pass over all configured prefixes and their queues; the client is built fresh each
     * time from the current config.
     */
    public String updateWorkers() {
        try {

            // For each setting, a value in queuesFrameworkPath takes precedence over the same key
            // in jsonConfig; if neither has the key, the previous static value is kept.
            if (Library.queuesFrameworkPath.has("access_key")) {
                this.access_key = (String) Library.queuesFrameworkPath.get("access_key");
            } else if (Library.jsonConfig.has("access_key")) {
                this.access_key = Library.jsonConfig.getString("access_key");
            }
            if (Library.queuesFrameworkPath.has("secret_key")) {
                this.secret_key = (String) Library.queuesFrameworkPath.get("secret_key");
            } else if (Library.jsonConfig.has("secret_key")) {
                this.secret_key = Library.jsonConfig.getString("secret_key");
            }
            if (Library.queuesFrameworkPath.has("region")) {
                this.region = (String) Library.queuesFrameworkPath.get("region");
            } else {
                // Region has no fallback: if it is missing from both sources, getString throws and
                // the whole pass ends in the catch below.
                this.region = Library.jsonConfig.getString("region");
            }
            // optString yields an empty string when the key is absent, which makes
            // endpointOrRegion use the region instead of a custom endpoint.
            this.endpoint = Library.jsonConfig.optString("endpoint");

            AWSCredentialsProvider credentials = null;
            BasicAWSCredentials basicCredentials = new BasicAWSCredentials(this.access_key, this.secret_key);

            // Static credentials from the config when both keys are set, otherwise the default provider chain
            if (!this.access_key.isEmpty() && !this.secret_key.isEmpty()) {
                Library.LOGGER.info("Using config for credentials");
                credentials = new AWSStaticCredentialsProvider(basicCredentials);
            } else {
                Library.LOGGER.info("Using provider chain for credentials");
                credentials = new DefaultAWSCredentialsProviderChain();
            }
            final AmazonSQS sqs = endpointOrRegion(AmazonSQSClientBuilder.standard()
                    .withCredentials(credentials)).build();
            Library.LOGGER.info("build client:");

            // org.json returns null from names() for an object with no keys, so an empty framework
            // config logs the hint below and scales nothing.
            if (Library.queuesFrameworkPath.names() != null) {
                JSONArray allprefix = Library.queuesFrameworkPath.names();
                for (int i = 0; i < allprefix.length(); i++) {
                    // Every top-level key is used as a ListQueues name prefix, including any
                    // access_key, secret_key or region entries stored in the same object.
                    ListQueuesResult lq_result = sqs.listQueues(allprefix.getString(i));
                    if (lq_result.getQueueUrls().isEmpty()) {
                        Library.LOGGER.info("Queues not found  with prefix : " + allprefix.getString(i));

                    } else {
                        Library.LOGGER.info(lq_result.getQueueUrls().size() + " Queues found  with prefix : " + allprefix.getString(i));
                        Library.LOGGER.info("Your SQS Queue URLs:");
                        List<String> list = new ArrayList<String>();
                        list.add("All");
                        for (String url : lq_result.getQueueUrls()) {

                            // Requesting "All" returns every attribute, including QueueArn and
                            // ApproximateNumberOfMessages, which are read below.
                            GetQueueAttributesResult result = sqs.getQueueAttributes(url, list);
                            int currentQueueConsumers;
                            int queueMessages;
                            Library.LOGGER.info("Your SQS Queue URLs : " + url);
                            Map<String, String> attributes = result.getAttributes();
                            // The queue name is the last colon-separated ARN field, e.g.
                            // "arn:aws:sqs:r:123:orders" gives "orders".
                            String[] arnSplit = attributes.get("QueueArn").split(":");
                            String currentQueueName = arnSplit[arnSplit.length - 1];
                            queueMessages = Integer.parseInt(attributes.get("ApproximateNumberOfMessages"));
                            currentQueueConsumers = Library.getConsumersCount(currentQueueName);
                            Library.LOGGER.info(currentQueueName + " messagecount:" + queueMessages + " consumers:" + currentQueueConsumers);

                            // Queues without a configured CLI path have no command to run, so they
                            // are passed over without logging.
                            if (Library.getCliPath(currentQueueName).isEmpty()) {
                                continue;
                            }
                            if (skipQueues.containsKey(currentQueueName)) {
                                Library.LOGGER.info("Skipped queue " + currentQueueName);
                                continue; //next queue
                            }
                            // A queue is blocked only when force_blocked is exactly 1;
                            // WorkerActions writes that flag.
                            if (Library.continuousFailure.containsKey(currentQueueName) && Library.continuousFailure.get(currentQueueName).get("force_blocked").intValue() == 1) {
                                Library.LOGGER.info("Skipped queue as its force blocked " + currentQueueName);
                                continue; //next queue
                            }
                            int messageCountForOneWorker = Library.getMessageCountForOneWorker(currentQueueName);
                            // Three cases: no consumers yet, an empty queue with consumers, or a
                            // backlog of more than one message with consumers. Anything else, such
                            // as one message with consumers, only logs.
                            if (currentQueueConsumers == 0) {
                                if (queueMessages >= 1) {
                                    // Consumers needed is the backlog divided by per-worker
                                    // capacity, rounded up, e.g. 250 messages at 100 per worker
                                    // gives ceil(2.5) = 3. The next line raises it to the auto
                                    // minimum if that is higher.
                                    int consumersRequired = (int) Math.ceil((float) queueMessages / messageCountForOneWorker);
                                    consumersRequired = consumersRequired > Library.getAutoMinWorkerLimit(currentQueueName) ? consumersRequired : Library.getAutoMinWorkerLimit(currentQueueName);
                                    if (consumersRequired > currentQueueConsumers) {
                                        // Capped at the auto maximum: with a maximum of 5 and 8
                                        // required, 5 minus the current consumers are added;
                                        // otherwise exactly the shortfall is added.
                                        int addableConsumers = consumersRequired > Library.getAutoMaxWorkerLimit(currentQueueName) ? Library.getAutoMaxWorkerLimit(currentQueueName) - currentQueueConsumers : consumersRequired - currentQueueConsumers;
                                        Library.LOGGER.info(currentQueueConsumers + " Consumers in queue : " + currentQueueName + " adding " + addableConsumers + " consumers");
                                        this.addWorker(currentQueueName, addableConsumers);
                                    } else {
                                        Library.LOGGER.info(currentQueueConsumers + " Consumers in queue and not adding any consumer. messages :" + queueMessages + " consumersRequired" + consumersRequired + " currentQueueConsumers" + currentQueueConsumers);

                                    }
                                } else {
                                    // An empty queue with no consumers still gets the configured
                                    // minimum, so queues with a minimum above zero are kept warm.
                                    if (Library.getAutoMinWorkerLimit(currentQueueName) > 0) {
                                        Library.LOGGER.info(currentQueueConsumers + " Consumers in queue:" + currentQueueName + " and adding minimum allowed consumers " + Library.getAutoMinWorkerLimit(currentQueueName) + " consumer");
                                        this.addWorker(currentQueueName, Library.getAutoMinWorkerLimit(currentQueueName));
                                    }
                                }
                            } else if (queueMessages == 0 && currentQueueConsumers > 0) {
                                Library.LOGGER.info(currentQueueConsumers + "consumers in queue" + currentQueueName + " but 0 messages so removing  workers upto 1");

                                // Asks to shrink to one worker, but freeWorkers lifts the target
                                // to the auto minimum when that is higher, so a minimum of 3 keeps
                                // 3.
                                this.freeWorkers(currentQueueName, 1);

                            } else if (queueMessages > 1 && currentQueueConsumers > 0) {
                                // Same sizing as the zero-consumer case, but this branch only
                                // adds; an oversized pool with a backlog is left as is.
                                int consumersRequired = (int) Math.ceil((float) queueMessages / messageCountForOneWorker);
                                consumersRequired = consumersRequired > Library.getAutoMinWorkerLimit(currentQueueName) ? consumersRequired : Library.getAutoMinWorkerLimit(currentQueueName);
                                if (consumersRequired > currentQueueConsumers) {

                                    int addableConsumers = consumersRequired > Library.getAutoMaxWorkerLimit(currentQueueName) ? Library.getAutoMaxWorkerLimit(currentQueueName) - currentQueueConsumers : consumersRequired - currentQueueConsumers;
                                    Library.LOGGER.info(currentQueueConsumers + " consumers in queue" + currentQueueName + " having x messages so adding " + addableConsumers + " workers");

                                    this.addWorker(currentQueueName, addableConsumers);
                                }
                            } else {
                                Library.LOGGER.info("No action performed queue :" + currentQueueName + " cosumers " + currentQueueConsumers);
                            }
                        }
                    }

                }

            } else {
                Library.LOGGER.info("Please add prefix and path in default config.");
            }

        } catch (Exception e) {
            // Any failure, such as an AWS error or a missing attribute, stops the remaining queues
            // and prefixes for this pass; the exception is only logged.
            Library.LOGGER.info("exception " + e.getMessage());

            e.printStackTrace();
        }
        // Returned on every path, including after an exception, so callers cannot tell a failed
        // pass from a successful one by this value.
        return "true";
    }

    /**
     * Starts count new workers for a queue, each a RunnableCommand on its own thread named after
     * the queue. Zero or negative counts do nothing.
     */
    public void addWorker(String queueName, int count) {

        try {
            if (count > 0) {

                // The new total is recorded before any thread starts, so a concurrent pass already
                // sees the raised count.
                int workerCount = Library.getConsumersCount(queueName) + count;
                this.setConsumers(queueName, workerCount);
                Library.LOGGER.info("function addWorker : setting consumers count for " + queueName + "=" + workerCount);

                String path = "/var/www/html/phalcon/importer/app/cli"; // default
                String cliPath = Library.getCliPath(queueName);
                if (cliPath != "") {
                    path = cliPath;
                }
                // The {queueName} placeholder in the configured command is replaced, e.g. "run
                // {queueName}" for queue "orders" becomes "run orders".
                String command = path.replace("{queueName}", queueName);

                Library.LOGGER.info(command);

                // Both branches start count threads in total (one before the loop, count - 1
                // inside it); they differ only in whether the per-queue list already exists.
                if (Library.processList.containsKey(queueName)) {
                    Library.LOGGER.info("Started adding ");

                    RunnableCommand runnable = new RunnableCommand(command, queueName);
                    Thread thread = new Thread(runnable, queueName);
                    thread.start();
                    Library.LOGGER.info("Started 1 worker thread ");
                    Library.processList.get(queueName).add(runnable);
                    for (int i = 1; i < count; i++) {
                        runnable = new RunnableCommand(command, queueName);
                        thread = new Thread(runnable, queueName);
                        thread.start();
                        Library.LOGGER.info("Started 1 worker thread ");
                        Library.processList.get(queueName).add(runnable);
                    }
                } else {
                    Library.LOGGER.info("Started adding1 ");
                    ArrayList<RunnableCommand> processList = new ArrayList<>();

                    RunnableCommand runnable = new RunnableCommand(command, queueName);
                    Thread thread = new Thread(runnable, queueName);
                    thread.start();
                    processList.add(runnable);
                    Library.LOGGER.info("Started 1 worker thread ");

                    Library.processList.put(queueName, processList);
                    for (int i = 1; i < count; i++) {
                        runnable = new RunnableCommand(command, queueName);
                        thread = new Thread(runnable, queueName);
                        thread.start();
                        Library.LOGGER.info("Started 1 worker thread ");
                        Library.processList.get(queueName).add(runnable);
                    }

                }

            }
        } catch (InterruptedException e) {
            // On interruption, the recorded count for the current thread's name is lowered by one,
            // and the interrupt flag is set again so callers can still see it.
            Library.LOGGER.info("One thread inturrupted ");
            String qName = Thread.currentThread().getName();
            Library.LOGGER.info("One thread inturrupted " + qName);
            this.setConsumers(qName, Library.getConsumersCount(qName) - 1);
            Thread.currentThread().interrupt();
        }

    }

    /**
     * Shrinks a queue's pool to freeUpTo workers, never below the auto minimum. Queues with no
     * process list are left untouched, including their recorded count.
     */
    public void freeWorkers(String queueName, int freeUpTo) {
        if (freeUpTo < Library.getAutoMinWorkerLimit(queueName)) {
            freeUpTo = Library.getAutoMinWorkerLimit(queueName);
        }
        if (Library.processList.get(queueName) == null) {
            return;
        }
        // Acts only when the target is below the recorded count, e.g. target 2 with 5 recorded
        // stops workers; target 5 with 3 recorded does nothing.
        if (freeUpTo < Library.getConsumersCount(queueName)) {
            ArrayList<RunnableCommand> list = Library.processList.get(queueName);
            // Stops from the end of the list down to index freeUpTo, so with 5 entries and
            // freeUpTo 2, indexes 4, 3 and 2 are stopped and 0 and 1 keep running.
            for (int i = list.size() - 1; i >= freeUpTo; i--) {
                Library.LOGGER.info("Destroy worker :" + queueName);
                Library.processList.get(queueName).get(i).stopThread(i);
            }

            // Only a full stop drops the queue's list, so a later addWorker creates a new one.
            if (freeUpTo == 0) {
                Library.processList.remove(queueName);
            }

            this.setConsumers(queueName, freeUpTo);
            Library.LOGGER.info("function freeWorkers : setting consumers count for " + queueName + "=" + freeUpTo);
        }

    }
}
