/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.HostCategories;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonHostCategoriesDao extends JdbcDao {

	public CentreonHostCategoriesDao() {
		super("centreon");
	}

	public List<HostCategories> getList() {
		return query("SELECT hc_id, hc_name, hc_alias FROM hostcategories", rs -> {
			final HostCategories hc = new HostCategories();
			hc.setHcId(rs.getInt(1));
			hc.setHcName(rs.getString(2));
			hc.setHcAlias(rs.getString(3));
			return hc;
		});
	}
}
