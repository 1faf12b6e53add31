package com.ralrelio.windsounds;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;

/**
 * Loops a raw audio resource without a gap by crossfading two MediaPlayers on it: the idle one
 * starts LoopedPlayer.CROSS_FADING_TIME_MS before the heard one ends and fades in while the other
 * fades out. Start, pause, stop and a faded release fade as well. Fades step MediaPlayer.setVolume
 * from a Handler on the main looper, scaled by the player's volume. After release every call does
 * nothing.
 */
public class FadingAudioPlayer
{
    private static final int FADE_STEP_MS = 50;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaPlayer[] players = new MediaPlayer[2];
    // Fade level of each player, 0..1; the player is set to level * volume.
    private final float[] levels = new float[2];
    // Index of the player that is heard; the other one is idle or fading out.
    private int current = 0;
    private float volume = 1.0f;
    private boolean playing = false;
    // Set by stop: the heard player is rewound once it has faded out.
    private boolean rewind = false;
    private boolean released = false;
    // Set by a faded release: the players are freed once every fade has ended.
    private boolean releasing = false;

    public FadingAudioPlayer(Context context, int resID)
    {
        for (int i = 0; i < players.length; i++)
        {
            MediaPlayer player = MediaPlayer.create(context, resID);
            if (player == null)
            {
                releasePlayers();
                throw new IllegalStateException("FadingAudioPlayer: MediaPlayer.create failed for resource " + resID);
            }
            player.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            // Only a safety net: the other player normally takes over before the end. It also
            // loops tracks too short to crossfade.
            player.setLooping(true);
            player.setVolume(0f, 0f);
            players[i] = player;
        }
    }

    public int getCurrentPosition()
    {
        if (released)
            return 0;
        return players[current].getCurrentPosition();
    }

    public int getDuration()
    {
        if (released)
            return 0;
        return players[current].getDuration();
    }

    public boolean isPlaying()
    {
        return playing;
    }

    public void pause()
    {
        fadeOut(false);
    }

    /**
     * Frees both players at once, or after fading out; a later immediate call frees them at once.
     */
    public void release(boolean immediately)
    {
        if (players[current] == null)
            return;
        released = true;
        playing = false;
        if (immediately)
            releasePlayers();
        else
        {
            releasing = true;
            handler.removeCallbacks(handOver);
            handler.removeCallbacks(resumeAfterInterruption);
            startFading();
        }
    }

    // Pauses at once, so that each MediaPlayer lets its wake lock go, and resumes with a fade-in
    // after AUDIO_INTERRUPTING_RELEASE_TIME unless paused, stopped or released meanwhile.
    public void releaseWakeLock()
    {
        if (released || !playing)
            return;
        handler.removeCallbacks(handOver);
        handler.removeCallbacks(fadeStep);
        for (int i = 0; i < players.length; i++)
            silence(i);
        handler.removeCallbacks(resumeAfterInterruption);
        handler.postDelayed(resumeAfterInterruption, LoopedPlayer.AUDIO_INTERRUPTING_RELEASE_TIME);
    }

    public void setVolume(float volume)
    {
        this.volume = volume;
        if (!released)
            for (int i = 0; i < players.length; i++)
                applyLevel(i);
    }

    public void start(int volume)
    {
        this.volume = GroupedAudioPlayers.convertIntVolumeToFloatVolume(volume);
        if (released)
            return;
        playing = true;
        rewind = false;
        handler.removeCallbacks(resumeAfterInterruption);
        resume();
    }

    public void stop()
    {
        fadeOut(true);
    }

    private void applyLevel(int i)
    {
        players[i].setVolume(levels[i] * volume, levels[i] * volume);
    }

    private void fadeOut(boolean rewind)
    {
        if (released)
            return;
        playing = false;
        this.rewind = rewind;
        handler.removeCallbacks(handOver);
        handler.removeCallbacks(resumeAfterInterruption);
        startFading();
    }

    private void releasePlayers()
    {
        handler.removeCallbacksAndMessages(null);
        releasing = false;
        for (int i = 0; i < players.length; i++)
        {
            if (players[i] != null)
                players[i].release();
            players[i] = null;
        }
    }

    private void resume()
    {
        if (!players[current].isPlaying())
        {
            applyLevel(current);
            players[current].start();
        }
        scheduleHandOver();
        startFading();
    }

    private void scheduleHandOver()
    {
        handler.removeCallbacks(handOver);
        MediaPlayer heard = players[current];
        // A track too short to crossfade is left to the player's own looping.
        if (heard.getDuration() <= 2 * LoopedPlayer.CROSS_FADING_TIME_MS)
            return;
        int delay = heard.getDuration() - heard.getCurrentPosition() - LoopedPlayer.CROSS_FADING_TIME_MS;
        handler.postDelayed(handOver, Math.max(FADE_STEP_MS, delay));
    }

    // Pauses a player and mutes it; the idle one, or the heard one after stop, is also rewound.
    private void silence(int i)
    {
        if (players[i].isPlaying())
            players[i].pause();
        levels[i] = 0f;
        applyLevel(i);
        if (i != current || rewind)
            players[i].seekTo(0);
    }

    private void startFading()
    {
        handler.removeCallbacks(fadeStep);
        handler.postDelayed(fadeStep, FADE_STEP_MS);
    }

    private final Runnable fadeStep = new Runnable()
    {
        @Override
        public void run()
        {
            float step = (float) FADE_STEP_MS / Math.max(FADE_STEP_MS, LoopedPlayer.CROSS_FADING_TIME_MS);
            boolean fading = false;
            for (int i = 0; i < players.length; i++)
            {
                float target = (playing && i == current) ? 1f : 0f;
                if (levels[i] < target)
                    levels[i] = Math.min(target, levels[i] + step);
                else
                    levels[i] = Math.max(target, levels[i] - step);
                applyLevel(i);
                if (levels[i] != target)
                    fading = true;
                else if (target == 0f && players[i].isPlaying())
                    silence(i);
            }
            if (fading)
                handler.postDelayed(this, FADE_STEP_MS);
            else if (releasing)
                releasePlayers();
        }
    };

    private final Runnable handOver = new Runnable()
    {
        @Override
        public void run()
        {
            MediaPlayer heard = players[current];
            // Playback may lag behind the position read when this was scheduled; wait for it.
            if (heard.getDuration() - heard.getCurrentPosition() > LoopedPlayer.CROSS_FADING_TIME_MS + FADE_STEP_MS)
            {
                scheduleHandOver();
                return;
            }
            int next = 1 - current;
            silence(next);
            current = next;
            players[next].start();
            scheduleHandOver();
            startFading();
        }
    };

    private final Runnable resumeAfterInterruption = new Runnable()
    {
        @Override
        public void run()
        {
            if (playing && !released)
                resume();
        }
    };
}
