/*
 * Serializable wrapper for the Showup list returned as the supplemental part of an item's
 * activity-feed response.
 */
package me.welretor.api.model.v2.responses;

import java.io.Serializable;
import java.util.List;

import me.welretor.api.model.v2.Showup;

public class ShowupSupplementResponse implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Showup> showUps;

    public List<Showup> getShowUps() {
        return showUps;
    }

    public void setShowUps(List<Showup> showUps) {
        this.showUps = showUps;
    }
}
