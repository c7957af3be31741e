/*
 * Turns Build Forge data (server manifests and status, server IDs, projects with parameters,
 * builds and job logs, discovery operations) into deployment topology models and returns each
 * model as an XML string. Each public create...Topology method builds a fresh Topology, fills it
 * with units made by the helper methods, and connects host and hosted units with createHostLink.
 * It then hands the topology to saveTopologyToStream, which writes it into an in-memory buffer
 * that is decoded as UTF-8. The static unit builders hold no state and can be called without the
 * singleton. The only shared field besides the singleton is the string data type constant.
 */
package com.ibm.rational.test.lm.spi.bf.v71.utils;

import com.buildforge.services.client.dbo.Build;
import com.buildforge.services.client.dbo.Manifest;
import com.buildforge.services.client.dbo.Note;
import com.buildforge.services.client.dbo.Project;
import com.buildforge.services.common.dbo.ServerDBO;
import com.ibm.ccl.soa.deploy.core.CoreFactory;
import com.ibm.ccl.soa.deploy.core.DeployCoreRoot;
import com.ibm.ccl.soa.deploy.core.ExtendedAttribute;
import com.ibm.ccl.soa.deploy.core.HostingLink;
import com.ibm.ccl.soa.deploy.core.InstallState;
import com.ibm.ccl.soa.deploy.core.Topology;
import com.ibm.ccl.soa.deploy.core.Unit;
import com.ibm.ccl.soa.deploy.net.IPv6AddressNotationType;
import com.ibm.ccl.soa.deploy.net.IpInterface;
import com.ibm.ccl.soa.deploy.net.IpInterfaceUnit;
import com.ibm.ccl.soa.deploy.net.NetFactory;
import com.ibm.ccl.soa.deploy.operation.ExitStatus;
import com.ibm.ccl.soa.deploy.operation.Operation;
import com.ibm.ccl.soa.deploy.operation.OperationFactory;
import com.ibm.ccl.soa.deploy.operation.OperationUnit;
import com.ibm.ccl.soa.deploy.operation.RunState;
import com.ibm.ccl.soa.deploy.os.OperatingSystem;
import com.ibm.ccl.soa.deploy.os.OperatingSystemUnit;
import com.ibm.ccl.soa.deploy.os.OsFactory;
import com.ibm.ccl.soa.deploy.server.Server;
import com.ibm.ccl.soa.deploy.server.ServerFactory;
import com.ibm.ccl.soa.deploy.server.ServerUnit;
import com.ibm.rational.test.lm.spi.bf.common.DiscoveryMapping;
import com.ibm.rational.test.lm.spi.bf.v71.AutomationService;
import com.ibm.rational.test.lm.spi.bf.v71.InventoryService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.eclipse.emf.common.util.URI;
import org.eclipse.emf.ecore.EClassifier;
import org.eclipse.emf.ecore.EDataType;
import org.eclipse.emf.ecore.resource.Resource;
import org.eclipse.emf.ecore.resource.ResourceSet;
import org.eclipse.emf.ecore.resource.impl.ResourceSetImpl;
import org.eclipse.emf.ecore.xmi.XMLResource;
import org.eclipse.emf.ecore.xml.type.XMLTypePackage;

public class CreateTopology {
	
	/**
	 * XML Schema string type, used by createJobDefUnit both as the type of every job parameter and
	 * as the operation's return type.
	 */
	private static final EDataType STRING_TYPE = XMLTypePackage.eINSTANCE.getString();
	
	/**
	 * Set lazily by getInstance and never reset afterwards.
	 */
	private static CreateTopology INSTANCE = null;
	
	/**
	 * Private, so the only way to obtain an instance is getInstance.
	 */
	private CreateTopology() { }
	
