package com.ibm.rational.test.lm.spi.bf.common;

/**
 * Maps what Build Forge discovers on an agent to the lab manager's terms.
 */
public class DiscoveryMapping {

	/** Build Forge CPU model text (as it starts or contains it) and the lab manager's CPU type. */
	private static final String[][] CPU_TYPES = {
		{ "Xeon", "Intel Xeon" },
		{ "Pentium", "Intel Pentium" },
		{ "Core(TM)", "Intel Core" },
		{ "Itanium", "Intel Itanium" },
		{ "Opteron", "AMD Opteron" },
		{ "EPYC", "AMD EPYC" },
		{ "Athlon", "AMD Athlon" },
		{ "POWER", "PowerPC" },
		{ "SPARC", "SPARC" },
	};

	/** The lab manager's CPU type for a Build Forge CPU model; an unknown model passes unchanged. */
	public static String getRTLMCpuTypeForBfType(String bfCpuModel) {
		if (bfCpuModel != null) {
			for (String[] cpuType : CPU_TYPES) {
				if (bfCpuModel.contains(cpuType[0])) {
					return cpuType[1];
				}
			}
		}
		return bfCpuModel;
	}
}
