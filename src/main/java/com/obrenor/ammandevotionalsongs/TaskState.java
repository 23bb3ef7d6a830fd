/*
 * A plain enum of five constants with no fields or methods.
 */
package com.obrenor.ammandevotionalsongs;

/**
 * State of a background job of the playlist manager.
 */
public enum TaskState {
	PENDING, RUNNING, DONE, ERROR, CANCELLED
}
