/*
 * Handles one control request, described by the parameters map, against the shared worker state.
 * The constructor dispatches on the "action" value: add, free and remove need queue and count,
 * while force-block, autohandle, countworker and initconfig are checked only when that first
 * condition fails. Each handled branch reports its result by writing the static RootHandler fields
 * (status, msg, queue_name, worker_count). varifyQueue gates most actions through a live SQS
 * listing and the force-block table. It depends on credentials and region that a prior
 * Worker.updateWorkers pass stored in Worker's static fields.
 */
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.sqs.AmazonSQS;
import com.amazonaws.services.sqs.AmazonSQSClientBuilder;
import com.amazonaws.services.sqs.model.ListQueuesResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WorkerActions {
    
    private Map<String, Object> parameters;

    /**
     * All work happens here; the object holds no result of its own, so callers read RootHandler
     * after construction.
     */
    public WorkerActions(Map<String, Object> parameters) { 
        this.parameters=parameters;
        Library.LOGGER.info("in worker action ");
        
        // count and queue must both be present and action must be add, free or remove; if count is
        // missing, an add request falls through to the later checks and ends as an invalid action.
        if(this.parameters.get("count")!=null && this.parameters.get("queue")!=null && List.of("add", "free", "remove").contains(this.parameters.get("action"))){
            String status="false";
           
                if (this.parameters.get("action").equals("add")) {
                    if(varifyQueue((String) this.parameters.get("queue"))){
                        if (Library.continuousFailure.containsKey(this.parameters.get("queue")) && Library.continuousFailure.get(this.parameters.get("queue")).get("force_blocked").intValue() == 1) {
                            Library.LOGGER.info("Skipped queue as its force blocked " + this.parameters.get("queue"));

                        } else {
                        // count arrives as a string; a non-numeric value makes parseInt throw out
                        // of the constructor.
                        status=this.addWorker((String) this.parameters.get("queue"), Integer.parseInt((String) this.parameters.get("count")));
                    }
                    RootHandler.queue_name=(String) this.parameters.get("queue");
                        if(status=="true"){
                            RootHandler.status=true;
                            // worker_count is the recorded count after the call, so a request for
                            // 3 on a queue with 2 reports 5.
                            RootHandler.worker_count=Library.getConsumersCount((String) this.parameters.get("queue"));
                            RootHandler.msg="Worker added successfully.";
                        }else{
                            RootHandler.status=false;
                            RootHandler.worker_count=Library.getConsumersCount((String) this.parameters.get("queue"));
                            RootHandler.msg="Unable to add worker.";
                        }
                    }
                    
                } else if (this.parameters.get("action").equals("free")) {
                    if(varifyQueue((String) this.parameters.get("queue"))){
                        // Here count is the number of workers to keep, not the number to remove.
                        status=this.freeWorkers((String) this.parameters.get("queue"), Integer.parseInt((String) this.parameters.get("count")));
                        RootHandler.queue_name=(String) this.parameters.get("queue");
                        if(status=="true"){
                            RootHandler.status=true;
                            RootHandler.worker_count=Library.getConsumersCount((String) this.parameters.get("queue"));
                            RootHandler.msg="Command executed successfully.";
                        }else{
                            RootHandler.status=false;
                            RootHandler.worker_count=Library.getConsumersCount((String) this.parameters.get("queue"));
                            RootHandler.msg="Unable to complete process.";
                        }
                    } 
                }
                else if (this.parameters.get("action").equals("remove")) {
                    if(varifyQueue((String) this.parameters.get("queue"))){
                        // Here count is the number of workers to remove from the end of the pool.
                        status=this.removeWorkers((String) this.parameters.get("queue"), Integer.parseInt((String) this.parameters.get("count")));
                        RootHandler.queue_name=(String) this.parameters.get("queue");
                        if(status=="true"){
                            RootHandler.status=true;
                            RootHandler.worker_count=Library.getConsumersCount((String) this.parameters.get("queue"));
                            RootHandler.msg="Worker removed successfully.";
                        }else{
                            RootHandler.status=false;
                            RootHandler.worker_count=Library.getConsumersCount((String) this.parameters.get("queue"));
                            RootHandler.msg="Unable to remove worker.";
                        }
                    } 
                }
                
            } else if (this.parameters.get("action").equals("force-block")) {
                if(varifyQueue((String) this.parameters.get("queue"))){
                    if(!Library.continuousFailure.containsKey(this.parameters.get("queue"))){
                        // Creates the full set of failure counters at zero, so later lookups of
                        // force_blocked in Worker and varifyQueue find a value.
                        Library.continuousFailure.put((String) this.parameters.get("queue"), new HashMap<>());
                        Library.continuousFailure.get(this.parameters.get("queue")).put("count", 0);
                        Library.continuousFailure.get(this.parameters.get("queue")).put("time",0);
                        Library.continuousFailure.get(this.parameters.get("queue")).put("blocked", 0);
                        Library.continuousFailure.get(this.parameters.get("queue")).put("blocked_time", 0);
                        Library.continuousFailure.get(this.parameters.get("queue")).put("force_blocked", 0);
                    }
                    // The value parameter is stored as given: 1 blocks the queue, and any other
                    // number lifts the block, since readers compare against 1 only.
                    Library.continuousFailure.get(this.parameters.get("queue")).put("force_blocked", Integer.parseInt((String) this.parameters.get("value")));
                    Library.LOGGER.info("added to force-block ");
                    RootHandler.queue_name=(String) this.parameters.get("queue");
                    RootHandler.worker_count=Library.getConsumersCount();
                    RootHandler.status=true;
                    RootHandler.msg="Queue added to force block list.";
                }               
            } else if (this.parameters.get("action").equals("autohandle")) {
                try {
                    Library.LOGGER.info("auto handle");
                    // Runs one full Worker scaling pass. Worker.run returns "true" on every path,
                    // so a normal return reports success even if the pass logged an exception.
                    Worker worker= new Worker(this.parameters);
                        String response=worker.run();
                        if(response=="true"){
                            RootHandler.status=true;
                            RootHandler.worker_count=Library.getConsumersCount();
                            RootHandler.msg="Command executed successfully.";
                        }else{
                            RootHandler.status=false;
                            RootHandler.worker_count=Library.getConsumersCount();
                            RootHandler.msg="Unable to execute autohandle.";
                        }
                        RootHandler.queue_name="Queue name not given.";
                } catch (Exception e) {
                    Library.LOGGER.info("Exception  :" + e.getMessage());
                    RootHandler.status=false;
		    RootHandler.worker_count=Library.getConsumersCount();
		    RootHandler.queue_name="Queue name not given.";
                    RootHandler.msg="Unable to execute autohandle.";
                    
                }
            }
            else if (this.parameters.get("action").equals("countworker")) {
                // Reports the recorded count for the queue after it passes varifyQueue.
                if(varifyQueue((String) this.parameters.get("queue"))){
                int workerCount;
                String queue_name=(String) this.parameters.get("queue");
                
                if(queue_name!=null){
                    RootHandler.queue_name=queue_name;
                    workerCount=Library.getConsumersCount(queue_name);
                }else{
                    RootHandler.queue_name="Queue name not given.";
                    workerCount=Library.getConsumersCount();
                }
                    
                    // A negative count is reported as a failure.
                    if(workerCount>=0){
                        RootHandler.status=true;
                        RootHandler.worker_count=workerCount;
                        RootHandler.msg="Command executed successfully.";
                    }else{
                        RootHandler.status=false;
                        RootHandler.worker_count=workerCount;
                        RootHandler.msg="Unable to execute autohandle.";
                    }
                }
            }else if(this.parameters.get("action").equals("initconfig")){
            
                // Reloads configuration through Library; the result is read from its string
                // status.
                String status = Library.initializeJson();
                RootHandler.queue_name="Queue name not given.";
                RootHandler.worker_count=Library.getConsumersCount();
                if(status=="true"){
                    RootHandler.status=true;
                    RootHandler.msg="Command executed successfully.";
                }else{
                    RootHandler.status=false;
                    RootHandler.msg="Unable to execute initconfig.";
                }
                
            }
            else {
                // Reached for an unknown action; worker_count is zeroed and both msg and
                // queue_name carry the error text.
                Library.LOGGER.info("Invalid parameter or action for queue " + this.parameters.get("queue"));
                RootHandler.status=false;
                RootHandler.worker_count=0;
                RootHandler.msg="Invalid action/parameters.";
                RootHandler.queue_name="Invalid action/parameters.";
            }
       
        
    }
    /**
     * Returns true if the queue is not force-blocked and is either a key in jsonConfig or matched
     * by the SQS listing. On rejection it fills RootHandler with the reason itself, so callers
     * only skip their own reporting.
     */
    public boolean varifyQueue(String queueName){
            // Always uses static credentials from Worker's fields, without the provider-chain
            // fallback that updateWorkers has; these are empty until an updateWorkers pass has
            // run.
            BasicAWSCredentials basicCredentials = new BasicAWSCredentials(Worker.access_key, Worker.secret_key);
            AWSStaticCredentialsProvider staticCredentials = new AWSStaticCredentialsProvider(basicCredentials);
            final AmazonSQS sqs = Worker.endpointOrRegion(AmazonSQSClientBuilder.standard()
                    .withCredentials(staticCredentials)).build();

            // ListQueues matches by prefix, so "ord" is accepted when a queue "orders" exists.
            ListQueuesResult lq_result = sqs.listQueues((String) this.parameters.get("queue"));
            // A block takes precedence over existence: a blocked queue is rejected even if it is
            // listed or configured.
            if (Library.continuousFailure.containsKey(queueName) && Library.continuousFailure.get(queueName).get("force_blocked").intValue() == 1) {
                Library.LOGGER.info("Skipped, queue (" + queueName + ") exists in blocked list.");
            RootHandler.msg = "Skipped, Queue (" + queueName + ") exists in block list.";

            RootHandler.status = false;
            RootHandler.worker_count = 0;
            RootHandler.queue_name = queueName;

            return false;

            } 
            if(Library.jsonConfig.has(queueName) || !lq_result.getQueueUrls().isEmpty()){
                return true;
            }
            else{
            Library.LOGGER.info("Invalid queue name ("+queueName+"), Queue not found in aws queue list.");
            RootHandler.msg="Invalid queue name("+queueName+"), Queue not found in aws queue list.";

            RootHandler.status=false;
            RootHandler.worker_count=0;
            RootHandler.queue_name=queueName;

            return false;
        }
    }
    /**
     * Same clamping as in Worker: negative counts are stored as zero in Library.queueConsumers.
     */
    public void setConsumers(String queueName, int count){
        if(count<0){
            count=0;
        }
        Library.queueConsumers.put(queueName, count);
    }
    /**
     * Works like Worker.addWorker, but reports "true" or "false" and takes its command from
     * Library.getCommand instead of filling the CLI path placeholder.
     */
    public String addWorker(String queueName, int count) {

        try {
            if (count > 0) {
                
                int workerCount = Library.getConsumersCount(queueName) + count;
                // The raised total is recorded before threads start, so a request for 3 on a queue
                // with 2 records 5 at once.
                this.setConsumers(queueName, workerCount);

                Library.LOGGER.info("function addWorker : setting consumers count for " + queueName + "=" + workerCount);
                String command = Library.getCommand(queueName);
                
                Library.LOGGER.info(command);

                if (Library.processList.containsKey(queueName)) {
                     Library.LOGGER.info("Started adding ");

                    RunnableCommand runnable= new RunnableCommand(command, queueName);
                    Thread thread= new Thread(runnable, queueName);
                    thread.start();
                    Library.LOGGER.info("Started 1 worker thread ");
                    Library.processList.get(queueName).add(runnable);
                    for (int i = 1; i < count; i++) {
                        runnable= new RunnableCommand(command, queueName);
                        thread= new Thread(runnable, queueName);
                        thread.start();
                        Library.LOGGER.info("Started 1 worker thread ");
                        Library.processList.get(queueName).add(runnable);
                    }
                } else {
                    Library.LOGGER.info("Started adding1 ");
                    ArrayList<RunnableCommand> processList = new ArrayList<>();
                    
                    RunnableCommand runnable= new RunnableCommand(command, queueName);
                    Thread thread= new Thread(runnable, queueName);
                    thread.start();
                    processList.add(runnable);
                    Library.LOGGER.info("Started 1 worker thread ");

                    Library.processList.put(queueName, processList);
                    for (int i = 1; i < count; i++) {
                        runnable= new RunnableCommand(command, queueName);
                        thread= new Thread(runnable, queueName);
                        thread.start();
                        Library.LOGGER.info("Started 1 worker thread ");
                        Library.processList.get(queueName).add(runnable);
                    }

                }
            }
             return "true";
        } catch (InterruptedException e) {
            // The current thread's recorded count is lowered by one, its interrupt flag is set
            // again, and "false" makes the caller report failure.
            Library.LOGGER.info("One thread inturrupted " );
            String qName=Thread.currentThread().getName();
            Library.LOGGER.info("One thread inturrupted " + qName);
            this.setConsumers(qName, Library.getConsumersCount(qName)-1);
            Thread.currentThread().interrupt();
            return "false";
        }
 
    }
    /**
     * Unlike Worker.freeWorkers, the target is floored only at zero, not at the auto minimum, so a
     * manual request can go below the configured minimum.
     */
    public String freeWorkers(String queueName, int freeUpTo){
        if (freeUpTo < 0) {
            freeUpTo = 0;
        } 
        if(Library.processList.get(queueName)!=null){
            ArrayList<RunnableCommand> list = Library.processList.get(queueName);
            // Stops from the last index down to freeUpTo, e.g. 4 workers with freeUpTo 1 stops
            // indexes 3, 2 and 1.
            for (int i = list.size() - 1; i >= freeUpTo; i--) {
                Library.LOGGER.info("Destroy worker forcefully:" + queueName);
                    Library.processList.get(queueName).get(i).stopThread(i);
            }
            if (freeUpTo == 0) {
                Library.processList.remove(queueName);
            }
        }
        // The count is set even when the queue has no process list, so this also resets a recorded
        // count with no running threads.
        this.setConsumers(queueName, freeUpTo);
        Library.LOGGER.info("function freeWorkers : setting consumers count for " + queueName + "=" + freeUpTo);
        return "true";
    }
    /**
     * Removes count workers from the end of the pool, based on the list length rather than the
     * recorded count.
     */
    public String removeWorkers(String queueName, int count){
        if(Library.processList.get(queueName)!=null){
            ArrayList<RunnableCommand> list = Library.processList.get(queueName);
            Library.LOGGER.info("function freeWorkers : freeUpTo =" + list.size()+"-"+count);
            // Five workers minus 2 gives a target of 3, so indexes 4 and 3 are stopped; asking for
            // more than the pool holds clamps to 0 and drops the list.
            int freeUpTo=list.size()-count;

            if (freeUpTo < 0) {
                freeUpTo = 0;
            }
            for (int i = list.size() - 1; i >= freeUpTo; i--) {
                Library.LOGGER.info("Destroy worker forcefully:" + queueName);
                Library.processList.get(queueName).get(i).stopThread(i);
            }
            if (freeUpTo == 0) {
                Library.processList.remove(queueName);
            }
            this.setConsumers(queueName, freeUpTo);
            Library.LOGGER.info("function removeWorkers : setting consumers count for " + queueName + "=" + freeUpTo);
        }
        // A queue with no process list is left untouched and still reports success.
        return "true";

    }
}
