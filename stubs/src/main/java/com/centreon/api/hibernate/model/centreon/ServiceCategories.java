/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.model.centreon;

public class ServiceCategories {

	private final int scId;
	private final String scName;
	private final String scDescription;

	public ServiceCategories(final int scId, final String scName, final String scDescription) {
		this.scId = scId;
		this.scName = scName;
		this.scDescription = scDescription;
	}

	public int getScId() {
		return scId;
	}

	public String getScName() {
		return scName;
	}

	public String getScDescription() {
		return scDescription;
	}
}
