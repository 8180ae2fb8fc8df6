/*
 * Holds one bulk payload of model lists: list configs, user groups, items, filters, filter groups,
 * item relationships, item files, files, surveys and survey questions. Plain getters and setters
 * expose the lists. The one computed method finds the latest update time across most of the lists.
 * Any list may be null. Setters keep the caller's list reference, so the in-place sorting done by
 * the computed method is visible to anyone else holding that list.
 */
package me.welretor.api.model.v2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import me.welretor.api.impl.base.BaseService;
import me.welretor.api.model.Filter;
import me.welretor.api.model.Survey;
import me.welretor.api.model.SurveyQuestion;

public class DataDump extends BaseModel {
	
	private static final long serialVersionUID = 1L;
	
	private List<ListConfig> lists;
	private List<UserGroup> userGroups;
	private List<Item> items;
	private List<Filter> filters;
	private List<FilterGroup> filterGroups;
	private List<ItemRelationship> itemRelationships;
	private List<ItemFile> itemFiles;
	private List<File> files;
	private List<Survey> surveys;
	private List<SurveyQuestion> surveyQuestions;
	
	public DataDump() {
	}
	
	public List<ListConfig> getLists() {
		return lists;
	}
	public void setLists(List<ListConfig> lists) {
		this.lists = lists;
	}
	public List<UserGroup> getUserGroups() {
		return userGroups;
	}
	public void setUserGroups(List<UserGroup> userGroups) {
		this.userGroups = userGroups;
	}
	public List<Item> getItems() {
		return items;
	}
	public void setItems(List<Item> items) {
		this.items = items;
	}
	public List<Filter> getFilters() {
		return filters;
	}
	public void setFilters(List<Filter> filters) {
		this.filters = filters;
	}
	public List<FilterGroup> getFilterGroups() {
		return filterGroups;
	}
	public void setFilterGroups(List<FilterGroup> filterGroups) {
		this.filterGroups = filterGroups;
	}
	public List<ItemRelationship> getItemRelationships() {
		return itemRelationships;
	}
	public void setItemRelationships(List<ItemRelationship> itemRelationships) {
		this.itemRelationships = itemRelationships;
	}
	public List<ItemFile> getItemFiles() {
		return itemFiles;
	}
	public void setItemFiles(List<ItemFile> itemFiles) {
		this.itemFiles = itemFiles;
	}
	public List<File> getFiles() {
		return files;
	}
	public void setFiles(List<File> files) {
		this.files = files;
	}
	
	public List<Survey> getSurveys() {
		return surveys;
	}

	public void setSurveys(List<Survey> surveys) {
		this.surveys = surveys;
	}

	public List<SurveyQuestion> getSurveyQuestions() {
		return surveyQuestions;
	}

	public void setSurveyQuestions(List<SurveyQuestion> surveyQuestions) {
		this.surveyQuestions = surveyQuestions;
	}

	/**
	 * Returns the newest update time among lists, userGroups, items, itemRelationships, itemFiles,
	 * files, filters and filterGroups; surveys and surveyQuestions are not consulted. Returns null
	 * when all eight are null or empty.
	 */
	public Date getTimeForMostRecentlyModifiedObject(){
		List<Date> dates = new ArrayList<Date>();

		// Each block sorts its list in place with BaseService.TimingsComparator and takes
		// getUpdated() of the last element, so the lists stay reordered after this call. The
		// result is the maximum only while that comparator puts the newest element last. Skipping
		// null and empty lists avoids get(-1).
		if (lists != null && !lists.isEmpty()){
			Collections.sort(lists, new BaseService.TimingsComparator());
			Date maxDateLists = lists.get(lists.size()-1).getUpdated();
			dates.add(maxDateLists);
		}

		if (userGroups != null && !userGroups.isEmpty()){
			Collections.sort(userGroups, new BaseService.TimingsComparator());
			Date maxDateUserGroups = userGroups.get(userGroups.size()-1).getUpdated();
			dates.add(maxDateUserGroups);
		}
		
		if (items !=null && !items.isEmpty()){
			Collections.sort(items, new BaseService.TimingsComparator());
			Date maxDateitems = items.get(items.size()-1).getUpdated();
			dates.add(maxDateitems);
		}

		if (itemRelationships != null && !itemRelationships.isEmpty()){
			Collections.sort(itemRelationships, new BaseService.TimingsComparator());
			Date maxDateitemRelationship = itemRelationships.get(itemRelationships.size()-1).getUpdated();
			dates.add(maxDateitemRelationship);
		}
		
		if (itemFiles != null && !itemFiles.isEmpty()){
			Collections.sort(itemFiles, new BaseService.TimingsComparator());
			Date maxDateitemFile = itemFiles.get(itemFiles.size()-1).getUpdated();
			dates.add(maxDateitemFile);
		}
		
		if (files != null && !files.isEmpty()){
			Collections.sort(files, new BaseService.TimingsComparator());
			Date maxDateFile = files.get(files.size()-1).getUpdated();
			dates.add(maxDateFile);
		}
		
		if (filters != null && !filters.isEmpty()){
			Collections.sort(filters, new BaseService.TimingsComparator());
			Date maxDateFilter = filters.get(filters.size()-1).getUpdated();
			dates.add(maxDateFilter);
		}
		
		if (filterGroups != null && !filterGroups.isEmpty()){
			Collections.sort(filterGroups, new BaseService.TimingsComparator());
			Date maxDateFilterGroups = filterGroups.get(filterGroups.size()-1).getUpdated();
			dates.add(maxDateFilterGroups);
		}
		
		// Example: items ending at t1, files ending at t2 with t1 < t2, and all other lists null.
		// Then dates is [t1, t2], the sort keeps t2 last, and t2 is returned.
		Date d = null;
		
		if(!dates.isEmpty()){
			Collections.sort(dates);
			d = dates.get(dates.size()-1);
		}
		return d;
	}
	
}
