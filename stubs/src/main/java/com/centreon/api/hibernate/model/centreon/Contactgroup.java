/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class Contactgroup {

	private final int cgId;

	public Contactgroup(final int cgId) {
		this.cgId = cgId;
	}

	public int getCgId() {
		return cgId;
	}
}
