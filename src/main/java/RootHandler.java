/*
 * Handles every HTTP request on the root context. It parses the query string, checks the caller's
 * host name against Library.allowedIpAddresses, and for allowed callers runs WorkerActions on the
 * parameters while holding the Library.class lock. Every caller then gets a 200 JSON response
 * built from the static status, queue_name, msg and worker_count fields together with the response
 * header map.
 */
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name : RootHandler Description: For Handling HttpExchange
 */
public class RootHandler implements HttpHandler {

    /**
     * Static result fields read by addDataToResponse; nothing in this class resets them, so a
     * response carries whatever values they hold at that moment.
     */
    public static boolean status = false;
    public static String queue_name = "";
    public static String msg = "";
    public static int worker_count = 0;

    public RootHandler() {
        
    }
    
    public static String port(){
        return "4000";
    }
    /**
     * *
     * function for handling HttpExchange request
     *
     * @param he HttpExchange
     */
    @Override
    public void handle(HttpExchange he) throws IOException {

        
        // Headers od request
        Headers headers = he.getRequestHeaders();
        headers.entrySet();

        Map<String, Object> parameters = new HashMap<String, Object>();
        
        // Getting query string from URL(GET type query)
        String query = he.getRequestURI().getQuery();
        // Parsing query to array
        parseQuery(query, parameters);
 
        // Getting module name from request URL
        List<String> uris = getControllerAction(he.getRequestURI().getPath());
        // getControllerAction ignores the path, so these are always Worker and Update.
        String controllerName = ucFirst(uris.get(0));
        String actionName = ucFirst(uris.get(1));
        
        // verifying ip
        String ipAddress = he.getRemoteAddress().getHostName(); 
        String allowedIpAddresses = Library.allowedIpAddresses;
        
        String queue = (String) parameters.get("queue");
        
        Library.LOGGER.info(queue);
        
        // the allowed list is comma separated, entries must match exactly
        boolean ipAllowed = false;
        for (String allowed : allowedIpAddresses.split(",")) {
            if (allowed.trim().equals(ipAddress)) {
                ipAllowed = true;
            }
        }
        
        if( ipAllowed ) {
            Library.LOGGER.info("ip allowed "+ ipAddress);
            Library.LOGGER.info((String) parameters.get("action"));
            // Holding the Library.class lock keeps WorkerActions from running while a worker
            // thread in RunnableCommand changes processList, queueConsumers or continuousFailure
            // under the same lock.
            synchronized (Library.class) { // worker threads change the same lists and counts when a worker ends
                new WorkerActions(parameters);
            }
        } else {
            Library.LOGGER.info("ip not allowed "+ ipAddress);
        }
        
        requestObj = new JSONObject(headers);

        // Response header
        Headers responseHeaders = he.getResponseHeaders();
        // The response starts from the response header map, and addDataToResponse then adds the
        // result fields to it.
        responseObj = new JSONObject(responseHeaders);

        addDataToResponse();

        String sendData = responseObj.toString();

        // Enable Cross origin request
        responseHeaders.set("Access-Control-Allow-Origin", "*");
        // The status is 200 and the body is sent even when the caller's IP was not allowed.
        he.sendResponseHeaders(200, sendData.length());
        OutputStream os = he.getResponseBody();
        // Send response
        os.write(sendData.getBytes());
        os.close();
       
    }
    public static JSONObject requestObj;
    public static JSONObject responseObj;

    /**
     * Produces a body like
     * {"success":false,"queue_name":"","data":{"worker_count":0,"message":""}} plus any header
     * entries; a JSON error is only printed and does not stop the response.
     */
    public static void addDataToResponse() {

        try {
            responseObj.put("success", status);
            responseObj.put("queue_name", queue_name);
            JSONObject dataformate = new JSONObject();
            dataformate.put("worker_count", worker_count);
            dataformate.put("message", msg);
            responseObj.put("data", dataformate);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * *
     * function for uppercase the first letter of a string
     *
     * @param string
     * @return String
     */
    public static String ucFirst(String string) {
        // For example, "worker" becomes "Worker"; an empty string makes substring throw.
        return string.substring(0, 1).toUpperCase() + string.substring(1);
    }

    /**
     * *
     * For extracting controller and action from URL
     *
     * @param uri
     * @return controller and action strings
     */
    public static List<String> getControllerAction(String uri) {
        List<String> values = new ArrayList<String>();
        String controller = "worker";
        String action = "update";
        values.add(controller);
        values.add(action);
        return values;
    }

    /**
     * *
     * Parsing a query string to Array
     *
     * @param query query string
     * @param parameters
     */
    @SuppressWarnings("unchecked")
    public static void parseQuery(String query, Map<String, Object> parameters) throws UnsupportedEncodingException {
        // For example, "action=add&count=1&queue=shop_orders" gives three String entries. A pair
        // with no "=" maps its key to null, and the first repeat of a key turns its value into a
        // list of two.
        Library.LOGGER.info("query " +query);
        if (query != null) {
            Library.LOGGER.info("query " +query);
            String pairs[] = query.split("[&]");
            for (String pair : pairs) {
                String param[] = pair.split("[=]");
                String key = null;
                String value = null;
                if (param.length > 0) {
                    key = URLDecoder.decode(param[0],
                            System.getProperty("file.encoding"));
                }
                
                if (param.length > 1) {
                    value = URLDecoder.decode(param[1],
                            System.getProperty("file.encoding"));
                }
                
                // Once a key holds a list, later repeats fail the instanceof check and are
                // dropped, so at most two values are kept.
                if (parameters.containsKey(key)) {
                    Object obj = parameters.get(key);
                    if (obj instanceof String) {
                        List<String> values = new ArrayList<String>();
                        values.add((String) obj);
                        values.add(value);
                        parameters.put(key, values);
                    }
                } else {
                    parameters.put(key, value);
                }
            }
        }
    }

}
