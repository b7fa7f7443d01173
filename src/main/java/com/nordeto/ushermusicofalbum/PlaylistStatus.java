/*
 * Lists the states a playlist manager passes through while loading, expanding and saving a
 * playlist, with each phase's outcomes.
 */
package com.nordeto.ushermusicofalbum;

/**
 * Where a playlist manager stands with its last request. The managers store it by name in their
 * shared preferences.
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
