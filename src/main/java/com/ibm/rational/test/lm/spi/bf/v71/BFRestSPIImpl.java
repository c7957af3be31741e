/*
 * Bridges a generic inventory and automation SPI to per-host services. init parses an XML string
 * of provider instances and stores each instance's username, password and log types in static maps
 * keyed by "hostname:port". It then opens a test connection to every instance whose credentials
 * differ from those already stored. get, post and delete parse the request URI into host, port,
 * resource type and id, and dispatch to the InventoryService or AutomationService singletons. They
 * wrap the returned XML in a RestResponse that starts at 200, and handleResponseException turns
 * service exceptions into HTTP-style codes. getUsername and getPassword read the maps that init
 * fills, so they return null for any host that init has not registered.
 */
package com.ibm.rational.test.lm.spi.bf.v71;

import com.ibm.rational.test.lm.spi.IAutomationSPI;
import com.ibm.rational.test.lm.spi.IInventorySPI;
import com.ibm.rational.test.lm.spi.ITracer;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIAuthenticationException;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIClientConnectionException;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIException;
import com.ibm.rational.test.lm.spi.bf.v71.internal.BFAPIClientConnection;
import com.ibm.rational.test.lm.spi.common.IRestResponse;
import com.ibm.rational.test.lm.spi.common.SPIAuthenticationException;
import com.ibm.rational.test.lm.spi.common.SPIClientConnectionException;
import com.ibm.rational.test.lm.spi.common.SPIException;
import com.ibm.rational.test.lm.spi.common.SPIResourceNotFoundException;
import com.ibm.rational.test.lm.spi.common.SPIURI;
import com.ibm.rational.test.lm.spi.common.URIResourceType;

import java.io.StringReader;
import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;


public class BFRestSPIImpl implements IInventorySPI, IAutomationSPI{

	/**
	 * Static, so the last init call on any instance sets it for all of them; getTracer returns
	 * null until init has run.
	 */
	private static ITracer g_tracer = null;
	/**
	 * Both services are shared singletons; this class keeps no per-request state of its own
	 * besides the static maps.
	 */
	private InventoryService _inventoryService = InventoryService.INSTANCE;
	private AutomationService _automationService = AutomationService.INSTANCE;

	/*
	 * Maps are used to maintain username and password.
	 */
	private static Map<String, String> usernamesMap = new HashMap<String, String>();
	/**
	 * Plain HashMaps, so every read and write below is wrapped in a synchronized block on the map
	 * itself; keys have the form "hostname:port".
	 */
	private static Map<String, String> passwordsMap = new HashMap<String, String>();
	/**
	 * Values are the comma list from the optional logtypes element with spaces removed, or an
	 * empty array when it is absent; get() passes them to the job-log lookup.
	 */
	private static Map<String, String[]> logTypesMap = Collections.synchronizedMap(new HashMap<String, String[]>()); // Hash Map defined with hostname:port as key and log types as values

	
	public BFRestSPIImpl() {

	}


