/*
 * Serializable pair of two int ranks, global and among friends, compared by value.
 */
package me.welretor.api.model;

import java.io.Serializable;

public class Rank implements Serializable {
	
	private static final long serialVersionUID = 1L;

	private int global;
	private int amongFriends;
	
	public void setRankGlobal(int rankGlobal) {
		this.global = rankGlobal;
	}
	
	public int getRankGlobal() {
		return global;
	}
	
	public void setRankAmongFriends(int rankAmongFriends) {
		this.amongFriends = rankAmongFriends;
	}
	
	public int getRankAmongFriends() {
		return amongFriends;
	}
	
	@Override
	public boolean equals(Object obj) {
		// Object.equals is reference identity, so the same instance returns true at once;
		// otherwise the argument is cast to Rank, and both ints are boxed to Integer and compared
		// through the Object overload of ObjectUtils.isEqual.
		boolean result = super.equals(obj);
		if(!result) {
			Rank rank = (Rank)obj;
			result =   ObjectUtils.isEqual(this.global, rank.global) &&  
					   ObjectUtils.isEqual(this.amongFriends, rank.amongFriends);
		}
		return result;
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Rank [");
		sb.append(" global='").append(global).append("'");
		sb.append(" amongFriends='").append(amongFriends).append("'");		
		sb.append(" ]");
		return sb.toString();
	}	
}
