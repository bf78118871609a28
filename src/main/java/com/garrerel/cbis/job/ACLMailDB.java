package com.garrerel.cbis.job;

import com.garrerel.cbis.job.mail.MailContact;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * This class is responsible for fetching all contacts that are
 * allowed to receive the mail of a job.
 *
 * Contacts come from the contact groups selected in the publication rule.
 * A contact is kept if it is an admin, or if it is granted by the access groups
 * of the ACL rules linked to the job or to its job groups (directly or through
 * a contact group), and if its e-mail address is valid.
 */

public class ACLMailDB {

    /**
     * Set once at construction; every query in load() and loadAclRulesAccessGroup() is scoped to
     * this job id.
     */
    private final long jobId;
    /**
     * Entries are parsed as integer contact group ids only when the query is built.
     */
    private final String[] smtpContactGroup;

    private final ACLMailDBRequest dbRequest;

    private static final Logger logger = LogManager.getLogger(ACLMailDB.class);

    public ACLMailDB(long jobId,
                     String [] smtp_contactgroup_list,
                     ACLMailDBRequest dbRequest) {
      this.jobId = jobId;
      smtpContactGroup = smtp_contactgroup_list;
      this.dbRequest = dbRequest;
    }

    /**
     * Returns contacts keyed by contact id. A contact from the publication rule's groups is kept
     * only if it is an admin or is granted by the job's ACLs, and its address passes
     * InternetAddress validation. The result is empty when no contact qualifies.
     */
    public Map<Long, MailContact> load() {
        // From selected smtp contact group, fetches associated contact
        String sql = AclQueryBuilder.getUserListInContactGroup(smtpContactGroup);
        Map<Long, MailContact> smtpContactUser = dbRequest.dbLoadContact(sql);

        logger.debug("----------");
        /// Debug purpose on log
        logger.debug("Contact selected from publication rule: ");
        for (MailContact contact : smtpContactUser.values()) {
            logger.debug("Contact : " + contact.getEmail());
        }

        // Contact allowed to receive mail due to ACLs
        Map<Long, MailContact> aclContactUser = new HashMap<Long, MailContact>();
        List<Integer> aclRulesAccessGroup = loadAclRulesAccessGroup();

        // With no access group linked to the job or its job groups, aclContactUser stays empty, so
        // only admins pass the final filter.
        if (aclRulesAccessGroup.size() > 0) {
            // From ACL rules (access and group), gets contact group associated with these ACLs
            List<Integer> aclContactGroup = dbRequest.loadIdsFromDb( AclQueryBuilder.getQueryContactGroupInAccessGroup(aclRulesAccessGroup.toArray(new Integer[0])), "id");

            //From contact group, fetches contact associated with these contact group
            if (aclContactGroup.size() > 0) {
                //Debug purpose on log
                displayDebugContactGroup(aclContactGroup, "Contact groups from ACLs");
                // Contacts reached through contact groups. putAll merges by contact id, so a
                // contact found by both queries appears once.
                sql = AclQueryBuilder.getUserListInContactGroup(aclContactGroup.toArray(new Integer[0]));
                aclContactUser.putAll(dbRequest.dbLoadContact(sql));
            }

            // Contacts attached to the access groups directly. This runs even when no contact
            // group was found above.
            sql = AclQueryBuilder.getQueryUserInAccessGroup(aclRulesAccessGroup.toArray(new Integer[0]));
            aclContactUser.putAll(dbRequest.dbLoadContact(sql));
        }

        logger.debug("----------");
        // Debug purpose on log
        logger.debug("Users allowed from ACLs : ");
        for (MailContact contact : aclContactUser.values()) {
            logger.debug("Contact : " + contact.getEmail());
        }

        // Final destination computing

        //User allowed to receive mails must be an admin, or must belong to contact allowed due to ACLs too
        HashMap<Long, MailContact> finalContactsHash = new HashMap<Long, MailContact>();
        for ( MailContact contact : smtpContactUser.values()) {
            // Admins skip the ACL check. Membership is matched on contact id only.
            if (contact.isAdmin() || aclContactUser.containsKey(contact.getContactId())) {
                try {
                    // Both the constructor and validate() throw AddressException on a malformed
                    // address. Either way the contact is skipped and not sent mail.
                    InternetAddress emailAddr = new InternetAddress(contact.getEmail());
                    emailAddr.validate();
                } catch (AddressException ex) {
                    logger.debug( "   Invalid Email address: " + contact.getEmail() + " | Removing it from destination address");
                    continue;
                }
                finalContactsHash.put(contact.getContactId(), contact);
            }
        }

        logger.debug("----------");
        logger.debug("final user list : ");

        // Debug purpose on log
        for (MailContact contact : finalContactsHash.values()) {
            logger.debug("Contact : " + contact.getEmail());
        }

        return finalContactsHash;
    }