	/**
	 * Expects a root whose "instance" children each hold hostname, port, credential (username,
	 * password) and optional logtypes; instances without a credential are skipped. Only
	 * JDOMException is caught and traced, so an exception from ping ends init and leaves later
	 * instances unregistered.
	 */
	public void init(String initProperties, ITracer tracer) throws Exception {
		String meth_name = "init";
		g_tracer = tracer;
		String oldUserName = null;
		String oldPwd = null;

		SAXBuilder xmlIn = new SAXBuilder();
		// Do not resolve external entities or DTDs
		xmlIn.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlIn.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xmlIn.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		StringReader reader = new StringReader(initProperties);

		try {
			Document providerDoc = xmlIn.build(reader);
			List<Element> providerInstances = providerDoc.getRootElement()
					.getChildren("instance");

			for (Element instance : providerInstances) {

				List<Element> credentials = instance.getChildren("credential");
				/*
				 * We only allow one credential for now
				 * So only the first one is used.				 
				 */
				if(credentials.size() > 0) {
					String hostname = instance.getChildText("hostname");
					String port = instance.getChildText("port");
					String username = credentials.get(0).getChildText("username");
					String password = credentials.get(0).getChildText("password");
					
					String[] logTypes;
					try {
						// getChildText gives null when logtypes is missing, so replaceAll throws
						// and the catch falls back to an empty array; for example " console,
						// debug" becomes ["console","debug"].
						logTypes = instance.getChildText("logtypes").replaceAll(" ", "").split(",");
					}catch(Exception e) {
						logTypes = new String[0];
					}

					// Check if the hostname:port pair already exists 
					
					StringBuffer mapKeyBuf = new StringBuffer(hostname);
					mapKeyBuf.append(":");
					mapKeyBuf.append(port);
					synchronized(usernamesMap){
						// The previous value is read before it is overwritten, so the comparison
						// below is against the earlier registration; a first registration yields
						// null and always leads to a ping.
						oldUserName = usernamesMap.get(mapKeyBuf.toString());
						usernamesMap.put(mapKeyBuf.toString(), username);
					}
					
					synchronized(passwordsMap){
						oldPwd = passwordsMap.get(mapKeyBuf.toString());
						passwordsMap.put(mapKeyBuf.toString(), password);
					}
					
					synchronized(logTypesMap){
						logTypesMap.put(mapKeyBuf.toString(), logTypes);
					}
					
					// The username is compared case-insensitively and the password exactly; a null
					// new value counts as changed.
					boolean isUserSame = username == null ? false : username
							.equalsIgnoreCase(oldUserName);
					boolean isPwdSame = password == null ? false : password
							.equals(oldPwd);

					// Skip the ping if there exists an entry and the
					// credentials match exactly
					if (isUserSame && isPwdSame) {
						continue;
					}
										
					// Map entries are already updated at this point, so a failing ping still
					// leaves the new credentials stored.
					ping(hostname, port);
				}							
			}

		} catch (JDOMException e) {
			tracer.trace(ITracer.TraceLevel.ERROR, meth_name,
					"Problem parsing initial properties in BF Impl:" + e.toString());
		}
	}
	
	public static ITracer getTracer() {
		return g_tracer;
	}
		

	/**
	 * For jobExecution, a sub-resource other than none or log leaves xml null with code 200.
	 */
	public IRestResponse get(URI uri) {
		SPIURI parser = SPIURI.parse(uri);
		String providerHostName = parser.getProviderHostname();
		int providerPort = parser.getProviderPort();
		URIResourceType resourceType = parser.getResourceType();
		String resourceId = parser.getResourceID();
		URIResourceType subResourceType = parser.getSubResourceType();
								
		String xml = null;
		RestResponse response = new RestResponse();
		response.setResponseCode(200);
		
		switch(resourceType) {
		    case asset:
		    	try {
			    	// For assets, an empty id lists all asset ids, "*" updates all assets and any
			    	// other value updates that one uuid.
			    	if(resourceId == null || ("".equals(resourceId)))
			    		xml = _inventoryService.listAllAssetIds(providerHostName, providerPort);
			    	else if(resourceId.equals("*")) 
			    		xml = _inventoryService.updateAllAssets(providerHostName, providerPort);
			    	else 
			    		xml = _inventoryService.updateAssetByUuid(resourceId, providerHostName, providerPort);
		    	}
		    	catch (Exception e) {
		    		return handleResponseException(response, e);
		    	} 
		    	break;										

		    case discoveryControl:
		    	try {
			    	if(resourceId == null || resourceId.length() == 0)
			    		response.setResponseCode(400);
			    	else 
			    		xml = _inventoryService.getDiscoveryRunStatus(providerHostName, providerPort, resourceId);
			    	// Checking the code keeps an earlier 400 for a missing id instead of turning
			    	// it into 204; 204 returns before any XML is set.
			    	if (xml == null && response.getResponseCode() == 200) {
			    		response.setResponseCode(204);
			    		return response;
			    	}
		    	}
		    	catch (Exception e) {
		    		return handleResponseException(response, e);
		    	} 
		    	break;									

		    case assetStatus:
		    	try {
		    		xml = _inventoryService.getStatusPollByUuid(resourceId, providerHostName, providerPort);
		    	}
		    	catch (Exception e) {
		    		return handleResponseException(response, e);
		    	} 
		    	break;
		    case jobDefinition:						
		    	try {
			    	if(resourceId == null || ("".equals(resourceId)))
			    		xml = _automationService.listAllJobDefIds(providerHostName, providerPort);			    						    		
			    	else
			    		xml = _automationService.getJobDef(resourceId, providerHostName, providerPort);
	    		}
		        catch (Exception e) {
		        	return handleResponseException(response, e);
	    		}
		    	break;
		    case jobExecution:
		    	try {
			    	if(resourceId == null || ("".equals(resourceId)))
			    		response.setResponseCode(400);			    						    		
			    	else {
			    		if(subResourceType == null)
			    			xml = _automationService.getJobDetailsByJobId(resourceId, providerHostName, providerPort);
			    		else if(subResourceType == URIResourceType.log) 
			    			xml = _automationService.getJobLogByJobId(resourceId, providerHostName, providerPort, 
						    		logTypesMap.get(providerHostName.concat(":").concat(Integer.toString(providerPort))));
			    	}
		    	}
		    	catch (Exception e) {
		    		return handleResponseException(response, e);
		    	} 
		    	break;
		    default:
		    	response.setResponseCode(400);
		}
		// xml stays null for the 400 paths, so those responses carry no body.
		response.setXMLResponse(xml);
		return response;
	}
	
