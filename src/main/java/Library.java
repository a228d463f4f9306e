/*
 * Starts a queue-worker manager. The constructor loads the JSON config, sets up the shared static
 * maps, starts the HTTP server on the configured port, and then sends one local GET with
 * action=autohandle to that server. The static helpers read per-queue limits and command templates
 * from the loaded config and count running worker processes by piping ps through grep and wc. The
 * public static maps and settings are shared with the request handler and the worker threads, so
 * initializeJson must have filled jsonConfig and queuesFrameworkPath before any helper that reads
 * them is called.
 */
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Scanner;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/*
    Name : Library
    Description: For Starting server and other necessary function
    
 */
public class Library {
    
    private Socket socket = null;
    private ServerSocket server = null;
    private DataInputStream in = null;
    /**
     * Per-queue lists of worker runnables, keyed by full queue name; RunnableCommand.stopThread
     * removes entries whose running flag is false.
     */
    public static Map<String,ArrayList<RunnableCommand>> processList;
    /**
     * Per-queue worker count kept by RunnableCommand.setConsumers, which clamps negative values to
     * 0.
     */
    public static Map<String,Integer> queueConsumers;
    /**
     * Per-queue failure state with the keys count, time, blocked, blocked_time and force_blocked;
     * the times are epoch seconds and the flags are 0 or 1.
     */
    public static HashMap<String,HashMap<String,Integer>> continuousFailure ;
    
    
    /**
     * The prefix_config object, mapping the part of a queue name before its first underscore to a
     * command template.
     */
    public static JSONObject queuesFrameworkPath ;
    public static JSONObject jsonConfig;
    
    //variables
    public static int httpPort = 4100;
    /**
     * Counts failed server starts across every call of startServer, not per call.
     */
    public static int serverRestarts = 0;
    public static String phpPath = "php";
    public static String username = "guest";
    public static String password = "guest";
    public static String command = "worker add";
    /**
     * Comma-separated entries compared exactly, after trimming, with the remote host name of each
     * request.
     */
    public static String allowedIpAddresses = "203.0.113.10,127.0.0.1,localhost";
    /**
     * Fallback config path, used when no sqs-framework-path.json sits beside the code location;
     * main replaces it with its first argument.
     */
    public static String queuePathFile = "/var/www/java/sqs-framework-path.json";
    
    public static Logger LOGGER = Logger.getLogger("queue-handler");
    
    
    
    /**
     * *
     * constructor
     *
     * @param port port number
     */
    public Library(int port) throws IOException {
        
        // initialize failure array.
        continuousFailure = new HashMap<String,HashMap<String,Integer>>();
        // Must run after continuousFailure is created, because blocked_queues entries in the
        // config are written into that map.
        initializeJson();
        processList = new HashMap<String,ArrayList<RunnableCommand>>();
        queueConsumers = new HashMap<String,Integer>();
        
        //overriding port with updated value from config file.
        if( jsonConfig.has("server_port") ) {
            try {
                port = jsonConfig.getInt("server_port");
                LOGGER.info("server_port found in json file." );
                // Kept in the static field so worker threads can reach this same server when they
                // send an add request.
                httpPort = port;
            }catch (org.json.JSONException e) {
                LOGGER.warning("error loading server port from config. Using default");
            }
        }
        
        // The server has to be listening before the self-request below, or the connection would be
        // refused.
        startServer(port);
        
        // triggering the auto handle action on the started server
        URL url = new URL("http://localhost:"+ port +"/?action=autohandle");
        HttpURLConnection con = (HttpURLConnection)url.openConnection();
        con.setRequestMethod("GET");
        con.getResponseCode();
    }
    
