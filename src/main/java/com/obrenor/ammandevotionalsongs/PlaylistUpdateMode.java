/*
 * AUTOMATIC is the only mode, and it is the default in both playlist builders.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * How a playlist is kept up to date.
 */
public enum PlaylistUpdateMode {
	AUTOMATIC
}
