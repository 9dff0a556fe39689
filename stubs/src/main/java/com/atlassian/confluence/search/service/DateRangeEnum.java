/* Stand-in for the host's last-modified date ranges of the search form. */
package com.atlassian.confluence.search.service;

public enum DateRangeEnum {
	LASTDAY, LASTTWODAYS, LASTWEEK, LASTMONTH, LASTSIXMONTHS, LASTYEAR, LASTTWOYEARS
}
