import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Name : RunnableCommand
 * Description: java runnable and starting execution of bash_command and
 * monitioring its error and success message.
 * 
 */
public class RunnableCommand implements Runnable {

    private String command;
    private Process process;
    public Boolean running = false;
    private String queueName;
    
    private int failureThrottleLimit = 10; //consecutively 10 worker starting failures are allowed
    private int tempBlockThrottleLimit = 20; //after 20 consecutive failure, the particular queue is blocked for sometime
    private int tempBlockTime = 3600; // worker starting will not be resumed before this time, in case temp blocking is before
    
    private int failureThrottleTimeLimit = 60; // successive crashes to be counted within time limit
    

    /**
     * constructor
     *
     * @param command Bash command to be executed
     * @param queueName Queue Name
     */
    public RunnableCommand(String command, String queueName) throws InterruptedException {

        Library.LOGGER.info("command: ");
        this.command = command;
        this.queueName = queueName;
    }

    /**
     * Get the consumers value
     *
     * @param queueName Queue Name
     */
    public int getConsumers(String queueName) {
        // A queue with no entry counts as 0 workers.
        if (Library.queueConsumers.containsKey(queueName)) {
            return Library.queueConsumers.get(queueName);
        }
        return 0;
    }

    /**
     * set the consumers value
     *
     * @param queueName Queue Name
     * @param count Count
     */
    public void setConsumers(String queueName, int count) {
        // Clamped so a decrement at 0 stays 0.
        if (count < 0) {
            count = 0;
        }
        Library.queueConsumers.put(queueName, count);
        
    }

    @Override
    public void run() {
        try {


            Library.LOGGER.info("command running: ");
            
            running = true;
            // exec(String) splits on whitespace with no shell, so quotes, pipes and redirects in
            // the command are passed on as plain words.
            process = Runtime.getRuntime().exec(command);

            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            BufferedReader stdError = new BufferedReader(new
                     InputStreamReader(process.getErrorStream()));

            // stdout is read on its own thread, so that a worker filling its error stream is not left blocked
            new Thread(() -> {
                String line = null;
                try {
                    while ((line = br.readLine()) != null) {
                        System.out.println(queueName+" Output :" + line);
                    }
                } catch (IOException e) {
                    // the stream is closed when the worker is stopped; the error stream's reader handles that
                }
            }, queueName).start();
            
            String s = null;
            boolean isFound = false;
            // Ends when the worker closes its error stream, normally on exit, or when the stream
            // is closed under it.
            while ((s = stdError.readLine()) != null) {
                Library.LOGGER.info(queueName+" Error Output :" + s);
                // Overwritten for each line, so only the last error line decides.
                isFound = ( (s.indexOf("no queue") != -1) || (s.indexOf("testing die") != -1));
            }
            process.getErrorStream().available(); // "Stream closed" here when a request stopped the worker
            
            // Runs before the failure check, so the worker count drops whether or not a
            // replacement is allowed.
            this.stopThread();
            // checking the failure limits before allowing a new worker
            if (!isFound) {

                // a worker may be added only while the failure limits are not exceeded
                if (this.canAddWorkerOnFailure()) {
                    // This path only records the failure; nothing is started here, unlike the
                    // IOException path below.
                    Library.LOGGER.info("Worker will be added by next autohandler command.");
                } else {
                    Library.LOGGER.info("Failure limit exceeded for " + queueName);
                }

            } else {
                //not creating threads one of them fails, 
                // not reducing the worker, as there might be a failure due to something
                Library.LOGGER.info("No queue found. or testing die;");
   
            }

        } catch (IOException e) {
            boolean isFound = (e.getMessage().indexOf("Stream closed") != -1);
            // A closed stream means a request stopped the worker, so no replacement is requested.
            if (isFound) {
                this.stopThread();
                Library.LOGGER.info("exception stream closed ");
                
                e.printStackTrace();
            } else {
                try {
                    this.stopThread();
                    Library.LOGGER.info("stream not found exception : ");
                    e.printStackTrace();

                    if (this.canAddWorkerOnFailure()) {
                        Library.LOGGER.info("Adding one worker as one worker is stopped.");
                        // Goes through the IP check like any request, so the local address must be
                        // allowed; the call must stay outside synchronized(Library.class), which
                        // the handler takes while serving it.
                        URL url = new URL("http://localhost:" + Library.httpPort + "/?action=add&count=1&queue=" + queueName);
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        con.setRequestMethod("GET");
                        con.getResponseCode();
                    } else {
                        Library.LOGGER.info("Failure limit exceeded for " + queueName);
                    }
                } catch (IOException ex) {
                    Library.LOGGER.info("Unable to stop worker for " + queueName);
                }
            }
        }
    }

    
    public void stopThread(){
        Library.LOGGER.info("Destroying process."+queueName);
                    // Destroyed outside the lock; the running flag below makes the count drop only
                    // once even if stopThread runs twice for one worker.
                    if (process != null) process.destroy();

                    synchronized (Library.class) { // requests change the same lists and counts
                    if (running) {
                        Library.LOGGER.info("Seting consumer count to :" + (getConsumers(queueName) - 1));
                        setConsumers(queueName, getConsumers(queueName) - 1);

                        running = false;
                        
                        
                        ArrayList<RunnableCommand> list = Library.processList.get(queueName);
                        // Walks backwards so a removal does not shift entries not yet checked;
                        // every stopped entry of the queue goes, not only this one.
                        for (int i = list.size() - 1; i >= 0; i--) {
                            if (list.get(i).running == false) {
                                
                                Library.processList.get(queueName).remove(i);
                            }
                        }
                    }
                    }
    }
    
