/*
 * Connects a test-management SPI to the Build Forge client API, with projects as job definitions
 * and builds as jobs. It can list or fetch job definitions with their environment parameters, run
 * a job on a chosen server with parameter values, cancel it, and report its status, details and
 * logs. Results come back as XML from CreateTopology. Each public method opens its own connection
 * through BFAPIClientConnection.getConnection, closes it in a finally block, and ignores errors
 * from close. The only shared state is the INSTANCE singleton and the HIDDEN_VAL mask:
 * getIncludedEnvironmentInfo writes the mask in place of hidden values, and setBuildEnvironment
 * recognises it when values come back.
 */
package com.ibm.rational.test.lm.spi.bf.v71;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.client.dbo.Build;
import com.buildforge.services.client.dbo.BuildEnvironment;
import com.buildforge.services.client.dbo.BuildEnvironmentEntry;
import com.buildforge.services.client.dbo.Environment;
import com.buildforge.services.client.dbo.EnvironmentEntry;
import com.buildforge.services.client.dbo.Log;
import com.buildforge.services.client.dbo.Note;
import com.buildforge.services.client.dbo.Project;
import com.buildforge.services.client.dbo.Result;
import com.buildforge.services.client.dbo.Selector;
import com.buildforge.services.client.dbo.SelectorProperty;
import com.buildforge.services.client.dbo.Server;
import com.buildforge.services.client.dbo.ServerAuth;
import com.buildforge.services.client.dbo.Snapshot;
import com.buildforge.services.common.ServiceException;
import com.buildforge.services.common.dbo.BuildDBO;
import com.buildforge.services.common.dbo.EnvironmentEntryDBO;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIClientConnectionException;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIException;
import com.ibm.rational.test.lm.spi.bf.common.TopologyParser;
import com.ibm.rational.test.lm.spi.bf.common.messages.Messages;
import com.ibm.rational.test.lm.spi.bf.v71.internal.APIExceptionHandle;
import com.ibm.rational.test.lm.spi.bf.v71.internal.BFAPIClientConnection;
import com.ibm.rational.test.lm.spi.bf.v71.internal.BuildForgeArtifacts;
import com.ibm.rational.test.lm.spi.bf.v71.utils.CreateTopology;
import com.ibm.rational.test.lm.spi.common.SPIClientConnectionException;
import com.ibm.rational.test.lm.spi.common.SPIException;
import com.ibm.rational.test.lm.spi.common.SPIResourceNotFoundException;

