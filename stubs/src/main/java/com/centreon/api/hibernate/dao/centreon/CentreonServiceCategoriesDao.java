/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.ServiceCategories;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonServiceCategoriesDao extends JdbcDao {

	public CentreonServiceCategoriesDao() {
		super("centreon");
	}

	public List<ServiceCategories> getList() {
		return query("SELECT sc_id, sc_name, sc_description FROM service_categories",
				rs -> new ServiceCategories(rs.getInt(1), rs.getString(2), rs.getString(3)));
	}
}
