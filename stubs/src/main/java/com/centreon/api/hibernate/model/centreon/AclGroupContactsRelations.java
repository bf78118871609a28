/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class AclGroupContactsRelations {

	private final int contactId;
	private final int aclGroupId;

	public AclGroupContactsRelations(final int contactId, final int aclGroupId) {
		this.contactId = contactId;
		this.aclGroupId = aclGroupId;
	}

	public int getContactId() {
		return contactId;
	}

	public int getAclGroupId() {
		return aclGroupId;
	}
}
