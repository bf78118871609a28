/*
 * Loads Centreon configuration rows through the injected DAOs into in-memory maps of ACL groups,
 * users, hosts, host groups, host categories and service categories, each keyed by id, and records
 * on each entry the set of ACL group ids that may see it. run() calls the loaders in a fixed
 * order. The resource-to-group map must be filled before the host group and category ACL steps
 * read it, and the ACL groups must be loaded before the category fallback loops iterate them. Each
 * entity load must also come before its own ACL step looks entities up. Group id 0 is a synthetic
 * admin group that is given to every host, host group and category, and to admin contacts. Callers
 * read the results through the getters after run() returns; if a step throws, the maps filled by
 * earlier steps keep their contents and later maps stay empty.
 */
package com.garrerel.cbis.etl;

import com.centreon.api.hibernate.dao.centreon.CentreonAclGroupContactgroupsRelationDao;
import com.centreon.api.hibernate.dao.centreon.CentreonAclGroupContactsRelationDao;
import com.centreon.api.hibernate.dao.centreon.CentreonAclGroupDao;
import com.centreon.api.hibernate.dao.centreon.CentreonAclResGroupRelationDao;
import com.centreon.api.hibernate.dao.centreon.CentreonAclResourcesHcRelationDao;
import com.centreon.api.hibernate.dao.centreon.CentreonAclResourcesHgRelationDao;
import com.centreon.api.hibernate.dao.centreon.CentreonAclResourcesScRelationDao;
import com.centreon.api.hibernate.dao.centreon.CentreonContactDao;
import com.centreon.api.hibernate.dao.centreon.CentreonContactGroupContactRelationDao;
import com.centreon.api.hibernate.dao.centreon.CentreonHostCategoriesDao;
import com.centreon.api.hibernate.dao.centreon.CentreonHostDao;
import com.centreon.api.hibernate.dao.centreon.CentreonHostGroupDao;
import com.centreon.api.hibernate.dao.centreon.CentreonServiceCategoriesDao;
import com.centreon.api.hibernate.dao.centreon.storage.CentreonStorageAclHostDao;
import com.centreon.api.hibernate.dao.centreon.storage.CentreonStorageAclServiceDao;
import com.centreon.api.hibernate.dao.utils.ScrollableResultsIterable;
import com.centreon.api.hibernate.model.centreon.AclGroupContactgroupsRelations;
import com.centreon.api.hibernate.model.centreon.AclGroupContactsRelations;
import com.centreon.api.hibernate.model.centreon.AclGroups;
import com.centreon.api.hibernate.model.centreon.AclResGroupRelations;
import com.centreon.api.hibernate.model.centreon.AclResources;
import com.centreon.api.hibernate.model.centreon.AclResourcesHcRelations;
import com.centreon.api.hibernate.model.centreon.AclResourcesHgRelations;
import com.centreon.api.hibernate.model.centreon.AclResourcesScRelations;
import com.centreon.api.hibernate.model.centreon.Contact;
import com.centreon.api.hibernate.model.centreon.ContactgroupContactRelation;
import com.centreon.api.hibernate.model.centreon.HostCategories;
import com.centreon.api.hibernate.model.centreon.Hostgroup;
import com.centreon.api.hibernate.model.centreon.ServiceCategories;
import com.centreon.api.hibernate.model.centreonstorage.CentreonAcl;
import com.centreon.api.hibernate.model.centreonstorage.CentreonHostAcl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope("prototype")
public class ResourceLoaderRunnable implements Runnable {

	/**
	 * Holds the id, name and alias of one ACL group; unlike the other resource types it keeps no
	 * set of ACL group ids of its own.
	 */
	class AclGroup implements IResourceFromServiceResource<AclGroups> {
		private int			id;
		private String		name;
		private String		alias;

		private AclGroup(final AclGroups resource) {
			init(resource);
		}

