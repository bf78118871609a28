/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.AclGroupContactsRelations;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonAclGroupContactsRelationDao extends JdbcDao {

	public CentreonAclGroupContactsRelationDao() {
		super("centreon");
	}

	public List<AclGroupContactsRelations> getList() {
		return query("SELECT contact_contact_id, acl_group_id FROM acl_group_contacts_relations",
				rs -> new AclGroupContactsRelations(rs.getInt(1), rs.getInt(2)));
	}
}
