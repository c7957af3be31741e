/*
 * Opens BuildForge API connections in one of two modes: as a user who authenticates with login and
 * password, or as the system account through an HMAC challenge-response, which can then be
 * switched to a named user's UUID. Each instance holds one APIClientConnection and a reference
 * count. connect() opens the connection or reuses it, and each connect must be matched by a
 * close(), which only tears the connection down when the count returns to zero. Static state
 * guarded by the class lock caches auth tokens per host:port:user key, each with its own use
 * count. It also pools up to MAX_CONNECTION live system connections per server.
 */
package com.ibm.rational.test.lm.spi.bf.v71.internal;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.client.dbo.User;
import com.buildforge.services.common.ServiceException;
import com.buildforge.services.common.api.APIException;
import com.buildforge.services.common.api.APIRequest;
import com.buildforge.services.common.text.Hex;
import com.buildforge.services.common.text.StringConverter;
import com.buildforge.services.common.text.TextUtils;
import com.ibm.rational.test.lm.spi.ITracer;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIAuthenticationException;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIClientConnectionException;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIException;
import com.ibm.rational.test.lm.spi.bf.v71.BFRestSPIImpl;

import java.io.IOException;
import java.security.Key;
import java.util.HashMap;
import java.util.Stack;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class BFAPIClientConnection {

    /**
     * The shared underlying connection for nested connect calls; it is null whenever the count is
     * zero or a connect attempt failed.
     */
    private APIClientConnection conn = null;
    private String hostname = null;
    private int port = 0;
    private String server = null;
    /**
     * A non-null value selects system mode in both connect() and close().
     */
    private String hostSystemPassword = null;
    private String domain = null;
    private String user = null;
    /**
     * Filled by the first user lookup in connectAsSystem and reused after that; setCurrentUser
     * clears it.
     */
    private String userUUID = null;
    private String password = null;
    /**
     * Counts connect calls not yet matched by close; the connection is released only when it drops
     * back to 0.
     */
    private int connectionCount = 0;
    /**
     * The key into authorizations, built as hostname:port:user, for example "build:3966:admin".
     */
    String authKey = null;
    

    /**
     * The highest number of system connections kept per server; a connection released when the
     * pool already holds this many is closed instead.
     */
    static int MAX_CONNECTION = 5;
    /**
     * A cached token plus the number of open user-mode instances using it; it starts at 1 because
     * only the instance that just authenticated creates it.
     */
    private static class AuthInfo {
    	public String token;
    	public int authCount;
    	
		public AuthInfo(String token) {
			super();
			this.token = token;
			this.authCount = 1;
		}
    	
    }
    
    /**
     * Every read and write happens under the class lock, through the static synchronized methods
     * or the explicit synchronized block in connectAsUser.
     */
    private static HashMap<String, AuthInfo> authorizations = new HashMap<String, AuthInfo>();
    
    /**
     * Keyed by the "hostname:port" server string; a Stack makes the most recently released
     * connection the first one reused.
     */
    private static HashMap <String, Stack<APIClientConnection> > serversToApiConnections = new HashMap<String, Stack<APIClientConnection>>();
    
    private static final String HASH_ALG = "HMacMD5";
    
    /**
     * Returns null when there is no pool, the pool is empty, or the popped connection fails its
     * ping (a null reply, IOException or ServiceException). A failed connection is discarded
     * rather than pushed back, and no second entry is tried, so the caller then builds a new
     * connection.
     */
    private static synchronized APIClientConnection getCachedSystemConnection(String server) {
    	Stack <APIClientConnection> pool = serversToApiConnections.get(server);
    	if (pool == null) 
    		return null;
    	if (pool.empty())
    		return null;
		//We pop a connection from the pool and test its timeliness.
		String test = "test";
		APIClientConnection conn = pool.pop();
		try {
			if (conn.ping(test) == null) {
				conn = null;
			}
		} catch (IOException e) {
			conn = null;
		} catch (ServiceException e) {
			conn = null;
		}
		return conn;
    }

    
    /**
     * Called when a system-mode instance's count reaches zero or its user switch fails. A
     * connection whose check() throws is traced and returned from here without being pooled or
     * closed.
     */
    private static synchronized void releaseSystemConnection(String server, APIClientConnection connection) {
    	//release the connection and dont pool it if any failure is detected
    	try {
			connection.check();
		} catch (Exception e) {
			BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.INFO, "releaseSystemConnection",
					"BuildForge APIClientConnection was dropped, exception:" + e.toString());
			return;
		}
    	
    	Stack <APIClientConnection> pool = serversToApiConnections.get(server);
    	if (pool == null){
    		pool = new Stack<APIClientConnection>();
    		serversToApiConnections.put(server, pool);
    	}

		// With MAX_CONNECTION at 5, the sixth connection released while five are pooled is closed.
		if(pool.size() < MAX_CONNECTION)
			pool.push(connection);
		else
			try {
				connection.close();
			} catch (IOException e) {
				BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "releaseSystemConnection",
						"BuildForge APIClientConnection fail to close, exception: " + e.toString());			}
	}
    
    /**
     * A hit increments authCount, so every successful lookup must later be balanced by ungetAuth,
     * which close() does.
     */
    private static synchronized String getAuthToken(String authKey) {
    	AuthInfo ai = authorizations.get(authKey);
    	if (ai == null) return null;
    	ai.authCount ++;
    	return ai.token;
    }
    
    /**
     * Replaces any existing entry for the key, with its count reset to 1.
     */
    private static synchronized void registerAuth(String authKey, String token) {
    	//this method should only be called after we have done authentication against it
    	AuthInfo ai = new AuthInfo(token);
    	authorizations.put(authKey, ai);
    }
    
    /**
     * A missing key is ignored, which covers a token already evicted after the server refused it.
     * When the count reaches 0 the entry is removed, so the next connectAsUser authenticates with
     * the credentials again.
     */
    private static synchronized void ungetAuth(String authKey) {
    	AuthInfo ai = authorizations.get(authKey);
    	if (ai == null) return;
    	ai.authCount --;
    	if (ai.authCount == 0) { //release it
    		authorizations.remove(authKey);
    	}
    }
    
    private static String getAuthKey(String hostname, int port, String user) {
    	StringBuilder sb = new StringBuilder(hostname);
    	sb.append(':');
    	sb.append(Integer.toString(port));
    	sb.append(':');
    	sb.append(user);
    	return sb.toString();
    }
    
   /**
    * User mode: hostSystemPassword stays null, so connect() goes to connectAsUser and close() logs
    * out.
    */
   public BFAPIClientConnection(String hostname, int port, String domain, String user, String password) {
       this.hostname = hostname;
       this.hostSystemPassword = null;
       this.port = port;
       this.server = hostname + ':' + port;
       this.domain = domain;
       this.user = user;
       this.userUUID = null;
       this.password = password;
       this.authKey = getAuthKey(hostname, port, user);
   }

   /**
    * System mode: no user is set here; setCurrentUser may set one before connect so that the
    * system connection is switched to it.
    */
   public BFAPIClientConnection(String hostname, int port, String domain, String hostSystemPassword) {
       this.hostname = hostname;
       this.hostSystemPassword = hostSystemPassword;
       this.port = port;
       this.server = hostname + ':' + port;
       this.domain = domain;
       this.user = null;
       this.userUUID = null;
       this.password = null;
       this.authKey = getAuthKey(hostname, port, user);
   }

   /**
    * Synchronized so that concurrent connect and close calls on one instance do not interleave
    * their count updates.
    */
   public synchronized APIClientConnection connect() throws BFAPIException {
      return (hostSystemPassword != null) ? connectAsSystem() : connectAsUser();
   }
   
   public APIClientConnection connectAsUser() throws BFAPIClientConnectionException, BFAPIAuthenticationException {

      // Nested connect: the same connection is returned, and the extra use must be matched by one
      // more close().
      if (conn != null) {
         assert connectionCount > 0;
         ++connectionCount;
         return conn;
      }
      
      try {
         conn = new APIClientConnection(hostname, port);
      } catch (Exception e) {
    	  connectionCount = 0;
    	  BFAPIClientConnectionException bfce = new BFAPIClientConnectionException("cannot construct APIClientConnection");
    	  bfce.initCause(e);
    	  
    	  BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "connectAsUser",
    			  "cannot construct APIClientConnection, exception:"+e.toString());
    	  throw bfce;
      }
      try {
          // A cached token is reused, which raises its share count; with no cached token, the
          // credentials are sent and the new token is registered with a count of 1.
          String token = getAuthToken(this.authKey);
          if (token == null)
          {
        	  token = conn.authUser(this.user, this.password, this.domain);
        	  registerAuth(this.authKey, token);
          }
          else
          {
        	  try {
        		  // When the server rejects the cached token, its entry is removed under the class
        		  // lock so the next attempt logs in with the password. The exception is then
        		  // rethrown to the ServiceException handler below.
        		  conn.authToken(token);
        	  } catch (ServiceException e) {
        		  synchronized (BFAPIClientConnection.class) {
        			  authorizations.remove(this.authKey); //the server refuses the token: evict it
        		  }
        		  throw e;
        	  }
          }
      } catch (IOException e) {
    	  // On failure the half-open connection is closed and conn is cleared, so the next connect
    	  // starts fresh; connectionCount is left unchanged.
    	  try {conn.close();} 
		  catch (IOException e1) { }
    	  conn = null;
    	  BFAPIClientConnectionException bfce = new BFAPIClientConnectionException("cannot authenticate APIClientConnection");
    	  bfce.initCause(e);
    	  
    	  BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "connectAsUser",
    			  "cannot authenticate APIClientConnection, exception:"+e.toString());
    	  
    	  throw bfce;
      } catch (ServiceException e) {
    	  try 
    	  {
    		  conn.close();
    	  } 
    	  catch (IOException e1) { }
    	  conn = null;
    	  // A ServiceException, including a refused cached token, is reported as an authentication
    	  // failure rather than a connection failure.
    	  BFAPIAuthenticationException bfae = new BFAPIAuthenticationException("cannot authenticate APIClientConnection");
    	  bfae.initCause(e);
    	  
    	  BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "connectAsUser",
    			  "cannot authenticate APIClientConnection, exception:"+e.toString());
    	  throw bfae;
      }
      // Incremented only after authentication succeeds, so a failed connect needs no close().
      ++connectionCount;
      return conn;
  }

   /**
    * Sets the user for which the connection will be built
    * Allows to start cloaking by having the System account otherwise the server might as logged user
    * As the cloaking does not work when user/pwd based authentication, changing the setCurrentUser 
    * will fail (assert) since we'll keep the User/pwd until the close
    * @param user the login name of the user we want to connect as
    */
   public void setCurrentUser(String user) {
	   //If the user parameter is Null, there is nothing to do, just return as the connection, if any, will
	   //keep as user the same user already applied either through the constructor or the previous setCurrentUser
	   if (user == null)
		   return;
	   // The user can only change while disconnected; an open connection keeps the identity it was
	   // built with until it is fully closed.
	   assert (this.conn == null);
	   this.user = user;
	   // Clearing the UUID makes the next connectAsSystem look up the new login.
	   this.userUUID = null;
   }
   
   public APIClientConnection connectAsSystem() throws BFAPIException {
      //if we have a opened connection we will just return this one
      if (conn != null) {
         assert connectionCount > 0;
         ++connectionCount;
         return conn;
      }

      //try to get a precached Connection if anyone
      conn = getCachedSystemConnection(server);
      if (conn == null)
      {
		  try {
	         conn = new APIClientConnection(hostname, port);
	      } catch (Exception e) {
	    	  connectionCount = 0;
	    	  BFAPIClientConnectionException bfce = new BFAPIClientConnectionException("cannot construct APIClientConnection");
	    	  bfce.initCause(e);
	    	  
	    	  BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "connectAsSystem",
    				"cannot construct APIClientConnection, exception:"+e.toString());	
	    	  throw bfce;
	      }
	      try {
	    	  BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.INFO, "connectAsSystem",
    				">>>Connecting as SYSTEM");
	    	  // Catch order sets the error type: APIException becomes BFAPIException with its own
	    	  // message or a default, IOException becomes a connection error, and any other
	    	  // exception, including the key or algorithm errors, becomes an authentication error.
	    	  doSystemLogin(conn, this.hostSystemPassword);
	      } catch (APIException e) {
	    	  String msg = "the build forge API version is not matched";
	    	  msg = e.getMessage() == null ? msg : e.getMessage();
	    	  
	    	  try {conn.close();} 
			  catch (IOException e1) { }
	    	  conn = null;
	    	  BFAPIException bfce = new BFAPIException(msg); 
	    	  bfce.initCause(e); 	
    		  throw bfce;
	      } catch (IOException e) {
			  try {conn.close();} 
			  catch (IOException e1) { }
	    	  conn = null;
	    	  BFAPIClientConnectionException bfce = new BFAPIClientConnectionException("cannot create System connection APIClientConnection");
	    	  bfce.initCause(e);
	    	  
	    	  BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "connectAsSystem",
	    			  "cannot create System connection APIClientConnection , exception:"+e.toString());
	    	  
	    	  throw bfce;
	      } catch (Exception e) {
	    	  try 
	    	  {
	    		  conn.close();
	    	  } 
	    	  catch (IOException e1) { }
	    	  conn = null;
	    	  BFAPIAuthenticationException bfae = new BFAPIAuthenticationException("cannot authenticate APIClientConnection");
	    	  bfae.initCause(e);
	    	  throw bfae;
	      }
      }
      
      //so we are with a connection now as system, we finish
      //the job by assigning the connection to the user we are using
      if(this.user != null)
	      {
	    	  if(this.userUUID == null){ //we look for the userUUID and cache it
	    		  User foundUser = null;
	    		  try
	    		  {
		    		  // The lookup runs at most once per user, because the UUID is cached on the
		    		  // instance.
		    		  foundUser = User.findByLogin(conn, this.user);
	    		  }
	    		  catch(Exception ex)
	    		  {
    		  		// The connection is handed back to the pool rather than closed;
    		  		// releaseSystemConnection keeps it only if check() still passes.
    		  		releaseSystemConnection(server, conn);//we release the connection since it can be dead
    		  		conn = null;
    		  		BFAPIClientConnectionException bfce = new BFAPIClientConnectionException("cannot find user for APIClientConnection");
    		  		bfce.initCause(ex);
    		  		BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "connectAsSystem",
    		  				"cannot find user for APIClientConnection: "+user+","+"excepion:"+ex.toString());	  
    		  		throw bfce;
	    		  }
	    		  this.userUUID = foundUser.getUuid();
	    	  }
	    	  try {
			   	  // This switches the system connection to act as the looked-up user.
			   	  conn.setUserUuid(this.userUUID, null);
			} catch (Exception ex) {
				releaseSystemConnection(server, conn);
				conn = null;
				BFAPIClientConnectionException bfce = new BFAPIClientConnectionException("cannot set user for APIClientConnection");
				bfce.initCause(ex);
				BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "connectAsSystem",
						"cannot set user for APIClientConnection: "+user+","+"excepion:"+ex.toString());
				throw bfce;
			}	  
	      }	      
      
      // Incremented only on success; every failure path above clears conn without counting it.
      ++connectionCount;
      return conn;
  }

   /**
    * Returns the current connection without changing the count, so it is valid only between
    * connect and the matching close.
    */
   public APIClientConnection getConnection() throws BFAPIClientConnectionException {
      if (conn == null) {
    	  BFAPIClientConnectionException bfce = new BFAPIClientConnectionException("getConnection called without connect");
    	  BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "getConnection",
  				"getConnection called without connect");
    	  throw bfce;
      }
      return conn;
  }

  /**
   * Each call undoes one connect. A call when the count is already 0 throws rather than letting
   * the count go negative.
   */
  public synchronized void close() throws BFAPIClientConnectionException {

	  if (connectionCount<= 0) {
		  BFAPIClientConnectionException bfce = new BFAPIClientConnectionException("APIClientConnection.close() called when not connected");
		  BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "close",
	  				"APIClientConnection.close() called when not connected");
		  throw bfce;
      }
      --connectionCount;
      if (connectionCount != 0) 
    	  return;
      // System connections are returned to the pool without logout, so they can be reused while
      // still logged in as system.
      if (hostSystemPassword != null) {
    	  releaseSystemConnection(server, conn);
    	  conn = null;
    	  return;
      }
         
      // Logout and close are both attempted even when logout fails. If both fail, the close error
      // replaces the logout error, and ungetAuth still runs before anything is thrown.
      BFAPIClientConnectionException jce = null;
      try {
          conn.logout();
      } catch (Exception e) {
          jce = new BFAPIClientConnectionException("APIClientConnection.logout error");
          jce.initCause(e);	          
          BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "close",
	  				"APIClientConnection.logout error, exception:"+e.toString());
      }
      try {
          conn.close();
      } catch (Exception e) {
          jce = new BFAPIClientConnectionException("APIClientConnection.close error");
          jce.initCause(e);
          BFRestSPIImpl.getTracer().trace(ITracer.TraceLevel.ERROR, "close",
	  				"APIClientConnection.close error, exception:"+e.toString());
      }
      conn = null;
      ungetAuth(authKey);
      if (jce != null) {
         throw jce;
      }
  }

  
  /**
   * Two calls with the same request code carry out the exchange. The first sends the seed and must
   * get a non-empty "challenge" back. The second sends the HMAC-MD5 of the decoded challenge,
   * keyed with the UTF-8 bytes of salt followed by the password.
   */
  private void doSystemLogin(APIClientConnection conn, String password) throws IOException, ServiceException,
	java.security.NoSuchAlgorithmException,
	java.security.InvalidKeyException {
		StringConverter sc = StringConverter.get();
		final String seed = "SEED_PLACEHOLDER";
		final String salt = "SALT_PLACEHOLDER";
		conn.request(-2147483632);
		conn.writeEntry("seed", seed);
		APIRequest resp = conn.call();
		String challenge = resp.getString("challenge");
		if (TextUtils.isEmpty(challenge))
			throw APIException.missing("challenge");
		// The challenge is a hex string; for example "0aff" decodes to the two bytes 0x0a and 0xff
		// before it is hashed.
		byte[] msgBytes = Hex.hexToBytes(sc.toLatin1(challenge));
		String secret = salt + password;
		byte[] keyBytes = sc.toUtf8Bytes(secret);
		Key key = new SecretKeySpec(keyBytes, 0, keyBytes.length, HASH_ALG);
		Mac mac = Mac.getInstance(HASH_ALG);
		mac.init(key);
		byte[] hash = mac.doFinal(msgBytes);
		// HMAC-MD5 yields 16 bytes, so the response sent back is 32 hex characters.
		String res = sc.fromLatin1(Hex.bytesToHex(hash));
		conn.request(-2147483632);
		conn.writeEntry("response", res);
		// The reply to this second call is not read; the method returns normally unless the call
		// itself throws.
		conn.call();
	}
  
  	
  /**
   * Connects once before returning the instance, so the caller must make one matching close().
   */
  public static BFAPIClientConnection getConnection(String provider_server_name, int provider_server_port) throws IOException, ServiceException, BFAPIException{
	  BFAPIClientConnection connection =  ConnectionController.getSystemConnection(provider_server_name, provider_server_port);
	  connection.connect();
	  return connection;
  }
  
}
