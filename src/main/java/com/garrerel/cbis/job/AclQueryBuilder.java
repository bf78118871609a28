/*
 * Builds SQL text for the ACL mail lookup. It covers the access groups tied to a job, either
 * directly or through its job groups, and the contact groups and contacts those access groups
 * grant. It also covers the contacts of given contact groups and id-to-name lookups. Ids are
 * concatenated into the text, and each list builder emits one equality test per id, joined with
 * OR. Result aliases such as id, email and md5login are what ACLMailDBRequest reads, so renaming
 * one breaks the row mapping there; nothing here executes a query.
 */
package com.garrerel.cbis.job;

import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

class AclQueryBuilder {
  private static final Logger logger =  LogManager.getLogger(AclQueryBuilder.class);

  public static String getJobFromJobGroup(long jobGroupId) {
     return "SELECT `generation_id` FROM `mod_bi_generation_jobs_groups_relations` WHERE `jobs_groups_id` = " + jobGroupId;
  }

  public static String getJobGroupFromJob(long jobId) {
      return "SELECT `jobs_groups_id` FROM `mod_bi_generation_jobs_groups_relations` WHERE `generation_id` = " + jobId;
  }

  /**
   * Follows the job's ACL rules to the access groups of those rules; generation_id is also
   * selected, but callers read only acl_group_id.
   */
  static String getAccessGroupFromJob(long jobId) {
       return "SELECT DISTINCT m_b_g_a_r_r.`generation_id`, m_b_a_r_g_r.`acl_group_id` " +
             "FROM mod_bi_generation_acl_rules_relations m_b_g_a_r_r, mod_bi_acl_rules_group_relation m_b_a_r_g_r " +
             "WHERE m_b_a_r_g_r.`acl_rules_id` = m_b_g_a_r_r.`acl_rules_id` AND `generation_id` = " + jobId;
  }

  /**
   * Same result reached through the job's groups: job to job group, job group to its ACL rules,
   * and rules to access groups.
   */
  static String getAccessGroupFromJobGroup(long jobId) {
      return "SELECT DISTINCT m_b_g_j_g_r.`generation_id`, m_b_g_j_g_r.`jobs_groups_id`, " +
            "m_b_a_r_g_r.`acl_group_id` FROM mod_bi_generation_jobs_groups_relations m_b_g_j_g_r, " +
            "mod_bi_jobs_groups_acl_rules_relations m_b_j_g_a_r_r, mod_bi_acl_rules_group_relation m_b_a_r_g_r " +
            "WHERE m_b_a_r_g_r.`acl_rules_id` = m_b_j_g_a_r_r.`acl_rules_id` AND m_b_j_g_a_r_r.`jobs_groups_id` = m_b_g_j_g_r.`jobs_groups_id` AND " +
            "m_b_g_j_g_r.`generation_id` = " + jobId;
  }

  /**
   * Returns null for an empty array, so callers must check for emptiness first, as
   * ACLMailDB.getAclNames does before calling.
   */
  static String getAclNames(Integer[] aclIds) {
       if (aclIds.length <= 0) {
        return null;
    }

    String query = "SELECT `acl_group_name` as name, `acl_group_id` as id " +
            "FROM `acl_groups` WHERE";

    for (int i = 0; i < aclIds.length; i++) {
        Integer ag = aclIds[i];

        // The OR is placed only between terms, never before the first one.
        if (i > 0) {
            query += " OR";
        }

        query += "`acl_group_id` =  '" + ag + "'";
    }

    return query;
  }

  /**
   * Lists other jobs that share at least one job group with the given job, leaving the job itself
   * out.
   */
  static String getBrotherJobFromJob(long jobId) {
    return "Select distinct `generation_id` FROM `mod_bi_generation_jobs_groups_relations` where `jobs_groups_id` " +
        "IN ( SELECT `jobs_groups_id` FROM `mod_bi_generation_jobs_groups_relations` WHERE `generation_id` = " + jobId + " ) and `generation_id` != " + jobId;
  }

  static String getContactGroupName(List<Integer> ids) {
    StringBuilder query = new StringBuilder("SELECT `cg_id` as id, `cg_name` as name " +
                           "FROM contactgroup WHERE ");
    for (int i = 0; i < ids.size(); i++) {
          Integer cg = ids.get(i);
          if (i > 0) {
              query.append(" OR");
          }
          // Each id is written as a quoted string literal compared against the numeric column.
          query.append(" `cg_id` =  '" + cg + "'");
      }
    return query.toString();
  }

