/*
 * Holds one answer to a survey item: the item id plus chosen option ids and/or a free-text value,
 * with options that can be added one at a time.
 */
package me.welretor.api.model;

import java.util.ArrayList;
import java.util.List;

public class SurveyResponse {
	private String itemId;
	private List<String> optionIds;
	private String value;
	public List<String> getOptionIds() {
		return optionIds;
	}
	public void setOptionIds(List<String> surveyOptionIds) {
		this.optionIds = surveyOptionIds;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	/**
	 * Creates the option list on first use, so it works without any setter call. A list passed to
	 * setOptionIds is appended to directly.
	 */
	public void addSurveyOption(String option){
		if (optionIds==null)
			optionIds = new ArrayList<>();
		optionIds.add(option);
	}
	public String getItemId() {
		return itemId;
	}
	public void setItemId(String itemId) {
		this.itemId = itemId;
	}
}
