package com.ralrelio.windsounds;

/**
 * Told when the volume of player playerIndex is changed in the volume box; player 0 scales all.
 */
public interface PlayerVolumeChangeListener {
    void onPlayerVolumeChangeListener(int playerIndex);
}
