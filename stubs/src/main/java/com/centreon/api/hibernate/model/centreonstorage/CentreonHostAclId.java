/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreonstorage;

public class CentreonHostAclId {

	private final int hostId;
	private final int groupId;

	public CentreonHostAclId(final int hostId, final int groupId) {
		this.hostId = hostId;
		this.groupId = groupId;
	}

	public int getHostId() {
		return hostId;
	}

	public int getGroupId() {
		return groupId;
	}
}
