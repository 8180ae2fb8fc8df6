/*
 * Value object for an image with a full-size URL, a thumbnail URL and a display order. It also has
 * Gson helpers that turn image lists into JSON and back. Equality covers exactly these three
 * fields.
 */
package me.welretor.api.model.v2;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import me.welretor.api.model.ObjectUtils;

public class Image extends BaseModel {
	
	private static final long serialVersionUID = 1L;
	
	private String url;
	private String thumbnailUrl;
	private int displayOrder;
	
	public Image() {
		super();
	}

	/**
	 * An empty string is stored as null, so an empty URL and a missing one compare equal.
	 */
	public void setUrl(String url) {
		this.url = "".compareTo(url) == 0 ? null : url;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}
	
	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setDisplayOrder(int displayOrder) {
		this.displayOrder = displayOrder;
	}
	
	public int getDisplayOrder() {
		return displayOrder;
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj instanceof Image) {
			Image i = (Image)obj;
			result = ObjectUtils.isEqual(url, i.url)
				&& ObjectUtils.isEqual(thumbnailUrl, i.thumbnailUrl) 
				&& ObjectUtils.isEqual(displayOrder, i.displayOrder);
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Image [");
		builder.append(" url='").append(url).append("'");
		builder.append(" thumbnailUrl='").append(thumbnailUrl).append("'");
		builder.append(" displayOrder='").append(displayOrder).append("'");
		builder.append(" ]");
		return builder.toString();
	}

	public static String createImageListJson(List<Image> mvList, Gson g){
		String mvListJson=g.toJson(mvList);

		return mvListJson;
	}
	
	/**
	 * The TypeToken subclass carries the generic element type so Gson builds Image instances. Gson
	 * fills fields directly, so the empty-to-null rule in setUrl does not apply to parsed values.
	 */
	public static List<Image> createImageList(String mvJSONString, Gson g){
		List<Image> mvsFromJSON = g.fromJson(mvJSONString,
				    new TypeToken<List<Image>>(){}.getType());
		return mvsFromJSON;
	}
}
