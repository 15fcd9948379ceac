/*
 * Names the states of three operations, loading, expanding and saving a playlist, each with a
 * running state, a result and an error.
 */
package com.lanvelin.ratihpurwasihmp3;

/**
 * Where the playlist manager's work stands. Its name is stored in shared preferences.
 */
public enum PlaylistStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
