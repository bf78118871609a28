/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.centreon;

import com.centreon.api.hibernate.dao.utils.JdbcDao;
import com.centreon.api.hibernate.model.centreon.Contact;

import java.util.List;

import org.springframework.stereotype.Repository;

@Repository
public class CentreonContactDao extends JdbcDao {

	public CentreonContactDao() {
		super("centreon");
	}

	/**
	 * @param activatedOnly true keeps only the contacts whose contact_activate is 1
	 */
	public List<Contact> getContactList(final boolean activatedOnly) {
		return query("SELECT contact_id, contact_name, contact_alias, contact_admin FROM contact"
				+ (activatedOnly ? " WHERE contact_activate = '1'" : ""),
				rs -> new Contact(rs.getInt(1), rs.getString(2), rs.getString(3), rs.getString(4)));
	}
}