		/**
		 * Used only to build the synthetic admin group, which has no database row.
		 */
		private AclGroup(final int id, final String name, final String alias) {
			this.id = id;
			this.name = name;
			this.alias = alias;
		}

		@Override
		public String getAlias() {
			return this.alias;
		}

		@Override
		public int getId() {
			return this.id;
		}

		@Override
		public String getName() {
			return this.name;
		}

		private void init(final AclGroups resource) {
			this.id = resource.getAclGroupId();
			this.name = resource.getAclGroupName();
			this.alias = resource.getAclGroupAlias();
		}
	}

	/**
	 * Wraps a host row; the superclass constructor calls init, which copies the id, name and
	 * alias.
	 */
	static class Host extends ResourceFromServiceResource<com.centreon.api.hibernate.model.centreon.Host> {

		private Host(final com.centreon.api.hibernate.model.centreon.Host resource) {
			super(resource);
		}

		@Override
		protected void init(final com.centreon.api.hibernate.model.centreon.Host resource) {
			this.id = resource.getHostId();
			this.name = resource.getHostName();
			this.alias = resource.getHostAlias();
		}
	}

	static class HostCategory extends ResourceFromServiceResource<HostCategories> {

		private HostCategory(final HostCategories resource) {
			super(resource);
		}

		@Override
		protected void init(final HostCategories resource) {
			this.id = resource.getHcId();
			this.name = resource.getHcName();
			this.alias = resource.getHcAlias();
		}
	}

	static class HostGroup extends ResourceFromServiceResource<Hostgroup> {

		private HostGroup(final Hostgroup resource) {
			super(resource);
		}

		@Override
		protected void init(final Hostgroup resource) {
			this.id = resource.getHgId();
			this.name = resource.getHgName();
			this.alias = resource.getHgAlias();
		}
	}

	/**
	 * The type parameter appears in no method; it only ties each implementation to the entity it
	 * was built from.
	 */
	private interface IResourceFromServiceResource<T> {
		public String getAlias();
		public int getId();
		public String getName();
	}

	/**
	 * The constructor calls the abstract init before any subclass constructor body or subclass
	 * field initializer runs, so an init override may only assign the inherited fields. aclGroups
	 * is already initialized at that point, because superclass initializers run first.
	 */
	private static abstract class ResourceFromServiceResource<T> implements IResourceFromServiceResource<T> {
		protected int					id;
		protected String				name;
		protected String				alias;
		/**
		 * A set, so granting the same group twice keeps a single entry. For example, admin group 0
		 * added at load time and again by a category fallback loop is stored once.
		 */
		private final Set<Integer>		aclGroups	= new HashSet<Integer>();

		private ResourceFromServiceResource(final T t) {
			init(t);
		}

		void addAclGroup(final Integer aclGroup) {
			this.aclGroups.add(aclGroup);
		}

		/**
		 * Returns the live set rather than a copy, so later addAclGroup calls are visible to
		 * anyone who holds it.
		 */
		public Collection<Integer> getAclGroup() {
			return this.aclGroups;
		}

		@Override
		public String getAlias() {
			return this.alias;
		}

		@Override
		public int getId() {
			return this.id;
		}

		@Override
		public String getName() {
			return this.name;
		}

		protected abstract void init(T resource);
	}

	static class ServiceCategory extends ResourceFromServiceResource<ServiceCategories> {

		private ServiceCategory(final ServiceCategories resource) {
			super(resource);
		}

		@Override
		protected void init(final ServiceCategories resource) {
			this.id = resource.getScId();
			this.name = resource.getScName();
			// The alias field holds the category description, because service categories are read
			// through getScDescription.
			this.alias = resource.getScDescription();
		}
	}

	/**
	 * A contact together with the ACL group ids it belongs to; the ACL groups are filled first by
	 * the constructor and later by loadUsersAcl.
	 */
	static class User {
		private int				id;
		private String			name;
		private String			alias;
		private final Set<Integer>	aclGroups	= new HashSet<Integer>();

