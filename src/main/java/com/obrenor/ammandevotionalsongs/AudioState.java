/*
 * AudioService starts in Stopped, enters Preparing for each new track, then Playing, and toggles
 * between Playing and Paused.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * Player states; the names travel as the STATE extra of STATE_CHANGED.
 */
public enum AudioState {
	Stopped, Preparing, Playing, Paused
}