import java.io.IOException;
import java.sql.Timestamp;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AutomationService {

    /**
     * Log type names that getJobLog accepts. A requested type is matched against the constant
     * names with case ignored.
     */
    private enum definedLogTypes
    {
        EXEC,
        ERROR,
        SCRIPT,
        STEP,
        MANIFEST,
        AUTH,
        SET,
        SSL,
        ENV,
        MKDIR,
        RESULT;
        
        /**
         * Walks every constant and stops at the first name that equals logType with case ignored.
         * For example, "step" matches STEP and returns true, while "trace" matches nothing and
         * returns false.
         */
        public static boolean contains(String logType)
        {   
            boolean checkVal = false;
            
            for (definedLogTypes val : values())
            {
                if (val.name().compareToIgnoreCase(logType) == 0)
                {
                    checkVal = true;
                    break;
                }
            }
            
            return checkVal;
        }
    }

    /**
     * Shared instance. The class has no instance fields, so all callers can share it.
     */
    public static final AutomationService INSTANCE = new AutomationService();
    /**
     * Mask shown instead of the value of any environment entry whose action is HIDDEN.
     * setBuildEnvironment treats an incoming value that equals this mask, or starts with it, as a
     * request to keep the stored hidden value.
     */
    private static final String HIDDEN_VAL = "*****";

    /**
     * Polls the job's numeric status until it is 3 (waiting) or 4 (running), then cancels it. Each
     * poll goes through getJobStatusbyJobId, which opens and closes its own connection. States 0,
     * 5 and 7 keep the loop going, and state 6 makes it throw. Every exception, including the
     * SPIExceptions thrown here, is passed to APIExceptionHandle.handleAPIExceptions.
     */
    public void cancelJob(String jobId, String provider_server_name, int provider_server_port) throws SPIException
    {
        BFAPIClientConnection bfConn = null;
        try
        {
            bfConn = BFAPIClientConnection.getConnection(provider_server_name, provider_server_port);

            // The build is fetched before polling starts. getBuildById throws for an unknown id,
            // so a bad id fails before the loop.
            Build job = getBuildById(bfConn, jobId);

            int state = Integer.parseInt(getJobStatusbyJobId(jobId, provider_server_name, provider_server_port));
            // wait until the job is waiting (3) or running (4); a completed job (6) can't be cancelled
            while (state != 3 && state != 4)
            {
                state = Integer.parseInt(getJobStatusbyJobId(jobId, provider_server_name, provider_server_port));
                // The completed check runs only after a refresh inside the loop. A job that is
                // already at 6 enters the loop, is re-read as 6 on the first pass, and throws
                // there.
                if (state == 6)
                    throw new SPIException("Job has finished ,Can't Cancel");
                try
                {
                    // Pauses 1 ms between status polls.
                    Thread.sleep(1);
                }
                catch (InterruptedException IntEx)
                {
                    // Restores the thread's interrupt flag before turning the interruption into an
                    // SPIException.
                    Thread.currentThread().interrupt();
                    throw new SPIException("Interrupted while waiting to cancel the job");
                }
            }
            // Cancels the Build object that was fetched before the loop, not a re-read copy.
            job.cancel();
        }
        catch (Exception e)
        {
            APIExceptionHandle.handleAPIExceptions(e);
        }
        finally
        {
            if (bfConn != null)
            {
                try
                {
                    bfConn.close();
                }
                catch (BFAPIClientConnectionException e)
                {
                    // NO OP
                }
            }
        }
    }

    /**
     * Runs a project on one server and returns the new job's details as XML. The steps are:
     * resolve the project and server by UUID, make sure a selector named after the server exists,
     * find the server's authentication, add any missing parameter names to the project
     * environment, create the build, write the parameter values, and fire the build.
     */
    private String executeJobbyId(String jobDefId, String serverId, HashMap<String, String> parameterNameandValueMap, String provider_server_name,
            int provider_server_port, String userName, String password, String rlmAgentDirectory) throws SPIException
    {
        BFAPIClientConnection bfConn = null;
        try
        {
            bfConn = BFAPIClientConnection.getConnection(provider_server_name, provider_server_port);

            APIClientConnection connection = bfConn.getConnection();

            Project jobDef = Project.findByUuid(connection, jobDefId);
            Server server = Server.findByUuid(connection, serverId);

            // Both lookups happen before either null check, so the order of the two not-found
            // messages depends only on which check comes first.
            if (jobDef == null)
            {
                throw new SPIResourceNotFoundException("The job is not found");
            }
            if (server == null)
            {
                throw new SPIResourceNotFoundException("The machine is not found");
            }

            BuildForgeArtifacts artifacts = new BuildForgeArtifacts();
            String serverName = server.getName();
            // The selector is named exactly after the server, for example server "web01" uses
            // selector "web01".
            String selectorName = serverName;
            Selector selector = null;
            // Any lookup failure is treated the same as no selector, so the else branch then
            // creates one.
            try
            {
                selector = Selector.findByName(connection, selectorName);
            }
            catch (Exception e)
            {
                // NO OP
            }

            if (selector != null)
            {
                Collection<SelectorProperty> collection = selector.getProperties();
                // Only the first property is examined, so the selector is expected to have at
                // least one. For example, if the first property is BF_NAME=web02 for selector
                // "web01", updateRlmSelector is called with "web01". If it is BF_NAME=web01,
                // nothing changes.
                SelectorProperty[] selProperties = collection.toArray(new SelectorProperty[collection.size()]);

                if (!"BF_NAME".equals(selProperties[0].getPropertyName()) || !selectorName.equals(selProperties[0].getPropertyValue()))
                {
                    artifacts.updateRlmSelector(selProperties[0], selectorName);
                }
            }
            else
            {
                selector = artifacts.createRlmSelector(connection, selectorName);
            }

            // Authentication is looked up by the server's auth UUID, and failures are swallowed.
            // If that yields nothing, the lookup falls back to the UUID "ServerAuth_" plus the
            // server name, for example "ServerAuth_web01". If both fail, the method throws.
            String authId = server.getAuthUuid();
            ServerAuth serverAuth = null;
            if (authId != null && authId.length() != 0)
            {
                try
                {
                    serverAuth = ServerAuth.findByUuid(connection, authId);
                }
                catch (Exception ServerAuthEx)
                {
                }
            }
            if (serverAuth == null)
            {
                serverAuth = ServerAuth.findByUuid(connection, "ServerAuth_" + serverName);
            }
            if (serverAuth == null)
            {
                throw new SPIException("Can't get the authentication of the server [" + serverName + "] in Build Forge");
            }

            // Only the parameter names are written here, and no values. setBuildEnvironment later
            // writes values only into entries it can find by name, and this step runs before
            // Build.create.
            updateProjectEnvironment(bfConn, jobDef, parameterNameandValueMap.keySet());

            // The selector picks the target server. The build class comes from the project, and
            // the level is the RLM admin role level.
            Build.Request req = new Build.Request(jobDef);
            req.setSelectorUuid(selector.getUuid());
            req.setBuildClassUuid(jobDef.getBuildClassUuid());
            req.setLevel(BuildForgeArtifacts.getRlmAdminRoleLevel());

            // Values are written into the build environment between creating the build and firing
            // it. fireBuild returns the build that is passed on for reporting.
            Build build = Build.create(req);
            setBuildEnvironment(bfConn, build, jobDef, parameterNameandValueMap);
            build = Build.fireBuild(connection, build.getUuid());

            // getJobDetails opens a second connection of its own to look up the project.
            return getJobDetails(build, provider_server_name, provider_server_port);
        }
        catch (Exception e)
        {
            APIExceptionHandle.handleAPIExceptions(e);
            // Reached only if handleAPIExceptions returns instead of throwing.
            return null;
        }
        finally
        {
            if (bfConn != null)
            {
                try
                {
                    bfConn.close();
                }
                catch (BFAPIClientConnectionException e)
                {
                    // NO OP
                }
            }
        }
    }

    /**
     * Parses the topology XML and runs only the first job definition id on the first server id.
     * Any further ids are ignored, and an empty array would throw here outside any catch. The
     * three trailing arguments are passed as null.
     */
    public String executeJobDef(String xmlBody, String provider_server_name, int provider_server_port) throws SPIException
    {
        TopologyParser topParser = new TopologyParser();
        String[] jobDefIds = topParser.parseToJobDefId(xmlBody);
        String[] serverIds = topParser.parseToServerId(xmlBody);
        HashMap<String, String> params = topParser.parseToJobParams(xmlBody);
        String jobDefId = jobDefIds[0];
        String targetServerId = serverIds[0];

        return executeJobbyId(jobDefId, targetServerId, params, provider_server_name, provider_server_port, null, null, null);
    }

    /**
     * Returns the XML for a single project and its parameters, or null when the UUID matches no
     * project.
     */
    public String getJobDef(String jobDefID, String provider_server_name, int provider_server_port) throws SPIException
    {

        BFAPIClientConnection bfConn = null;
        try
        {
            bfConn = BFAPIClientConnection.getConnection(provider_server_name, provider_server_port);

            HashMap<Project, HashMap<String, String>> projectToParamsMap = new HashMap<Project, HashMap<String, String>>();
            Project[] jobDefs = new Project[1];
            jobDefs[0] = Project.findByUuid(bfConn.getConnection(), jobDefID);

            if (jobDefs[0] == null)
            {
                return null;
            }

            // Keys are parameter names and values are what getIncludedEnvironmentInfo exposes,
            // with hidden values masked.
            HashMap<String, String> parms = listProjectEnvironmentInfo(bfConn, jobDefs[0]);
            projectToParamsMap.put(jobDefs[0], parms);

            return jobDefToXML(projectToParamsMap);
        }
        catch (Exception e)
        {
            APIExceptionHandle.handleAPIExceptions(e);
            return null;
        }
        finally
        {
            if (bfConn != null)
            {
                try
                {
                    bfConn.close();
                }
                catch (BFAPIClientConnectionException e)
                {
                    // NO OP
                }
            }
        }
    }

    /**
     * Looks up the build by UUID and reuses getJobDetails. An unknown id makes getBuildById throw,
     * and that exception goes to handleAPIExceptions.
     */
    public String getJobDetailsByJobId(String jobId, String provider_server_name, int provider_server_port) throws SPIException
    {
        BFAPIClientConnection bfConn = null;
        try
        {
            bfConn = BFAPIClientConnection.getConnection(provider_server_name, provider_server_port);

            Build job = getBuildById(bfConn, jobId);

            return getJobDetails(job, provider_server_name, provider_server_port);
        }
        catch (Exception e)
        {
            APIExceptionHandle.handleAPIExceptions(e);
            return null;
        }
        finally
        {
            if (bfConn != null)
            {
                try
                {
                    bfConn.close();
                }
                catch (BFAPIClientConnectionException e)
                {
                    // NO OP
                }
            }
        }
    }

    /**
     * Builds the result XML for one build together with its project. A null build returns null
     * before any connection is opened. The project is found from the build's target UUID, and
     * getProjectById throws if it is missing.
     */
    public String getJobDetails(Build build, String provider_server_name, int provider_server_port) throws SPIException
    {
        BFAPIClientConnection bfConn = null;
        try
        {
            if (build == null)
            {
                return null;
            }

            bfConn = BFAPIClientConnection.getConnection(provider_server_name, provider_server_port);

            Project jobDef = getProjectById(bfConn, String.valueOf(build.getTargetUuid()));
            // The build and project are wrapped in one-element arrays that createJobResultTopology
            // pairs by index.
            Build[] buildArray = new Build[1];
            buildArray[0] = build;

            Project[] projectArray = new Project[1];
            projectArray[0] = jobDef;

            return jobResultToXML(buildArray, projectArray);
        }
        catch (Exception e)
        {
            APIExceptionHandle.handleAPIExceptions(e);
            return null;
        }
        finally
        {
            if (bfConn != null)
            {
                try
                {
                    bfConn.close();
                }
                catch (BFAPIClientConnectionException e)
                {
                    // NO OP
                }
            }
        }
    }

    /**
     * Produces a plain-text log. It starts with a warning listing unknown log types, then one line
     * per note, then every log line whose type matches a requested type. Unknown types are still
     * looped over but never match. Returns null on IOException or ServiceException.
     */
    public String getJobLog(Build job, String[] logTypes, List<Note> notes)
    {
        StringBuffer badLogTypes = new StringBuffer();
        
        // Check the validity of passed in log types
        for (String logType:logTypes)
        {
            if (!definedLogTypes.contains(logType))
                badLogTypes.append(logType + ", ");
        }

        try
        {
            Iterator<Result> keyItr = job.getResults().iterator();


            StringBuffer buildLogBuf = new StringBuffer();
            if (badLogTypes.length() > 0)
            {
                // Strips the trailing separator. For example, bad types "foo" and "bar" accumulate
                // as "foo, bar, ", and removing the last comma leaves "foo, bar " with its
                // trailing space.
                badLogTypes.deleteCharAt(badLogTypes.lastIndexOf(","));
                buildLogBuf.append("Unable To Display Undefined Log Types: " + badLogTypes.toString() + "\nPlease Verify \"integration_config.xml\"\n");

            }

            for (Note note : notes)
            {
                // Each note's text is formatted through the Messages.NOTE pattern and ends with
                // CRLF.
                String noteText = MessageFormat.format(Messages.NOTE, note.getDataText());
                buildLogBuf.append(noteText + "\r\n");
            }

            while (keyItr.hasNext())
            {
                Result buildResult = keyItr.next();
                List<Log> logs = buildResult.getLogs();
                // Every line from this result is prefixed with its step id.
                int stepId = buildResult.getResultStepId();
                // A result with a null log list contributes nothing.
                if (logs != null)
                for (Log log:logs)
                {
                    // A log line is appended once for each matching entry in logTypes, so listing
                    // the same type twice prints its lines twice.
                    for (String logType:logTypes)
                    {
                        if (logType.equalsIgnoreCase(log.getType()))
                        {
                            // Stamps are in seconds and Timestamp takes milliseconds, so a stamp
                            // of 2 becomes Timestamp(2000). Each line reads step id, line id,
                            // time, type and message, ending with CRLF.
                            buildLogBuf.append(stepId + "  " + log.getLineId() + "  " + new Timestamp(log.getStamp() * 1000L)+ "  " + log.getType() + " " + log.getMessageText() + "\r\n");
                        }
                    }
                }

            }

            // The buffer is empty only when there were no bad types, no notes and no matching
            // lines. A completed build then reports NO_SERVERS, and any other state reports
            // NO_LOG.
            if (buildLogBuf.length() == 0)
            {
                if (job.getState().equals(BuildDBO.State.COMPLETED))
                {
                    buildLogBuf.append(Messages.NO_SERVERS);
                }
                else
                {
                    buildLogBuf.append(Messages.NO_LOG);
                }
            }

            return buildLogBuf.toString();
        }
        catch (IOException e)
        {
            // An IOException is printed and a ServiceException is silently dropped. Both fall
            // through to return null.
            e.printStackTrace();
        }
        catch (ServiceException e)
        {
        }

        return null;
    }

    /**
     * Returns the log as XML from createJobLogTopology, passing the build, its notes and the
     * requested types. Connection, IO, service and API failures are each rethrown as an
     * SPIException with a fixed message, without the original cause.
     */
    public String getJobLogByJobId(String jobId, String provider_server_name, int provider_server_port, String[] logTypes) throws SPIException
    {
        BFAPIClientConnection bfConn = null;

        try
        {
            bfConn = BFAPIClientConnection.getConnection(provider_server_name, provider_server_port);
            Build job = getBuildById(bfConn, jobId);

            if (job == null)
            {
                return null;
            }

            List<Note> notes = new ArrayList<Note>();
            try
            {
                // If fetching notes fails, the empty list stays in place and the log is still
                // produced.
                notes = Note.findByTarget(bfConn.getConnection(), job.getUuid());
            }
            catch (Exception Ex)
            {
                // NO OP
            }

            return jobLogToXML(job, notes, logTypes);

        }
        catch (BFAPIClientConnectionException e)
        {
            throw new SPIException("BuildForge APIClientConnectionException");
        }
        catch (IOException e)
        {
            throw new SPIException("BuildForge IOException");
        }
        catch (ServiceException e)
        {
            throw new SPIException("BuildForge ServiceException");
        }
        catch (BFAPIException e)
        {
            throw new SPIException("BuildForge APIException");
        }
        finally
        {
            if (bfConn != null)
            {
                try
                {
                    bfConn.close();
                }
                catch (BFAPIClientConnectionException e)
                {
                    // NO OP
                }
            }
        }
    }

    /**
     * Maps the build state to the numeric string used by cancelJob. COMPLETED gives 6, RUNNING 4,
     * WAITING 3, LOCKED 7 and PENDING 5, and any other state gives "0". For example, a running
     * build returns "4".
     */
    public String getJobStatusbyJobId(String jobId, String provider_server_name, int provider_server_port) throws SPIException
    {
        BFAPIClientConnection bfConn = null;
        try
        {
            bfConn = BFAPIClientConnection.getConnection(provider_server_name, provider_server_port);

            Build job = getBuildById(bfConn, jobId);

            BuildDBO.State state = job.getState();

            // 0 unknown, 3 waiting, 4 running, 5 pending, 6 completed, 7 locked
            int status = 0;
            if (BuildDBO.State.WAITING.equals(state))
            {
                status = 3;
            }

            if (BuildDBO.State.COMPLETED.equals(state))
            {
                status = 6;
            }
            else if (BuildDBO.State.RUNNING.equals(state))
            {
                status = 4;
            }
            else if (BuildDBO.State.WAITING.equals(state))
            {
                status = 3;
            }
            else if (BuildDBO.State.LOCKED.equals(state))
            {
                status = 7;
            }
            else if (BuildDBO.State.PENDING.equals(state))
            {
                status = 5;
            }

            return String.valueOf(status);

        }
        catch (Exception e)
        {
            APIExceptionHandle.handleAPIExceptions(e);
            return null;
        }
        finally
        {
            if (bfConn != null)
            {
                try
                {
                    bfConn.close();
                }
                catch (BFAPIClientConnectionException e)
                {
                    // NO OP
                }
            }
        }
    }

    /**
     * Returns XML for every project with its parameters, or null when the API returns no list or
     * the list is empty.
     */
    public String listAllJobDefIds(String provider_server_name, int provider_server_port) throws SPIException
    {
        BFAPIClientConnection bfConn = null;
        try
        {
            bfConn = BFAPIClientConnection.getConnection(provider_server_name, provider_server_port);

            List<Project> allJobDefs = Project.findAll(bfConn.getConnection());

            if (allJobDefs == null)
            {
                return null;
            }

            HashMap<Project, HashMap<String, String>> projectToParamsMap = new HashMap<Project, HashMap<String, String>>();

            for(Project jobDef:allJobDefs)
            {
         	     // Any snapshot UUID other than the literal "!Snapshot" is looked up as a
         	     // snapshot, and its name is appended to the project's name. For example, project
         	     // "Deploy" from snapshot "S1" becomes "Deploy_Snapshot_S1". setName is called on
         	     // the fetched object and no update call follows.
         	     if(!jobDef.getSnapshotUuid().equals("!Snapshot"))
         	     {
        		      String snapUuid = jobDef.getSnapshotUuid();
        		      Snapshot projSnap = Snapshot.findByUuid(bfConn.getConnection(), snapUuid);
        		      jobDef.setName(jobDef.getName() + "_Snapshot_" + projSnap.getName());
        	     }
                HashMap<String, String> parms = listProjectEnvironmentInfo(bfConn, jobDef);
                // The map is keyed by Project objects, so it holds one entry per fetched project.
                projectToParamsMap.put(jobDef, parms);
            }

            if (!projectToParamsMap.isEmpty())
            {
                return jobDefToXML(projectToParamsMap);
            }
            return null;
        }
        catch (Exception e)
        {
            APIExceptionHandle.handleAPIExceptions(e);
            return null;
        }
        finally
        {
            if (bfConn != null)
            {
                try
                {
                    bfConn.close();
                }
                catch (BFAPIClientConnectionException e)
                {
                    // NO OP
                }
            }
        }
    }

    /**
     * Returns the build or throws an SPIException. Callers never receive null from this method.
     */
    private Build getBuildById(BFAPIClientConnection conn, String buildId) throws IOException, ServiceException, BFAPIClientConnectionException, SPIException
    {
        Build build = Build.findByUuid(conn.getConnection(), buildId);

        if (build == null)
        {
            throw new SPIException("Build can't be null.");
        }

        return build;
    }

	/**
	 * Same contract as getBuildById, for projects.
	 */
	private Project getProjectById(BFAPIClientConnection conn, String jobDefId) throws IOException, ServiceException, BFAPIClientConnectionException,
            SPIException
    {
        Project job = Project.findByUuid(conn.getConnection(), jobDefId);
        if (job == null)
        {
            throw new SPIException("Job can't be null.");
        }

        return job;
    }

    private String jobDefToXML(HashMap<Project, HashMap<String, String>> projectWithParams)
    {
        // All three XML helpers delegate to the CreateTopology singleton.
        CreateTopology createTop = CreateTopology.getInstance();
        return createTop.createJobDefinitionTopology(projectWithParams);
    }

    private String jobResultToXML(Build[] jobs, Project[] jobDefs)
    {
        CreateTopology createTop = CreateTopology.getInstance();
        return createTop.createJobResultTopology(jobs, jobDefs);
    }

    private String jobLogToXML(Build job, List<Note> notes, String[] logTypes)
    {
        CreateTopology createTop = CreateTopology.getInstance();
        return createTop.createJobLogTopology(job, notes, logTypes);
    }

    /**
     * Returns the parameters of the project's environment, including every environment it
     * includes. The map is empty when the project has no environment.
     */
    private HashMap<String, String> listProjectEnvironmentInfo(BFAPIClientConnection conn, Project project) throws SPIException
    {
        HashMap<String, String> parameterNameandValueMap = new HashMap<String, String>();
        String environmentId = project.getEnvironmentUuid();
        if (environmentId != null)
        {
            parameterNameandValueMap.putAll(getIncludedEnvironmentInfo(environmentId, conn));
        }

        return parameterNameandValueMap;
    }

    /**
     * Get included Environment in the following format: A->B->C->D
     *
     * @param includedEnvId
     * @param connection
     * @return HashMap of included evironment and it's value..
     * @throws SPIException
     */
    private HashMap<String, String> getIncludedEnvironmentInfo(String includedEnvId, BFAPIClientConnection connection) throws SPIException
    {
        try
        {
            // Entries are processed in list order with put and putAll, so a later entry with the
            // same name overwrites an earlier one. For example, if A includes B, B defines X=1 and
            // A then defines X=2, the result is X=2. If A's own X came before the include, B's X=1
            // would win.
            HashMap<String, String> parameterNameandValueMap = new HashMap<String, String>();
            Environment env = Environment.findByUuid(connection.getConnection(), includedEnvId);
            List<EnvironmentEntry> envEntrys = env.getEntries();
            for (EnvironmentEntry entry : envEntrys)
            {
                EnvironmentEntryDBO.Mode m = entry.getMode();
                if (entry.getIncludedEnvUuid() != null)
                {
                    // An included environment is read recursively, and its whole result is merged
                    // at this point in the order.
                    parameterNameandValueMap.putAll(getIncludedEnvironmentInfo(entry.getIncludedEnvUuid(), connection));
                }
                else
                {
                    // Ignore entry value if mode is suppress_display or read_Only
                    if (m.compareTo(EnvironmentEntryDBO.Mode.SUPPRESS_DISPLAY) != 0 && m.compareTo(EnvironmentEntryDBO.Mode.READ_ONLY) != 0)
                    {
                        String name = entry.getParameterName();
                        String value = null;
                        if (entry.getAction().compareTo(EnvironmentEntryDBO.Action.HIDDEN) == 0)
                        {
                            // Hidden values are replaced by the mask, so the real value never
                            // appears in the returned map.
                            value = HIDDEN_VAL;
                        }
                        else
                        {
                            value = entry.getParameterValue();
                        }
                        parameterNameandValueMap.put(name, value);
                    }
                }
            }
            return parameterNameandValueMap;
        }
        catch (BFAPIClientConnectionException e)
        {
            // Each failure type is wrapped in SPIException with its cause kept.
            throw new SPIException(e);
        }
        catch (IOException e)
        {
            throw new SPIException(e);
        }
        catch (ServiceException e)
        {
            throw new SPIException(e);
        }
    }

    /**
     * Returns the UUID of the entry named entryName. It first checks the build environment's own
     * entries, then searches depth-first through included build environments in entry order. The
     * first match wins, and the method returns null when no environment in the chain has the name.
     */
    private String findBuildEnvEntry(BFAPIClientConnection connection, String entryName, String envId) throws BFAPIClientConnectionException, IOException,
            ServiceException
    {
        String entryId = null;
        BuildEnvironment env = BuildEnvironment.findByUuid(connection.getConnection(), envId);
        if (env.getEntry(entryName) == null)
        {
            for (BuildEnvironmentEntry entry : env.getEntries())
            {
                if (entry.getIncludedBuildEnvUuid() != null)
                {
                    entryId = findBuildEnvEntry(connection, entryName, entry.getIncludedBuildEnvUuid());
                    if (entryId != null)
                    {
                        return entryId;
                    }
                }
            }
            return entryId;
        }
        else
        {
            entryId = env.getEntry(entryName).getUuid();
            return entryId;
        }
    }

    /**
     * Same search as findBuildEnvEntry, over project environments instead of build environments.
     */
    private String findEnvEntry(BFAPIClientConnection connection, String entryName, String envId) throws BFAPIClientConnectionException, IOException,
            ServiceException
    {
        String entryId = null;
        Environment env = Environment.findByUuid(connection.getConnection(), envId);
        if (env.getEntry(entryName) == null)
        {
            for (EnvironmentEntry entry : env.getEntries())
            {
                if (entry.getIncludedEnvUuid() != null)
                {
                    entryId = findEnvEntry(connection, entryName, entry.getIncludedEnvUuid());
                    if (entryId != null)
                    {
                        return entryId;
                    }
                }
            }
            return entryId;
        }
        else
        {
            entryId = env.getEntry(entryName).getUuid();
            return entryId;
        }
    }

    /**
     * Makes sure every parameter name exists somewhere in the project's environment chain. A name
     * found nowhere in the chain is added, without a value, to the project's top-level
     * environment. When the project has no environment, a new one is created holding all the
     * names, linked to the project, and saved. An empty name set changes nothing.
     */
    private void updateProjectEnvironment(BFAPIClientConnection conn, Project project, Set<String> paramNames) throws SPIException
    {
        try
        {

            String environmentId = project.getEnvironmentUuid();
            if (environmentId != null)
            {
                for (String paramName : paramNames)
                {
                    String entryId = findEnvEntry(conn, paramName, environmentId);
                    if (entryId == null)
                    {
                        // The environment is re-read for each missing name and updated
                        // immediately, so each new entry is saved with its own update call.
                        Environment env = Environment.findByUuid(conn.getConnection(), project.getEnvironmentUuid());
                        EnvironmentEntry newEntry = new EnvironmentEntry(conn.getConnection(), env);
                        newEntry.setParameterName(paramName);
                        env.addEntry(newEntry);
                        env.update();
                    }
                }
            }
            else
            {
                if (paramNames.size() > 0)
                {
                    Environment env = new Environment(conn.getConnection());
                    env.setLevel(BuildForgeArtifacts.getRlmAdminRoleLevel());
                    // The new environment is named after the project, with "_Snapshot_" and the
                    // snapshot name appended when the project comes from a snapshot, following the
                    // same rule used in listAllJobDefIds.
                    if(project.getSnapshotUuid().equals("!Snapshot"))
                    {
                	     env.setName(project.getName());

                    }else
                    {
                		     String snapUuid = project.getSnapshotUuid();
                		     Snapshot projSnap = Snapshot.findByUuid(conn.getConnection(), snapUuid);
                		     env.setName(project.getName() + "_Snapshot_" + projSnap.getName());
                    }
                    for (String paramName : paramNames)
                    {
                        EnvironmentEntry newEntry = new EnvironmentEntry(conn.getConnection(), env);
                        newEntry.setParameterName(paramName);
                        env.addEntry(newEntry);
                    }
                    // The environment must be created first so that it has a UUID to link to the
                    // project before project.update.
                    env.create();
                    project.setEnvironmentUuid(env.getUuid());
                    project.update();
                }
            }
        }
        catch (BFAPIClientConnectionException e)
        {
            // Connection failures become SPIClientConnectionException carrying only the original's
            // text.
            throw new SPIClientConnectionException(e.toString());
        }
        catch (IOException e)
        {
            throw new SPIException(e);
        }
        catch (ServiceException e)
        {
            throw new SPIException(e);
        }
    }

    /**
     * Writes each parameter value into the build's environment chain. Names with no matching entry
     * are skipped, and nothing happens when the build has no environment. For a hidden entry
     * storing "abc": an incoming "*****" leaves "abc" unchanged, "*****def" stores "abcdef", and
     * "xyz" stores "xyz".
     */
    private void setBuildEnvironment(BFAPIClientConnection conn, Build build, Project project, HashMap<String, String> parameterNameandValueMap)
            throws SPIException
    {
        try
        {
            String environmentId = build.getBuildEnvironmentUuid();
            if (environmentId != null)
            {
                for (String paramName : parameterNameandValueMap.keySet())
                {
                    String paramValue = parameterNameandValueMap.get(paramName);
                    String entryId = findBuildEnvEntry(conn, paramName, environmentId);
                    if (entryId != null)
                    {
                        // The entry is re-read by UUID so its action and current stored value are
                        // available for the hidden checks.
                        BuildEnvironmentEntry entry = BuildEnvironmentEntry.findByUuid(conn.getConnection(), entryId);
                        if (entry.getAction().compareTo(EnvironmentEntryDBO.Action.HIDDEN) == 0)
                        {
                            // this is hidden entry, ignore it only if the value is still "hidden"
                            if (paramValue.equals(HIDDEN_VAL))
                            {
                                continue;
                            }
                            // a value starting with the mask keeps the hidden value and appends the rest
                            if (paramValue.startsWith(HIDDEN_VAL))
                            {
                                // Keeps the stored hidden value and appends whatever follows the
                                // mask in the incoming value.
                                build.updateBuildEnvEntryValue(entryId, entry.getParameterValue() + paramValue.substring(HIDDEN_VAL.length()));
                                continue;
                            }
                        }

                        // Reached for non-hidden entries, and for hidden entries whose new value
                        // does not start with the mask.
                        build.updateBuildEnvEntryValue(entryId, paramValue);
                    }
                }
            }
        }
        catch (BFAPIClientConnectionException e)
        {
            // Same exception mapping as updateProjectEnvironment.
            throw new SPIClientConnectionException(e.toString());
        }
        catch (IOException e)
        {
            throw new SPIException(e);
        }
        catch (ServiceException e)
        {
            throw new SPIException(e);
        }
    }
}
