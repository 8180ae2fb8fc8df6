/*
 * Single-method callback through which code learns that an animation has ended.
 */
package me.welretor.animation;

public interface AnimationEndedListener {
	void animationEnded();
}