	/**
	 * Checks for null before taking the class lock, then checks again inside it, so a thread that
	 * waited on the lock does not replace the instance another thread has just created.
	 */
	public static CreateTopology getInstance() {
		if (INSTANCE == null)
		{
			synchronized (CreateTopology.class)
			{
				if (INSTANCE == null)
				{
					INSTANCE = new CreateTopology();
				}
			}
		}
		return INSTANCE;
	}
	
	
	/**
	 * Builds a ServerUnit whose hosting capability is one Server filled from manifest properties,
	 * plus three extended attributes for disk sizes and availability. The caller must pass a
	 * non-null manifest. A numeric property that is missing or empty becomes -1; for example,
	 * NUM_CPU "4" gives 4 and "" gives -1. A non-numeric value makes BigInteger or Integer.valueOf
	 * throw NumberFormatException, and nothing here catches it.
	 */
	private ServerUnit createServerUnit(String machineName, String machineId, Manifest manifest, String availability) {
		
			// create Unit of server and put some attributes
			// (machineName & machineId)
			
			ServerUnit serverUnit = ServerFactory.eINSTANCE.createServerUnit();
			serverUnit.setInitInstallState(InstallState.UNKNOWN_LITERAL);
			
			Server server = ServerFactory.eINSTANCE.createServer();
			server.setName(machineName);
			server.setSystemId(machineId);
			// Get CPU ARCHITECTURE from manifest.get("CPU_ARCH")
			String cpuArch = manifest.getPropertyValue("CPU_ARCH");
			server.setCpuArchitecture(cpuArch);
			
			// Get CPU COUNT from manifest.get("NUM_CPU")
			String cpuCount = manifest.getPropertyValue("NUM_CPU");
			// The null-or-empty test comes first because new BigInteger("") would throw.
			if (cpuCount != null && !"".equals(cpuCount))
					server.setCpuCount(new BigInteger(cpuCount));
			else
				server.setCpuCount(new BigInteger("-1"));
			
			// Get MEMORY SIZE from manifest.get("MEM_TOTAL")
			String memorySize = manifest.getPropertyValue("MEM_TOTAL");
			if (memorySize != null && !"".equals(memorySize))
				server.setMemorySize(new BigInteger(memorySize));
			else
				server.setMemorySize(new BigInteger("-1"));
			
			// Get CPU MANUFACTURER from manifest.get("CPU_MANUFACTURER")
			String cpuManufacture = manifest.getPropertyValue("CPU_MANUFACTURER");
			server.setCpuManufacturer(cpuManufacture);
			
			// Get CPU MHZ from manifest.get("CPU_MHZ")
			String cpuSpeed = manifest.getPropertyValue("CPU_MHZ");
			// CPU speed is an int rather than a BigInteger, so a value above Integer.MAX_VALUE
			// throws NumberFormatException.
			if (cpuSpeed != null && !"".equals(cpuSpeed))
					server.setCpuSpeed(Integer.valueOf(cpuSpeed));
			else
				server.setCpuSpeed(-1);

			// Get CPU MODEL from manifest.get("CPU_MODEL")
			String cpuType = manifest.getPropertyValue("CPU_MODEL");
			// The CPU model is not stored raw; DiscoveryMapping translates it into the topology's
			// CPU type value.
			server.setCpuType(DiscoveryMapping.getRTLMCpuTypeForBfType(cpuType));
			
			serverUnit.getHostingOrAnyCapabilities().add(server);
			
			// Disk sizes and operational status as extended attributes
			String diskTotal = manifest.getPropertyValue("DISK_TOTAL");
			// Disk figures are kept as the manifest's strings with no empty check or conversion,
			// so they may be empty or null.
			ExtendedAttribute totalDisk = CoreFactory.eINSTANCE.createExtendedAttribute();
			totalDisk.setName("TotalDiskSize");
			totalDisk.setValue(diskTotal);
			serverUnit.getExtendedAttributes().add(totalDisk);
			
			String diskFree = manifest.getPropertyValue("DISK_FREE");
			ExtendedAttribute freeDisk = CoreFactory.eINSTANCE.createExtendedAttribute();
			freeDisk.setName("FreeDiskSpace");
			freeDisk.setValue(diskFree);
			serverUnit.getExtendedAttributes().add(freeDisk);
			
			// Availability comes from the caller's ManifestAndServerStatus, not from the manifest.
			ExtendedAttribute operationalStatus = CoreFactory.eINSTANCE.createExtendedAttribute();
			operationalStatus.setName("opStatus");
			operationalStatus.setValue(availability);
			serverUnit.getExtendedAttributes().add(operationalStatus);
			return serverUnit;
	}
	
