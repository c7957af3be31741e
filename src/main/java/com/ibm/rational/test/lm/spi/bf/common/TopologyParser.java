package com.ibm.rational.test.lm.spi.bf.common;

import com.ibm.rational.test.lm.spi.common.SPIException;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.filter.ElementFilter;
import org.jdom.input.SAXBuilder;

/**
 * Reads the topologies the lab manager sends: the same documents CreateTopology writes.
 */
public class TopologyParser {

	private static final Namespace XSI = Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance");

	/** The operation ids of the operation units (job definitions). */
	public String[] parseToJobDefId(String xml) throws SPIException {
		return values(elements(parse(xml), "operation"), "operationId");
	}

	/** The system ids of the servers. */
	public String[] parseToServerId(String xml) throws SPIException {
		return values(elements(parse(xml), "capabilities"), "systemId");
	}

	/** The parameter names of the operations with their values. */
	public HashMap<String, String> parseToJobParams(String xml) throws SPIException {
		HashMap<String, String> params = new HashMap<String, String>();
		for (Element parameter : elements(parse(xml), "parameters")) {
			params.put(parameter.getAttributeValue("name"), parameter.getAttributeValue("value"));
		}
		return params;
	}

	/**
	 * The agent of the server unit: its system id (none for a new agent), the operating system's
	 * hostname, the IPv4 address, and the agent's path, username, password and port given as
	 * extended attributes of the server unit.
	 */
	public ServerAgent parseToServerAgent(String xml) throws SPIException {
		Document doc = parse(xml);
		HashMap<String, String> attributes = new HashMap<String, String>();
		String serverId = null;
		for (Element unit : elements(doc, "units")) {
			String type = unit.getAttributeValue("type", XSI);
			if (type != null && type.endsWith(":ServerUnit")) {
				List<Element> extendedAttributes = unit.getChildren("extendedAttributes");
				for (Element attribute : extendedAttributes) {
					attributes.put(attribute.getAttributeValue("name"), attribute.getAttributeValue("value"));
				}
				String[] serverIds = values(unit.getChildren("capabilities"), "systemId");
				serverId = serverIds.length > 0 ? serverIds[0] : serverId;
			}
		}
		List<Element> capabilities = elements(doc, "capabilities");
		String[] hostnames = values(capabilities, "hostname");
		String[] ipAddresses = values(capabilities, "ipV4Address");
		return new ServerAgent(serverId, hostnames.length > 0 ? hostnames[0] : null,
				ipAddresses.length > 0 ? ipAddresses[0] : null, attributes.get("AgentPath"),
				attributes.get("UserName"), attributes.get("Password"), attributes.get("Port"));
	}

	private Document parse(String xml) throws SPIException {
		SAXBuilder xmlIn = new SAXBuilder();
		// Do not resolve external entities or DTDs
		xmlIn.setFeature("http://xml.org/sax/features/external-general-entities", false);
		xmlIn.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		xmlIn.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		try {
			return xmlIn.build(new StringReader(xml));
		} catch (Exception e) {
			throw new SPIException("The topology can't be read: " + e.getMessage());
		}
	}

	private List<Element> elements(Document doc, String name) {
		List<Element> elements = new ArrayList<Element>();
		Iterator<?> itr = doc.getDescendants(new ElementFilter(name));
		while (itr.hasNext()) {
			elements.add((Element) itr.next());
		}
		return elements;
	}

	private String[] values(List<Element> elements, String attribute) {
		List<String> values = new ArrayList<String>();
		for (Element element : elements) {
			if (element.getAttributeValue(attribute) != null) {
				values.add(element.getAttributeValue(attribute));
			}
		}
		return values.toArray(new String[values.size()]);
	}
}