    public static void startServer(int port) throws IOException {
        HttpServer server = null;
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
            LOGGER.info("server started at " + port);
            server.createContext("/", new RootHandler());
            // A null executor leaves requests to the server's default executor.
            server.setExecutor(null);
            server.start();
        } catch (IOException e) {
            LOGGER.info("HttpServer IOException: " + e.getMessage());
            if (server != null) {
                server.stop(0);
            }
            // With the limit of 5, failures one to five each retry, and the sixth failure rethrows
            // to the caller.
            if (++serverRestarts > 5) { // the port stays taken: give up rather than recurse for ever
                throw e;
            }
            LOGGER.info("Restarting server " + port);
            startServer(port);
        }
    }
    
    /**
     * function to execute a command and collect its standard output
     * @param cmd command and its arguments
     * @return the output lines joined together
     * @throws IOException 
     */
    public static String execCmd(String[] cmd) throws IOException {

        // Lines are appended with no separator, so multi-line output arrives as one joined string.
        StringBuffer output = new StringBuffer();
        try {
            // Only standard output is read; if the command cannot be started, the stack trace is
            // printed and whatever was collected so far, possibly "", is returned.
            Process p = Runtime.getRuntime().exec(cmd);
            BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
            String line = "";
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return output.toString();
    }
    
    public static int getConsumersCount(String queueName) {
        try {
            String command = getCommand(queueName);
            // The trailing $ in the grep pattern matches only process lines that end with the full
            // worker command, so workers of a queue whose name is a longer extension of this one
            // are not counted.
            command = "/bin/ps aux | /bin/grep '"+ command +"$' | /usr/bin/wc -l";
            String[] cmd = {"/bin/sh","-c",command};
            
            LOGGER.info("command for checking consumer count: " + command);
            
            
            String result = execCmd(cmd);

            // An empty result stands for no matching process; anything else must parse as a plain
            // integer.
            if(result.equals("") || result.equals(" ")){
                return 0;
            }

            return Integer.parseInt(result);
        } catch (IOException ex) {
            LOGGER.info("error... " + ex.getMessage());
        }
        return 0;   
    }
    
    public static int getConsumersCount() {
        try {
            
            String base_path = "";
            if( !jsonConfig.has("base_path") ) {
                LOGGER.info("base_path not found in json file." );
                return 0;
            }else {
                base_path = jsonConfig.getString("base_path");
            }
            // Here the pattern is not anchored, so every process line that contains the base path
            // anywhere is counted.
            String command = "/bin/ps aux | /bin/grep '"+ base_path +"' | /usr/bin/wc -l";
            String[] cmd = {"/bin/sh","-c",command};
            String result = execCmd(cmd);

            if(result.equals("") || result.equals(" ")){
                return 0;
            }

            // Two is subtracted because the sh and grep processes of this same pipeline also show
            // the base path in their own command lines; for example, 5 matching lines means 3
            // workers.
            return Integer.parseInt(result) - 2;
        } catch (Exception ex) {
            LOGGER.info("error... " + ex.getMessage());
        }
        return 0;   
    }
    
    public static String getCommand( String queueName ) {
        String path = "";
        
        String cliPath = getCliPath(queueName);
        if( cliPath != "" ) {
            path = cliPath;
        }
        // Every {queueName} in the template is replaced; for example, the template "php run
        // {queueName}" with the queue shop_orders becomes "php run shop_orders". With no template,
        // the result is "".
        return path.replace("{queueName}", queueName);
    }
    
    /**
     * Intialize the json config file
     * 
     */
    public static String initializeJson() {

        try {
            // The directory that holds the running jar or class folder, checked first for a config
            // file.
            String cwd = new File(Library.class.getProtectionDomain().getCodeSource().getLocation().getPath()).getParentFile().getPath();

            File tempFile=new File(cwd+"/sqs-framework-path.json");
            boolean exists = tempFile.exists();

            String content = "";
            if( exists ) {
                LOGGER.info("-->Config json file found at "+ cwd + "/sqs-framework-path.json");
                // The \Z delimiter makes next() return the whole file as one token.
                content = new Scanner(new File(cwd +"/sqs-framework-path.json" )).useDelimiter("\\Z").next();
            } else {
                LOGGER.info("-->Config json file found at "+ queuePathFile );
                content = new Scanner(new File(queuePathFile)).useDelimiter("\\Z").next();
            }
            jsonConfig = new JSONObject(content);

            if( jsonConfig.has("prefix_config") ) {
                queuesFrameworkPath = jsonConfig.getJSONObject("prefix_config");
            } else {
                LOGGER.info("prefix_config not found." );
                // An empty object keeps getCliPath working when prefix_config is absent, so it
                // falls back to default_script_path.
                queuesFrameworkPath = new JSONObject();
            }

            if( jsonConfig.has("blocked_queues") ) {
                intializeBlockedQueues(jsonConfig.getJSONObject("blocked_queues"));
            }

            if( jsonConfig.has("allowed_ip_addresses") ) {
                allowedIpAddresses = jsonConfig.getString("allowed_ip_addresses");
            } 

            // Returns the strings "true" or "false"; on failure jsonConfig may keep its earlier
            // value or stay null.
            return "true";    
        } catch (JSONException ex) {
            LOGGER.info("Exception  :" + ex.getMessage());
            return "false";
        } catch (IOException ex) {
            LOGGER.info("Exception  :" + ex.getMessage());
            return "false";
        }
    }
    
    public static int getAutoMaxWorkerLimit(String queueName) {
        try {
            // A per-queue entry in auto_max_worker takes priority, then
            // auto_max_worker_each_queue; if neither is set, or the JSON has the wrong type, the
            // limit is 1.
            if( jsonConfig.has("auto_max_worker") && jsonConfig.getJSONObject("auto_max_worker").has(queueName) ) {
                
                return jsonConfig.getJSONObject("auto_max_worker").getInt(queueName);
                
            } else if( jsonConfig.has("auto_max_worker_each_queue" ) ) {
                
                return jsonConfig.getInt("auto_max_worker_each_queue");
            } 
            
            return 1;
        } catch (JSONException ex) {
            LOGGER.info("Exception  getAutoMaxWorkerLimit :" + ex.getMessage());
        }
        
        return 1;
    }
    
    
    public static int getAutoMinWorkerLimit(String queueName) {
        try {
            
            // Same lookup order as the maximum, but the fallback is 0.
            if( jsonConfig.has("auto_min_worker") && jsonConfig.getJSONObject("auto_min_worker").has(queueName) ) {
                
                return jsonConfig.getJSONObject("auto_min_worker").getInt(queueName);
                
            } else if( jsonConfig.has("auto_min_worker_each_queue" ) ) {
                
                return jsonConfig.getInt("auto_min_worker_each_queue");
            } 
            
            return 0;
            
        } catch (JSONException ex) {
            LOGGER.info("Exception  getAutoMinWorkerLimit :" + ex.getMessage());
        }
        
        return 0;
    }
    
    public static int getMessageCountForOneWorker(String queueName) {
        try{
            // With no per-queue entry the default is 10, while a JSON type error yields 0.
            if( jsonConfig.has("worker_count_for_one_worker") && jsonConfig.getJSONObject("worker_count_for_one_worker").has(queueName)) {
                return jsonConfig.getJSONObject("worker_count_for_one_worker").getInt(queueName);
            } 
        }catch(JSONException ex) {
            LOGGER.info("Exception  getMessageCountForOneWorker :" + ex.getMessage());
            return 0;
        }
        return 10;
    }
 
    /**
     * main function
     *
     * @param args arguements
     */
    public static void main(String[] args) throws IOException {
        
        if( args.length >= 1 ) {
            queuePathFile = args[0];
        }
        
        try {
            // The log file sits beside the config; for example,
            // /var/www/java/sqs-framework-path.json logs to
            // /var/www/java/sqs-framework-path-log-file.log.
            String logPath = queuePathFile.replace(".json", "-log-file");
            logPath +=".log";
            
            // Opened in append mode; if the file cannot be opened, logging goes on through the
            // default handlers only.
            FileHandler handler = new FileHandler(logPath, true);
            LOGGER.addHandler(handler);
            SimpleFormatter simple = new SimpleFormatter();
            handler.setFormatter(simple);
        }catch( Exception e ) {
            LOGGER.info("Exception:" + e);
        }
        // httpPort is only the fallback here; server_port in the config overrides it inside the
        // constructor.
        new Library(httpPort);
    }
    
    /**
     * Fetching the folder path to execute corresponding CLI command
     * @param queueName 
     * @return String : folder path
     */
    public static String getCliPath(String queueName) {
        // The application prefix is the text before the first underscore; for example, shop_orders
        // gives shop, and a name with no underscore is used whole.
        String appName = queueName.split("_")[0];
        try {
            if( queuesFrameworkPath.has(appName) ) {
                return (String) queuesFrameworkPath.get(appName);
            } else if( jsonConfig.has("default_script_path") ) {
                LOGGER.info("Path not found inside prefix_config, executing default path." );
                return (String) jsonConfig.get("default_script_path");
            }
        } catch (JSONException ex) {
            LOGGER.info("Exception  :" + ex.getMessage());
            return "";
        }
        return "";
    }
    
    /**
     * intialize the Blocked Queues
     * @param queues
     */
    public static void intializeBlockedQueues( JSONObject queues ){
        try {
            
            Iterator<?> keys = queues.keys();
            while( keys.hasNext() ){
                String key = (String)keys.next();
                // Blocked queue names are the values, not the keys, of blocked_queues; a name
                // listed twice just resets the same entry.
                continuousFailure.put(queues.getString(key), new HashMap<String,Integer>());
                continuousFailure.get(queues.getString(key)).put("count", 0);
                continuousFailure.get(queues.getString(key)).put("time", 0);
                continuousFailure.get(queues.getString(key)).put("blocked", 0);
                continuousFailure.get(queues.getString(key)).put("blocked_time", 0);
                // force_blocked set to 1 makes canAddWorkerOnFailure refuse this queue before any
                // time-based check.
                continuousFailure.get(queues.getString(key)).put("force_blocked", 1);
            }
        } catch (JSONException ex) {
            LOGGER.info("Exception  :" + ex.getMessage());
        }
        
    }
}