    private void displayDebugAcls(List<Integer> aclIds, String name) {
        logger.debug("---------");
        logger.debug(name);
        Map<Integer, String> aclNames = getAclNames(aclIds);
        for (Map.Entry<Integer, String> entry : aclNames.entrySet()) {
            logger.debug("id: " + String.valueOf(entry.getKey()) + " | name: " + entry.getValue());
        }
    }

    private void displayDebugContactGroup(List<Integer> contactGroupIds, String name) {
        logger.debug("---------");
        logger.debug(name);
        Map<Integer, String> groupNames = getContactGroupNames(contactGroupIds);
        for (Map.Entry<Integer, String> entry : groupNames.entrySet()) {
            logger.debug("id: " + String.valueOf(entry.getKey()) + " | name: " + entry.getValue());
        }
    }

    /**
     * Guards the empty case because AclQueryBuilder.getAclNames returns null for an empty array.
     */
    private Map<Integer, String> getAclNames(List<Integer> aclIds) {
        if (aclIds.size() > 0) {
            String query = AclQueryBuilder.getAclNames(aclIds.toArray(new Integer[0]));
            return dbRequest.loadIdAndName(query);
        } else {
            return Collections.emptyMap();
        }
    }

    /**
     * @return the names of the selected contact groups, comma separated
     */
    public String getContactGroupNames() {
        List<Integer> ids = new LinkedList<Integer>();
        for (String id : smtpContactGroup) {
            try {
                ids.add(Integer.parseInt(id.trim()));
            } catch (NumberFormatException e) {
                logger.debug("Empty contact group");
            }
        }
        return ids.isEmpty() ? "" : String.join(", ", getContactGroupNames(ids).values());
    }

    /**
     * Expects a non-empty list. With none, the built query ends at WHERE with no condition.
     */
    private Map<Integer, String> getContactGroupNames(List<Integer> ids){
        String query = AclQueryBuilder.getContactGroupName(ids);
        return dbRequest.loadIdAndName(query);
    }

    /**
     * Concatenates the access groups reached directly from the job's ACL rules with those reached
     * through its job groups. The same id can appear twice; the OR-based queries built from this
     * list tolerate repeats.
     */
    private List<Integer> loadAclRulesAccessGroup() {
        String sql = AclQueryBuilder.getAccessGroupFromJob(jobId);
        List<Integer> listAccessGroupFromJob = dbRequest.loadIdsFromDb(sql, "acl_group_id");
        displayDebugAcls(listAccessGroupFromJob, "ACLs from job");

        sql = AclQueryBuilder.getAccessGroupFromJobGroup(jobId);
        List<Integer> listAccessGroupFromJobGroup = dbRequest.loadIdsFromDb(sql, "acl_group_id");
        displayDebugAcls(listAccessGroupFromJobGroup, "ACLs from job group");

        LinkedList<Integer> list = new LinkedList<Integer>();
        list.addAll(listAccessGroupFromJob);
        list.addAll(listAccessGroupFromJobGroup);

        return list;
    }
}
