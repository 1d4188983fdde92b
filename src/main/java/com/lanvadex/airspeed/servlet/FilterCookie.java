/*
 * Holds a list filter made of group ids, a begin date, an end date and two subordinate flags, and
 * moves it between three forms: a URL-encoded cookie string, a display Row, and request
 * parameters. The string constructor decodes and parses the cookie. toString writes the same
 * "tag=value::" layout back, so a parsed cookie serializes to an equivalent value. Setters change
 * the fields between those steps, and setExcludeFilters removes chosen filters from
 * addFilterToRequest only. Group display names are kept apart from the ids and are filled only
 * through setGroupNames.
 */
package com.lanvadex.airspeed.servlet;

import com.lanvadex.airspeed.ActionRequest;
import com.lanvadex.airspeed.Context;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class FilterCookie {
	
	private static final Logger logger = Logger.getLogger(FilterCookie.class);
	
	public static final String FILTER_COOKIE_DELIMITER = "::";
	public static final String GROUP_WRAPPER = "-";
	
	public static final String DIRECT_SUBORDINATES_TAG = "ds";
	public static final String ALL_SUBORDINATES_TAG = "as";
	
	public static final String GROUPS_TAG = "gr";
	
	public static final String BEGIN_DATE_TAG = "bd";
	public static final String END_DATE_TAG = "ed";
	
	/**
	 * addFilterToRequest skips a filter when its tag, such as "gr" or "bd", appears anywhere in
	 * this text; the empty default excludes none.
	 */
	private String excludeFilters = "";
	
	/**
	 * -1 marks an unset date; toString, getFilterRow and addFilterToRequest all leave out a date
	 * that holds it.
	 */
	private long beginDate = -1;
	private long endDate = -1;
	
	private String groups = "";
	/**
	 * Never read from or written to the cookie; only setGroupNames fills it.
	 */
	private String[] groupNames = new String[]{};
	private boolean directSubordinates = false;
	private boolean allSubordinates = false;
	
	public FilterCookie(){}
	
	public FilterCookie(String cookie){
		parseCookie(cookie);
	}
	
	
	/**
	 * Every tag is two letters plus "=", so each value starts at index 3. Unknown tags are
	 * ignored, and a later duplicate tag overwrites an earlier one. A non-numeric bd or ed value
	 * throws NumberFormatException out of the constructor.
	 */
	private void parseCookie(String cookie){
		if(cookie == null) return;
		
		try {
			// The cookie arrives URL-encoded because toString encodes it, and decoding first
			// restores the "::" and "=" separators.
			cookie = URLDecoder.decode(cookie.toString(), "utf-8"); 
		}
		catch (UnsupportedEncodingException e) { /* ignore */}
		
		// The trailing "::" that toString always writes leaves no empty tag, because split drops
		// trailing empty strings.
		String[] tags = cookie.split(FILTER_COOKIE_DELIMITER); 
		for(int i=0; i<tags.length; i++){
			if(tags[i].startsWith(GROUPS_TAG + "=")){
				if(tags[i] != null)	this.groups = tags[i].substring(3);
			}
			else if(tags[i].startsWith(BEGIN_DATE_TAG + "=")){
				if(tags[i] != null){
					beginDate = Long.parseLong(tags[i].substring(3));
				}
			}
			else if(tags[i].startsWith(END_DATE_TAG + "=")){
				if(tags[i] != null) endDate = Long.parseLong(tags[i].substring(3));
			}
			else if(tags[i].startsWith(DIRECT_SUBORDINATES_TAG + "=")){
				String directSubordinates = tags[i].substring(3);
				// Only the exact text "true" sets the flag; any other value, including "TRUE",
				// clears it.
				if(directSubordinates != null && !directSubordinates.equals("") && directSubordinates.equals("true")){
					this.directSubordinates = true;
				}
				else{
					this.directSubordinates = false;
				}
			}
			else if(tags[i].startsWith(ALL_SUBORDINATES_TAG + "=")){
				String allSubordinates = tags[i].substring(3);
				if(allSubordinates != null && !allSubordinates.equals("") && allSubordinates.equals("true")){
					this.allSubordinates = true;
				}
				else{
					this.allSubordinates = false;
				}
			}
		}
	}

	public void setExcludeFilters(String excludeFilters) {
		this.excludeFilters = excludeFilters;
	}
	
	public String getGroups() {
		return groups;
	}
	
	public String[] getGroupNames() {
		return groupNames;
	}

	public long getBeginDate() {
		return beginDate;
	}
	
	public long getEndDate() {
		return endDate;
	}

	public boolean isDirectSubordinates() {
		return directSubordinates;
	}

	public boolean isAllSubordinates() {
		return allSubordinates;
	}

	public  void setDateBegin(long dateBegin) {
		this.beginDate = dateBegin;
	}
	
	public void setDateEnd(long dateEnd) {
		this.endDate = dateEnd;
	}
	
	public void setDirectSubordinates(boolean directSubordinates) {
		this.directSubordinates = directSubordinates;
	}
	
	public void setAllSubordinates(boolean allSubordinates) {
		this.allSubordinates = allSubordinates;
	}
	
	public void setGroups(String groups) {
		this.groups = groups;
	}
	
	public void setGroupNames(String[] groupNames){
		this.groupNames = groupNames;
	}
		
	/**
	 * Each optional value is set under its own try, so a failure in one, such as a timezone
	 * lookup, does not stop the rest from being added.
	 */
	public Row getFilterRow(Context ctx){
		Row filterRow = Row.emptyRow();
		if(!groups.equals("")){
			filterRow.set("groups", groups);
			
			StringBuilder displayString = new StringBuilder();
			// For the names {"Sales", "Ops"} this builds "Sales, Ops".
			for(int i=0; i<groupNames.length; i++){
				if(i != 0) displayString.append(", ");
				displayString.append(groupNames[i]);
			}
			
			filterRow.set("groupnames", displayString.toString());
		}
		
		try {
			filterRow.set("direct-subordinates", directSubordinates);
		}
		catch(Exception ex){}

		try {
			filterRow.set("all-subordinates", allSubordinates);
		}
		catch(Exception ex){}
		
		try {
			if(beginDate != -1){
				filterRow.set("begin-date", Row.toISO8601(beginDate, ctx.getTimezone(), true));
				filterRow.set("select-begin-date", true);
			}
		}
		catch(Exception ex){}
		
		try {
			if(endDate != -1){
				filterRow.set("end-date", Row.toISO8601(endDate, ctx.getTimezone(), true));
				filterRow.set("select-end-date", true);
			}
		}
		catch(Exception ex){}
		
		// Stores the URL-encoded form, so the page can write it back as the cookie unchanged.
		filterRow.set("cookie", toString());
		
		return filterRow;
	}
	
	/**
	 * Only set values are written, so false flags and unset dates are absent and parse back to
	 * their defaults. For groups "-12-", begin date 1000 and direct subordinates on, the raw text
	 * is "gr=-12-::bd=1000::ds=true::". It is returned encoded as
	 * "gr%3D-12-%3A%3Abd%3D1000%3A%3Ads%3Dtrue%3A%3A".
	 */
	public String toString(){
		StringBuilder cookie = new StringBuilder();
		
		if(groups != null && !groups.equals("")) {
			cookie.append(GROUPS_TAG + "=");
			cookie.append(groups);
			cookie.append(FILTER_COOKIE_DELIMITER);
		}
				
		if(beginDate != -1){
			cookie.append(BEGIN_DATE_TAG + "=");
			cookie.append(beginDate);
			cookie.append(FILTER_COOKIE_DELIMITER);
		}
		
		if(endDate != -1){
			cookie.append(END_DATE_TAG + "=");
			cookie.append(endDate);
			cookie.append(FILTER_COOKIE_DELIMITER);
		}
		
		if(directSubordinates){
			cookie.append(DIRECT_SUBORDINATES_TAG + "=");
			cookie.append(directSubordinates);
			cookie.append(FILTER_COOKIE_DELIMITER);
		}
		
		if(allSubordinates){
			cookie.append(ALL_SUBORDINATES_TAG + "=");
			cookie.append(allSubordinates);
			cookie.append(FILTER_COOKIE_DELIMITER);
		}
		
		try {
			return URLEncoder.encode(cookie.toString(), "utf-8");
		}
		catch (UnsupportedEncodingException e) { return cookie.toString(); }
	}
	
	public ActionRequest addFilterToRequest(ActionRequest req, Context ctx) {
		if(groups != null && !groups.equals("") && excludeFilters.indexOf(GROUPS_TAG) == -1){
			// Groups are stored with "-" at both ends, so dropping the first and last character
			// before splitting turns "-12-34-" into {"12", "34"}.
			String[] splitGroups = groups.substring(1, groups.length() -1).split(GROUP_WRAPPER);
			req.getMap().put("filter-groups", splitGroups);
		}
		
		try {
			if(excludeFilters.indexOf(ALL_SUBORDINATES_TAG) == -1 && allSubordinates){
				req.set("filter-all-subordinates", ctx.getUser());
			}
		}
		catch(Exception ex){}
		
		try {
			// The all-subordinates flag takes precedence: the direct filter is added only when
			// that flag is off.
			if(excludeFilters.indexOf(DIRECT_SUBORDINATES_TAG) == -1 && directSubordinates && !allSubordinates){
				req.set("filter-direct-subordinates", ctx.getUser());
			}
		}
		catch(Exception ex){}
		
		try {
			if(excludeFilters.indexOf(BEGIN_DATE_TAG) == -1 && beginDate != -1){
				req.set("filter-gte-date-created", Row.toISO8601(beginDate, ctx.getTimezone(), true));
			}
		}
		catch(Exception ex){}
		
		try {
			if(excludeFilters.indexOf(END_DATE_TAG) == -1 && endDate != -1){
				req.set("filter-lte-date-created", Row.toISO8601(endDate, ctx.getTimezone(), true));
			}
		}
		catch(Exception ex){}
		
		return req;
	}
	
	public Rows getGroupNameRows(){
		List<Row> groupsList = new ArrayList<Row>();
		for (int i=0; i<groupNames.length; i++){
			Row nextRow = Row.emptyRow();
			nextRow.set("group-name", groupNames[i]);
			groupsList.add(nextRow);
		}
		
		Rows groupRows = Rows.getRows(groupsList);
		return groupRows;
	}
	
	public Rows getGroupIdRows(){
		// Splitting "-12-34-" yields "", "12" and "34". The empty leading part is skipped below,
		// and split has already dropped the trailing empty part.
		String[] ids = groups.split("-");
		
		List<Row> groupsList = new ArrayList<Row>();
		for (int i=0; i < ids.length; i++){
			if(ids[i].length() == 0){}
			else{
				Row nextRow = Row.emptyRow();
				nextRow.set("group-id", ids[i]);
				groupsList.add(nextRow);
			}
		}
		
		Rows groupRows = Rows.getRows(groupsList);
		return groupRows;
	}
}
