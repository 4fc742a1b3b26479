/*
 * Names the loading, saving and expanding phases of a playlist manager, each with its outcome
 * states.
 */
package com.mivorio.dev378700.app435370;

/** What a playlist manager is doing or last did; stored by name in its preferences. */
public enum PlaylistStatus {
	UNKNOWN,
	LOADING,
	FRESH,
	STALE,
	NOT_FOUND,
	ERROR_LOADING,
	CANCELLED_LOADING,
	SAVING,
	SAVED,
	ERROR_SAVING,
	EXPANDING,
	EXPANDED,
	ERROR_EXPANDING,
	CANCELLED_EXPANDING
}
