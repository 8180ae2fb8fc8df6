package me.welretor.api.model;

import android.util.Log;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import me.welretor.api.MicroApps;
import me.welretor.util.CrashReportUtils;
import me.welretor.util.LogUtils;

public class Grid implements Serializable { 
	private static final String TAG = LogUtils.getTag(Grid.class);
	private String title;
    private String icon;
    private Url url;
    private MicroAppsProperty microAppsProperty;
    public Url getUrl() {
		return url;
	}

	public void setUrl(final Url url) {
		this.url = url;
	}

	public String getTitle() {
        return title;
    }
    public void setTitle(final String title) {
        this.title = title;
    }
    public String getIcon() {
        return icon;
    }
    public void setIcon(final String icon) {
        this.icon = icon;
    }
    
    /**
     * Derived from url on every call. A null url or android string throws here, before the try
     * block in parseUrl.
     */
    public MicroAppsProperty getMicroAppsProperty(){
    	return parseUrl(url);
    }
    public void setMicroAppsProperty(final MicroAppsProperty microAppsProperty) {
		this.microAppsProperty = microAppsProperty;
	}
    
    /**
     * Parses the grid URL to determine which {@link MicroApps} is being requested
     * and extracts the ID from the request to store it in the returned {@link MicroAppsProperty}
     * 
     * @param url
     * @return the {@link MicroAppsProperty} corresponding to theis Grid
     */
    private MicroAppsProperty parseUrl(final Url url) {
    	
		// Figure out which microapp and extract the ID if any
    
    	final String androidUrl = url.getAndroid();
		final String[] in = androidUrl.split("/");
		boolean isWeb = false;
		MicroApps microApps = MicroApps.error;
		final MicroAppsProperty microAppsProperty = new MicroAppsProperty();
		
		try {
			if (in[0].contains("http")) {
				isWeb = true;
								
				String decodedUrl = "";
				try {
					decodedUrl = URLDecoder.decode(androidUrl, "utf-8");
					if (decodedUrl.toLowerCase(Locale.US).contains("tt://about")) {
						microApps = MicroApps.about;
					} else {
						microApps = MicroApps.web;
					}
				} catch (final UnsupportedEncodingException e) {
					CrashReportUtils.reportException(e);
					e.printStackTrace();
					microApps = MicroApps.web;
				}
			} else {
				// Also catches upper- or mixed-case schemes such as "HTTP".
				if (in[0].toLowerCase(Locale.US).contains("http")) {
					isWeb = true;
					microApps = MicroApps.web;
				} else {
					// valueOf is case-sensitive and must match a constant name exactly. An unknown
					// name or a path that is too short throws, is reported, and leaves
					// MicroApps.error.
					microApps = MicroApps.valueOf(in[2]);
				}
				
			}

			// Every non-web app with a fourth segment takes it as its id, unchanged.
			if(in.length > 3 && !isWeb){			
					microAppsProperty.setId(in[3]);
						if( microApps == MicroApps.item ||
								microApps == MicroApps.topicinfo ||
								microApps == MicroApps.universalFeed ||
								microApps == MicroApps.leads ||
								microApps == MicroApps.activityfeed ||
								microApps == MicroApps.subjects ||
								microApps == MicroApps.photofeed ) {
							// These microapps take the id as it is
						}
			}
					
		} catch (final Exception e) {
			CrashReportUtils.reportException(e);
			Log.e(TAG, "Error parsing microapp", e);
		}

		microAppsProperty.setMicroApps(microApps);
		
		return microAppsProperty;
	}
    
    /**
     * Parse all the grid items to get the leads grid object.
     * 
     * @param gridList
     * @return leads grid object
     */
	public static Grid getLeadsMicroAppGridObject(final List<Grid> gridList) {
		// Returns the first grid whose URL parses to leads, or null for an empty list or no match.
		// Each grid's URL is parsed again during the scan.
		Grid leadsMicroAppGrid = null;
		for (final Grid grid : gridList) {

			if (grid.getMicroAppsProperty().getMicroApps() == MicroApps.leads) {
				leadsMicroAppGrid = grid;
				break;
			}
		}

		return leadsMicroAppGrid;
	}    
}
