/*
 * SHUFFLE makes Playlist follow its shuffled order array, while SEQUENTIAL follows plain list
 * order.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * Order in which a playlist moves to its next track.
 */
public enum PlaylistMode {
	SEQUENTIAL, SHUFFLE
}
