/*
 * Runs SQL text supplied by callers on a pooled database connection and turns the rows into
 * contacts, integer id lists or id-to-name maps. Each method borrows a connection under the same
 * pool key, reads every row, and gives the connection back in a finally block, so it is returned
 * even when the query throws. Exceptions are logged and not rethrown: the caller gets the rows
 * read before the failure, or an empty collection. The column names read here must match the
 * aliases written by the query builders.
 */
package com.garrerel.cbis.job;

import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.job.mail.MailContact;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class ACLMailDBRequest {

    private final ConnectionPool connectionPool;

    private static final Logger logger = LogManager.getLogger(ACLMailDBRequest.class);

    public ACLMailDBRequest(ConnectionPool connectionPool) {
        this.connectionPool = connectionPool;
    }

    /**
     * Keyed by the "id" column, so a contact returned on several rows keeps only the values of its
     * last row; the query must alias id, email, md5login, md5password, contact_admin, contact_name
     * and contact_alias.
     */
    public Map<Long, MailContact> dbLoadContact(String query) {
        HashMap< Long, MailContact> dbContact = new HashMap<Long, MailContact>();
        // Obtained before the try, so the finally block only recycles a connection that was
        // actually handed out.
        Connection conn = connectionPool.getCentreonConnection("centreon-db-server");
        try {
            try (Statement st = conn.createStatement();
                 ResultSet res = st.executeQuery(query)) {
                while (res.next()) {
                    dbContact.put(res.getLong("id"),
                            new MailContact(res.getLong("id"),
                                    res.getString("email"),
                                    res.getString("md5login"),
                                    res.getString("md5password"),
                                    res.getBoolean("contact_admin"),
                                    res.getString("contact_name"),
                                    res.getString("contact_alias")));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            connectionPool.recycleCentreonConnection(conn, "centreon-db-server");
        }
        return dbContact;
    }

    /**
     * Unlike loadIdAndName, this reads the raw columns cg_id and cg_name, so the query must select
     * them under those names; the capacity of 5 is only a sizing hint.
     */
    public Map<Integer, String> getContactGroupsForContact(String query) {
        Connection conn = connectionPool.getCentreonConnection("centreon-db-server");
        Map<Integer, String> results = new HashMap<Integer, String>(5);
        try (Statement st = conn.createStatement()) {
            try (ResultSet res = st.executeQuery(query)) {
                while (res.next()) {
                    results.put(res.getInt("cg_id"), res.getString("cg_name"));
                }
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            connectionPool.recycleCentreonConnection(conn, "centreon-db-server");
        }
        return results;
    }

    /**
     * Expects columns aliased id and name, as produced by getAclNames and getContactGroupName; a
     * repeated id keeps the last name read.
     */
    public Map<Integer, String> loadIdAndName(String query) {
        HashMap<Integer, String> resHashMap = new HashMap<Integer, String>();
        Connection conn = connectionPool.getCentreonConnection("centreon-db-server");
        try (Statement st = conn.createStatement(); ResultSet res = st.executeQuery(query)) {
            while (res.next()) {
                resHashMap.put(res.getInt("id"), res.getString("name"));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);

        } finally {
            connectionPool.recycleCentreonConnection(conn, "centreon-db-server");
        }
        return resHashMap;
    }

    /**
     * The field argument names the integer column to read, for example "acl_group_id" or "id";
     * unlike the map methods, duplicates stay in the list in row order, and SQL NULL reads as 0
     * through getInt.
     */
    public List<Integer> loadIdsFromDb(String query, String field) {
        LinkedList<Integer> list = new LinkedList<Integer>();
        Connection conn = connectionPool.getCentreonConnection("centreon-db-server");
        try {
            try (Statement st = conn.createStatement(); ResultSet res = st.executeQuery(query)) {
                while (res.next()) {
                    list.add(res.getInt(field));
                }
                res.close();
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        } finally {
            connectionPool.recycleCentreonConnection(conn, "centreon-db-server");
        }
        return list;
    }
}
