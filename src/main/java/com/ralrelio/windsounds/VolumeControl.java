/*
 * Drives an on-screen volume panel with one slider for the system music stream plus its mute
 * button, and one row per configured player (0 is the base player, 1 to 5 the additional ones),
 * each with a 0 to 100 slider and a mute toggle. Per-player values live in a PlayersGroupSettings
 * object, while system and base-player volumes are also kept in the "WSpreferences"
 * SharedPreferences. controlSysVolume toggles the panel, rebinds all rows through
 * setControlPlayerVolume and wires the listeners; every interaction reschedules an auto-hide task,
 * and listeners are told which player changed. The fields muted, hideTask and skipVolumeSave are
 * shared by all those listeners, and the context passed in must be a BaseActivity.
 */
package com.ralrelio.windsounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatToggleButton;

import com.soldanor.catchexception.CatchException;
import com.soldanor.myutilities.CustomSnackBar;
import com.soldanor.myutilities.Utilities;

public class VolumeControl implements PlayerVolumeChangeListener {

    /**
     * Returned by getPlayerSndPos when there are no settings or the index is past the last player.
     */
    public static final int INDEX_OF_PLAYER_ERROR = -1;
    /**
     * Upper bound for player volumes: each player slider's max and setPlayerVolume's clamp
     * ceiling.
     */
    public static final int INT_VOLUME_MAX        = 100;

    public static final int INT_VOLUME_MIN          = 0;
    /**
     * Sentinel for update() meaning refresh all six rows rather than a single player index.
     */
    public static final int    UPDATE_ALL_VOLUMES = -1;
    /**
     * Delay handed to the hide task after each interaction; hideVolumeControl uses 100 instead for
     * a quick hide.
     */
    public static final int VOLUME_CONTROL_VISIBILITY_TIME = 3500;


    Context context;
    private PlayersGroupSettings playersSettings;

    /**
     * Same object as context, cast in the constructor; it supplies every findViewById, toast and
     * photo lookup here.
     */
    BaseActivity baseActivity = null;

    /**
     * Cached result of isSystemMuted; the system slider listener compares it with the new state so
     * a mute toast and vibration fire only on a transition.
     */
    private boolean muted;
    /**
     * At most one pending hide task is kept; scheduling a new one cancels the old.
     */
    private HideVolumeControlAfterTime hideTask = null;
    AudioManager audioManager = null;
    private boolean toastOnTop;
    /**
     * Must be set through setImagesActivity before a mute toggle on player rows 2 to 5 is clicked,
     * since that click calls it.
     */
    private ImagesActivity imagesActivity = null;

    private PlayerVolumeChangeListener volumeChangeListener = null;

    /**
     * Read and cleared by the system slider's next progress callback; when true, that callback
     * does not store the progress as the saved system volume.
     */
    private boolean skipVolumeSave = false;

    /**
     * cancel(false) does not interrupt a task already running; dropping the reference lets the
     * next scheduling start fresh.
     */
    private void cancelHideTask() {
        if (hideTask != null) {
            hideTask.cancel(false);
        }
        hideTask = null;
    }

    /**
     * Maps player index to its row layout; any index other than 1 to 5, negatives included, falls
     * back to row 0. Returns whatever findViewById gives, so null when the layout lacks the row.
     */
    private LinearLayout getVolumeBox(int nrPlayer) {
        LinearLayout vbox;

        switch (nrPlayer) {
            case 5:
                vbox = baseActivity.findViewById(R.id.player_volume_box5);
                break;
            case 4:
                vbox = baseActivity.findViewById(R.id.player_volume_box4);
                break;
            case 3:
                vbox = baseActivity.findViewById(R.id.player_volume_box3);
                break;
            case 2:
                vbox = baseActivity.findViewById(R.id.player_volume_box2);
                break;
            case 1:
                vbox = baseActivity.findViewById(R.id.player_volume_box1);
                break;
            default:
                vbox = baseActivity.findViewById(R.id.player_volume_box0);
                break;
        }

        return vbox;
    }

