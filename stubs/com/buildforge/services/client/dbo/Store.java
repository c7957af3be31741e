// Stand-in for the Build Forge client API: the one in-memory Build Forge server behind every connection.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;
import com.buildforge.services.common.dbo.BuildDBO;
import com.buildforge.services.common.dbo.EnvironmentEntryDBO;
import com.buildforge.services.common.dbo.ServerDBO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

public final class Store {
	private static Store instance;

	private final String host;
	private final int port;
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Environment> envs = new LinkedHashMap<>();
	final Map<String, Snapshot> snapshots = new LinkedHashMap<>();
	final Map<String, Project> projects = new LinkedHashMap<>();
	final Map<String, Collector> collectors = new LinkedHashMap<>();
	final Map<String, ServerAuth> auths = new LinkedHashMap<>();
	final Map<String, Server> servers = new LinkedHashMap<>();
	final Map<String, Selector> selectors = new LinkedHashMap<>();
	final Map<String, Build> builds = new LinkedHashMap<>();
	final Map<String, BuildEnvironment> buildEnvs = new LinkedHashMap<>();
	private final Map<String, List<Result>> results = new HashMap<>();
	private final Map<String, List<Note>> notes = new HashMap<>();
	private final Map<String, String> tokens = new HashMap<>();
	// login of each open connection ("" while not logged in); a closed connection has none
	private final Map<APIClientConnection, String> sessions = new WeakHashMap<>();

	// Opens a connection: loads the seed on first use and refuses any host or port but the seed's.
	public static Store connect(APIClientConnection conn, String host, int port) throws IOException {
		Store store;
		synchronized (Store.class) {
			if (instance == null) {
				instance = load();
			}
			store = instance;
		}
		// Only the host and port named in the seed are accepted, with the host compared ignoring
		// case. The Build Forge client API instead reaches whatever server answers at the given
		// address over the network.
		if (host == null || !host.equalsIgnoreCase(store.host) || port != store.port) {
			throw new ConnectException("Connection refused: " + host + ":" + port);
		}
		synchronized (store) {
			store.sessions.put(conn, "");
		}
		return store;
	}

	public synchronized String authUser(APIClientConnection conn, String login, String password) throws IOException, ServiceException {
		check(conn);
		User user = null;
		for (User u : users.values()) {
			if (u.login.equals(login) && u.password.equals(password)) {
				user = u;
				break;
			}
		}
		if (user == null) {
			throw new ServiceException("Wrong login or password for " + login);
		}
		String token = UUID.randomUUID().toString().replace("-", "");
		tokens.put(token, login);
		sessions.put(conn, login);
		return token;
	}

	public synchronized void authToken(APIClientConnection conn, String token) throws IOException, ServiceException {
		check(conn);
		String login = token == null ? null : tokens.get(token);
		if (login == null) {
			throw new ServiceException("Unknown authentication token");
		}
		sessions.put(conn, login);
	}

	public synchronized void setUser(APIClientConnection conn, String userUuid) throws IOException, ServiceException {
		check(conn);
		User user = userUuid == null ? null : users.get(userUuid);
		if (user == null) {
			throw new ServiceException("Unknown user " + userUuid);
		}
		sessions.put(conn, user.login);
	}

	public synchronized void logout(APIClientConnection conn) throws IOException {
		check(conn);
		sessions.put(conn, "");
	}

	public synchronized void close(APIClientConnection conn) {
		sessions.remove(conn);
	}

	public synchronized void check(APIClientConnection conn) throws IOException {
		if (!sessions.containsKey(conn)) {
			throw new IOException("The connection is closed");
		}
	}

	// The server, once some connection has loaded it.
	static Store get() throws IOException {
		synchronized (Store.class) {
			if (instance == null) {
				throw new IOException("Not connected to a Build Forge server");
			}
			return instance;
		}
	}

	// The server behind an open connection.
	static Store open(APIClientConnection conn) throws IOException {
		Store store = get();
		store.check(conn);
		return store;
	}

	// The login of an open, logged-in connection.
	static String login(APIClientConnection conn) throws IOException, ServiceException {
		Store store = get();
		synchronized (store) {
			store.check(conn);
			String login = store.sessions.get(conn);
			if (login.isEmpty()) {
				throw new ServiceException("The connection is not logged in");
			}
			return login;
		}
	}

	// The server behind an open, logged-in connection.
	static Store user(APIClientConnection conn) throws IOException, ServiceException {
		login(conn);
		return get();
	}

	static String newUuid() {
		return UUID.randomUUID().toString();
	}

	static long now() {
		return System.currentTimeMillis() / 1000L;
	}