	/**
	 * Copies the OS properties unconverted into one OperatingSystem capability. NET_FQDN feeds
	 * both the hostname and the FQDN.
	 */
	private OperatingSystemUnit createOSUnit(Manifest currentManifest) {
			// Create Unit of Operating System and put some attributes 
			OperatingSystem os = OsFactory.eINSTANCE.createOperatingSystem();
			os.setHostname(currentManifest.getPropertyValue("NET_FQDN"));
			os.setOsDistribution(currentManifest.getPropertyValue("OS_RELEASE"));
			os.setOsServicepack(currentManifest.getPropertyValue("WIN_SERVICEPACK"));
			os.setOsType(currentManifest.getPropertyValue("OS_SYSNAME"));
			os.setOsVersion(currentManifest.getPropertyValue("OS_VERSION"));
			os.setFqdn(currentManifest.getPropertyValue("NET_FQDN"));
			
			OperatingSystemUnit osUnit = OsFactory.eINSTANCE.createOperatingSystemUnit();
			osUnit.setInitInstallState(InstallState.UNKNOWN_LITERAL);
			osUnit.getHostingOrAnyCapabilities().add(os);
			return osUnit;
	}
	
	/**
	 * The link is stored in the host's hosting-link list and points at the hostee. Its name joins
	 * the two unit names; for example, units "s" and "o" give "s_hosting_o".
	 */
	private void createHostLink(Unit host, Unit hostee) {
		HostingLink hostingLink = CoreFactory.eINSTANCE.createHostingLink();
		hostingLink.setHosted(hostee);
		hostingLink.setName(host.getName() + "_hosting_" + hostee.getName());
		host.getHostingLinks().add(hostingLink);
	}
	
