/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.ContactgroupContactRelation;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonContactGroupContactRelationDao extends JdbcDao {

	public CentreonContactGroupContactRelationDao() {
		super("centreon");
	}

	public List<ContactgroupContactRelation> getList() {
		return query("SELECT contact_contact_id, contactgroup_cg_id FROM contactgroup_contact_relation",
				rs -> new ContactgroupContactRelation(rs.getInt(1), rs.getInt(2)));
	}
}
