// Stand-in for the Build Forge client API: what an agent on this machine knows and reports about it.
package com.buildforge.services.client.dbo;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

final class ThisMachine {
	private static final long MB = 1024L * 1024L;
	private static List<String> ownNames; // this machine's host name and canonical host name, looked up once

	private ThisMachine() {
	}

	// Whether host[:port] names this machine. Only IP literals are made addresses; no other host's name is looked up.
	static boolean names(String hostAndPort) {
		String host = withoutPort(hostAndPort);
		if (host.equalsIgnoreCase("localhost") || ownNames().stream().anyMatch(host::equalsIgnoreCase)) {
			return true;
		}
		if (host.contains(":") || host.matches("\\d{1,3}(\\.\\d{1,3}){3}")) {
			try {
				InetAddress address = InetAddress.getByName(host);
				return address.isLoopbackAddress() || NetworkInterface.getByInetAddress(address) != null;
			} catch (IOException e) {
				return false;
			}
		}
		return false;
	}

	// This machine's value of a manifest property, or null when it has none.
	static String value(String property) {
		return switch (property) {
			case "CPU_ARCH" -> System.getProperty("os.arch");
			case "NUM_CPU" -> Integer.toString(Runtime.getRuntime().availableProcessors());
			case "MEM_TOTAL" -> ManagementFactory.getOperatingSystemMXBean() instanceof com.sun.management.OperatingSystemMXBean os
					? Long.toString(os.getTotalMemorySize() / MB) : null;
			case "CPU_MANUFACTURER" -> field("/proc/cpuinfo", "vendor_id", ':');
			case "CPU_MODEL" -> field("/proc/cpuinfo", "model name", ':');
			case "CPU_MHZ" -> {
				String mhz = field("/proc/cpuinfo", "cpu MHz", ':');
				yield mhz == null || !mhz.matches("\\d+(\\.\\d*)?") ? null : mhz.replaceFirst("\\..*$", "");
			}
			case "DISK_TOTAL" -> Long.toString(new File("/").getTotalSpace() / MB);
			case "DISK_FREE" -> Long.toString(new File("/").getFreeSpace() / MB);
			case "NET_FQDN" -> ownNames().isEmpty() ? null : ownNames().get(1);
			case "OS_SYSNAME" -> System.getProperty("os.name");
			case "OS_RELEASE" -> field("/etc/os-release", "PRETTY_NAME", '=');
			case "OS_VERSION" -> System.getProperty("os.version");
			case "WIN_SERVICEPACK" -> System.getProperty("os.name", "").startsWith("Windows")
					&& !"unknown".equals(System.getProperty("sun.os.patch.level")) ? System.getProperty("sun.os.patch.level") : null;
			case "NET_IPV" -> address(true) != null ? "4" : "6";
			case "NET_IPV4" -> address(true);
			case "NET_IPV6" -> address(false);
			default -> null;
		};
	}

	private static String withoutPort(String hostAndPort) {
		String host = hostAndPort == null ? "" : hostAndPort.trim();
		if (host.startsWith("[")) {
			int end = host.indexOf(']');
			return end < 0 ? host.substring(1) : host.substring(1, end);
		}
		int colon = host.indexOf(':');
		// one colon separates a port; more make a bare IPv6 literal
		return colon >= 0 && colon == host.lastIndexOf(':') ? host.substring(0, colon) : host;
	}

	private static synchronized List<String> ownNames() {
		if (ownNames == null) {
			try {
				InetAddress local = InetAddress.getLocalHost();
				ownNames = List.of(local.getHostName(), local.getCanonicalHostName());
			} catch (UnknownHostException e) {
				ownNames = List.of();
			}
		}
		return ownNames;
	}

	// the value of "key<separator>value" in a text file (first match, quotes removed), or null
	private static String field(String file, String key, char separator) {
		try {
			for (String line : Files.readAllLines(Paths.get(file))) {
				int at = line.indexOf(separator);
				if (at > 0 && line.substring(0, at).trim().equals(key)) {
					String value = line.substring(at + 1).trim().replaceAll("^\"|\"$", "");
					return value.isEmpty() ? null : value;
				}
			}
		} catch (IOException | RuntimeException e) {
			// not readable here: no value
		}
		return null;
	}

	// an address of this machine of that family, a non-loopback, non-link-local one if there is one
	private static String address(boolean v4) {
		String best = null;
		int bestRank = -1;
		try {
			Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface nif : nifs == null ? List.<NetworkInterface>of() : Collections.list(nifs)) {
				for (InetAddress address : Collections.list(nif.getInetAddresses())) {
					int rank = address.isLoopbackAddress() ? 0 : address.isLinkLocalAddress() ? 1 : 2;
					if ((address instanceof Inet4Address) == v4 && rank > bestRank) {
						best = address.getHostAddress().replaceFirst("%.*$", "");
						bestRank = rank;
					}
				}
			}
		} catch (SocketException e) {
			// no interfaces to list
		}
		return best;
	}
}
