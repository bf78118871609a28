/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class Hostgroup {

	private final int hgId;
	private final String hgName;
	private final String hgAlias;

	public Hostgroup(final int hgId, final String hgName, final String hgAlias) {
		this.hgId = hgId;
		this.hgName = hgName;
		this.hgAlias = hgAlias;
	}

	public int getHgId() {
		return hgId;
	}

	public String getHgName() {
		return hgName;
	}

	public String getHgAlias() {
		return hgAlias;
	}
}
