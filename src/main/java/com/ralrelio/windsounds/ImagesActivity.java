package com.ralrelio.windsounds;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * Plays one sound set: a GroupedAudioPlayers with one LoopedPlayer per player of VolumeControl,
 * whose volume box changes the players' volumes, states and sounds.
 */
public class ImagesActivity extends BaseActivity implements PlayerVolumeChangeListener {

    private static final int[] VOLUME_BOXES = {R.id.player_volume_box0, R.id.player_volume_box1, R.id.player_volume_box2,
            R.id.player_volume_box3, R.id.player_volume_box4, R.id.player_volume_box5};

    protected VolumeControl volumeControl;
    protected GroupedAudioPlayers players;
    protected int soundSet = -1;

    /**
     * Call after setContentView: hands this activity to the volume box and wires its buttons.
     */
    protected void initVolumeControl() {
        volumeControl = new VolumeControl(this, false);
        volumeControl.setImagesActivity(this);
        volumeControl.setOnPlayerVolumeChangeListener(this);
        findViewById(R.id.mute).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                volumeControl.controlSysVolume(0, false, false);
            }
        });
        // Player 1, the set's base sound, always plays: its toggle takes no taps.
        findViewById(VOLUME_BOXES[1]).findViewById(R.id.player_volume_control_mute).setClickable(false);
        // A long press on an additional player's toggle picks another sound for that channel.
        for (int i = 2; i < VOLUME_BOXES.length; i++) {
            final int channel = i;
            findViewById(VOLUME_BOXES[i]).findViewById(R.id.player_volume_control_mute).setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    new AddSoundsChoiceDialog(ImagesActivity.this, soundSet, channel, volumeControl.getPlayerSndPos(channel)).show();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        players = new GroupedAudioPlayers(this);
    }

    /**
     * Raw id of additional sound pos, 0 when none.
     */
    public int getAdditionalSoundId(int pos) {
        return getResourceIdByName(R.array.additional_sound_files, pos, "", "raw");
    }

    private int getSoundId(int player) {
        if (player == 0)
            return R.raw.silence;
        if (player == 1)
            return getResourceIdByName(R.array.sound_files, soundSet, "", "raw");
        return getAdditionalSoundId(volumeControl.getPlayerSndPos(player));
    }

    /**
     * Loads the players of sound set setIndex and starts those that are to play.
     */
    protected void startPlayers(int setIndex) {
        players.release(true);
        soundSet = setIndex;
        volumeControl.reinit(setIndex);
        for (int i = 0; i < volumeControl.getPlayersCount(); i++) {
            // The silence and base players loop with LoopedMediaPlayer, the additional ones crossfade.
            players.add(LoopedPlayer.create(this, getSoundId(i), i >= 2), volumeControl.getScaledPlayerVolume(i),
                    volumeControl.getPlayerSndPos(i), volumeControl.isPlayerPlaying(i));
        }
        players.start();
    }

    protected void stopPlayers() {
        players.release(true);
        soundSet = -1;
    }

    public void changePlayerState(int playerIndex) {
        volumeControl.changePlayerState(playerIndex);
        GroupedAudioPlayers.AudioPlayerHolder holder = players.get(playerIndex);
        if (holder == null)
            return;
        holder.play = volumeControl.isPlayerPlaying(playerIndex);
        if (holder.play)
            players.start();
        else
            players.stopUnwantedPlayers();
    }

    public void changePlayerSound(int playerPosition, int channelIndex, int soundPos) {
        volumeControl.changePlayerSound(channelIndex, soundPos, getAdditionalSoundId(soundPos));
        GroupedAudioPlayers.AudioPlayerHolder holder = players.get(channelIndex);
        if (holder != null) {
            if (holder.audioPlayer != null)
                holder.audioPlayer.destroy();
            holder.audioPlayer = LoopedPlayer.create(this, getSoundId(channelIndex), true);
            holder.soundPos = soundPos;
            holder.play = volumeControl.isPlayerPlaying(channelIndex);
            players.setVolume(channelIndex, volumeControl.getScaledPlayerVolume(channelIndex));
            players.start();
        }
        volumeControl.update(channelIndex);
    }

    @Override
    public void onPlayerVolumeChangeListener(int playerIndex) {
        // Player 0's volume scales every player.
        for (int i = 0; i < players.size(); i++)
            if (playerIndex == 0 || i == playerIndex)
                players.setVolume(i, volumeControl.getScaledPlayerVolume(i));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            volumeControl.controlSysVolume(keyCode == KeyEvent.KEYCODE_VOLUME_UP ? 1 : -1, true, false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        players.release(true);
        super.onDestroy();
    }
}
