/*
 * Carries the result of loading one agenda item: the item, its linked speakers, exhibitors and
 * files, the URI it was queried from, and a status that is one of LOADED, ERROR or NOT_FOUND.
 */
package me.welretor.api.model.v2.dto;

import android.database.Cursor;
import android.net.Uri;

import java.util.List;

import me.welretor.api.model.v2.Item;
import me.welretor.api.model.v2.ItemFile;

public class AgendaDTO {

	private Item item;
	private List<ItemLink> speakers;
	private List<ItemLink> exhibitors;
	private List<ItemFile> itemFiles;
	private int queryStatus;
	private Uri mAgendaItemUri;
	
	public final static int LOADED = 1;
	public final static int ERROR = 2;
	public final static int NOT_FOUND = 3;

	/**
	 * Sets only the status and URI, leaving the item and all three lists null until their setters
	 * are called.
	 */
	public AgendaDTO(int queryStatus, Uri uri) {
		this.queryStatus = queryStatus;
		this.mAgendaItemUri = uri;
	}

	public AgendaDTO() {
	}

	public Item getItem() {
		return item;
	}

	public void setItem(Item item) {
		this.item = item;
	}

	public List<ItemLink> getSpeakers() {
		return speakers;
	}

	public void setSpeakers(List<ItemLink> speakers) {
		this.speakers = speakers;
	}

	public List<ItemLink> getExhibitors() {
		return exhibitors;
	}

	public void setExhibitors(List<ItemLink> exhibitors) {
		this.exhibitors = exhibitors;
	}

	public int getQueryStatus() {
		return queryStatus;
	}

	public void setQueryStatus(int queryStatus) {
		this.queryStatus = queryStatus;
	}

	public Uri getAgendaItemUri() {
		return mAgendaItemUri;
	}

	public void setAgendaItemUri(Uri agendaItemUri) {
		this.mAgendaItemUri = agendaItemUri;
	}

	public List<ItemFile> getItemFiles() {
		return itemFiles;
	}

	public void setItemFiles(List<ItemFile> itemFiles) {
		this.itemFiles = itemFiles;
	}


	/**
	 * One linked entry from a cursor row, as held in the speakers and exhibitors lists.
	 */
	public static class ItemLink {
		public String id;
		public String name;
		public String imageUrl;
		public String itemRelationshipType;

		/**
		 * Reads columns 1 to 4 by position and skips column 0. The projection must therefore list
		 * the id, name, image URL and relationship type in that order.
		 */
		public ItemLink(Cursor cursor) {
			this.id = cursor.getString(1);
			this.name = cursor.getString(2);
			this.imageUrl = cursor.getString(3);
			this.itemRelationshipType = cursor.getString(4);
		}
	}
}
