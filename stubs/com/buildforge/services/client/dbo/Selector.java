// Stand-in for the Build Forge client API: a selector, which picks the servers a build may run on.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class Selector implements Serializable {
	String uuid;
	String name;
	final List<SelectorProperty> properties = new ArrayList<>();

	public Selector(APIClientConnection conn) throws IOException {
		Store.open(conn);
		uuid = Store.newUuid();
	}

	public static Selector findByName(APIClientConnection conn, String name) throws IOException, ServiceException {
		Store store = Store.user(conn);
		return store.first(store.selectors, s -> s.name != null && s.name.equals(name));
	}

	public String getUuid() {
		return uuid;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Collection<SelectorProperty> getProperties() {
		return properties;
	}

	public void addProperty(SelectorProperty property) {
		property.selectorUuid = uuid;
		properties.add(property);
	}

	public void create() throws IOException, ServiceException {
		Store store = Store.get();
		store.put(store.selectors, uuid, this, true);
	}

	public void delete() throws IOException, ServiceException {
		Store store = Store.get();
		store.remove(store.selectors, uuid);
	}
}