	public IRestResponse post(URI uri, String XMLBody) {
		SPIURI parser = SPIURI.parse(uri);
		String providerHostName = parser.getProviderHostname();
		int providerPort = parser.getProviderPort();
		URIResourceType resourceType = parser.getResourceType();
		String resourceId = parser.getResourceID(); 
		
		String xml = null;
		RestResponse response = new RestResponse();
		response.setResponseCode(200);
		
		switch(resourceType) {
	    	case asset:
	    		try {
	    			xml = _inventoryService.addAsset(XMLBody, providerHostName, providerPort); 
	    		}
	    		catch (Exception e) {
	    			return handleResponseException(response, e);
	    		} 
	    		break;
	
	    	case discoveryControl:
	    		try {
				// "*" starts discovery on every asset; any other id, including null, goes to
				// discoveryByUuid.
				if("*".equals(resourceId)) 
					xml =  _inventoryService.discoveryAll(providerHostName, providerPort);
				else	 
					xml =   _inventoryService.discoveryByUuid(providerHostName, providerPort, resourceId);
	    			
				// A null result from either discovery call is reported as 204 No Content.
				if (xml == null) {
					response.setResponseCode(204);	    			    	    			
					return response;
				}
	    		}
	    		catch (Exception e) {
	    			return handleResponseException(response, e);
	    		} 
	    		break;
	
	    	case assetStatus:
	    		try {
		    		if(resourceId == null || ("".equals(resourceId)))
		    			response.setResponseCode(400);
		    		else {	    		
		    			xml = _inventoryService.startStatusPollByUuid(resourceId, providerHostName, providerPort);
		    		}
	    		}
	    		catch (Exception e) {
	    			return handleResponseException(response, e);
	    		} 
	    		break;

	    	// Job definitions cannot be created through POST, so this case always answers 400.
	    	case jobDefinition:
	    		response.setResponseCode(400);
	    		break;
	
	    	case jobExecution:
	    		try {
	    			xml = _automationService.executeJobDef(XMLBody, providerHostName, providerPort);
			    	if (xml == null) {
			    		response.setResponseCode(204);
			    		return response;
			    	}
	    		}
	    		catch (Exception e) {
	    			return handleResponseException(response, e);
	    		} 
	    		break;
	    		
	    	default:
		    	response.setResponseCode(400);	
		}
		response.setXMLResponse(xml);
		return response;
	}
	
	/**
	 * Delete calls return nothing, so xml is never assigned and a successful response carries code
	 * 200 with a null body.
	 */
	public IRestResponse delete(URI uri) {
		SPIURI parser = SPIURI.parse(uri);
		String providerHostName = parser.getProviderHostname();
		int providerPort = parser.getProviderPort();
		URIResourceType resourceType = parser.getResourceType();
		String resourceId = parser.getResourceID();
		
		String xml = null;
		RestResponse response = new RestResponse();
		response.setResponseCode(200);
		
		switch(resourceType) {
	    	case asset:
	    		try {
			    	if(resourceId == null || resourceId.length() == 0)
			    		response.setResponseCode(400);
			    	else 
			    		_inventoryService.deleteAsset(providerHostName, providerPort, resourceId);
	    		}
	    		catch (Exception e) {
	    			return handleResponseException(response, e);
	    		} 
	    		break;
	
	    	case discoveryControl:
	    		try {
				if  (resourceId == null || resourceId.length() == 0)
					response.setResponseCode(400); 
				else 
					 _inventoryService.cancelDiscovery(providerHostName, providerPort, resourceId);
	    		}
	    		catch (Exception e) {
	    			return handleResponseException(response, e);
	    		} 
	    		break;
	    	case assetStatus:
	    		try {
		    		if  (resourceId == null || resourceId.length() == 0)
		    			response.setResponseCode(400); 
		    		else {
		    			_inventoryService.cancelStatusPoll(resourceId, providerHostName, providerPort);
		    		}
	    		}
	    		catch (Exception e) {
	    			return handleResponseException(response, e);
	    		} 
	    		break;
	    	case jobDefinition:
	    		response.setResponseCode(400);
	    		break;							    		
			case jobExecution:
				try {	    		
					// Unlike the other cases, resourceId is passed on without an empty check.
					_automationService.cancelJob(resourceId, providerHostName, providerPort);
				}
				catch (Exception e) {
					return handleResponseException(response, e);
				} 
				break;	    		
	    	default:
		    	response.setResponseCode(400);		
		}
		response.setXMLResponse(xml);
		return response;
	}
		