    /**
     * Muted means the music stream volume is exactly zero.
     */
    private boolean isSystemMuted() {

        int vol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        return (vol == 0);
    }

    /**
     * Player 0 counts as muted when its volume is 0; additional players count as muted when their
     * play flag is false. An index past the last player leaves the button as it is.
     */
    private void updateMuteButton(ToggleButton tbMute, int index) {
        if (tbMute == null) {
            return;
        }

        if (index >= playersSettings.size()) {
            return;
        }

        if (index == 0) {
            tbMute.setChecked(playersSettings.get(index).soundVol == 0);
        } else {
            tbMute.setChecked(!playersSettings.get(index).play);
        }

    }

    /**
     * Called after every interaction, so the panel stays open while the user keeps adjusting and
     * hides once they stop.
     */
    private void scheduleHide(RelativeLayout v) {
        if (hideTask != null) {
            hideTask.cancel(false);
        }

        hideTask = new HideVolumeControlAfterTime();
        hideTask.execute(v, VOLUME_CONTROL_VISIBILITY_TIME);
    }

    //Params: Player no: 0 is the base player, 1-5 the additional ones
    private void notifyPlayerVolumeChanged(int nrPlayer) {
        if (volumeChangeListener != null) {
            volumeChangeListener.onPlayerVolumeChangeListener(nrPlayer);
        }
    }

    /**
     * Loads the player settings and takes the initial mute state from the current stream volume.
     */
    public VolumeControl(Context context, boolean toastOnTop) {
        this.context = context;
        this.toastOnTop = toastOnTop;

        baseActivity = (BaseActivity) context;
        audioManager = (AudioManager) baseActivity.getSystemService(Context.AUDIO_SERVICE);

        playersSettings = new PlayersGroupSettings(context);

        muted = isSystemMuted();
    }

    /**
     * Defaults to INT_VOLUME_MAX when nothing is stored. The stored value can be negative because
     * muting player 0 saves minus its previous volume, so callers take Math.abs.
     */
    public static int restoreBasePlayerVolume(Context context) {
        SharedPreferences pref;

        pref = context.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE);

