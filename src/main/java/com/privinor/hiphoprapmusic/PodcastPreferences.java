/*
 * Player-type lookup; the context is unused and every caller gets STREAM.
 */
package com.privinor.hiphoprapmusic;

import android.content.Context;

final class PodcastPreferences {
    private PodcastPreferences() {
    }

    /** This app offers only the streaming player. */
    static PlayerType getPlayerType(Context context) {
        return PlayerType.STREAM;
    }
}
