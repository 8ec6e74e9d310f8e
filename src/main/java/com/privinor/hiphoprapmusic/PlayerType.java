/*
 * Has a single value, which PodcastPreferences returns for every screen.
 */
package com.privinor.hiphoprapmusic;

/** How the player screen plays its tracks. */
public enum PlayerType {
    STREAM
}
