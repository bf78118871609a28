/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class Contact {

	private final int contactId;
	private final String contactName;
	private final String contactAlias;
	private final String contactAdmin;

	public Contact(final int contactId, final String contactName, final String contactAlias,
			final String contactAdmin) {
		this.contactId = contactId;
		this.contactName = contactName;
		this.contactAlias = contactAlias;
		this.contactAdmin = contactAdmin;
	}

	public int getContactId() {
		return contactId;
	}

	public String getContactName() {
		return contactName;
	}

	public String getContactAlias() {
		return contactAlias;
	}

	public String getContactAdmin() {
		return contactAdmin;
	}
}