    /**
     * i must be this command's position in its queue's processList entry; unlike stopThread() it
     * takes no lock itself.
     */
    public void stopThread(int i){
        if (running) {
                        Library.LOGGER.info("Destroying process."+queueName);
                        process.destroy();
                        
                        Library.LOGGER.info("Seting consumer count to :" + (getConsumers(queueName) - 1));
                        setConsumers(queueName, getConsumers(queueName) - 1);

                        running = false;
                        Library.processList.get(queueName).remove(i);
                        
                    }
    }
    
    /**
     * Every worker exit without the two marker texts counts here. Counting from a reset, calls 1
     * to 11 within 60 s return true and later ones false; the 22nd blocks the queue until more
     * than 3600 s have passed.
     */
    public boolean canAddWorkerOnFailure() {
        synchronized (Library.class) { // several workers of a queue may end at once
        if (!Library.continuousFailure.containsKey(queueName)) {

            Library.continuousFailure.put(queueName, new HashMap<String, Integer>());
            Library.continuousFailure.get(queueName).put("count", 0);
            Library.continuousFailure.get(queueName).put("time", 0);
            Library.continuousFailure.get(queueName).put("blocked", 0);
            Library.continuousFailure.get(queueName).put("blocked_time", 0);
            Library.continuousFailure.get(queueName).put("force_blocked", 0);
            
        } 
        
        // Set from blocked_queues in config; this method never clears it.
        if( Library.continuousFailure.get(queueName).get("force_blocked") == 1 ) {
            return false;
        }
        
        int timestamp = (int) (System.currentTimeMillis()/1000);
        
        Integer count = Library.continuousFailure.get(queueName).get("count");
        // checking for blocking
        if( Library.continuousFailure.get(queueName).get("blocked") == 1 ){
            // checking after how much time, this wll be enabled again
            if( timestamp - Library.continuousFailure.get(queueName).get("blocked_time") > tempBlockTime ) {
                // unblocking the queue
                Library.continuousFailure.get(queueName).put("count", 1);
                Library.continuousFailure.get(queueName).put("time", timestamp);
                Library.continuousFailure.get(queueName).put("blocked", 0);
                Library.continuousFailure.get(queueName).put("blocked_time", timestamp);
                // After unblocking, the count restarts at 1 and this call is allowed.
                return true;
            } else {
               return false;
            }
        } else {
            
            // reset everything if last failure was before time limit
            if ( timestamp - Library.continuousFailure.get(queueName).get("time") > failureThrottleTimeLimit ) {
                // time changes only on a reset or unblock, so the 60 s window runs from the first
                // failure of a run, not the latest one.
                Library.continuousFailure.get(queueName).put("count", 1);
                Library.continuousFailure.get(queueName).put("time", timestamp);
                return true;
            }
            
            // checking for failure limit and temp blocking limit
            if( count > failureThrottleLimit ) {
                // checking for temporary blocing of the queue
                Library.continuousFailure.get(queueName).put("count", count + 1);
                // Checks the count from before this increment: the queue blocks once it was 21 or
                // more.
                if ( count > tempBlockThrottleLimit ) {
                    Library.continuousFailure.get(queueName).put("blocked", 1);
                    Library.continuousFailure.get(queueName).put("blocked_time", timestamp);
                }
                return false;
            } else {
                Library.continuousFailure.get(queueName).put("count", count + 1);
                return true;
            }
        }
        }
    }
}
