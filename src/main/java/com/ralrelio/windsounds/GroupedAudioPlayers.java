/*
 * Keeps a list of LoopedPlayer entries, each with a linear 0–100 volume, a sound position and a
 * play flag. It applies start, pause, stop, release and volume changes across all of them. start
 * plays only flagged entries, and on API 26+ it holds a partial wake lock. When an interrupting
 * time is set, a repeating CountDownTimer periodically makes playing players drop their own wake
 * locks while the group lock is taken again. pause, stop and release drop the group wake lock and
 * cancel the timer. release destroys a batch of players only on the call after it releases them.
 */
package com.ralrelio.windsounds;

import android.content.Context;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.PowerManager;

import java.util.ArrayList;

public class GroupedAudioPlayers {

    private final ArrayList<AudioPlayerHolder> holders = new ArrayList<>();
    /**
     * fVolume keeps the linear 0–100 value, and the player receives the curved 0–1 value derived
     * from it.
     */
    public class AudioPlayerHolder{
        public boolean play;
        public int soundPos;
        public float fVolume;
        public LoopedPlayer audioPlayer;

        protected AudioPlayerHolder(LoopedPlayer audioPlayer, float fVolume, int soundPos, boolean play){
            this.audioPlayer = audioPlayer;
            this.fVolume = fVolume;
            this.soundPos = soundPos;
            this.play = play;
        }
    }

    /**
     * Players released by the previous release call; they are destroyed at the start of the next
     * one.
     */
    final private ArrayList<AudioPlayerHolder> releasedPlayers = new ArrayList<>();

    /**
     * In milliseconds; 0 means no refresh timer is created.
     */
    private long interruptingTime = 0;
    PowerManager.WakeLock wakeLock;
    CountDownTimer timer = null;

    GroupedAudioPlayers(Context context){
        PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GroupedAudioPlayers::Wakelock");
    }

    private void releaseWakeLockAndTimer() {
        if (wakeLock.isHeld())
            wakeLock.release();
        try {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clamps to 0–100 and maps v to 1 − ln(100 − v)/ln(100). For example, 50 gives about 0.150 and
     * 90 gives 0.5. At 100, ln(0) is −Infinity, so the result is +Infinity, which is clamped to 1.
     */
    public static float convertIntVolumeToFloatVolume(float fVolume){
        if (fVolume < 0)
            fVolume = 0;
        else if (fVolume > 100)
            fVolume = 100;
        fVolume = 1 - ((float) Math.log( 100 - fVolume ) / (float) Math.log( 100 ));
        if (fVolume < 0)
            fVolume = 0;
        if (fVolume > 1)
            fVolume = 1;
        return fVolume;
    }

    public void add(LoopedPlayer audioPlayer, float fVolume, int soundPos, boolean playable) {
        synchronized (holders) {
            holders.add(new AudioPlayerHolder(audioPlayer, fVolume, soundPos, playable));
        }
    }
    /**
     * Not synchronized. Returns null when pos is at or past the end; a negative pos throws.
     */
    public AudioPlayerHolder get(int pos){
        if (pos < holders.size())
            return holders.get(pos);
        else
            return null;
    }
    /**
     * Returns the highest volume among playing players, cut to int. If that is 0 (nothing
     * playing), it falls back to the highest among paused ones.
     */
    public int getMaxPlayerVolume() {
        int maxV = 0;
        int maxVPaused = 0;
        for (int i = 0; i < holders.size(); i++) {
            LoopedPlayer player = holders.get(i).audioPlayer;
            if (player != null){
                int v = (int) holders.get(i).fVolume;
                if (player.isPlaying())
                    maxV = Math.max(maxV, v);
                else
                    maxVPaused = Math.max(maxVPaused, v);
            }
        }
        return maxV == 0 ? maxVPaused : maxV;
    }

    /**
     * Integer seconds left, clamped to at least 0. For example, a duration of 185000 ms at
     * position 60500 gives 124.
     */
    public int getSecondsToEnd(int pos) {
        int result = 0;
        if (holders.size() > pos) {
            LoopedPlayer player = holders.get(pos).audioPlayer;
            if (player != null)
                result = (player.getDuration() - player.getCurrentPosition()) / 1000;
        }
        if (result < 0)
            result = 0;
        return result;
    }
    public int getTrackDuration(int pos) {
        int result = 0;
        if (holders.size() > pos) {
            LoopedPlayer player = holders.get(pos).audioPlayer;
            if (player != null)
                result = player.getDuration() / 1000;
        }
        if (result < 0)
            result = 0;
        return result;
    }
    public void pause() {
        synchronized (holders) {
            for (int i = 0; i < holders.size(); i++) {
                AudioPlayerHolder holder = holders.get(i);
                if (holder != null) {
                    LoopedPlayer player = holder.audioPlayer;
                    if (player != null)
                        if (player.isPlaying())
                            player.pause();
                }
            }
        }
        releaseWakeLockAndTimer();
    }

    /**
     * Destroys the previous batch outside the lock, then moves the current holders into
     * releasedPlayers, releases each one and empties the list.
     */
    public void release(boolean deletePlayer) {
        for (int i = 0; i < releasedPlayers.size(); i++){
            LoopedPlayer audioPlayer = releasedPlayers.get(i).audioPlayer;
            if (audioPlayer != null){
                audioPlayer.destroy();
            }
        }
        releasedPlayers.clear();
        synchronized (holders){
            releasedPlayers.addAll(holders);
            for (int i = 0; i < holders.size(); ++i) {
                LoopedPlayer audioPlayer = holders.get(i).audioPlayer;
                if (audioPlayer != null) {
                    audioPlayer.release(deletePlayer);
                }
            }
            holders.clear();
        }
        releaseWakeLockAndTimer();
    }

    /**
     * Only values above 15 are accepted. For example, 20 becomes 1,200,000 ms, while 15 or less
     * keeps the earlier value.
     */
    public void setInterruptingTime(long minutes){
        if (minutes > 15)
            interruptingTime = minutes * 60 * 1000;
    }

    public void setTrackPosition(int pos, int timeMs){
        if (holders.size() > pos) {
            LoopedPlayer player = holders.get(pos).audioPlayer;
            if (player != null)
                player.setTrackPosition(timeMs);
        }
    }

    public int size(){
        return holders.size();
    }

    /**
     * Does nothing below API 26. The wake lock is acquired without a timeout, and any running
     * timer is replaced.
     */
    private void startInterruptingTimer() {
        if (Build.VERSION.SDK_INT >= 26) {
            if (!wakeLock.isHeld())
                wakeLock.acquire();
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (interruptingTime > 0) {

                // A total of Long.MAX_VALUE with a tick of interruptingTime makes the timer
                // repeat, and onFinish restarts it. The immediate first tick has a delta near 0
                // and is skipped, so refreshes begin on the second tick.
                timer = new CountDownTimer(Long.MAX_VALUE, interruptingTime) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        long delta = Long.MAX_VALUE - millisUntilFinished;
                        if ((delta >= interruptingTime)) {
                            refreshWakeLock();
                        }
                    }

                    @Override
                    public void onFinish() {
                        start();
                    }
                }.start();
            }
        }
    }

