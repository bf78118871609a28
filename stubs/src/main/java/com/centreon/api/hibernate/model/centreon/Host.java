/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class Host {

	private final int hostId;
	private final String hostName;
	private final String hostAlias;

	public Host(final int hostId, final String hostName, final String hostAlias) {
		this.hostId = hostId;
		this.hostName = hostName;
		this.hostAlias = hostAlias;
	}

	public int getHostId() {
		return hostId;
	}

	public String getHostName() {
		return hostName;
	}

	public String getHostAlias() {
		return hostAlias;
	}
}
