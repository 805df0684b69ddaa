/*
 * Names each of PlaylistManager's job phases: loading, expanding and saving each have an under-way
 * value and their possible outcomes.
 */
package com.solsario.pop;

/**
 * The status of PlaylistManager's last job, as it persists it: UNKNOWN before any job, then the
 * job under way or how it ended.
 */
enum PlaylistStatus {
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