	/**
	 * Expects each key to be "name:id". Only a key that splits into exactly two parts sets both
	 * values; "host1:42" gives name host1 and ID 42, while "host1" or a key with extra colons
	 * leaves both null. Entries whose manifest is null add nothing. Each remaining machine adds
	 * three units, with the server hosting the OS and the OS hosting the IP interface. Units
	 * follow HashMap iteration order, which is unspecified.
	 */
	public String createServerTopology(HashMap<String, InventoryService.ManifestAndServerStatus> assetMapping) {
		
		// create Topology and assign a name
		Topology top = CoreFactory.eINSTANCE.createTopology();
		top.setDisplayName("Build Forge Server Topology");
		
		Iterator<String> keyItr = assetMapping.keySet().iterator();
		
		while (keyItr.hasNext()) {
			
			String machineInfo = keyItr.next();
			String machineName=null;
			String machineId=null;
			
			// split drops trailing empty strings, so "host1:" yields one part and falls into the
			// null case.
			String[] uriArray = machineInfo.split(":");
			
			if(uriArray.length == 2) {				
				machineName = uriArray[0];
				machineId = uriArray[1];
				
			}
			
			// get the manifest data to manage the entitlement
			// and to put attributes to the units
			
			Manifest currentManifest = assetMapping.get(machineInfo).getManifest();
			String currentServStatus = assetMapping.get(machineInfo).getAvailability();

			// Create Unit of Server and put some attributes (machineName & machineId)
			if (currentManifest != null) {
				// createServerUnit would fail on a null manifest, which is why this code sits
				// inside the null check.
				ServerUnit server_unit = createServerUnit(machineName, machineId, currentManifest, currentServStatus);
				
				top.getUnits().add(server_unit);
				
				// Add Hosting Server -> Operating System
				OperatingSystemUnit os_unit = createOSUnit(currentManifest);
				top.getUnits().add(os_unit);
				
				// Add Hosting Operating System -> IP Interface or Address
				IpInterfaceUnit ip_unit = createIpInterfaceUnit(currentManifest);
				top.getUnits().add(ip_unit);
				
				// These two links form the chain server, then operating system, then IP interface,
				// for each machine.
				createHostLink(os_unit, ip_unit);
				
				createHostLink(server_unit, os_unit);
			}
			
		}
		
		// UTF-8 is a charset every Java runtime must support, so the null branch is not reached in
		// practice. If saving failed, the buffer may be empty or partial, and that text is still
		// returned.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();		
		saveTopologyToStream(top, baos);
		try {
			return baos.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	
	/**
	 * NET_IPV picks the address property. "4" copies NET_IPV4 into the IPv4 address, and "6"
	 * copies NET_IPV6 and marks colon notation. Any other value, including null, yields an
	 * interface with no address, but the unit is still returned.
	 */
	public static IpInterfaceUnit createIpInterfaceUnit(Manifest manifest) {
		IpInterfaceUnit ipInterfaceUnit = NetFactory.eINSTANCE.createIpInterfaceUnit();
		IpInterface ipInterface = NetFactory.eINSTANCE.createIpInterface();
		// NET_IPV holds the IP version; the address is in NET_IPV4 or NET_IPV6
		String net_version = manifest.getPropertyValue("NET_IPV");

		if ("4".equals(net_version)) {
			ipInterface.setIpV4Address(manifest
					.getPropertyValue("NET_IPV" + net_version));
		} else if ("6".equals(net_version)) {
			// IPv6 addresses use colon notation
			ipInterface.setIpV6Address(manifest
					.getPropertyValue("NET_IPV" + net_version));
			ipInterface
					.setIpv6NotationType(IPv6AddressNotationType.IPV6_COLON_NOTATION_LITERAL);
		}

		ipInterfaceUnit.getHostingOrAnyCapabilities().add(ipInterface);
		return ipInterfaceUnit;
	}
	
	/**
	 * Adds one ServerUnit per ID, every one named "Server unit" and carrying only a system ID,
	 * with no hosting links. Duplicate IDs produce duplicate units, and an empty list yields an
	 * empty topology.
	 */
	public String createServerTopology(List<String> serverIds) {
		// create Topology and
		// assign a name
		Topology top = CoreFactory.eINSTANCE.createTopology();
		top.setDisplayName("Build Forge Server Topology");

		// create Unit of Server
		Iterator<String> iter = serverIds.iterator();
		while(iter.hasNext()) {
			String serverId = iter.next();
			ServerUnit serverUnit = ServerFactory.eINSTANCE.createServerUnit();
			serverUnit.setName("Server unit");
			Server server = ServerFactory.eINSTANCE.createServer();
			server.setSystemId(serverId);
			// Add Hosting Server
			serverUnit.getHostingOrAnyCapabilities().add(server);
			top.getUnits().add(serverUnit);
		}
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		saveTopologyToStream(top, baos);
		try {
			return baos.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	/**
	 * Maps the server error flag to a run-state literal: NO gives running, YES gives stopped, and
	 * any other value gives waiting. err must not be null, because equals is called on it.
	 */
	public String createServerStatusTopology(String serverId, ServerDBO.Error err) {
		// create Topology and
		// assign a name
		Topology top = CoreFactory.eINSTANCE.createTopology();
		top.setDisplayName("Build Forge Server Topology");

		// create Unit of Server
		ServerUnit serverUnit = ServerFactory.eINSTANCE.createServerUnit();
		serverUnit.setName("Server unit");
		Server server = ServerFactory.eINSTANCE.createServer();
		server.setSystemId(serverId);
		ExtendedAttribute runState_EA = CoreFactory.eINSTANCE
				.createExtendedAttribute();
		runState_EA.setName("CurrentRunState");
		if (err.equals(ServerDBO.Error.NO)) {
			runState_EA.setValue(RunState.RUNNING_LITERAL.getLiteral());
		} else if (err.equals(ServerDBO.Error.YES)) {
			runState_EA.setValue(RunState.STOPPED_LITERAL.getLiteral());
		} else {
			runState_EA.setValue(RunState.WAITING_LITERAL.getLiteral());
		}
		serverUnit.getExtendedAttributes().add(runState_EA);
		// Add Hosting Server
		serverUnit.getHostingOrAnyCapabilities().add(server);
		
		top.getUnits().add(serverUnit);
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		saveTopologyToStream(top, baos);
		try {
			return baos.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	
    /**
     * If the topology already belongs to a resource, that whole resource is saved, including
     * anything else it contains. Otherwise the topology is wrapped in a DeployCoreRoot inside a
     * new resource set and resource. The extended-metadata option is passed to save. An
     * IOException is printed and an IllegalArgumentException is dropped; in either case the stream
     * may hold partial or no output, and the caller does not learn of the failure.
     */
    private void saveTopologyToStream(Topology topology, OutputStream os) {
        Resource res = topology.eResource();
        if (res == null) {
            ResourceSet rs = new ResourceSetImpl();
            // The URI only names the resource; output goes to the given stream, not to that URI.
            res = rs.createResource(URI.createURI("resource.extension")); //$NON-NLS-1$
            DeployCoreRoot root =
                    CoreFactory.eINSTANCE.createDeployCoreRoot();
            root.setTopology(topology);
            res.getContents().add(root);
        }
        try {

            HashMap options = new HashMap();
            options.put(XMLResource.OPTION_EXTENDED_META_DATA, Boolean.TRUE);
            res.save(os, options);
        } catch (IOException ex) {
            ex.printStackTrace();
        } catch (IllegalArgumentException e) {
            // ignored
        }
    }

    /**
     * Builds parallel arrays of parameter names and types in the map's key order, with every type
     * set to string, and declares an operation named "Jobs" with them. It then sets the project's
     * name and UUID and each parameter value. For example, {"A":"1","B":"2"} declares A and B as
     * strings and sets them to 1 and 2. An empty map gives an operation with no parameters. The
     * assert only runs when assertions are enabled.
     */
    public static OperationUnit createJobDefUnit(Project project, HashMap<String, String> params){
        EClassifier[] eclassifiers = new EClassifier[params.size()];
        String[] names = new String[params.size()];

        Iterator<String> paramNameItr = params.keySet().iterator();
        int i = 0;
        while(paramNameItr.hasNext()){
            names[i] = paramNameItr.next();
            // The post-increment keeps the names and type arrays filled at the same index.
            eclassifiers[i++] = STRING_TYPE;
        }

        OperationUnit jobDefUnit = OperationFactory.eINSTANCE
                .createOperationUnit("Jobs", eclassifiers, names, STRING_TYPE);
        // now fill in the parameter values
        assert (jobDefUnit != null);
        jobDefUnit.getOperation().setOperationName(project.getName());
        jobDefUnit.getOperation().setOperationId(project.getUuid());
        // Walks names rather than the map again, so values are set in the order the parameters
        // were declared.
        for (String name : names) {

            String value = params.get(name);
            jobDefUnit.getOperation().setParameterValue(name, value);
        }

        return jobDefUnit;
    }

    /**
     * Maps the build result to an exit status: RUNNING gives waiting, both warning results give
     * unknown, FAILED gives failed or canceled, PASSED gives success, and any other result gives
     * unknown. It then adds start time, duration, job ID and a numeric run state as extended
     * attributes.
     */
    public static OperationUnit createJobResultOperationUnit(Build build, Project project){

        OperationUnit jobResultUnit = OperationFactory.eINSTANCE
                .createOperationUnit("Build Forge Jobs",
                        new EClassifier[]{}, new String[]{}, null);
        assert (jobResultUnit != null);

        switch (build.getResult()) {
            case RUNNING:
                jobResultUnit.setExitStatus(ExitStatus.WAITING_LITERAL);
                break;
            case WARNING_FILTER:
            case WARNING_FAILED_STEP:
            {
                jobResultUnit.setExitStatus(ExitStatus.UNKNOWN_LITERAL);
                break;
            }
            case FAILED:
            {
                jobResultUnit.setExitStatus(ExitStatus.FAILED_LITERAL);
                // A cancelled build overrides the failed status that was set just before.
                if (build.getCancellation())
                    jobResultUnit.setExitStatus(ExitStatus.CANCELED_LITERAL);
                break;
            }

            case PASSED:
                jobResultUnit.setExitStatus(ExitStatus.SUCCESS_LITERAL);
                break;

            default :
                jobResultUnit.setExitStatus(ExitStatus.UNKNOWN_LITERAL);
                break;
        }


       // Uses setName here, whereas createJobDefUnit sets the project name through
       // setOperationName.
       Operation jobResultOp = jobResultUnit.getOperation();
       jobResultOp.setName(project.getName());
       jobResultOp.setOperationId(project.getUuid());


       // Both values are multiplied by 1000; for example, a fired value of 5 becomes 5000.
       Long startTime = build.getFired() * 1000L;
       Long duration = build.getDuration() * 1000L;
       String buildId = build.getUuid();
       ExtendedAttribute startTime_EA = CoreFactory.eINSTANCE
                .createExtendedAttribute();
       startTime_EA.setName("StartTime");
       startTime_EA.setValue(startTime);
       // These three attributes go on the operation's parent, while the run state below is added
       // straight to jobResultUnit.
       jobResultOp.getParent().getExtendedAttributes().add(startTime_EA);

       ExtendedAttribute durationTime_EA = CoreFactory.eINSTANCE
                .createExtendedAttribute();
       durationTime_EA.setName("DurationTime");
       durationTime_EA.setValue(duration);
       jobResultOp.getParent().getExtendedAttributes().add(durationTime_EA);

       ExtendedAttribute jobId_EA = CoreFactory.eINSTANCE
                .createExtendedAttribute();
       jobId_EA.setName("JobId");
       jobId_EA.setValue(buildId);
       jobResultOp.getParent().getExtendedAttributes().add(jobId_EA);

       //Adding currentRunState
       ExtendedAttribute runState_EA = CoreFactory.eINSTANCE
               .createExtendedAttribute();
       runState_EA.setName("CurrentRunState");
       // The build state is stored as a number: WAITING 3, RUNNING 1, COMPLETED 2, and PENDING,
       // LOCKED, ARCHIVED or any other state 0.
       switch (build.getState()){
            case WAITING:   runState_EA.setValue(3);
                            break;
            case PENDING:   runState_EA.setValue(0);
                            break;
            case RUNNING:   runState_EA.setValue(1);
                            break;
            case COMPLETED: runState_EA.setValue(2);
                            break;

            case LOCKED: runState_EA.setValue(0);
                         break;
            case ARCHIVED: runState_EA.setValue(0);
                         break;

            default:        runState_EA.setValue(0);
                            break;

       }
       jobResultUnit.getExtendedAttributes().add(runState_EA);

       return jobResultUnit;
    }

    /**
     * A null or empty logTypes falls back to EXEC and ERROR; the reassignment only changes the
     * local parameter. The log text itself comes from AutomationService.INSTANCE.getJobLog with
     * the job, the chosen types and the notes.
     */
    public static OperationUnit createJobLogOperationUnit( Build job, List<Note> notes, String[] logTypes) {
        logTypes = (logTypes != null && logTypes.length > 0) ? logTypes : new String[] {"EXEC", "ERROR"}; 

        OperationUnit jobLogUnit = OperationFactory.eINSTANCE
                .createOperationUnit("Build Forge Job Log",
                        new EClassifier[]{}, new String[]{}, null);
        assert (jobLogUnit != null);

        AutomationService autoService =  AutomationService.INSTANCE;
        jobLogUnit.setOperationLog(autoService.getJobLog(job, logTypes, notes));

        return jobLogUnit;
    }
    
    /**
     * Wraps a single job-log operation unit in a topology and serializes it the same way as the
     * other topology builders.
     */
    public String createJobLogTopology( Build job, List<Note> notes, String[] logtypes){
        Topology top = CoreFactory.eINSTANCE.createTopology();
        top.setDisplayName("Job Definition Topology");

        // create the job log operation unit
        OperationUnit jobLogUnit = createJobLogOperationUnit(job, notes, logtypes);
        top.getUnits().add(jobLogUnit);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        saveTopologyToStream(top, baos);
        try {
            return baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
	}

    /**
     * Adds one job-definition operation unit per project key, using that project's parameter map.
     * A null map for a project makes createJobDefUnit throw when it reads the size.
     */
    public String createJobDefinitionTopology(HashMap<Project, HashMap<String, String>> projectWithParams){

        Topology top = CoreFactory.eINSTANCE.createTopology();
        top.setDisplayName("Job Definition Topology");

        // create operation unit for each project
        Iterator<Project> itr = projectWithParams.keySet().iterator();
        while(itr.hasNext()){
            Project currentJob   = itr.next();
            HashMap<String, String> currentParams = projectWithParams.get(currentJob);
            OperationUnit jobDefUnit = createJobDefUnit(currentJob, currentParams);
            top.getUnits().add(jobDefUnit);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        saveTopologyToStream(top, baos);
        try {
            return baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Pairs builds and projects by position. projects must be at least as long as builds, or an
     * ArrayIndexOutOfBoundsException is thrown; any extra projects are ignored.
     */
    public String createJobResultTopology(Build[] builds, Project[] projects){

        Topology top = CoreFactory.eINSTANCE.createTopology();
        top.setDisplayName("Build Forge Job Result Topology");
        int i =0;

        // create operation unit for each  of the build object ---
        for (Build currentBuild: builds) {
            Project currentProj = projects[i++];
            OperationUnit jobResultUnit = createJobResultOperationUnit(currentBuild, currentProj);
            top.getUnits().add(jobResultUnit);
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        saveTopologyToStream(top, baos);
        try {
            return baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

	/**
	 * Produces a topology with one operation unit that carries only the given operation ID.
	 */
	public String createDiscoveryOperationTopology(String operationId) {

        Topology top = CoreFactory.eINSTANCE.createTopology();
        top.setDisplayName("Build Forge Discovery Operation Topology");
        OperationUnit discoveryOperationUnit = OperationFactory.eINSTANCE
                .createOperationUnit("Build Forge Discovery Operation",
                        new EClassifier[]{}, new String[]{}, null);

        Operation operation = discoveryOperationUnit.getOperation();
        operation.setOperationId(operationId);
        top.getUnits().add(discoveryOperationUnit);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        saveTopologyToStream(top, baos);
        try {
            return baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
	}

	/**
	 * Stores runState unchanged as the operation's CurrentRunState. A non-empty externalIds adds
	 * one ServerUnit with one Server capability per ID, and that unit is hosted by the discovery
	 * operation unit. A null or empty array leaves only the operation unit.
	 */
	public String createDiscoveryOperationWithRunState(
			Integer runState, String[] externalIds) {

        Topology top = CoreFactory.eINSTANCE.createTopology();
        top.setDisplayName("Build Forge Discovery Operation Topology");
        OperationUnit discoveryOperationUnit = OperationFactory.eINSTANCE
                .createOperationUnit("Build Forge Discovery Operation",
                        new EClassifier[]{}, new String[]{}, null);

        ExtendedAttribute runState_EA = CoreFactory.eINSTANCE
                .createExtendedAttribute();
        runState_EA.setName("CurrentRunState");
        runState_EA.setValue(runState);

        discoveryOperationUnit.getExtendedAttributes().add(runState_EA);

        top.getUnits().add(discoveryOperationUnit);

        // Server unit
        if (externalIds != null && externalIds.length > 0) {
        	ServerUnit serverUnit = ServerFactory.eINSTANCE
        	.createServerUnit();
        	serverUnit.setName("Build Forge Discovery Operation Server Unit");

            for (String externalId : externalIds) {
            	Server server = ServerFactory.eINSTANCE
            	.createServer();
            	server.setSystemId(externalId);
            	serverUnit.getHostingOrAnyCapabilities().add(server);  	
            }
        	// All IDs share this single server unit rather than getting one unit each.
        	top.getUnits().add(serverUnit);  
            // Hosting link
            createHostLink(discoveryOperationUnit, serverUnit);
        }
	
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        saveTopologyToStream(top, baos);
        try {
            return baos.toString("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return null;
        }
	}



}
