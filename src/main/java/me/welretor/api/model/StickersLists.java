/*
 * Keeps stickers in two lists, acquired and not acquired, each in insertion order, and offers a
 * combined list with the acquired ones first.
 */
package me.welretor.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class StickersLists {
	
	private List<Sticker> acquiredOnes;
	private List<Sticker> nonAcquiredOnes;
	
	public StickersLists() {
		acquiredOnes = new ArrayList<Sticker>();
		nonAcquiredOnes = new ArrayList<Sticker>();
	}
	
	public void addAcquiredSticker(Sticker acquiredSticker) {
		acquiredOnes.add(acquiredSticker);
	}
	
	public void addNonAcquiredSticker(Sticker nonAcquiredSticker) {
		nonAcquiredOnes.add(nonAcquiredSticker);
	}
	
	public List<Sticker> getStickers() {
		// Builds a fresh list on each call: acquired [A, B] and non-acquired [C] give [A, B, C],
		// and changes to the result do not reach the stored lists.
		List<Sticker> completeList = new ArrayList<Sticker>();
		completeList.addAll(acquiredOnes);
		completeList.addAll(nonAcquiredOnes);
		return completeList;
	}
	
	public List<Sticker> getAcquiredStickers() {		
		// A read-only view, not a copy: stickers added later show up in it, while add or remove on
		// it throws UnsupportedOperationException.
		return Collections.unmodifiableList(acquiredOnes);
	}
	
	public List<Sticker> getNonAcquiredStickers() {
		return Collections.unmodifiableList(nonAcquiredOnes);
	}
	
	@Override
	public boolean equals(Object o) {
		boolean result = super.equals(o);
		if(!result) {
			StickersLists stickersLists = (StickersLists)o;
			// Both lists go through the Object overload and so through List.equals: same length
			// and pairwise Sticker.equals in the same order.
			result =   ObjectUtils.isEqual(this.acquiredOnes, stickersLists.acquiredOnes) && 
					   ObjectUtils.isEqual(this.nonAcquiredOnes, stickersLists.nonAcquiredOnes);
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("StickersList [");
		sb.append(" acquiredStickers={").append(acquiredOnes).append("}");
		sb.append(" nonAcquiredStickers={").append(nonAcquiredOnes).append("}");
		sb.append("' ]");
		return sb.toString();
	}
}
