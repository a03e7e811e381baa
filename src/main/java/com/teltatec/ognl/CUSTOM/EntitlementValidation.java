/*
 * Decides whether a user holds an entitlement covering a requested client, environment and scope
 * set, by querying an HTTP entitlement service and matching its JSON reply. Callers fill the
 * service URL, user name, client id and scopes, through the four-argument constructor or the
 * setters, and must set scopes before checkEntitlements, because only setScopes builds scopeList,
 * which every matching helper reads. checkEntitlements sends one GET, finds the userEntitlements
 * entries whose userName equals the user, and walks their entitlements, returning true on the
 * first one that passes; any HTTP or parsing failure yields false. The debug flag sends each trace
 * line to standard output instead of the commons-logging debug level.
 */
package com.teltatec.ognl.CUSTOM;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonPointer;
import javax.json.JsonReader;
import javax.json.JsonStructure;
import javax.json.JsonValue;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

/**
 * Each instance holds one request's inputs; checkEntitlements only reads them, so one configured
 * instance can be checked repeatedly.
 */
public class EntitlementValidation {

	 /**
	  * Per-instance logger named after the runtime class; it receives trace lines only while debug
	  * is false, and only at debug level.
	  */
	 Log logger = LogFactory.getLog(this.getClass());
	
	/**
	 * Elevated scopes: an entitlement granting one of them never satisfies a request that also
	 * names the other, and an unscoped entitlement satisfies no request naming either.
	 */
	private static final String ELEVATED_SCOPE_ADMIN = "admin";
	private static final String ELEVATED_SCOPE_POWER_USER = "power_user";
	
	private String entitlementServiceURL = null;
	private String	username = null;
	private String clientId = null;
	/**
	 * Scope text after bracket stripping; scopeList holds its split form, which includes the
	 * environment as well as any scope names.
	 */
	private String scopes = null;
	
	/**
	 * Set this before setScopes, or that method's trace lines go to the logger.
	 */
	private boolean debug = false;
	
	
	public boolean isDebug() {
		return debug;
	}
	public void setDebug(boolean debug) {
		this.debug = debug;
	}
	