  /**
   * The OR chain is wrapped in parentheses; ACLMailDB calls this only after checking that the
   * access-group list is not empty.
   */
  static String getQueryContactGroupInAccessGroup(Integer[] accessGroups) {
      StringBuilder query = new StringBuilder("SELECT DISTINCT `cg_cg_id` as id " +
                                              "FROM `acl_group_contactgroups_relations` " +
                                              "WHERE (");
      for (int i = 0; i < accessGroups.length; i++) {
          Integer ag = accessGroups[i];
          if (i > 0) {
            query.append(" OR");
          }
          query.append(" `acl_group_id` =  '" + ag + "'");
      }
      query.append(" )");
      return query.toString();
  }

  /**
   * Returns contacts attached directly to the access groups. The password comes from each
   * contact's most recent contact_password row, picked by the MAX(creation_date) subquery. The
   * LEFT JOIN keeps contacts with no password row, and for them md5password is null.
   */
  static String getQueryUserInAccessGroup(Integer[] accessGroup) {
      StringBuilder query = new StringBuilder("SELECT DISTINCT c.`contact_id` AS id, " +
                "c.`contact_email` AS email, MD5( c.contact_alias ) AS md5login, " +
                "cp.password AS md5password, c.contact_admin AS contact_admin, " +
                "c.contact_name AS contact_name, c.contact_alias AS contact_alias FROM `contact` c " +
                "JOIN `acl_group_contacts_relations` a_g_c_r ON a_g_c_r.`contact_contact_id` = c.`contact_id` " +
                "LEFT JOIN " +
                "(SELECT creation_date, password, contact_id FROM contact_password cp1 WHERE creation_date = (SELECT MAX(cp2.creation_date) FROM contact_password cp2 " +
                "WHERE cp1.contact_id = cp2.contact_id)) cp " +
                "ON c.`contact_id` = cp.`contact_id` AND a_g_c_r.contact_contact_id = cp.`contact_id` " +

                "WHERE (");


      for (int i = 0; i < accessGroup.length; i++) {
          Integer ag = accessGroup[i];
          if (i > 0) {
            query.append(" OR");
          }
          query.append(" a_g_c_r.`acl_group_id` = " + "'" + ag + "'");
      }

      query.append(" )");
      return query.toString();
  }

  /**
   * Only active contacts (contact_activate = '1') are kept. A contact in two of the listed groups,
   * for example 2 and 5, matches twice, but the GROUP BY on contact id and password collapses
   * those matches into one row.
   */
  static String getUserListInContactGroup(Integer[] contactGroupTab) {
      StringBuilder query = new StringBuilder("SELECT DISTINCT c.`contact_id` as id, " +
                    "(c.`contact_email`) AS email, MD5( c.contact_alias ) AS md5login, " +
                    "cp.password AS md5password, " +
                    "c.contact_admin as contact_admin, " +
                    "c.contact_name AS contact_name, c.contact_alias AS contact_alias FROM  `contact` c " +
                    "JOIN `contactgroup_contact_relation` cr ON cr.`contact_contact_id` = c.`contact_id` " +
                    "LEFT JOIN (SELECT creation_date, password, contact_id " +
                    "FROM contact_password cp1 " +
                    "WHERE creation_date = (SELECT MAX(cp2.creation_date) FROM contact_password cp2 " +
                    "WHERE cp1.contact_id = cp2.contact_id)) cp " +
                    "ON c.`contact_id` = cp.`contact_id` " +
                    "WHERE c.`contact_activate` =  '1' AND (");

      for (int i = 0; i < contactGroupTab.length; i++) {
          Integer cg = contactGroupTab[i];
          if (i > 0) {
            query.append(" OR ");
          }
          query.append(" cr.`contactgroup_cg_id` = " + "'" + cg + "'");
      }

       query.append(" ) GROUP BY c.`contact_id`, cp.password");
       return query.toString();
  }

  /**
   * Each entry is parsed without trimming, so an entry such as " 4" or "" fails to parse, is
   * logged, and leaves its array slot null.
   */
  static String getUserListInContactGroup(String[] contactGroupTab) {
      Integer[] array = new Integer[contactGroupTab.length];
      for (int i = 0; i < contactGroupTab.length; i++) {
           try {
           array[i] = Integer.parseInt(contactGroupTab[i]);
           } catch (NumberFormatException e) {
                logger.debug("Empty contact group");
           }
       }
       return getUserListInContactGroup(array);
  }
}