	@SuppressWarnings("unchecked")
	static <T> T copy(T object) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(object);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return (T) in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Cannot copy " + object, e);
		}
	}

	synchronized <T> T find(Map<String, T> map, String uuid) {
		T object = uuid == null ? null : map.get(uuid);
		return object == null ? null : copy(object);
	}

	synchronized <T> T first(Map<String, T> map, Predicate<T> test) {
		for (T object : map.values()) {
			if (test.test(object)) {
				return copy(object);
			}
		}
		return null;
	}

	synchronized <T> List<T> all(Map<String, T> map) {
		return copy(new ArrayList<>(map.values()));
	}

	// create (the uuid must be new) or update (it must be stored)
	synchronized <T> void put(Map<String, T> map, String uuid, T object, boolean create) throws ServiceException {
		if (map.containsKey(uuid) == create) {
			throw new ServiceException(create ? "Already exists: " + uuid : "No such object: " + uuid);
		}
		map.put(uuid, copy(object));
	}

	synchronized <T> void remove(Map<String, T> map, String uuid) throws ServiceException {
		if (uuid == null || map.remove(uuid) == null) {
			throw new ServiceException("No such object: " + uuid);
		}
	}

	synchronized void updateProperty(SelectorProperty property) throws ServiceException {
		Selector selector = property.selectorUuid == null ? null : selectors.get(property.selectorUuid);
		for (int i = 0; selector != null && i < selector.properties.size(); i++) {
			if (selector.properties.get(i).uuid.equals(property.uuid)) {
				selector.properties.set(i, copy(property));
				return;
			}
		}
		throw new ServiceException("The property " + property.name + " is not part of a stored selector");
	}

	// Records the answer of a server's agent (and the manifest it sent, if any) on the stored server.
	synchronized void serverChecked(String uuid, ServerDBO.Error error, Manifest manifest) {
		Server server = servers.get(uuid);
		if (server != null) {
			server.error = error;
			if (manifest != null) {
				server.manifest = copy(manifest);
			}
		}
	}

	synchronized Build createBuild(Build.Request request) throws ServiceException {
		Project project = projects.get(request.project.uuid);
		if (project == null) {
			throw new ServiceException("No such project: " + request.project.uuid);
		}
		Build build = new Build();
		build.uuid = newUuid();
		build.projectUuid = project.uuid;
		build.selectorUuid = request.selectorUuid;
		String envUuid = project.envUuid != null ? project.envUuid : request.project.envUuid;
		build.buildEnvUuid = envUuid == null ? null : copyEnvironment(envUuid, new HashMap<>());
		builds.put(build.uuid, build);
		return copy(build);
	}

	// Copies an environment (and those it includes) into build environments; done maps env uuid to copy.
	private String copyEnvironment(String envUuid, Map<String, String> done) {
		Environment env = envs.get(envUuid);
		if (env == null || done.containsKey(envUuid)) {
			return env == null ? null : done.get(envUuid);
		}
		BuildEnvironment buildEnv = new BuildEnvironment();
		buildEnv.uuid = newUuid();
		done.put(envUuid, buildEnv.uuid);
		for (EnvironmentEntry entry : env.entries) {
			BuildEnvironmentEntry copy = new BuildEnvironmentEntry();
			copy.uuid = newUuid();
			if (entry.includedEnvUuid != null) {
				copy.includedBuildEnvUuid = copyEnvironment(entry.includedEnvUuid, done);
				if (copy.includedBuildEnvUuid == null) {
					continue;
				}
			} else {
				copy.name = entry.name;
				copy.value = entry.value;
				copy.copiedValue = entry.value;
				copy.action = entry.action;
			}
			buildEnv.entries.add(copy);
		}
		buildEnvs.put(buildEnv.uuid, buildEnv);
		return buildEnv.uuid;
	}

	// The entries of a build environment and of those it includes, its own ones first.
	private List<BuildEnvironmentEntry> entries(String buildEnvUuid) {
		List<BuildEnvironmentEntry> list = new ArrayList<>();
		collect(buildEnvUuid, list, new HashSet<>());
		return list;
	}

	private void collect(String buildEnvUuid, List<BuildEnvironmentEntry> list, Set<String> seen) {
		BuildEnvironment buildEnv = buildEnvUuid == null ? null : buildEnvs.get(buildEnvUuid);
		if (buildEnv == null || !seen.add(buildEnvUuid)) {
			return;
		}
		list.addAll(buildEnv.entries);
		for (BuildEnvironmentEntry entry : buildEnv.entries) {
			collect(entry.includedBuildEnvUuid, list, seen);
		}
	}

	synchronized BuildEnvironmentEntry findBuildEnvEntry(String uuid) {
		for (BuildEnvironment buildEnv : buildEnvs.values()) {
			for (BuildEnvironmentEntry entry : buildEnv.entries) {
				if (entry.uuid.equals(uuid)) {
					return copy(entry);
				}
			}
		}
		return null;
	}

	synchronized void setBuildEnvValue(String buildUuid, String entryUuid, String value) throws ServiceException {
		Build build = builds.get(buildUuid);
		if (build == null || build.state != BuildDBO.State.PENDING) {
			throw new ServiceException("Build " + buildUuid + " is not pending");
		}
		for (BuildEnvironmentEntry entry : entries(build.buildEnvUuid)) {
			if (entry.uuid.equals(entryUuid) && entry.includedBuildEnvUuid == null) {
				entry.value = value;
				return;
			}
		}
		throw new ServiceException("Build " + buildUuid + " has no environment entry " + entryUuid);
	}

	synchronized Build fire(String buildUuid) throws ServiceException {
		Build build = builds.get(buildUuid);
		if (build == null || build.state != BuildDBO.State.PENDING) {
			throw new ServiceException("Build " + buildUuid + " is not pending");
		}
		for (BuildEnvironmentEntry entry : entries(build.buildEnvUuid)) {
			if (entry.action == EnvironmentEntryDBO.Action.MUST_CHANGE && Objects.equals(entry.value, entry.copiedValue)) {
				throw new ServiceException("BuildEnvMustChange");
			}
		}
		build.state = BuildDBO.State.WAITING;
		build.fired = now();
		Thread thread = new Thread(new BuildRunner(this, buildUuid), "Build Forge build " + buildUuid);
		thread.setDaemon(true);
		thread.start();
		return copy(build);
	}

	// The hosts of the servers named by the BF_NAME properties of the build's selector.
	synchronized List<String> hostsFor(String buildUuid) {
		List<String> hosts = new ArrayList<>();
		Selector selector = selectors.get(builds.get(buildUuid).selectorUuid);
		if (selector != null) {
			Set<String> names = new HashSet<>();
			for (SelectorProperty property : selector.properties) {
				if ("BF_NAME".equals(property.name)) {
					names.add(property.value);
				}
			}
			for (Server server : servers.values()) {
				if (names.contains(server.name)) {
					hosts.add(server.host);
				}
			}
		}
		return hosts;
	}

	// Sets a waiting build running and gives its steps; null when it is no longer waiting.
	synchronized List<Project.Step> start(String buildUuid) {
		Build build = builds.get(buildUuid);
		Project project = projects.get(build.projectUuid);
		if (build.state != BuildDBO.State.WAITING || project == null) {
			return null;
		}
		build.state = BuildDBO.State.RUNNING;
		return new ArrayList<>(project.steps);
	}

	// The values of a build's environment, own entries before included ones.
	synchronized Map<String, String> values(String buildUuid) {
		Map<String, String> values = new HashMap<>();
		for (BuildEnvironmentEntry entry : entries(builds.get(buildUuid).buildEnvUuid)) {
			if (entry.name != null) {
				values.putIfAbsent(entry.name, entry.value);
			}
		}
		return values;
	}

	synchronized boolean running(String buildUuid) {
		return builds.get(buildUuid).state == BuildDBO.State.RUNNING;
	}

	// Adds a step result, or (result null) a log line to the last one; false once the build stopped running.
	synchronized boolean addResult(String buildUuid, Result result, Log line) {
		if (!running(buildUuid)) {
			return false;
		}
		List<Result> list = results.computeIfAbsent(buildUuid, k -> new ArrayList<>());
		if (result != null) {
			list.add(result);
		} else {
			list.get(list.size() - 1).logs.add(line);
		}
		return true;
	}

	// Ends a waiting or running build.
	synchronized Build finish(String buildUuid, BuildDBO.Result result, String canceledBy) throws ServiceException {
		Build build = builds.get(buildUuid);
		if (build == null || (build.state != BuildDBO.State.WAITING && build.state != BuildDBO.State.RUNNING)) {
			throw new ServiceException("Build " + buildUuid + " is neither waiting nor running");
		}
		build.state = BuildDBO.State.COMPLETED;
		build.result = result;
		build.duration = Math.max(0L, now() - build.fired);
		if (canceledBy != null) {
			build.cancellation = true;
			Note note = new Note();
			note.text = "Build canceled by " + canceledBy;
			notes.computeIfAbsent(buildUuid, k -> new ArrayList<>()).add(note);
		}
		return copy(build);
	}

	synchronized List<Result> results(String buildUuid) {
		return copy(new ArrayList<>(results.getOrDefault(buildUuid, List.of())));
	}

	synchronized List<Note> notes(String targetUuid) {
		return copy(new ArrayList<>(notes.getOrDefault(targetUuid, List.of())));
	}

	private static Store load() throws IOException {
		// The server's users, projects, agents and other objects all come from the XML file that
		// the buildforge.seed system property names, not from a running Build Forge server.
		String path = System.getProperty("buildforge.seed");
		if (path == null || path.isEmpty()) {
			throw new IOException("The system property buildforge.seed names no seed file");
		}
		try {
			SAXBuilder builder = new SAXBuilder();
			builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return new Store(builder.build(new File(path)).getRootElement());
		} catch (JDOMException | RuntimeException e) {
			throw new IOException("Cannot read the seed " + path + ": " + e.getMessage(), e);
		}
	}

	private Store(Element root) throws IOException {
		host = need(root, "host");
		port = Integer.parseInt(need(root, "port"));
		for (Element e : children(root, "user")) {
			User user = new User();
			user.uuid = need(e, "uuid");
			user.login = need(e, "login");
			user.password = need(e, "password");
			users.put(user.uuid, user);
		}
		for (Element e : children(root, "environment")) {
			Environment env = new Environment();
			env.uuid = need(e, "uuid");
			env.name = need(e, "name");
			for (Element child : children(e, null)) {
				EnvironmentEntry entry = new EnvironmentEntry();
				entry.uuid = newUuid();
				if (child.getName().equals("include")) {
					entry.value = null;
					entry.includedEnvUuid = need(child, "environment");
				} else {
					entry.name = need(child, "name");
					entry.value = need(child, "value");
					entry.action = EnvironmentEntryDBO.Action.valueOf(child.getAttributeValue("action", "SET"));
					entry.mode = EnvironmentEntryDBO.Mode.valueOf(child.getAttributeValue("mode", "DEFAULT"));
				}
				env.entries.add(entry);
			}
			envs.put(env.uuid, env);
		}
		for (Element e : children(root, "snapshot")) {
			Snapshot snapshot = new Snapshot();
			snapshot.uuid = need(e, "uuid");
			snapshot.name = need(e, "name");
			snapshots.put(snapshot.uuid, snapshot);
		}
		for (Element e : children(root, "project")) {
			Project project = new Project();
			project.uuid = need(e, "uuid");
			project.name = need(e, "name");
			project.envUuid = e.getAttributeValue("environment");
			project.snapshotUuid = e.getAttributeValue("snapshot");
			project.buildClassUuid = e.getAttributeValue("buildclass");
			for (Element step : children(e, "step")) {
				project.steps.add(new Project.Step(need(step, "name"), need(step, "command"), Integer.parseInt(need(step, "seconds"))));
			}
			projects.put(project.uuid, project);
		}
		for (Element e : children(root, "collector")) {
			Collector collector = new Collector();
			collector.uuid = need(e, "uuid");
			collector.name = need(e, "name");
			for (Element property : children(e, "property")) {
				collector.properties.add(need(property, "name"));
			}
			collectors.put(collector.uuid, collector);
		}
		for (Element e : children(root, "auth")) {
			ServerAuth auth = new ServerAuth();
			auth.uuid = need(e, "uuid");
			auth.name = need(e, "name");
			auth.login = need(e, "login");
			auth.password = need(e, "password");
			auths.put(auth.uuid, auth);
		}
		for (Element e : children(root, "server")) {
			Server server = new Server();
			server.uuid = need(e, "uuid");
			server.name = need(e, "name");
			server.host = need(e, "host");
			server.path = e.getAttributeValue("path");
			server.authUuid = e.getAttributeValue("auth");
			server.collectorUuid = e.getAttributeValue("collector");
			server.active = Boolean.parseBoolean(e.getAttributeValue("active", "true"));
			server.error = ServerDBO.Error.valueOf(e.getAttributeValue("error", "TESTING"));
			servers.put(server.uuid, server);
		}
	}

	// child elements of that name, or all of them for null
	private static List<Element> children(Element parent, String name) {
		List<Element> list = new ArrayList<>();
		for (Object child : name == null ? parent.getChildren() : parent.getChildren(name)) {
			list.add((Element) child);
		}
		return list;
	}

	private static String need(Element e, String attribute) throws IOException {
		String value = e.getAttributeValue(attribute);
		if (value == null) {
			throw new IOException("The seed's <" + e.getName() + "> lacks the attribute " + attribute);
		}
		return value;
	}
}