        return pref.getInt("PlayerVolume", INT_VOLUME_MAX);
    }

    /**
     * Defaults to 75 when nothing is stored; can be negative for the same reason as the base
     * player volume.
     */
    public static int restoreSysVolume(Context context) {
        SharedPreferences pref;

        pref = context.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE);

        return pref.getInt("SysVolume", 75);
    }


    public static void storeBasePlayerVolume(Context context, int vol) {
        SharedPreferences pref;
        SharedPreferences.Editor ed;

        pref = context.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE);

        ed = pref.edit();

        ed.putInt("PlayerVolume", vol);

        ed.apply();
    }

    public static void storeSysVolume(Context context, int vol) {
        SharedPreferences pref;
        SharedPreferences.Editor ed;

        pref = context.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE);

        ed = pref.edit();

        ed.putInt("SysVolume", vol);

        ed.apply();
    }

    /**
     * Gives a player a new sound and resets it to volume 80 and playing; an index past the last
     * player is ignored.
     */
    public void changePlayerSound(int nrPlayer, int nrPhoto, int nrMusic) {
        if (playersSettings == null) {
            return;
        }

        if (nrPlayer >= playersSettings.size()) {
            return;
        }

        playersSettings.get(nrPlayer).soundPos = nrPhoto;
        playersSettings.get(nrPlayer).soundId = nrMusic;
        playersSettings.get(nrPlayer).soundVol = 80;
        playersSettings.get(nrPlayer).play = true;

        //Persist the player settings
        playersSettings.storeAdditionalPlayerSettings(nrPlayer);
    }

    /**
     * Flips the play flag and persists only that state, leaving volume and sound untouched.
     */
    public void changePlayerState(int nrPlayer) {
        if (playersSettings == null) {
            return;
        }

        if (nrPlayer >= playersSettings.size()) {
            return;
        }

        playersSettings.get(nrPlayer).play = !playersSettings.get(nrPlayer).play;

        //Persist the player state
        playersSettings.storeAdditionalPlayerState(nrPlayer);
    }

    /**
     * incr is a step relative to the current stream volume, applied only when the result stays
     * within 0..max: with current 14 and max 15, incr +2 gives 16, so nothing changes and the bar
     * shows 14. Without force, a visible panel is hidden (a toggle); with force it stays shown and
     * its listeners are rewired. Any exception is logged.
     */
    public void controlSysVolume(int incr, boolean force, boolean skipVolSave) {
        final SeekBar sysVolumeBar;
        final AppCompatButton muteButton;
        final AppCompatButton muteLocalButton;
        final RelativeLayout volumeRLBox;

        try {

            volumeRLBox = baseActivity.findViewById(R.id.volume_control_box);
            sysVolumeBar = baseActivity.findViewById(R.id.sys_volume_control);
            muteButton = baseActivity.findViewById(R.id.mute);
            muteLocalButton = baseActivity.findViewById(R.id.sys_volume_control_mute);

            if (volumeRLBox == null) {
                return;
            }

            // Player rows are rebound on every call so they reflect the current settings.
            setControlPlayerVolume();

            int maxVol;
            int curVol;

            maxVol = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

            // The system bar uses the stream's own 0..max scale, unlike the player bars' 0..100.
            sysVolumeBar.setMax(maxVol);
            sysVolumeBar.setEnabled(true);

            curVol = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

            if (incr != 0) {
                incr += curVol;

                if ((incr >= 0) && (incr <= maxVol)) {
                    //make the change only in range values
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, incr, 0);
                    curVol = incr;
                }
            }

            skipVolumeSave = skipVolSave;
            sysVolumeBar.setProgress(curVol);

            // Muting stores the negative of the previous volume so unmuting can restore it: volume
            // 9 becomes 0 and -9 is saved, and the next click reads back 9. If 0 was saved,
            // unmuting leaves the stream at 0.
            muteLocalButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    int newVolume;

                    // Keeps the progress callback triggered by setProgress below from storing 0 or
                    // the restored value in place of the value stored at the end of this click.
                    skipVolumeSave = true;

                    newVolume = 0;

                    if (isSystemMuted() == false) {
                        newVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

                        newVolume = -newVolume;

                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                        sysVolumeBar.setProgress(0);
                    } else {
                        newVolume = Math.abs(VolumeControl.restoreSysVolume(context));

                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, 0);
                        sysVolumeBar.setProgress(newVolume);
                    }

                    muted = isSystemMuted();

                    if (muteButton != null) {
                        muteButton.setSelected(muted);
                    }

                    muteLocalButton.setSelected(muted);

                    storeSysVolume(context, newVolume);

                    scheduleHide(volumeRLBox);
                }
            });

            // The slider listener is installed only on the call that shows the panel.
            if (volumeRLBox.isShown() == false || force) {
                volumeRLBox.setZ(10);
                volumeRLBox.setVisibility(View.VISIBLE);

                scheduleHide(volumeRLBox);

                sysVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Every progress change, user-made or programmatic, is pushed to the music
                        // stream.
                        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);

                        boolean newMuted;

                        newMuted = VolumeControl.this.isSystemMuted();
                        if (muted && (newMuted == false)) {
                            if (toastOnTop) {
                                baseActivity.toastTop(R.string.mute_off, CustomSnackBar.TYPE_INFO);
                            } else {
                                baseActivity.toastBottom(R.string.mute_off, CustomSnackBar.TYPE_INFO);
                            }

                            Utilities.vibrate(context);
                        }

                        if (muted == false && (newMuted)) {
                            if (toastOnTop) {
                                baseActivity.toastTop(R.string.mute_on, CustomSnackBar.TYPE_INFO);
                            } else {
                                baseActivity.toastBottom(R.string.mute_on, CustomSnackBar.TYPE_INFO);
                            }

                            Utilities.vibrate(context);
                        }

                        muted = newMuted;

                        if (muteButton != null) {
                            muteButton.setSelected(muted);
                        }

                        muteLocalButton.setSelected(muted);

                        // Programmatic changes are saved here unless skipped; a user drag is saved
                        // once, in onStopTrackingTouch.
                        if (!fromUser && (skipVolumeSave == false)) {
                            storeSysVolume(context, progress);
                        }

                        scheduleHide(volumeRLBox);

                        skipVolumeSave = false;
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Saves the final drag position, including 0, which a later unmute will
                        // then restore.
                        storeSysVolume(context, seekBar.getProgress());
                    }
                });

                volumeRLBox.invalidate();
            } else {
                if (force == false) {
                    cancelHideTask();
                    volumeRLBox.setVisibility(View.GONE);
                }
            }

            // Resyncs the mute flag and both buttons after the volume may have changed above.
            muted = isSystemMuted();

            if (muteButton != null) {
                muteButton.setSelected(muted);
            }

            muteLocalButton.setSelected(muted);
        } catch (Exception e) {
            CatchException.logException(e);
        }
    }

    public int getPlayerSndPos(int nrPlayer) {
        if (playersSettings == null) {
            return INDEX_OF_PLAYER_ERROR;
        }

        if (nrPlayer < playersSettings.size()) {
            return playersSettings.get(nrPlayer).soundPos;
        } else {
            return INDEX_OF_PLAYER_ERROR;
        }
    }

    /**
     * Returns the raw 0..100 volume, or 0 when the player is unknown.
     */
    public int getPlayerVolume(int nrPlayer) {
        if (playersSettings == null) {
            return 0;
        }

        if (nrPlayer < playersSettings.size()) {
            return playersSettings.get(nrPlayer).soundVol;
        } else {
            return 0;
        }
    }

    public int getPlayersCount() {
        return (playersSettings != null) ? playersSettings.size() : 0;
    }

    /**
     * Scaling is delegated to the settings object; 0 when there are no settings.
     */
    public int getScaledPlayerVolume(int nrPlayer) {
        return (playersSettings != null) ? (playersSettings.getScaledPlayerVolume(nrPlayer)) : 0;
    }

    /**
     * Hides via the same task mechanism with a 100 delay instead of hiding at once, replacing any
     * pending hide.
     */
    public void hideVolumeControl() {
        RelativeLayout volumeRLBox;

        cancelHideTask();

        if (baseActivity != null) {
            volumeRLBox = baseActivity.findViewById(R.id.volume_control_box);

            if (volumeRLBox != null) {
                //hide after a short delay
                hideTask = new HideVolumeControlAfterTime();
                hideTask.execute(volumeRLBox, 100);
            }
        }
    }

    public boolean isPlayerPlaying(int nrPlayer) {
        if (playersSettings == null) {
            return false;
        }

        if (nrPlayer >= playersSettings.size()) {
            return false;
        }

        return playersSettings.get(nrPlayer).play;
    }

    /**
     * isShown is true only when the box and all its ancestors are visible.
     */
    public boolean isVolumeBarShown() {
        RelativeLayout volumeRLBox;

        if (baseActivity != null) {
            volumeRLBox = baseActivity.findViewById(R.id.volume_control_box);

            if (volumeRLBox != null) {
                return volumeRLBox.isShown();
            }
        }

        return false;
    }

    @Override
    public void onPlayerVolumeChangeListener(int playerIndex) {
        //Do nothing
    }

    public boolean refreshMute() {
        muted = isSystemMuted();

        return muted;
    }

    /**
     * Reloads settings for the given index from scratch, then refreshes every row, hiding rows
     * past the new player count.
     */
    public void reinit(int index) {
        playersSettings.removeAllPlayers();
        playersSettings.loadPlayersSettings(index);

        update(VolumeControl.UPDATE_ALL_VOLUMES);
    }

    /**
     * For each configured player, shows its row, sets its bar to 0..100 with the stored volume,
     * and wires its mute and slider listeners. A missing row or control throws inside the loop;
     * the exception is logged and the remaining rows are skipped.
     */
    public void setControlPlayerVolume() {
        RelativeLayout volumeRLBox;
        LinearLayout playerBox;
        SeekBar volBar;
        ToggleButton tbMute;

        int i;

        try {
            if ((playersSettings == null) || (playersSettings.size() <= 0)) {
                return;
            }

            volumeRLBox = baseActivity.findViewById(R.id.volume_control_box);

            // Rows past the player count are not hidden here; update(UPDATE_ALL_VOLUMES) does
            // that.
            for (i = 0; i < playersSettings.size(); i++) {
                playerBox = getVolumeBox(i);
                playerBox.setVisibility(View.VISIBLE);

                volBar = playerBox.findViewById(R.id.player_volume_control);
                tbMute = playerBox.findViewById(R.id.player_volume_control_mute);

                volBar.setMax(INT_VOLUME_MAX);
                volBar.setEnabled(true);
                volBar.setProgress(playersSettings.get(i).soundVol);

                updateMuteButton(tbMute, i);

                // Per-iteration final copies so each listener keeps its own row's index and views.
                final int playerIndex = i;
                final SeekBar volumeBar = volBar;
                final ToggleButton muteButton = tbMute;

                // Row 1 gets no mute click listener from this method.
                if (i != 1) {
                    muteButton.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            int newVolume;

                            // Player 0's mute works on its volume with the same negative-store
                            // scheme: 60 becomes 0 with -60 saved, and unmuting reads back 60.
                            // Other players toggle play through imagesActivity, then update
                            // re-reads their row.
                            if (playerIndex == 0) {
                                newVolume = getPlayerVolume(playerIndex);
                                if (newVolume != 0) {
                                    newVolume = -newVolume;
                                    setPlayerVolume(playerIndex, 0);
                                    volumeBar.setProgress(0);
                                } else {
                                    newVolume = Math.abs(VolumeControl.restoreBasePlayerVolume(context));
                                    setPlayerVolume(playerIndex, newVolume);
                                    volumeBar.setProgress(newVolume);
                                }

                                updateMuteButton(muteButton, playerIndex);

                                notifyPlayerVolumeChanged(playerIndex);

                                storeBasePlayerVolume(context, newVolume);
                            } else {
                                updateMuteButton(muteButton, playerIndex);
                                imagesActivity.changePlayerState(playerIndex);
                                update(playerIndex);
                            }

                            scheduleHide(volumeRLBox);

                        }
                    });
                }

                volBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar sb, int progress, boolean fromUser) {
                        // Only user drags change settings live, so the setProgress calls made by
                        // update() do not notify the listener.
                        if (fromUser) {
                            setPlayerVolume(playerIndex, progress);
                            updateMuteButton(muteButton, playerIndex);
                            notifyPlayerVolumeChanged(playerIndex);

                            scheduleHide(volumeRLBox);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar sb) {
                        // do nothing
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar sb) {
                        int progress;

                        progress = sb.getProgress();
                        // Bounds are rechecked because reinit may have reloaded settings with
                        // fewer players since this listener was created.
                        if ((playersSettings != null) && (playerIndex < playersSettings.size())) {
                            setPlayerVolume(playerIndex, progress);
                            playersSettings.storeAdditionalPlayerVolume(playerIndex);
                            notifyPlayerVolumeChanged(playerIndex);

                            // Player 0's drag is also saved under the base-player key, so a later
                            // unmute restores this value.
                            if (playerIndex == 0) {
                                storeBasePlayerVolume(context, progress);
                            }
                        }

                        updateMuteButton(muteButton, playerIndex);
                    }
                });
            }
        } catch (Exception e) {
            CatchException.logException(e);
        }
    }

    public void setImagesActivity(ImagesActivity imagesActivity) {
        this.imagesActivity = imagesActivity;
    }

    public void setOnPlayerVolumeChangeListener(PlayerVolumeChangeListener volumeChangeListener) {
        this.volumeChangeListener = volumeChangeListener;
    }

    /**
     * Clamps to 0..100 before writing: 130 becomes 100 and -5 becomes 0. An index past the last
     * player is ignored.
     */
    public void setPlayerVolume(int playerIndex, int progress) {
        if (progress < INT_VOLUME_MIN) {
            progress = INT_VOLUME_MIN;
        } else if (progress > INT_VOLUME_MAX) {
            progress = INT_VOLUME_MAX;
        }

        if (playersSettings == null) {
            return;
        }

        if (playerIndex < playersSettings.size()) {
            playersSettings.get(playerIndex).soundVol = progress;
        }
    }

    public void storeAdditionalPlayerVolume(int playerIndex) {
        if (playersSettings == null) {
            return;
        }

        playersSettings.storeAdditionalPlayerVolume(playerIndex);
    }

    /**
     * Refreshes bars and mute buttons from settings without changing them. Row 1's toggle takes
     * its background from getFirstAdditionalPhotoId and rows 2 to 5 from getAdditionalPhotoId,
     * both keyed by the player's soundPos. A single index past the player count does nothing.
     */
    public void update(int nrPlayerVolume) {
        LinearLayout volRl;
        SeekBar volBar;
        AppCompatToggleButton tbMute;

        if (playersSettings == null) {
            return;
        }

        if (nrPlayerVolume == UPDATE_ALL_VOLUMES) {
            // Walks all six rows that getVolumeBox knows, showing those with a player and hiding
            // the rest.
            for (int i = 0; i <= 5; i++) {
                volRl = getVolumeBox(i);

                if (volRl == null) {
                    continue;
                }

                if (i < playersSettings.size()) {
                    volBar = volRl.findViewById(R.id.player_volume_control);
                    tbMute = volRl.findViewById(R.id.player_volume_control_mute);

                    if (volBar != null) {
                        volBar.setProgress(playersSettings.get(i).soundVol);
                    }

                    if (tbMute != null) {
                        updateMuteButton(tbMute, i);

                        if (i == 1) {
                            tbMute.setBackgroundResource(baseActivity.getFirstAdditionalPhotoId(playersSettings.get(i).soundPos));
                        }

                        if (i > 1) {
                            tbMute.setBackgroundResource(baseActivity.getAdditionalPhotoId(playersSettings.get(i).soundPos));
                        }
                    }

                    volRl.setVisibility(View.VISIBLE);
                } else {
                    volRl.setVisibility(View.GONE);
                }
            }
        } else {
            if (nrPlayerVolume < playersSettings.size()) {
                volRl = getVolumeBox(nrPlayerVolume);

                if (volRl == null) {
                    return;
                }

                volBar = volRl.findViewById(R.id.player_volume_control);
                tbMute = volRl.findViewById(R.id.player_volume_control_mute);

                if (volBar != null) {
                    volBar.setProgress(playersSettings.get(nrPlayerVolume).soundVol);
                }

                if (tbMute != null) {
                    updateMuteButton(tbMute, nrPlayerVolume);

                    if (nrPlayerVolume == 1) {
                        tbMute.setBackgroundResource(baseActivity.getFirstAdditionalPhotoId(playersSettings.get(nrPlayerVolume).soundPos));
                    }

                    if (nrPlayerVolume > 1) {
                        tbMute.setBackgroundResource(baseActivity.getAdditionalPhotoId(playersSettings.get(nrPlayerVolume).soundPos));
                    }
                }

                volRl.setVisibility(View.VISIBLE);
            }
        }
    }

}
