/*
 * Connects an SPI layer to a Build Forge server: it turns topology XML and server UUIDs into Build
 * Forge server agents, selectors and auth records, and it reports results as topology XML built by
 * CreateTopology. Each operation opens its own BFAPIClientConnection to the given provider host
 * and port. It closes that connection in a finally block and ignores errors on close. Discovery
 * and status polling are handed to singleton background threads as units, and the first caller
 * starts each thread under m_lock. Later calls rebuild the same key or unit from host, port and id
 * to query or cancel that work.
 */
package com.ibm.rational.test.lm.spi.bf.v71;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.client.dbo.Manifest;
import com.buildforge.services.client.dbo.Selector;
import com.buildforge.services.client.dbo.Server;
import com.buildforge.services.client.dbo.ServerAuth;
import com.buildforge.services.common.api.APIException;
import com.buildforge.services.common.dbo.ServerDBO;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIClientConnectionException;
import com.ibm.rational.test.lm.spi.bf.common.ServerAgent;
import com.ibm.rational.test.lm.spi.bf.common.TopologyParser;
import com.ibm.rational.test.lm.spi.bf.v71.internal.APIExceptionHandle;
import com.ibm.rational.test.lm.spi.bf.v71.internal.BFAPIClientConnection;
import com.ibm.rational.test.lm.spi.bf.v71.internal.BuildForgeArtifacts;
import com.ibm.rational.test.lm.spi.bf.v71.internal.DiscoveryThread;
import com.ibm.rational.test.lm.spi.bf.v71.internal.DiscoveryUnit;
import com.ibm.rational.test.lm.spi.bf.v71.internal.DiscoveryUnitsMapKey;
import com.ibm.rational.test.lm.spi.bf.v71.internal.StatusPollThread;
import com.ibm.rational.test.lm.spi.bf.v71.internal.StatusPollUnit;
import com.ibm.rational.test.lm.spi.bf.v71.utils.CreateTopology;
import com.ibm.rational.test.lm.spi.common.SPIException;
import com.ibm.rational.test.lm.spi.util.topology.TopologyConstant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class InventoryService {
	
	/**
	 * Shared instance. m_lock belongs to each instance, so the thread-start checks below only
	 * serialize callers that go through the same instance.
	 */
	public static final InventoryService INSTANCE = new InventoryService();
	/**
	 * Guards each isAlive()/start() pair so that two concurrent callers cannot both call start()
	 * on the same thread; a Java thread may be started only once.
	 */
	private Object m_lock = new Object();
	


	/**
	 * Parses the XML into a ServerAgent and looks up an existing agent when an id is given. If
	 * hostname, path, username and password are all non-empty, it either creates a new agent with
	 * a same-named selector or updates the existing one. It then returns fresh topology XML for
	 * that UUID. The lookup runs before validation, so a connection is opened even when the check
	 * then fails. ipAddress and port are not checked and may be null.
	 */
	public String addAsset(String xml, String provider_server_name,
			int provider_server_port) throws SPIException {

		TopologyParser topParser = new TopologyParser();
		ServerAgent serverAgent = topParser.parseToServerAgent(xml);

		String serverUUid=serverAgent.getServerId();
		String hostname = serverAgent.getHostname();
		String ipAddress = serverAgent.getIpAddress();
		String agentDirectory = serverAgent.getPath();
		String username = serverAgent.getUsername();
		String password = serverAgent.getPassword();
		String port = serverAgent.getPort();
		Server server =null;
		// With a null id, or a lookup that yields null, server stays null and the branch below
		// creates a new agent instead of updating one.
		if (serverUUid!=null)
			server=getServerAgentByUuid(serverUUid,provider_server_name,provider_server_port);
		if (hostname != null && hostname.length() > 0
				&& agentDirectory != null && agentDirectory.length() > 0
				&& username != null && username.length() > 0 && password != null
				&& password.length() > 0) {
			if 	(server==null) {
				serverUUid = createServerAgent(provider_server_name,provider_server_port, hostname,
						ipAddress, agentDirectory, username, password, port);
				if (serverUUid!=null) {
					// The selector takes the new agent's name, which is how deleteAsset later
					// finds it again. Its returned UUID is not used here.
					createSelector(provider_server_name,provider_server_port, serverUUid);
				}
			}
			else {			
				serverUUid = updateServerAgent(provider_server_name,provider_server_port,server, hostname,
						ipAddress, agentDirectory, username, password, port);
			}		
			// The helpers return null only when the exception handler returns without throwing; in
			// that case addAsset returns null rather than XML.
			if (serverUUid!=null)				
				return updateAssetByUuid(serverUUid,provider_server_name,provider_server_port);
			else
				return null;
		} else {
			throw new SPIException(
					"Required parameters for adding asset to Build Forge should not be null");
		}
	}
	
	/**
	 * Builds a fresh unit from the id, host and port. These must match the values passed to
	 * startStatusPollByUuid for the same poll.
	 */
	public void cancelStatusPoll(String serverId,String provider_server_name,
			int provider_server_port) throws SPIException {
		StatusPollUnit unit = new StatusPollUnit(serverId,provider_server_name,
				provider_server_port);
		StatusPollThread thread = StatusPollThread.getInstance();
		thread.cancelStatusPollUnit(unit);
	}

	/**
	 * Builds one topology document that covers every agent on the server. Each agent contributes
	 * its availability and its manifest, keyed by "name:uuid".
	 */
	public String updateAllAssets(String provider_server_name,
			int provider_server_port) throws SPIException {

		Manifest agentManifest = null;
		List<Server> servers = null;
		String XMLString = null;
		HashMap<String, ManifestAndServerStatus> assetMapping = new HashMap<String, ManifestAndServerStatus>();
		BFAPIClientConnection systemConn = null;
		try {
			//Returns a list of RLM servers.
			systemConn = BFAPIClientConnection.getConnection(provider_server_name,provider_server_port);
			servers = Server.findAll(
					systemConn.getConnection());

			Iterator<Server> serverIterator = servers.iterator();

			while (serverIterator.hasNext()) {
				Server serverAgent = serverIterator.next();
				String serverName = serverAgent.getName();
				String availability;
				ServerDBO.Error error = serverAgent.getError();

				// Example: PROCESSING and active gives Unknown. PROCESSING and inactive falls
				// through to Unavailable because of the !getActive() test. An active agent with
				// any other error value apart from YES gives Available.
				if ((error == ServerDBO.Error.PROCESSING || error == ServerDBO.Error.TESTING) && serverAgent.getActive()) {
					availability = TopologyConstant.OperationStatus.Unknown.name();
				} else if (error == ServerDBO.Error.YES 
						|| !serverAgent.getActive()) {
					availability = TopologyConstant.OperationStatus.Unavailable.name();
				} else {
					availability = TopologyConstant.OperationStatus.Available.name();
				}
				agentManifest = serverAgent.getManifest();

				// Only a missing manifest triggers a refresh. If the refresh fails with an
				// APIException, an empty Manifest on the same connection stands in, so that one
				// failing agent is still listed and does not abort the whole run. Any other
				// exception goes to the handler.
				if (agentManifest == null) {
					try {
						serverAgent.refreshManifest(30000);
						agentManifest = serverAgent.getManifest();
					} catch (Exception e) {
						if(e instanceof APIException){
							agentManifest = new Manifest(systemConn.getConnection());
						}
						else{
							APIExceptionHandle.handleAPIExceptions(e);
						}
					}
				}

				// Including the UUID keeps two agents that share a name as separate entries. The
				// HashMap gives the output no fixed order.
				String serverInfo = serverName + ":" + serverAgent.getUuid();
				assetMapping.put(serverInfo, new ManifestAndServerStatus(
						agentManifest, availability));

			}


			XMLString = this.manifestToXML(assetMapping);

		} catch (Exception e) {
				// Failures from the connection, findAll or XML building all end here. If the
				// handler returns, XMLString stays null and null is returned.
				APIExceptionHandle.handleAPIExceptions(e);
		}
		finally{
			try{
				// Close errors are swallowed so that they neither replace the result nor hide an
				// exception already being handled.
				if (systemConn != null ) systemConn.close();
			}
			catch(BFAPIClientConnectionException e){
			}
		}

		return XMLString;
	}

	/**
	 * Returns topology XML that holds only agent UUIDs, in the order findAll returns them, with no
	 * manifest or status lookups.
	 */
	public String listAllAssetIds(String provider_server_name,
			int provider_server_port) throws SPIException {

		List<Server> servers = null;
		String XMLString = null;

		BFAPIClientConnection systemConn = null;
		try {

			systemConn = BFAPIClientConnection.getConnection(provider_server_name,provider_server_port);

			servers = Server.findAll(
					systemConn.getConnection());
			Iterator<Server> serverIterator = servers.iterator();
			List<String> serverUuids = new ArrayList<String>();
			while (serverIterator.hasNext()) {
				Server serverAgent = serverIterator.next();
				String serverUuid = serverAgent.getUuid();
				serverUuids.add(serverUuid);
			}
			XMLString = this.serverUuidToXML(serverUuids);
		} catch (Exception e) {
			APIExceptionHandle.handleAPIExceptions(e);
		}
		finally{
			try{
				if (systemConn != null ) systemConn.close();
			}
			catch(BFAPIClientConnectionException e){
			}
		}
		return XMLString;
	}

	/**
	 * Uses the same availability rules as updateAllAssets, but for a single agent. Unlike the bulk
	 * version, a failed manifest refresh is not replaced locally; it reaches the outer handler,
	 * and the whole call yields no XML.
	 */
	public String updateAssetByUuid(String serverUuid,
			String provider_server_name, int provider_server_port)
			throws SPIException {
		HashMap<String, ManifestAndServerStatus> assetMapping = new HashMap<String, ManifestAndServerStatus>();
		String xml = null;
		BFAPIClientConnection systemConn = null;
		try {
			systemConn = BFAPIClientConnection.getConnection(provider_server_name,provider_server_port);

			Server serverAgent = Server.findByUuid(
					systemConn.getConnection(), serverUuid);
			String serverName = serverAgent.getName();
			String availability;
			ServerDBO.Error error = serverAgent.getError();
			if ((error == ServerDBO.Error.PROCESSING || error == ServerDBO.Error.TESTING) && serverAgent.getActive()) {
				availability = TopologyConstant.OperationStatus.Unknown.name();
			} else if (error == ServerDBO.Error.YES 
					|| !serverAgent.getActive()) {
				availability = TopologyConstant.OperationStatus.Unavailable.name();
			} else {
				availability = TopologyConstant.OperationStatus.Available.name();
			}
			Manifest agentManifest = serverAgent.getManifest();
			if (agentManifest == null) {
				serverAgent.refreshManifest(30000);
				agentManifest = serverAgent.getManifest();
			}
			
			// The "name:uuid" key has the same shape as in updateAllAssets, so CreateTopology
			// handles single and bulk results the same way.
			String serverInfo = serverName + ":" + serverUuid;
			assetMapping.put(serverInfo, new ManifestAndServerStatus(agentManifest,
					availability));
			xml = this.manifestToXML(assetMapping);
		} catch (Exception e) {
			APIExceptionHandle.handleAPIExceptions(e);
		}
		finally{
			try{
				if (systemConn != null ) systemConn.close();
			}
			catch(BFAPIClientConnectionException e){
			}
		}
		return xml;
	}


	/**
	 * Delegates creation to BuildForgeArtifacts.createRtlmAgent and returns the UUID it gives. The
	 * method returns null only if the handler returns after a failure.
	 */
	private String createServerAgent(String provider_server_name,int provider_server_port,String hostName, String ipAddress,
			String rlmAgentDirectory, String userName, String password,
			String port) throws SPIException {
		BFAPIClientConnection systemConn = null;
		try{
			systemConn = BFAPIClientConnection.getConnection(provider_server_name,provider_server_port);
			BuildForgeArtifacts bfArtifact = new BuildForgeArtifacts();
			return bfArtifact.createRtlmAgent(systemConn.getConnection(),hostName,ipAddress,
					rlmAgentDirectory, userName,password, port) ;
		}
		catch(Exception e){
			APIExceptionHandle.handleAPIExceptions(e);
		}
		finally{			
			try{
				if (systemConn != null ) systemConn.close();
			}
			catch(BFAPIClientConnectionException e){
			}
		}
		return null;
	}

	/**
	 * Same pattern as createServerAgent, but passes the existing Server so that updateRtlmAgent
	 * changes it in place. The agent's UUID comes back from that call.
	 */
	private String updateServerAgent(String provider_server_name, int provider_server_port,Server serverAgent,String hostName, String ipAddress,
			String agentDirectory, String userName, String password,
			String port) throws SPIException {
		BFAPIClientConnection systemConn = null;
		try{
			systemConn = BFAPIClientConnection.getConnection(provider_server_name,provider_server_port);
			BuildForgeArtifacts bfArtifact = new BuildForgeArtifacts();
			return bfArtifact.updateRtlmAgent(systemConn.getConnection(),serverAgent,hostName, ipAddress,
					agentDirectory, userName,password, port) ;
		}
		catch(Exception e){
			APIExceptionHandle.handleAPIExceptions(e);
		}	
		finally{			
			try{
				if (systemConn != null ) systemConn.close();
			}
			catch(BFAPIClientConnectionException e){
			}
		}
		return null;
	}


	/**
	 * Deletes the agent first, then its auth record and the selector that shares its name. Auth
	 * UUID and name are read from the in-memory Server after delete(). Failures on auth or
	 * selector deletion are swallowed, so the call succeeds once the agent itself is gone. An
	 * unknown UUID does nothing.
	 */
	public void deleteAsset(String hostname, int port,String serverUuid) throws SPIException {
		BFAPIClientConnection systemConn = null;
		try{
		    systemConn = BFAPIClientConnection.getConnection(hostname,port);
			APIClientConnection conn = systemConn.getConnection();
            Server server = Server.findByUuid(conn, serverUuid);
            if(server != null){
               server.delete();
               String authUuid = server.getAuthUuid();
               if(authUuid != null){
                  try{
                     ServerAuth.deleteByUuid(conn, authUuid);
                  }catch(Exception e){
                  }
               }
               // The selector is found by the agent's name because createSelector gives the
               // selector the agent's name.
               String selectorName = server.getName();
               if(selectorName != null){
                  Selector selector = Selector.findByName(conn, selectorName);
                  if(selector != null){
                     try{
                        selector.delete();
                     }catch(Exception e){
                     }
                  }      
               }
               
            }
		}
		catch(Exception e){
			APIExceptionHandle.handleAPIExceptions(e);
		}
		finally{			
			try{
				if (systemConn != null ) systemConn.close();
			}
			catch(BFAPIClientConnectionException e){
			}
		}
	}
	
	/**
	 * Reads the full agent list now, so agents added later are not part of this run. It registers
	 * them under the key (operationId, host, port), makes sure the discovery thread runs, and
	 * returns XML that carries operationId. Callers pass the same three values to
	 * getDiscoveryRunStatus and cancelDiscovery.
	 */
	public String discoveryAll(String hostname,int port) throws SPIException{
		String operationId = generateOperationId();
		List<Server> servers = getAllServerAgents(hostname,port);
		DiscoveryUnitsMapKey key = new DiscoveryUnitsMapKey(operationId,hostname,port);
		DiscoveryUnit unit = new DiscoveryUnit(servers);
		DiscoveryThread thread = DiscoveryThread.getInstance();
		// The unit is registered before the thread can be started, so a thread that starts here
		// already has work waiting.
		thread.addDiscoveryUnit(key, unit);
		synchronized(m_lock){
			if(!thread.isAlive()){
				thread.start();
			}
		}
		return CreateTopology.getInstance().createDiscoveryOperationTopology(operationId);
	}
	
	/**
	 * Same flow as discoveryAll with a one-element list. An unknown UUID throws instead of
	 * registering an empty unit.
	 */
	public String discoveryByUuid(String hostname,int port,String serverUuid) throws SPIException{
		Server server = getServerAgentByUuid(serverUuid, hostname, port);
		if(server != null){
			String operationId = generateOperationId();
			DiscoveryUnitsMapKey key = new DiscoveryUnitsMapKey(operationId,hostname,port);
			List<Server> servers = new ArrayList<Server>(1);
			servers.add(server);
			DiscoveryUnit unit = new DiscoveryUnit(servers);
			DiscoveryThread thread = DiscoveryThread.getInstance();
			thread.addDiscoveryUnit(key, unit);
			synchronized(m_lock){
				if(!thread.isAlive()){
					thread.start();
				}
			}
			return CreateTopology.getInstance().createDiscoveryOperationTopology(operationId);
		}else{
			//can't get server by server uuid
			throw new SPIException("Can't get server agent on Build Forge by its external id:"+serverUuid);
		}
	}
	
	public String getDiscoveryRunStatus(String hostname,int port,String operationId) throws SPIException{
		DiscoveryUnitsMapKey key = new DiscoveryUnitsMapKey(operationId,hostname,port);
		DiscoveryThread thread = DiscoveryThread.getInstance();
		// The status comes from the discovery thread's record for this key, not from Build Forge.
		Integer runState = thread.getDiscoveryUnitStatus(key);
		String[] externalIds = null;
		// run state 5: the discovery was canceled
		if(runState.intValue() == 5){
			// Only in the canceled state are the external ids of agents already discovered
			// gathered; in every other state null is passed on.
			externalIds = thread.getDiscoveredServerExIdsOnCanceled(key);
		}
		return CreateTopology.getInstance().createDiscoveryOperationWithRunState(runState, externalIds);
	}
	
	public void cancelDiscovery(String hostname,int port,String operationId) throws SPIException{
		DiscoveryUnitsMapKey key = new DiscoveryUnitsMapKey(operationId,hostname,port);
		DiscoveryThread thread = DiscoveryThread.getInstance();
		thread.cancelDiscoveryUnit(key);
	}

	/**
	 * Does not check that the UUID exists. It registers the poll, starts the thread if needed, and
	 * echoes the UUID back as XML for a single asset.
	 */
	public String startStatusPollByUuid(String serverUuid,String provider_server_name,
			int provider_port) throws SPIException {
		StatusPollUnit unit = new StatusPollUnit(serverUuid,provider_server_name,
				provider_port);
		StatusPollThread thread = StatusPollThread.getInstance();
		thread.addStatusPollUnit(unit);
		synchronized(m_lock){
			if(!thread.isAlive()){
				thread.start();
			}
		}
		return serverUuidToXML(Arrays.asList(new String[]{serverUuid}));
	}

	/**
	 * Reads the agent's current error state straight from Build Forge on each call, independent of
	 * the poll thread.
	 */
	public String getStatusPollByUuid(String serverUuid,
			String provider_server_name, int provider_server_port)
			throws SPIException {
		Server server = getServerAgentByUuid(serverUuid,provider_server_name,provider_server_port);
		if(server == null)
			throw new SPIException("Can't get server agent on Build Forge by its external id:"+serverUuid);
		ServerDBO.Error err = server.getError();
		return serverStatusToXML(serverUuid,err);
	}
	
	/**
	 * Returns null when Build Forge finds nothing, or when a failure reaches the handler and the
	 * handler returns.
	 */
	private Server getServerAgentByUuid(String uuid,String hostname,int port) throws SPIException{
		Server server = null;
		BFAPIClientConnection systemConn = null;
		try{
			systemConn = BFAPIClientConnection.getConnection(hostname,port);
			server = Server.findByUuid(
					systemConn.getConnection(), uuid);

		}catch(Exception e){
			APIExceptionHandle.handleAPIExceptions(e);
		}
		finally{			
			try{
				if (systemConn != null ) systemConn.close();
			}
			catch(BFAPIClientConnectionException e){
			}
		}
		return server;
	}

	/**
	 * Fetches the agent again on its own connection to learn its name, then opens a second
	 * connection for getRlmSelector. The selector name equals the agent name.
	 */
	private String createSelector(String provider_server_name, int provider_server_port,
			String serverUuid) throws SPIException {
		Selector selector = null;
		BFAPIClientConnection systemConn = null;
		try {
			Server server = getServerAgentByUuid(serverUuid,provider_server_name,provider_server_port);
			String agentName = server.getName();
			String selectorName = agentName;

			BuildForgeArtifacts bfArtifact = new BuildForgeArtifacts();
			systemConn = BFAPIClientConnection.getConnection(provider_server_name,provider_server_port);
			selector = bfArtifact.getRlmSelector(systemConn.getConnection(), 
					selectorName);
		} catch (Exception e) {
			APIExceptionHandle.handleAPIExceptions(e);
		}
		finally{
			try{
				if (systemConn != null ) systemConn.close();
			}
			catch(BFAPIClientConnectionException e){
			}
		}
		return selector.getUuid();
	 
	}




	/**
	 * The map keys are "name:uuid" strings and the values hold manifest and availability;
	 * CreateTopology turns these into the server topology XML.
	 */
	private String manifestToXML(
			HashMap<String, ManifestAndServerStatus> assetMapping) {
		CreateTopology createTop = CreateTopology.getInstance();
		return createTop.createServerTopology(assetMapping);

	}
	private String serverUuidToXML(List<String> serverIds) {
		CreateTopology createTop = CreateTopology.getInstance();
		return createTop.createServerTopology(serverIds);

	}
	
	private String serverStatusToXML(String serverId,ServerDBO.Error err){
		CreateTopology createTop = CreateTopology.getInstance();
		return createTop.createServerStatusTopology(serverId,err); 
	}


	/**
	 * Pairs a manifest with an availability string as the map value for each asset. Because it is
	 * a non-static inner class, each instance also holds a reference to the enclosing
	 * InventoryService.
	 */
	public class ManifestAndServerStatus {
		private Manifest manifest = null;
		private String availability = null;

		public ManifestAndServerStatus(Manifest manifest, String availability) {
			this.manifest = manifest;
			this.availability = availability;
		}

		public Manifest getManifest() {
			return manifest;
		}

		public String getAvailability() {
			return availability;
		}
	}

	/**
	 * Returns the decimal string of a random int in the range [0, scope). A new Random is created
	 * on each call, and ids are not compared with units already registered.
	 */
	private String generateOperationId(){
		int scope = 0x5FFFFFFD;
		Random random = new Random();
		return String.valueOf(random.nextInt(scope));
	}
	
	/**
	 * Starts from an empty list, so if findAll fails and the handler returns, discovery receives
	 * an empty list rather than null.
	 */
	private List<Server> getAllServerAgents(String hostname,int port) throws SPIException{
		List<Server> servers = new ArrayList<Server>();
	      BFAPIClientConnection systemConn = null;
	      try{
	         systemConn = BFAPIClientConnection.getConnection(hostname,port);
	         servers = Server.findAll(systemConn.getConnection());			
	      }catch(Exception e){
	    	  APIExceptionHandle.handleAPIExceptions(e);
	      }
	      finally{			
	         try{
	            if (systemConn != null ){
	               systemConn.close();
	            }
	         }
	         catch(BFAPIClientConnectionException e){
	         }
	      }
	      return servers;
	}
	
	

	
}