    /**
     * Under the holders lock, it releases the group lock, has each playing player release its own
     * wake lock, and then takes the group lock again.
     */
    private void refreshWakeLock() {
        synchronized (holders) {
            if (wakeLock.isHeld())
                wakeLock.release();
            for (int i = 0; i < holders.size(); i++) {
                AudioPlayerHolder holder = holders.get(i);
                if (holder != null) {
                    LoopedPlayer audioPlayer = holder.audioPlayer;
                    if (audioPlayer != null)
                        if (audioPlayer.isPlaying()) {
                            audioPlayer.releaseWakeLock();
                        }
                }
            }
            if (!wakeLock.isHeld())
                wakeLock.acquire();
        }
    }

    /**
     * The group lock is released first, and startInterruptingTimer takes it again after the
     * players start. Each player is started with its stored volume cut to int.
     */
    public void start() {
        if (wakeLock.isHeld())
            wakeLock.release();
        synchronized (holders) {
            for (int i = 0; i < holders.size(); i++) {
                AudioPlayerHolder holder = holders.get(i);
                if (holder != null) {
                    LoopedPlayer player = holder.audioPlayer;
                    if (holder.play) {
                        if (player != null && !player.isPlaying())
                            player.start((int) holder.fVolume);
                    }
                }
            }
        }
        startInterruptingTimer();
    }

    public void stop() {
        synchronized (holders) {
            for (int i = 0; i < holders.size(); ++i) {
                AudioPlayerHolder holder = holders.get(i);
                if (holder != null) {
                    LoopedPlayer audioPlayer = holder.audioPlayer;
                    if (audioPlayer != null)
                        if (audioPlayer.isPlaying())
                            audioPlayer.stop();
                }
            }
        }
        releaseWakeLockAndTimer();
    }
    /**
     * Stops playing entries whose play flag is false. The wake lock and timer are left alone.
     */
    public void stopUnwantedPlayers(){
        synchronized (holders) {
            for (int i = 0; i < holders.size(); ++i) {
                AudioPlayerHolder holder = holders.get(i);
                if (holder != null) {
                    LoopedPlayer player = holder.audioPlayer;
                    if (!holder.play) {
                        if (player != null)
                            if (player.isPlaying())
                                player.stop();
                    }
                }
            }
        }
    }

    /**
     * Gives every holder the same clamped volume and sends the same curve that
     * convertIntVolumeToFloatVolume computes.
     */
    public void setVolume(int volume){
        synchronized (holders) {
            for (int i = 0; i < holders.size(); ++i) {
                if (volume < 0)
                    volume = 0;
                else if (volume > 100)
                    volume = 100;
                holders.get(i).fVolume = volume;
                float volumeF = 1 - ((float) Math.log(100 - volume) / (float) Math.log(100));
                if (volumeF < 0)
                    volumeF = 0;
                if (volumeF > 1)
                    volumeF = 1;
                LoopedPlayer player = holders.get(i).audioPlayer;
                if (player != null)
                    player.setVolume(volumeF);
            }
        }
    }

    /**
     * The loop itself is not locked; each step locks inside setVolume(int, float).
     */
    public void updateVolume(float delta) {
        for (int i = 0; i < holders.size(); i++) {
            updateVolume(i, delta);
        }
    }
    /**
     * Stores the clamped linear value and sends its curved form to the player. An index past the
     * end is ignored.
     */
    public void setVolume(int i, float fVolume) {
        synchronized (holders) {
            if (i < holders.size()){
                if (fVolume < 0)
                    fVolume = 0;
                else if (fVolume > 100)
                    fVolume = 100;
                holders.get(i).fVolume = fVolume;
                fVolume = convertIntVolumeToFloatVolume(fVolume);
                LoopedPlayer player = holders.get(i).audioPlayer;
                if (player != null)
                    player.setVolume(fVolume);
            }
        }
    }
    /**
     * Adds to the stored linear value and lets setVolume clamp it. For example, 95 + 10 is stored
     * as 100.
     */
    public void updateVolume(int i, float addValue) {
        if (i < holders.size()){
            setVolume(i, holders.get(i).fVolume + addValue);
        }
    }
}
