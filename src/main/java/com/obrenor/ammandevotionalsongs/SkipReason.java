/*
 * Two constants with no fields or methods of their own.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * Why a playlist moves on: a user's request or the end of a track.
 */
public enum SkipReason {
	MANUAL, COMPLETED
}