		private User(final Contact resource) {
			this.id = resource.getContactId();
			this.name = resource.getContactName();
			this.alias = resource.getContactAlias();
			// Calling equalsIgnoreCase on the literal yields false for a null admin flag instead
			// of throwing; only the value "1" counts as admin.
			if ("1".equalsIgnoreCase(resource.getContactAdmin())) {
				// Admin contacts join group 0, which every loaded host, host group and category
				// also carries.
				addAclGroup(0);
			}
		}

		private void addAclGroup(final Integer aclGroup) {
			this.aclGroups.add(aclGroup);
		}

		public Collection<Integer> getAclGroup() {
			return this.aclGroups;
		}

		public String getAlias() {
			return this.alias;
		}

		public int getId() {
			return this.id;
		}

		public String getName() {
			return this.name;
		}
		
		/**
		 * isAdmin is derived from membership of group 0, so it is also true when a relation row
		 * puts the contact in group 0.
		 */
		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			sb.append("User [").append("id=").append(this.id).append(", name=").append(this.name).append(", alias=")
					.append(this.alias).append(", isAdmin=").append(this.aclGroups.contains(0)).append("]");
			return sb.toString();
		}
	}

	private static final Logger	logger						= LogManager.getLogger(ResourceLoaderRunnable.class);
	/**
	 * A real ACL group row with id 0 would be replaced in the aclGroups map by the synthetic admin
	 * entry, because loadAclGroup puts that entry after its loop.
	 */
	private static final int	aclGroupAdminId				= 0;
	private static final String	aclGroupAdminName			= "admin";
	private static final String	aclGroupAdminAlias			= "admin";
	@Autowired
	private CentreonServiceCategoriesDao serviceCategoryDao;
	@Autowired
	CentreonHostCategoriesDao hostCategoryDao;
	@Autowired
	CentreonHostGroupDao hostGroupDao;
	@Autowired
	CentreonHostDao hostDao;
	@Autowired
	CentreonContactDao contactDao;
	@Autowired
	CentreonAclResGroupRelationDao aclResourceAclGroupRelationDao;
	@Autowired
	CentreonContactGroupContactRelationDao contactContactGroupDao;
	@Autowired
	CentreonAclGroupDao aclGroupDao;
	@Autowired
	CentreonAclResourcesHcRelationDao aclHostCategoriesDao;
	@Autowired
	CentreonAclResourcesScRelationDao aclServiceCategoriesDao;
	@Autowired
	CentreonAclResourcesHgRelationDao aclHostGroupDao;
	@Autowired
	CentreonAclGroupContactgroupsRelationDao aclGroupContactGroupRelationDao;
	@Autowired
	CentreonAclGroupContactsRelationDao aclGroupContactRelationDao;
	@Autowired
	CentreonStorageAclHostDao centreonStorageAclHostDao;
	@Autowired
	CentreonStorageAclServiceDao centreonStorageAclServiceDao;

	/**
	 * Maps each ACL resource id to the ACL group ids linked to it. It is a list, so a repeated
	 * pair is stored twice; this is harmless because the targets store group ids in sets.
	 */
	private final Map<Integer, Collection<Integer>>				aclResourceAclGroupRelation	= new HashMap<Integer, Collection<Integer>>();
	private final Map<Integer, AclGroup>						aclGroups					= new HashMap<Integer, AclGroup>();
	private final Map<Integer, ServiceCategory>					serviceCategories			= new HashMap<Integer, ServiceCategory>();
	private final Map<Integer, HostCategory>					hostCategories				= new HashMap<Integer, HostCategory>();
	private final Map<Integer, HostGroup>						hostGroups					= new HashMap<Integer, HostGroup>();
	private final Map<Integer, Host>							hosts						= new HashMap<Integer, Host>();
	private final Map<Integer, User>							users						= new HashMap<Integer, User>();
	/**
	 * Raw storage ACL rows that loadCentreonAcls copies without change, skipping null rows.
	 */
	private final Collection<CentreonAcl>						centreonServiceAcls			= new ArrayList<CentreonAcl>();
	private final Collection<CentreonHostAcl>					centreonHostAcls			= new ArrayList<CentreonHostAcl>();

	/**
	 * This and the other getters return the live maps and lists, not copies.
	 */
	public Map<Integer, AclGroup> getAclGroups() {
		return this.aclGroups;
	}

	public Collection<CentreonHostAcl> getCentreonHostAcls() {
		return this.centreonHostAcls;
	}

	public Collection<CentreonAcl> getCentreonServiceAcls() {
		return this.centreonServiceAcls;
	}

	public Map<Integer, HostCategory> getHostCategories() {
		return this.hostCategories;
	}

	public Map<Integer, HostGroup> getHostGroups() {
		return this.hostGroups;
	}

	public Map<Integer, Host> getHosts() {
		return this.hosts;
	}

	public Map<Integer, ServiceCategory> getServiceCategories() {
		return this.serviceCategories;
	}

	public Map<Integer, User> getUsers() {
		return this.users;
	}

	/**
	 * Put replaces any earlier entry with the same id, and the admin entry goes in last.
	 */
	private void loadAclGroup() {
		logger.trace("Loading ACL group");
		AclGroup aclGroup;
		for (final AclGroups ag : this.aclGroupDao.getList()) {
			aclGroup = new AclGroup(ag);
			this.aclGroups.put(aclGroup.getId(), aclGroup);
		}
		this.aclGroups.put(aclGroupAdminId, new AclGroup(aclGroupAdminId, aclGroupAdminName, aclGroupAdminAlias));
		logger.trace("Loaded ACL groups");
	}

	/**
	 * Groups relation rows by resource. For example, the rows (resource 5, group 2) and (resource
	 * 5, group 3) give 5 -> [2, 3]. A row whose resource cannot be resolved is logged and skipped.
	 */
	private void loadAclResourceAclGroup() {
		logger.trace("Loading ACL resources");
		Collection<Integer> aclGroups;
		for (final AclResGroupRelations aclResAclGroup : this.aclResourceAclGroupRelationDao.getList()) {
			final AclResources aclResources = aclResAclGroup.getAclResources();
			if (aclResources == null) {
				logger.warn(
						"Data integrity problem detected on centreon.acl_res_group_relations. Skipping this association.");
				continue;
			}
			aclGroups = this.aclResourceAclGroupRelation.get(aclResources.getAclResId());
			if (aclGroups == null) {
				aclGroups = new LinkedList<Integer>();
				this.aclResourceAclGroupRelation.put(aclResources.getAclResId(), aclGroups);
			}
			aclGroups.add(aclResAclGroup.getAclGroups().getAclGroupId());
		}
		logger.trace("Loaded ACL resources");
	}

	/**
	 * Copies every non-null service ACL row and every non-null host ACL row from storage into the
	 * two collections.
	 */
	private void loadCentreonAcls() {
		logger.trace("Loading Centreon ACL");
		for (final CentreonAcl acl : this.centreonStorageAclServiceDao.getList()) {
			if (acl != null) {
				this.centreonServiceAcls.add(acl);
			}
		}
		for (final CentreonHostAcl acl : this.centreonStorageAclHostDao.getHostAcl()) {
			if (acl != null) {
				this.centreonHostAcls.add(acl);
			}
		}
		logger.trace("Loaded Centreon ACL");
	}

	/**
	 * Each host starts with the admin group, so admins see every loaded host whatever the ACL rows
	 * say.
	 */
	private void loadHost() {
		logger.trace("Loading hosts");
		Host host;
		for (final com.centreon.api.hibernate.model.centreon.Host h : this.hostDao.getHostList(false)) {
			host = new Host(h);
			this.hosts.put(host.getId(), host);
			/*
			 * Create association hostId -> Admin acl group id
			 */
			host.addAclGroup(aclGroupAdminId);
		}
		logger.trace("Loaded hosts");
	}

	/**
	 * Reads storage host ACL rows, which pair a host id with a group id, and grants that group to
	 * the loaded host. This must run after loadHost, or no host is found.
	 */
	private void loadHostAcl() {
		logger.trace("Loading host ACL");
		Host host;
		final Collection<Integer> idNotFound = new ArrayList<Integer>(10);
		final ScrollableResultsIterable<CentreonHostAcl> hostACL = centreonStorageAclHostDao.getList();
		for (final CentreonHostAcl acl : hostACL) {
			final Integer hostId = acl.getId().getHostId();
			host = this.hosts.get(hostId);
			if (host == null) {
				// A list is used to remember ids that have already been reported, so each missing
				// host id is warned about only once however many rows name it.
				if (!idNotFound.contains(hostId)) {
					idNotFound.add(hostId);
					logger.warn("Cannot associate acl rule with host of id " + hostId);
				}
				continue;
			}
			logger.trace("Associated acl rule with host of id " + hostId);
			host.addAclGroup(acl.getId().getGroupId());
		}
		logger.trace("Loaded host ACL");
	}

	private void loadHostCategories() throws Error {
		logger.trace("Loading host categories");
		HostCategory hostCategory;
		for (final HostCategories hc : this.hostCategoryDao.getList()) {
			hostCategory = new HostCategory(hc);
			this.hostCategories.put(hostCategory.getId(), hostCategory);
			/*
			 * Create association HC id -> Admin acl group id
			 */
			hostCategory.addAclGroup(aclGroupAdminId);
		}

		/*
		 * Add a default host category with id 0.
		 */
		final HostCategories hc = new HostCategories();
		// The default category with id 0 is put after the loop, so it replaces any loaded category
		// with that id. It gets the admin group here, and loadHostCategoriesAcl later gives it
		// every unrestricted group.
		hc.setHcId(0);
		hc.setHcName("No category");
		hc.setHcAlias("No category");
		hostCategory = new HostCategory(hc);
		this.hostCategories.put(hostCategory.getId(), hostCategory);
		/*
		 * Create association HC id -> Admin acl group id
		 */
		hostCategory.addAclGroup(aclGroupAdminId);
		logger.trace("Loaded host categories");
	}

	/**
	 * Grants groups through category rules, then gives every category to each group that no host
	 * category rule names. Example: with groups {0, 2, 3} and one rule granting group 2 to
	 * category 7, customAclGroups is {2}, so groups 0 and 3 get all categories while group 2 keeps
	 * only category 7.
	 */
	private void loadHostCategoriesAcl() {
		logger.trace("Loading host categories ACL");
		HostCategory category;
		Collection<Integer> aclGroups;
		// Collects each ACL group that appears in at least one resolved host category rule; such
		// groups lose the all-categories fallback.
		final Set<Integer> customAclGroups = new HashSet<Integer>(this.aclGroups.size());
		for (final AclResourcesHcRelations acl : this.aclHostCategoriesDao.getList()) {
			category = this.hostCategories.get(acl.getHostcategories().getHcId());
			if (category == null) {
				// The rule is ignored, as for host groups and service categories.
				logger.warn("[ETL] Cannot associate ACL rule with host category of id " + acl.getHostcategories().getHcId());
				continue;
			}
			// A resource with no group relation grants nothing and does not mark any group as
			// custom.
			aclGroups = this.aclResourceAclGroupRelation.get(acl.getAclResources().getAclResId());
			if (aclGroups != null) {
				for (final int aclGroup : aclGroups) {
					category.addAclGroup(aclGroup);
					customAclGroups.add(aclGroup);
				}
			}
		}

		/*
		 * ACL groups without any host category rule get access to every host category
		 */
		for (final Entry<Integer, AclGroup> entry : this.aclGroups.entrySet()) {
			// The fallback also covers the admin group 0 unless a rule names it, because the admin
			// entry is in aclGroups.
			if (customAclGroups.contains(entry.getKey())) {
				continue;
			}
			for (final HostCategory hostCategory : this.hostCategories.values()) {
				hostCategory.addAclGroup(entry.getKey());
			}
		}
		logger.trace("Loaded host categories ACL");
	}

	/**
	 * Each host group starts with the admin group.
	 */
	private void loadHostGroup() {
		logger.trace("Loading host group");
		HostGroup hostGroup;
		for (final Hostgroup hg : this.hostGroupDao.getHostgroupList(false)) {
			hostGroup = new HostGroup(hg);
			this.hostGroups.put(hostGroup.getId(), hostGroup);
			/*
			 * Create association hostgroupId -> Admin acl group id
			 */
			hostGroup.addAclGroup(aclGroupAdminId);
		}
		logger.trace("Loaded host group");
	}

	/**
	 * Unlike the category steps, this step has no fallback. A host group carries only the admin
	 * group plus the groups granted by rules that resolve to it, and missing host group ids are
	 * warned about once each.
	 */
	private void loadHostGroupAcl() {
		logger.trace("Loading host groups ACL");
		HostGroup hostgroup;
		Collection<Integer> aclGroups;
		final Collection<Integer> idNotFound = new ArrayList<Integer>(10);
		for (final AclResourcesHgRelations acl : this.aclHostGroupDao.getList()) {
			hostgroup = this.hostGroups.get(acl.getHgHgId());
			if (hostgroup == null) {
				if (!idNotFound.contains(acl.getHgHgId())) {
					idNotFound.add(acl.getHgHgId());
					logger.warn("Cannot associate ACL rule with host group of id " + acl.getHgHgId());
				}
				continue;
			}
			aclGroups = this.aclResourceAclGroupRelation.get(acl.getAclResources().getAclResId());
			if (aclGroups != null) {
				for (final int aclGroup : aclGroups) {
					hostgroup.addAclGroup(aclGroup);
				}
			}
		}
		logger.trace("Loaded host groups ACL");
	}

	/**
	 * Each service category starts with the admin group. No default category with id 0 is added
	 * here, unlike for host categories.
	 */
	private void loadServiceCategories() throws Error {
		logger.trace("Loading service categories");
		ServiceCategory serviceCategory;
		for (final ServiceCategories sc : this.serviceCategoryDao.getList()) {
			serviceCategory = new ServiceCategory(sc);
			this.serviceCategories.put(serviceCategory.getId(), serviceCategory);
			/*
			 * Create association SC id -> Admin acl group id
			 */
			serviceCategory.addAclGroup(aclGroupAdminId);
		}
		logger.trace("Loaded service categories");
	}

	/**
	 * Uses the same rule-then-fallback scheme as loadHostCategoriesAcl, except that a missing
	 * service category is warned about only once per id.
	 */
	private void loadServiceCategoriesAcl() {
		logger.trace("Loading service categories ACL");
		ServiceCategory category;
		Collection<Integer> aclGroups;
		final Collection<Integer> idNotFound = new ArrayList<Integer>(10);
		// Sized to the number of ACL groups, since it can hold at most the ids of groups named by
		// rules.
		final Set<Integer> customAclGroups = new HashSet<Integer>(this.aclGroups.size());
		for (final AclResourcesScRelations acl : this.aclServiceCategoriesDao.getList()) {
			category = this.serviceCategories.get(acl.getServiceCategories().getScId());
			if (category == null) {
				if (!idNotFound.contains(acl.getServiceCategories().getScId())) {
					idNotFound.add(acl.getServiceCategories().getScId());
					logger.warn("[ETL] Cannot associate ACL rule with service category. Service Category not found : "
							+ acl.getServiceCategories().getScName() + "(id = " + acl.getServiceCategories().getScId()
							+ ")");
				}
				continue;
			}
			aclGroups = this.aclResourceAclGroupRelation.get(acl.getAclResources().getAclResId());
			if (aclGroups != null) {
				for (final int aclGroup : aclGroups) {
					category.addAclGroup(aclGroup);
					customAclGroups.add(aclGroup);
				}
			}
		}
		/*
		 * ACL groups without any service category rule get access to every service category
		 */
		for (final Entry<Integer, AclGroup> entry : this.aclGroups.entrySet()) {
			// Groups never named by a service category rule receive every service category,
			// including the admin group 0 unless a rule names it.
			if (customAclGroups.contains(entry.getKey())) {
				continue;
			}
			for (final ServiceCategory serviceCategory : this.serviceCategories.values()) {
				serviceCategory.addAclGroup(entry.getKey());
			}
		}
		logger.trace("Loaded service categories ACL");
	}

	private void loadUsers() {
		logger.trace("Loading users");
		User user;
		for (final Contact c : this.contactDao.getContactList(true)) {
			user = new User(c);
			this.users.put(user.getId(), user);
			logger.debug("Loaded {}", user);
		}
		logger.trace("Loaded users");
	}

	/**
	 * Works in three passes: direct contact-to-group rows, then a map from contact group to ACL
	 * groups, then expansion through contact group membership. Rows for contacts that were not
	 * loaded are skipped. Example: if contact 4 is in contact group 9, and group 9 links to ACL
	 * groups {2, 5}, user 4 gains 2 and 5 in addition to its direct groups.
	 */
	private void loadUsersAcl() {
		logger.trace("Loading users ACL");
		User user;
		/*
		 * Create association user id -> acl group id
		 */
		for (final AclGroupContactsRelations acl : this.aclGroupContactRelationDao.getList()) {
			user = this.users.get(acl.getContactId());
			if (user == null) {
				continue;
			}
			user.addAclGroup(acl.getAclGroupId());
		}

		/*
		 * Create association contact group id -> acl group ids
		 */
		final Map<Integer, Collection<Integer>> aclGroupContactGroup = new HashMap<Integer, Collection<Integer>>();
		for (final AclGroupContactgroupsRelations acl : this.aclGroupContactGroupRelationDao.getList()) {
			// A set per contact group, so duplicate relation rows collapse into one entry.
			final int id = acl.getContactgroup().getCgId();
			Collection<Integer> aclGroups = aclGroupContactGroup.get(id);
			if (aclGroups == null) {
				aclGroups = new HashSet<Integer>();
				aclGroupContactGroup.put(id, aclGroups);
			}
			aclGroups.add(acl.getAclGroups().getAclGroupId());
		}

		/*
		 * Give each user the acl groups of its contact groups
		 */
		Collection<Integer> aclGroups;
		for (final ContactgroupContactRelation cgcr : this.contactContactGroupDao.getList()) {
			user = this.users.get(cgcr.getContactId());
			if (user == null) {
				continue;
			}
			// A contact group with no ACL group relation adds nothing to its members.
			aclGroups = aclGroupContactGroup.get(cgcr.getContactgroupId());
			if (aclGroups != null) {
				for (final int aclGroup : aclGroups) {
					user.addAclGroup(aclGroup);
				}
			}
		}
		logger.trace("Loaded users ACL");
	}

	@Override
	public void run() {
		// Only Exception is caught and logged. An Error still propagates, and a caught failure
		// stops the remaining steps without signalling the caller.
		try {
			logger.debug("[ETL] Started extract-transform");

			// The resource-to-group map is built first because the host group and category ACL
			// steps read it.
			loadAclResourceAclGroup();
			// The ACL groups are loaded before the category ACL steps, which iterate them for the
			// fallback.
			loadAclGroup();
			loadUsers();
			loadUsersAcl();
			loadHost();
			loadHostAcl();
			loadHostCategories();
			loadHostCategoriesAcl();
			loadHostGroup();
			loadHostGroupAcl();
			loadServiceCategories();
			loadServiceCategoriesAcl();
			loadCentreonAcls();

			logger.debug("[ETL] Finished extract-transform");
		} catch (final Exception e) {
			logger.error("[ETL] Error during extract-transform", e);
		}
	}
}
