/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class AclGroups {

	private final int aclGroupId;
	private final String aclGroupName;
	private final String aclGroupAlias;

	public AclGroups(final int aclGroupId, final String aclGroupName, final String aclGroupAlias) {
		this.aclGroupId = aclGroupId;
		this.aclGroupName = aclGroupName;
		this.aclGroupAlias = aclGroupAlias;
	}

	public int getAclGroupId() {
		return aclGroupId;
	}

	public String getAclGroupName() {
		return aclGroupName;
	}

	public String getAclGroupAlias() {
		return aclGroupAlias;
	}
}
