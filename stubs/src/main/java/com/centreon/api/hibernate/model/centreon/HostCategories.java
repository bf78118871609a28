/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class HostCategories {

	private int hcId;
	private String hcName;
	private String hcAlias;

	public int getHcId() {
		return hcId;
	}

	public void setHcId(final int hcId) {
		this.hcId = hcId;
	}

	public String getHcName() {
		return hcName;
	}

	public void setHcName(final String hcName) {
		this.hcName = hcName;
	}

	public String getHcAlias() {
		return hcAlias;
	}

	public void setHcAlias(final String hcAlias) {
		this.hcAlias = hcAlias;
	}
}
