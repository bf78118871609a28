/*
 * Checks the copy of ACL groups, users and resources from the monitoring databases into reporting
 * storage, using the ETL bean from a Spring context built as at start-up. The monitoring tables
 * are emptied and seeded once and the sync runs once; most tests only read the copied tables. The
 * last test runs the sync again with the dedicated-host option on, then resets the options.
 */
package com.garrerel.cbis.etl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.garrerel.bi.cbis.spring.SpringContext;
import com.garrerel.cbis.Main;
import com.garrerel.cbis.TestDb;
import com.garrerel.cbis.config.BIOption;
import com.garrerel.cbis.db.ConnectionPool;
import com.garrerel.cbis.db.ProfileManager;

import java.lang.reflect.Method;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The ACL and resource sync, through the Spring context as the program builds it at start. */
class ResourceSyncTest {

    /**
     * Fetches the bean by class from the context built in seedAndSync and runs it on this thread,
     * so its results are in place when it returns.
     */
    static void sync() {
        ((Runnable) SpringContext.getBeanFactory().getBean(UpdateResourcesAclRunnable.class)).run();
    }

    static String report(final String select) throws Exception {
        return TestDb.query("reporting_storage", select);
    }

    @BeforeAll
    static void seedAndSync() throws Exception {
        TestDb.sql("monitoring",
                "DELETE FROM acl_groups", "DELETE FROM contact", "DELETE FROM contactgroup",
                "DELETE FROM contactgroup_contact_relation", "DELETE FROM acl_group_contacts_relations",
                "DELETE FROM acl_group_contactgroups_relations", "DELETE FROM host", "DELETE FROM hostgroup",
                "DELETE FROM hostcategories", "DELETE FROM service_categories", "DELETE FROM acl_resources",
                "DELETE FROM acl_res_group_relations", "DELETE FROM acl_resources_hc_relations",
                "DELETE FROM acl_resources_hg_relations", "DELETE FROM acl_resources_sc_relations",
                "INSERT INTO acl_groups VALUES (1, 'ops', 'Ops'), (2, 'dev', 'Dev')",
                "INSERT INTO contact (contact_id, contact_name, contact_alias, contact_email, contact_admin) VALUES"
                        + " (1, 'admin', 'admin', 'admin@localhost', '1'), (2, 'alice', 'alice', 'alice@localhost', '0'),"
                        + " (3, 'bob', 'bob', 'bob@localhost', '0')",
                "INSERT INTO contactgroup VALUES (10, 'developers')",
                "INSERT INTO contactgroup_contact_relation VALUES (3, 10)",
                "INSERT INTO acl_group_contactgroups_relations VALUES (10, 2)",
                "INSERT INTO acl_group_contacts_relations VALUES (2, 1)",
                "INSERT INTO host (host_id, host_name, host_alias) VALUES (1, 'srv1', 'Server 1'), (2, 'srv2', 'Server 2')",
                "INSERT INTO hostgroup (hg_id, hg_name, hg_alias) VALUES (1, 'linux', 'Linux')",
                "INSERT INTO hostcategories VALUES (1, 'prod', 'Production')",
                "INSERT INTO service_categories VALUES (1, 'web', 'Web')",
                "INSERT INTO acl_resources VALUES (1, 'ops resources')",
                "INSERT INTO acl_res_group_relations VALUES (1, 1)",
                // A rule on a host category that is gone is ignored; the later loads still run.
                "INSERT INTO acl_resources_hc_relations VALUES (1, 1), (1, 5)",
                "INSERT INTO acl_resources_hg_relations VALUES (1, 1)");
        // Engine-side ACL rows as host, service and group. Host 99 has no row in the host table.
        TestDb.sql("monitoring_storage", "DELETE FROM centreon_acl", "DELETE FROM mod_bi_aclgroup",
                "INSERT INTO centreon_acl VALUES (1, NULL, 1), (1, 10, 1), (2, 20, 2), (99, NULL, 1)");
        // loadSpringContext is private, so reflection calls it with the pool's profile manager to
        // build the context as the program does. The method is static, hence the null target.
        final Method load = Main.class.getDeclaredMethod("loadSpringContext", ProfileManager.class);
        load.setAccessible(true);
        load.invoke(null, ConnectionPool.INSTANCE.getProfileManager());
        // Empty options leave etl.host.dedicated unset for the first sync.
        BIOption.INSTANCE.setProperties(new Properties());
        sync();
    }

    @Test
    void syncCopiesGroupsUsersAndAclRows() throws Exception {
        // A group 0, named admin, appears next to the two seeded groups.
        assertEquals("0,admin;1,ops;2,dev;", report("SELECT acl_group_id, acl_group_name FROM mod_bi_aclgroup ORDER BY 1"));
        assertEquals("1,admin;2,alice;3,bob;", report("SELECT user_id, user_name FROM mod_bi_users ORDER BY 1"));
        // Each host appears for group 0 and for the group its engine ACL row names: host 1 with
        // group 1, host 2 with group 2.
        assertEquals("1,0,srv1;1,1,srv1;2,0,srv2;2,2,srv2;", report(
                "SELECT host_id, acl_group_id, host_name FROM mod_bi_aclgroup_host_relations ORDER BY 1, 2"));
        assertEquals("1,0;1,1;", report("SELECT hg_id, acl_group_id FROM mod_bi_aclgroup_hg_relations ORDER BY 1, 2"));
        // The four seeded rows plus a host-level row (2, null, 2) that follows from (2, 20, 2);
        // host 1 already had one.
        assertEquals("1,null,1;1,10,1;2,null,2;2,20,2;99,null,1;",
                report("SELECT host_id, service_id, group_id FROM centreon_acl ORDER BY 1, 2, 3"));
    }

    @Test
    void contactsGetAdminGroupDirectAndInheritedGroups() throws Exception {
        // Contact 1 is an admin, so it gets group 0. Contact 2 is in group 1 directly, and contact
        // 3 reaches group 2 through contact group 10.
        assertEquals("1,0;2,1;3,2;", report("SELECT user_id, acl_group_id FROM mod_bi_aclgroup_user_relations ORDER BY 1, 2"));
    }

    @Test
    void groupsWithoutCategoryRulesGetEveryCategory() throws Exception {
        // Group 1's rule names category 1 and the missing category 5, so it gets prod only. Groups
        // 0 and 2 have no rule, so they get every category plus the No category row with id 0. No
        // service-category rule exists, so every group gets Web.
        assertEquals("0,0,No category;0,2,No category;1,0,prod;1,1,prod;1,2,prod;",
                report("SELECT hc_id, acl_group_id, hc_name FROM mod_bi_aclgroup_hc_relations ORDER BY 1, 2"));
        assertEquals("1,0,Web;1,1,Web;1,2,Web;",
                report("SELECT sc_id, acl_group_id, sc_alias FROM mod_bi_aclgroup_sc_relations ORDER BY 1, 2"));
    }

    @Test
    void dedicatedEtlHostAlsoFillsTheEngineStorage() throws Exception {
        final Properties options = new Properties();
        options.setProperty("etl.host.dedicated", "true");
        BIOption.INSTANCE.setProperties(options);
        try {
            sync();
        } finally {
            BIOption.INSTANCE.setProperties(new Properties());
        }
        assertEquals("0;1;2;", TestDb.query("monitoring_storage", "SELECT acl_group_id FROM mod_bi_aclgroup ORDER BY 1"));
        assertEquals("4;", TestDb.query("monitoring_storage", "SELECT COUNT(*) FROM centreon_acl"));
    }
}
