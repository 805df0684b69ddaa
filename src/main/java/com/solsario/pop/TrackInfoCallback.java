/*
 * A single-method callback through which a loaded TrackInfo reaches its caller.
 */
package com.solsario.pop;

/**
 * Receives the TrackInfo read for one track.
 */
interface TrackInfoCallback {
    void onTrackInfoLoaded(TrackInfo info);
}