	public String getEntitlementServiceURL() {
		return entitlementServiceURL;
	}
	public void setEntitlementServiceURL(String entitlementServiceURL) {
		this.entitlementServiceURL = entitlementServiceURL;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getScopes() {
		return scopes;
	}
	/**
	 * Example: "[env_145, power_user]" is stored as "env_145, power_user" and gives a two-entry
	 * scopeList.
	 */
	public void setScopes(String scopes) {
		
		if(isDebug()){
			System.out.println("EntitlementValidation :: checkEntitlements :: scopes :: " +  scopes);
		}else{
			logger.debug("EntitlementValidation :: checkEntitlements :: scopes :: " +  scopes);
		}
		if(scopes != null){
			// Accepts the form a List's toString produces: the first and last characters are both
			// dropped, so "[env_1, admin]" becomes "env_1, admin".
			if(scopes.startsWith("[")){
				scopes = scopes.substring(1);
				scopes = scopes.substring(0, scopes.length()-1);
			}
		}
		
		if(isDebug()){
			System.out.println("EntitlementValidation :: checkEntitlements :: scopes :: " +  scopes);
		}else{
			logger.debug("EntitlementValidation :: checkEntitlements :: scopes :: " +  scopes);
		}
		
		this.scopes = scopes;
		// Splits only on a comma followed by one space, so "env_1,admin" stays a single entry
		// while "env_1, admin" gives two.
		String scopeArray[] = scopes.split(", ");
		if(isDebug()){
			System.out.println("EntitlementValidation :: checkEntitlements :: scopeArray :: " +  scopeArray.length);
		}else{
			logger.debug("EntitlementValidation :: checkEntitlements :: scopeArray :: " +  scopeArray.length);
		}
		
		// Arrays.asList gives a fixed-size list backed by scopeArray; the helpers below only read
		// it.
		scopeList = Arrays.asList(scopeArray);
		if(isDebug()){
			System.out.println("EntitlementValidation :: checkEntitlements :: scopeList :: " +  scopeList.size());
		}else{
			logger.debug("EntitlementValidation :: checkEntitlements :: scopeList :: " +  scopeList.size());
		}
	}
	
	
	public EntitlementValidation(){
		
	}
	

	/**
	 * Scopes go through setScopes so scopeList is built; debug is still false here, so those
	 * traces go to the logger.
	 */
	public EntitlementValidation(String entitlementServiceURL, String username, String clientId, String scopes){
		
		this.entitlementServiceURL = entitlementServiceURL;
		this.username = username;
		this.clientId = clientId;
		setScopes(scopes);
	}
	
	List<String> scopeList = null;
	
	/*
	 *{"userEntitlements":[
	 *								{
	 *									"userName":"user1@example.com",
	 *									"entitlements":[{"clientId":"clientId_1","environment":"env_145"},
	 *													{"clientId":"clientId_1","environment":"env_345","scope":"power_user"},
	 *													{"clientId":"clientId_1","environment":"env_545","scope":"admin"}
	 *    										]},
	 *                              {
	 *									"userName":"user2@example.com",
	 *									"entitlements":[{"clientId":"clientId_2","environment":"env_245"},
	 *													{"clientId":"clientId_2","environment":"env_245","scope":"power_user"},
	 *													{"clientId":"clientId_2","environment":"env_245","scope":"admin"}
	 *			    								]}
	 *								]
	 *}
	 */
	public boolean checkEntitlements(){
		
		if(isDebug()){
			System.out.println("EntitlementValidation :: checkEntitlements :: getEntitlementServiceURL() :: " +  getEntitlementServiceURL());	
			System.out.println("EntitlementValidation :: checkEntitlements :: getClientId() :: " +  getClientId());
			System.out.println("EntitlementValidation :: checkEntitlements :: getScopes() :: " +  getScopes());	
			System.out.println("EntitlementValidation :: checkEntitlements :: getUsername() :: " +  getUsername());	
		}else{
			logger.debug("EntitlementValidation :: checkEntitlements :: getEntitlementServiceURL() :: " +  getEntitlementServiceURL());	
			logger.debug("EntitlementValidation :: checkEntitlements :: getClientId() :: " +  getClientId());
			logger.debug("EntitlementValidation :: checkEntitlements :: getScopes() :: " +  getScopes());	
			logger.debug("EntitlementValidation :: checkEntitlements :: getUsername() :: " +  getUsername());	
		}
		
		String localFullURL = "";
		try{
			// The user name is URL-encoded as a query value, e.g. "first last" becomes
			// "first+last" and "@" becomes "%40"; String.valueOf turns a null name into the text
			// "null".
			localFullURL = getEntitlementServiceURL()+ "?username=" + URLEncoder.encode(String.valueOf(getUsername()), "UTF-8");
		}catch(UnsupportedEncodingException e){
			localFullURL = getEntitlementServiceURL()+ "?username=" + getUsername() ;
		}
		
		if(isDebug()){
			System.out.println("EntitlementValidation :: checkEntitlements :: localFullURL :: " +  localFullURL);	
		}else{
			logger.debug("EntitlementValidation :: checkEntitlements :: localFullURL :: " +  localFullURL);	
		}
			
		// Try-with-resources closes the client on every path, including the early return; any
		// exception inside, from I/O, parsing, a failed cast or a missing key, reaches the catch
		// below and becomes false.
		try(CloseableHttpClient httpclient = HttpClients.createDefault()){
			
			
		    HttpGet getRequest = new HttpGet(localFullURL);
		    
		    // Wall-clock milliseconds around execute; the difference is only logged.
		    long startTime = new Date().getTime();
		    
		    CloseableHttpResponse response = httpclient.execute(getRequest);

		    long endTime = new Date().getTime();
		    long diff = endTime - startTime;
		    if(isDebug()){
			    System.out.println("EntitlementValidation :: checkEntitlements :: starttime :: " +  startTime + " :: endtime :: " + endTime + " :: diff :: " + diff );	
			}else{
				 logger.debug("EntitlementValidation :: checkEntitlements :: starttime :: " +  startTime + " :: endtime :: " + endTime + " :: diff :: " + diff );
			}
		    
		    int statusCode = response.getStatusLine().getStatusCode();
		    
		    if(isDebug()){
				System.out.println("EntitlementValidation :: checkEntitlements :: statusCode :: " +  statusCode);	
			}else{
				logger.debug("EntitlementValidation :: checkEntitlements :: statusCode :: " +  statusCode);
			}
		    
		    // Any status other than 200, including other 2xx codes, fails the check without
		    // reading the body.
		    if (statusCode != HttpStatus.SC_OK) {
		    	if(isDebug()){
					System.out.println("EntitlementValidation :: checkEntitlements :: Error obtaining api data occurred");	
				}else{
					logger.debug("EntitlementValidation :: checkEntitlements :: Error obtaining api data occurred");	
				}
		    	return false;
		    }
		        
	        HttpEntity httpEntityUser = response.getEntity();
	        String apiOutput = EntityUtils.toString(httpEntityUser);
	         		        
	        //parse out the API response using a JsonObject
	        if(isDebug()){
	        	System.out.println("EntitlementValidation :: checkEntitlements :: apiOutput :: " +  apiOutput);	
			}else{
				 logger.debug("EntitlementValidation :: checkEntitlements :: apiOutput :: " +  apiOutput);	
			}
	        
	        JsonReader reader = Json.createReader(new StringReader(apiOutput));
	        JsonStructure jsonStructure = reader.read();
	        JsonPointer jsonPointer = Json.createPointer("/userEntitlements");
	        // The pointer must resolve to an array: a missing userEntitlements key throws, a
	        // non-array value fails the cast, and either ends in false.
	        JsonArray array = (JsonArray)jsonPointer.getValue(jsonStructure);

	        if(isDebug()){
	        	System.out.println("EntitlementValidation :: checkEntitlements :: Total API userEntitlements array.size() :: " +  array.size());	
	        }else{
	        	logger.debug("EntitlementValidation :: checkEntitlements :: Total API userEntitlements array.size() :: " +  array.size());
	        }

	        for (JsonValue value : array) {
	            
	        	JsonObject objValue = (JsonObject)value;
	             
	        	String jsonUsername = objValue.get("userName").toString();      
	 
	            if (jsonUsername != null && jsonUsername.equalsIgnoreCase("\"" + getUsername() + "\"")) {
	            	JsonArray entitlements = objValue.getJsonArray("entitlements");
	            	if(isDebug()){
	            		System.out.println("EntitlementValidation :: checkEntitlements :: entitlements :: " +  entitlements);
	            	}else{
	            		logger.debug("EntitlementValidation :: checkEntitlements :: entitlements :: " +  entitlements);
	            	}
	            	 
		            //this should run through a list of each entitlement until it finds a match with clientid
	            	//Check for client as well as scope and environment, and only return true if the client matches, the scope matches and the environment matches
	            	
	            	
	            	
	            	JsonObject entitlement = null;
	            	String jsonClient = "";
	            	String jsonEnvironment = "";
	            	
	            	
	            	for(int i=0; i < entitlements.size(); i++){
	            		
	            		entitlement = (JsonObject)entitlements.get(i);
	            		// clientId and environment are required: getString throws if either is
	            		// absent or not a string, which ends the whole check with false instead of
	            		// skipping that entry.
	            		jsonClient = entitlement.getString("clientId");
	            		jsonEnvironment = entitlement.getString("environment");
	            		
	            		if(isDebug()){
			    			System.out.println("EntitlementValidation :: checkEntitlements :: jsonClient :: " +  jsonClient);
			    			System.out.println("EntitlementValidation :: checkEntitlements :: jsonEnvironment :: " +  jsonEnvironment);
	            		}else{
	            			logger.debug("EntitlementValidation :: checkEntitlements :: jsonClient :: " +  jsonClient);
	            			logger.debug("EntitlementValidation :: checkEntitlements :: jsonEnvironment :: " +  jsonEnvironment);
	            		}
	            			
	            		// Reset per entitlement so an unscoped entry never keeps the previous
	            		// entry's scope; the catch below leaves it null when the key is missing.
	            		String jsonScope = null;
	            		try{
	            			jsonScope = entitlement.getString("scope");
	            			if(isDebug()){
				    			System.out.println("EntitlementValidation :: checkEntitlements :: jsonScope :: " +  jsonScope);
				    		}else{
				    			logger.debug("EntitlementValidation :: checkEntitlements :: jsonScope :: " +  jsonScope);
				    		}
	            			
	            		}catch(Exception e){
	            			if(isDebug()){
				    			System.out.println("EntitlementValidation :: checkEntitlements :: jsonScope :: " +  "scopes are null or not present");
				    		}else{
				    			logger.debug("EntitlementValidation :: checkEntitlements :: jsonScope :: " +  "scopes are null or not present");
				    		}
	            		}
	            		
	            		// The environment is looked up in the same requested list as the scopes,
	            		// so callers pass it as one of the scope entries; with the sample above
	            		// and "env_345, power_user" requested, only the env_345 entitlement gets
	            		// past this test.
	            		if (getClientId().equalsIgnoreCase(jsonClient) && containsScope(jsonEnvironment))
                        {
                            if (jsonScope != null)
                            {
                                // A single requested entry here can only be the matched
                                // environment, so any scoped entitlement for it is enough.
                                if (getNumberOfScopesSet() == 1)
                                {
                                    return true;
                                }
                                else
                                {
                                	//an admin or power user entitlement stops the check when the other elevated scope is also requested
                                	if(ELEVATED_SCOPE_ADMIN.equals(jsonScope)){
                                		if(containsScope(ELEVATED_SCOPE_POWER_USER)){
                                			// This break leaves only the current user's
                                			// entitlement loop; that user's later entitlements are
                                			// not tried, but later userEntitlements entries still
                                			// are.
                                			break;
                                		}
                                	}else if(ELEVATED_SCOPE_POWER_USER.equals(jsonScope)){
                                		if(containsScope(ELEVATED_SCOPE_ADMIN)){
                                			break;
                                		}
                                	}
                                	
                                	//the entitlement only passes when every requested admin/power user scope is the one it grants
                                	if (containsScope(jsonScope) && !requestsOtherElevatedScope(jsonScope)){
                                		return true;
                                	}
                                }
                            }
                            else
                            {
                                //an entitlement without a scope only passes when no admin/power user scope is requested
                                if (!containsScope(ELEVATED_SCOPE_ADMIN) && !containsScope(ELEVATED_SCOPE_POWER_USER))
                                {
                                    return true;
                                }
                            }
                        }
	            	}
	            		
           		
	            }
	        }
	        
	        
	        
		}catch(Exception e){
			
			if(isDebug()){
				 System.out.println("EntitlementValidation :: checkEntitlements :: Exception :: " +  e);
			}else{
				 logger.debug("EntitlementValidation :: checkEntitlements :: Exception :: " +  e);
			}
			
			// The stack trace goes to standard error whatever the debug flag says.
			e.printStackTrace();
			return false;
		}
		
		
		// Reached when no entry matches the user, the array is empty, every entitlement fails, or
		// a break ends the entitlement loop.
		return false;
	}
	
	/**
	 * Exact, case-sensitive match against the split entries, so "Admin" does not match "admin".
	 */
	private boolean containsScope(String scope){
		
		
		if (scopeList.contains(scope))
		{
			return true;
		}
		return false;
	}
	
	/**
	 * True when an elevated scope other than the granted one is requested: granted admin with
	 * power_user requested gives true; a non-elevated granted scope gives true whenever either
	 * elevated scope is requested.
	 */
	private boolean requestsOtherElevatedScope(String grantedScope){
		
		return (containsScope(ELEVATED_SCOPE_ADMIN) && !ELEVATED_SCOPE_ADMIN.equals(grantedScope))
				|| (containsScope(ELEVATED_SCOPE_POWER_USER) && !ELEVATED_SCOPE_POWER_USER.equals(grantedScope));
	}
	
	/**
	 * The count includes the environment entry, so "env_145, power_user" counts as 2.
	 */
	private int getNumberOfScopesSet(){
		
		return scopeList.size();
	}
	
	
	
	/**
	 * Manual run; the service URL comes from the entitlementServiceURL system property or the
	 * built-in default. Against the sample response it prints false: user1's env_145 entitlement
	 * has no scope, and power_user is requested.
	 */
	public static void main(String args[]){
	
		EntitlementValidation ev = new EntitlementValidation();
		ev.setDebug(true);
		ev.setEntitlementServiceURL(System.getProperty("entitlementServiceURL", "https://entitlements.example/entitlements"));
		ev.setUsername("user1@example.com");
		ev.setClientId("clientId_1");
		
		ev.setScopes("env_145, power_user");
		
		boolean result = ev.checkEntitlements();
		System.out.println("Entitlements check passed :: " + result );
		
	}
	
}
