package me.welretor.api.model;

import android.content.Context;

import java.io.Serializable;
import java.util.List;

import me.welretor.StateManager;

/**
 * The cloud configuration of an event: the micro-app grid, the update screen entries,
 * the settings and the colours.
 */
public class Configuration implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Grid> grid;
	private List<UpdateObjects> updateObjects;
	private List<Settings> settings;
	private List<Colors> colors;

	public Configuration() {
	}

	public List<Grid> getGrid() {
		return grid;
	}

	public List<UpdateObjects> getUpdateObjects() {
		return updateObjects;
	}

	public List<Settings> getSettings() {
		return settings;
	}

	public List<Colors> getColors() {
		return colors;
	}

	/**
	 * Removes the leads micro-app from the grid when the current user is not an exhibitor.
	 */
	public void applyLeadsMicroAppCorrection(Context context) {
		// A null grid means no grid was sent, and there is nothing to remove. The exhibitor check
		// reads StateManager on every call.
		if (grid != null && !StateManager.isCurrentUserAnExhibitor(context)) {
			Grid leadsMicroAppGrid = Grid.getLeadsMicroAppGridObject(grid);
			if (leadsMicroAppGrid != null) {
				// Changes this configuration's own list. A second call is harmless: it finds no
				// leads entry and the null check skips it.
				grid.remove(leadsMicroAppGrid);
			}
		}
	}
}
