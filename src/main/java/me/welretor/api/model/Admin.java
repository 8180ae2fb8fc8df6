/*
 * Holds the data of one event as read-only getters over fields that are filled from outside.
 * Alongside this data it offers a static sort that orders a caller's list of events in place by
 * start date.
 */
package me.welretor.api.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * An event (application) of the bundle with its cloud configuration.
 */
public class Admin implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String description;
	private String icon;
	private String timeZone;
	private Date startDate;
	private Date endDate;
	private Date updated;
	private String assetPackageUrl;
	private Configuration configuration;

	public Admin() {
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getIcon() {
		return icon;
	}

	public String getTimeZone() {
		return timeZone;
	}

	public Date getStartDate() {
		return startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public Date getUpdated() {
		return updated;
	}

	public String getAssetPackageUrl() {
		return assetPackageUrl;
	}

	public Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Sorts the events in place, earliest start date first; events without a start date go last.
	 */
	public static void sortEventsByStartDate(List<Admin> events) {
		// Collections.sort is stable, so events with equal start dates, and all events without
		// one, keep their order relative to each other. Example: starts [none, day 2, day 1]
		// become [day 1, day 2, none].
		Collections.sort(events, new Comparator<Admin>() {
			@Override
			public int compare(Admin lhs, Admin rhs) {
				Date lhsStart = lhs.getStartDate();
				Date rhsStart = rhs.getStartDate();
				if (lhsStart == null) {
					// Both missing gives 0 (order kept); only the left missing gives 1, which
					// moves it after the other.
					return rhsStart == null ? 0 : 1;
				} else if (rhsStart == null) {
					// Only the right is missing, so the left, which has a date, sorts first.
					return -1;
				}
				return lhsStart.compareTo(rhsStart);
			}
		});
	}
}
