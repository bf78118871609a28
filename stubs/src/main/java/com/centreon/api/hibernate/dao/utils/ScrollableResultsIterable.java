/*
 * Stand-in for the monitoring platform's own DAO library, which no registry serves:
 * only the members that the ETL classes call, reading the platform's tables by JDBC.
 */
package com.centreon.api.hibernate.dao.utils;

import java.util.Iterator;
import java.util.List;

/**
 * The rows of one query, iterated once loaded.
 */
public class ScrollableResultsIterable<T> implements Iterable<T> {

	private final List<T> rows;

	public ScrollableResultsIterable(final List<T> rows) {
		this.rows = rows;
	}

	@Override
	public Iterator<T> iterator() {
		return rows.iterator();
	}
}
