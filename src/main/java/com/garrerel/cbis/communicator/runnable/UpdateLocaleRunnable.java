/*
 * Collects locale codes from the file names under the translation folder, reads the locales active
 * now in mod_bi_locale, and makes the table match the files. Locales that are new are inserted
 * with an activity start of now. Locales that are gone have their activity_end set to now, after
 * their active generation relations are ended and recreated against the en_US row. run chains the
 * search, the database read and the sync, and the first failure sets a failed OperationState with
 * its own message. localeList, dbLocaleList and usId are filled by the earlier steps and read by
 * the later ones, and nothing here clears them.
 */
package com.garrerel.cbis.communicator.runnable;

import com.garrerel.cbis.config.Configuration;
import com.garrerel.cbis.db.ConnectionPool;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class UpdateLocaleRunnable extends StatefulRunnable {
	/**
	 * Snapshot of one active relation of a locale being ended; only generationId is read later,
	 * when the relation is recreated for the en_US locale.
	 */
	@SuppressWarnings("unused")
	private class RelationEntry {
		private final long generationId;
		long localeId;

		private RelationEntry(long generationId, long localeId) {
			this.generationId = generationId;
			this.localeId = localeId;
		}
	}

	private final static Logger logger = LogManager.getLogger(UpdateLocaleRunnable.class);
	private final String genericSynchroError = "Error during synchronization";
	private final String genericDbError = "Error during Database update";
	private final String genericSearchError = "Error during locale search";
	private final String genericMessage = "Locale updated";
	/**
	 * Id of the active en_US row read by getDbLocale; it stays -1 if none is read, and that value
	 * is then written into every reassigned relation.
	 */
	private long usId = -1;
	/**
	 * Captures a lower_UPPER pair before the suffix, e.g. "report_de_DE.properties" gives "de_DE";
	 * "labels.properties" does not match.
	 */
	private final Pattern pattern = Pattern.compile(".*_(\\p{Lower}{2}_\\p{Upper}{2}).properties");
	private final List<String> localeList = new LinkedList<String>();
	private final List<String> dbLocaleList = new LinkedList<String>();

	/**
	 * Create locale list
	 */
	private boolean createLocale(List<String> createList) {
		// An empty list sends no statement and counts as success.
		if (createList.size() > 0) {
			String insertQuery = "INSERT INTO `mod_bi_locale` (`name` , `activity_start`) VALUES ";
			for (int i = 0; i < createList.size(); ++i) {
				if (i != 0) {
					insertQuery += ",";
				}
				// Each name becomes one row, e.g. ["fr_FR","de_DE"] gives "VALUES ('fr_FR',
				// now()),('de_DE', now());".
				insertQuery += "('" + createList.get(i) + "', now())";
			}
			insertQuery += ";";
			if (executeQuery(insertQuery) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Delete Locale
	 */
	private boolean deleteLocale(List<String> deleteList) {
		if (deleteList.size() > 0) {
			List<Long> listId = getDeleteLocaleId(deleteList);
			// Relations of these locales are ended and reassigned first; if that fails, the locale
			// rows stay active and false is returned.
			if (updateOldTaskLocale(listId) == false) {
				return false;
			}
			// Only rows still active now are ended; ids 3 and 7 give "and (`mod_bi_locale`.`id` =
			// '3' OR `mod_bi_locale`.`id` = '7');".
			String updateQuery = "UPDATE `mod_bi_locale` SET `activity_end` = now() WHERE "
			        + "(now() between `activity_start` and `activity_end`) and (";
			for (int i = 0; i < listId.size(); ++i) {
				if (i != 0) {
					updateQuery += " OR ";
				}
				updateQuery += "`mod_bi_locale`.`id` = '" + String.valueOf(listId.get(i)) + "'";
			}
			updateQuery += ");";
			if (executeQuery(updateQuery) == false) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Execute the Query
	 */
	private boolean executeQuery(String query) {
		// Borrows a pool connection, runs one statement and returns false on any exception; the
		// finally closes the statement and hands back the connection, which is still null if
		// borrowing it failed.
		Connection conn = null;
		Statement st = null;
		try {
			conn = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
			st = conn.createStatement();
			st.execute(query);
		} catch (Exception e) {
			logger.error("", e);
			return false;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					logger.error("", e);
				}
			}
			ConnectionPool.INSTANCE.recycleCentreonConnection(conn, "centreon-db-server");
		}
		return true;
	}

	/**
	 * Appends the name of every row active now to dbLocaleList and keeps the id of the row whose
	 * name equals en_US ignoring case; names are stored exactly as read.
	 */
	public boolean getDbLocale() {
		Connection conn = null;
		Statement st = null;
		try {
			conn = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
			final String query = "SELECT * FROM `mod_bi_locale` where now() between `activity_start` and `activity_end`";
			st = conn.createStatement();
			final ResultSet res = st.executeQuery(query);
			while (res.next()) {
				dbLocaleList.add(res.getString("name"));
				if (res.getString("name").equalsIgnoreCase("en_US")) {
					usId = res.getLong("id");
				}
			}
			res.close();
		} catch (Exception e) {
			logger.error("", e);
			return false;
		} finally {
			if (st != null) {
				try {
					st.close();
				} catch (SQLException e) {
					logger.error("", e);
				}
			}
			ConnectionPool.INSTANCE.recycleCentreonConnection(conn, "centreon-db-server");
		}
		return true;
	}

	/**
	 * Builds one placeholder per name, so two names give "( `mod_bi_locale`.`name` = ? OR
	 * `mod_bi_locale`.`name` = ?);". On an exception it returns the ids collected so far, possibly
	 * none.
	 */
	private List<Long> getDeleteLocaleId(List<String> deleteList) {
		final List<Long> list = new LinkedList<Long>();
		Connection conn = null;
		try {
			conn = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
			String query = "SELECT `id` FROM `mod_bi_locale` where "
			        + "(now() between `activity_start` and `activity_end`) and ( ";
			for (int i = 0; i < deleteList.size(); ++i) {
				if (i != 0) {
					query += " OR ";
				}
				query += "`mod_bi_locale`.`name` = ?";
			}
			query += ");";
			final PreparedStatement st = conn.prepareStatement(query);
			// Bind the locale names to the placeholders
			for (int i = 0; i < deleteList.size(); ++i) {
				// JDBC parameter indexes start at 1.
				st.setString(i + 1, deleteList.get(i));
			}
			final ResultSet res = st.executeQuery();
			while (res.next()) {
				list.add(res.getLong("id"));
			}
			res.close();
			st.close();
		} catch (Exception e) {
			logger.error("", e);
			return list;
		} finally {
			ConnectionPool.INSTANCE.recycleCentreonConnection(conn, "centreon-db-server");
		}
		return list;
	}

	/**
	 * Recursive search to get locale
	 */
	private boolean recursiveSearch(File file) {
		// Walks the tree depth first; every file whose name lacks a locale suffix adds en_US, so
		// one such file is enough to keep en_US.
		try {
			if (file.isDirectory()) {
				// listFiles() gives null for an unreadable directory. The resulting exception is
				// caught below and reported as false, and so is a child's failure.
				for (final File child : file.listFiles()) {
					// The first failing child stops the walk; later siblings are not scanned, and
					// locales already added stay in localeList.
					if (recursiveSearch(child) == false) {
						return false;
					}
				}
			} else {
				final Matcher matcher = pattern.matcher(file.getName());
				if (matcher.find() == true) {
					final String locale = matcher.group(1);
					if (localeList.contains(locale) == false) {
						localeList.add(locale);
					}
				} else {
					if (localeList.contains("en_US") == false) {
						localeList.add("en_US");
					}
				}
			}
		} catch (Exception e) {
			logger.error("[Locale][Update] Error during recursive search", e);
			return false;
		}
		return true;
	}

	@Override
	public void run() {
		logger.info("[Locale][Update] Update locale");

		// The folder is the cbis_resource_path setting with "/translation/" appended.
		final File translationFolder = new File(Configuration.INSTANCE.getProperty("cbis_resource_path")
		        + "/translation/");
		// The order matters because synchronize compares the lists filled by the two steps before
		// it.
		if (recursiveSearch(translationFolder) == true) {
			if (getDbLocale() == true) {
				if (synchronize() == true) {
					state = new OperationState(true, genericMessage);
				} else {
					state = new OperationState(false, genericSynchroError);
				}
			} else {
				state = new OperationState(false, genericDbError);
			}
		} else {
			state = new OperationState(false, genericSearchError);
		}
	}

	/**
	 * Synchronize local with database local
	 */
	private boolean synchronize() {
		// Computes the difference both ways, e.g. files {en_US, fr_FR} and database {en_US, de_DE}
		// give create [fr_FR] and delete [de_DE].
		final List<String> createList = new LinkedList<String>();
		final List<String> deleteList = new LinkedList<String>();
		for (final String locale : localeList) {
			if (dbLocaleList.contains(locale) == false) {
				createList.add(locale);
			}
		}
		for (final String locale : dbLocaleList) {
			if (localeList.contains(locale) == false) {
				deleteList.add(locale);
			}
		}
		// && short-circuits, so no locale is created when the deletion step fails.
		return (deleteLocale(deleteList) && createLocale(createList));
	}

	/**
	 * Update old generation relation
	 */
	private boolean updateOldTaskLocale(List<Long> deleteListId) {
		// First snapshots the active relations of the ended locale ids, then ends all of them,
		// then inserts one new relation per snapshot row that points its generation at usId. A
		// failure in a later step returns false with the earlier steps already applied.
		Connection conn = null;
		final List<RelationEntry> listRelation = new LinkedList<RelationEntry>();
		try {
			conn = ConnectionPool.INSTANCE.getCentreonConnection("centreon-db-server");
			// The snapshot covers the active relations of the ended locales, taken before they end.
			String query = "SELECT `generation_id`, `locale_id` FROM `mod_bi_generation_locale_relations`"
			        + " where now() between `activity_start` and `activity_end`";
			final Statement st = conn.createStatement();
			final ResultSet res = st.executeQuery(query);
			while (res.next()) {
				// The long is boxed to Long, so contains compares by value.
				if (deleteListId.contains(res.getLong("locale_id"))) {
					listRelation.add(new RelationEntry(res.getLong("generation_id"), res.getLong("locale_id")));
				}
			}
			res.close();
			st.close();
		} catch (Exception e) {
			logger.error("", e);
			return false;
		} finally {
			ConnectionPool.INSTANCE.recycleCentreonConnection(conn, "centreon-db-server");
		}
		String query = "UPDATE `mod_bi_generation_locale_relations` SET `activity_end` = now()"
		        + " WHERE (now() between `activity_start` and `activity_end`) and (";
		for (int i = 0; i < deleteListId.size(); ++i) {
			if (i != 0) {
				query += " OR ";
			}
			query += "`mod_bi_generation_locale_relations`.`locale_id` = '" + String.valueOf(deleteListId.get(i)) + "'";
		}
		query += ");";
		if (executeQuery(query) == false) {
			return false;
		}
		// Nothing to reassign, so no INSERT with an empty VALUES list is sent.
		if (listRelation.isEmpty()) {
			return true;
		}
		query = "INSERT INTO `mod_bi_generation_locale_relations` (`generation_id` , `locale_id` ,`activity_start`) VALUES";
		for (int i = 0; i < listRelation.size(); ++i) {
			if (i != 0) {
				query += ",";
			}
			// Generations 12 and 15 with usId 1 give "VALUES(12,1, now()),(15,1, now());"; a
			// generation tied to two ended locales gets two rows.
			query += "(" + listRelation.get(i).generationId + "," + usId + ", now())";
		}
		query += ";";
		if (executeQuery(query) == false) {
			return false;
		}
		return true;
	}
}
