/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreonstorage;

public class CentreonAclId {

	private final int hostId;
	private final int serviceId;
	private final int groupId;

	public CentreonAclId(final int hostId, final int serviceId, final int groupId) {
		this.hostId = hostId;
		this.serviceId = serviceId;
		this.groupId = groupId;
	}

	public int getHostId() {
		return hostId;
	}

	public int getServiceId() {
		return serviceId;
	}

	public int getGroupId() {
		return groupId;
	}
}
