// Stand-in for the Build Forge client API: one property (name and value) of a selector.
package com.buildforge.services.client.dbo;

import com.buildforge.services.client.api.APIClientConnection;
import com.buildforge.services.common.ServiceException;

import java.io.IOException;
import java.io.Serializable;

public class SelectorProperty implements Serializable {
	String uuid;
	String selectorUuid;
	String name;
	String value;

	public SelectorProperty(APIClientConnection conn) throws IOException {
		Store.open(conn);
		uuid = Store.newUuid();
	}

	public String getPropertyName() {
		return name;
	}

	public void setPropertyName(String name) {
		this.name = name;
	}

	public String getPropertyValue() {
		return value;
	}

	public void setPropertyValue(String value) {
		this.value = value;
	}

	// writes this property back into its stored selector
	public void update() throws IOException, ServiceException {
		Store.get().updateProperty(this);
	}
}