	/**
	 * The key uses the int port, so it matches init's key only when the configured port text was
	 * written as plain digits; returns null for an unknown host.
	 */
	public static String getUsername(String hostname, int port){
		
		StringBuffer keyBuf = new StringBuffer();
		keyBuf.append(hostname);
		keyBuf.append(":");
		keyBuf.append(port);
		synchronized(usernamesMap){
			return usernamesMap.get(keyBuf.toString());
		}
	}
	
	public static String getPassword(String hostname, int port){
		
		StringBuffer keyBuf = new StringBuffer();
		keyBuf.append(hostname);
		keyBuf.append(":");
		keyBuf.append(port);
		synchronized(passwordsMap){
			return passwordsMap.get(keyBuf.toString());
		}
	}

	/**
	 * Mutable holder that get, post and delete fill step by step; the code starts at 200 in each
	 * caller and may be overwritten.
	 */
	class RestResponse implements IRestResponse {
		private int responseCode;
		private String	xmlResponse;

		public int getResponseCode() {
			return responseCode;
		}

		public String getXMLResponse() {
			return xmlResponse;
		}
		
		public void setResponseCode(int code){
			responseCode = code;
		}

		public void setXMLResponse(String XMLString){
			xmlResponse = XMLString;
		}
	}
	

	/**
	 * The checks run in order and the first match wins: connection failure gives 504,
	 * authentication 403, not found 404, and anything else 500.
	 */
	private RestResponse handleResponseException(RestResponse response, Exception ex)
	{
		if (ex instanceof SPIClientConnectionException)
		{
			response.setResponseCode(504);
		} else if (ex instanceof SPIAuthenticationException)
		{
			response.setResponseCode(403);
		} else if (ex instanceof SPIResourceNotFoundException)
		{
			response.setResponseCode(404);
		} else
		{
			response.setResponseCode(500);
		}
		
		// A message containing the marker is replaced by fixed text; otherwise the body is
		// toString, which includes the exception class name as well as the message.
		if(ex.getMessage() != null && ex.getMessage().contains("BuildEnvMustChange"))
			response.setXMLResponse("One of the automation parameters must be changed");
		else
			response.setXMLResponse(ex.toString());
		return response;
	}
	
	/**
	 * get the connection to BF
	 * 
	 * @throws SPIAuthenticationException
	 */
	private void ping(String hostname, String port) throws Exception
	{
		// The connection is opened only to verify reachability and credentials and is closed in
		// finally whether or not it succeeded.
		BFAPIClientConnection systemConn = null;
		try
		{
			// A non-numeric port makes parseInt throw NumberFormatException, which reaches the
			// final branch below and is rethrown as a plain Exception.
			systemConn = BFAPIClientConnection.getConnection(hostname, Integer.parseInt(port));
		} catch (Exception ex)
		{
			// BF exceptions are rethrown as their SPI counterparts so that callers and
			// handleResponseException can classify them; any other exception becomes a plain
			// Exception carrying only the message.
			if (ex instanceof BFAPIAuthenticationException)
			{
				throw new SPIAuthenticationException(ex.getMessage());
				
			} else if (ex instanceof BFAPIClientConnectionException)
			{
				throw new SPIClientConnectionException(ex.getMessage());

			}else if (ex instanceof BFAPIException)
			{
				throw new SPIException(ex.getMessage());

			}else {
				throw new Exception(ex.getMessage());
			}
		} finally
		{
			if (systemConn != null)
			{
				try {
					// An error while closing is ignored, so it cannot replace the result of the
					// connection attempt.
					systemConn.close();
				} catch (BFAPIClientConnectionException e) {
				}	
			}
		}		
	}

}
