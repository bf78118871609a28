/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class ContactgroupContactRelation {

	private final int contactId;
	private final int contactgroupId;

	public ContactgroupContactRelation(final int contactId, final int contactgroupId) {
		this.contactId = contactId;
		this.contactgroupId = contactgroupId;
	}

	public int getContactId() {
		return contactId;
	}

	public int getContactgroupId() {
		return contactgroupId;
	}
}
