/*
 * Plays one raw audio resource on an endless loop through a MediaPlayer held in an inner wrapper,
 * with a linear volume fade on API 26 and later. The outer class checks for a released wrapper
 * before each call and keeps the volume that the wrapper applies on each start. The playing state
 * is a flag set by the wrapper's start, pause and stop methods, not a query to MediaPlayer. After
 * release, every method does nothing or returns 0 or false.
 */
package com.ralrelio.windsounds;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeShaper;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;

import com.soldanor.catchexception.CatchException;

@SuppressWarnings("deprecation")
public class LoopedMediaPlayer
{
	private static final String TAG = LoopedPlayer.class.getSimpleName();
	private Context               context = null;
	/**
	 * Duration in milliseconds, read from the resource's metadata; 0 if it cannot be read.
	 */
	private int trackDuration = 0;

	/**
	 * Shared with MediaPlayerWrapper, which applies it when the player is created and on every
	 * startPlayback.
	 */
	private float volume = 1.0f;
	private LoopedMediaPlayer.MediaPlayerWrapper player;

	public LoopedMediaPlayer(Context context, int resID)
	{
		// context must be assigned before the wrapper is built, because the wrapper's constructor
		// reads it.
		this.context = context;
		this.trackDuration = LoopedPlayer.getTrackDuration(context, resID);
		player = new MediaPlayerWrapper(resID);
	}

	public int getCurrentPosition()
	{
		if (player != null)
			return player.getCurrentPosition();
		return 0;
	}

	public int getTrackDuration()
	{
		return trackDuration;
	}

	public boolean isPlaying()
	{
		if (player != null)
			return player.isPlaying();
		return false;
	}

	public void pause()
	{
		if (player != null)
			player.pauseWithFade(false);
	}

	public synchronized boolean play(int volume)
	{
		// The volume is converted and stored before starting, so startPlayback applies the new
		// value. The method returns true even when there is no player.
		this.volume = GroupedAudioPlayers.convertIntVolumeToFloatVolume(volume);
		if (player != null)
			player.startPlayback();
		return true;
	}

	public void release(boolean releaseImmediately)
	{
		if (player != null)
			player.releasePlayer(releaseImmediately);
		player = null;
	}

	// Pauses playback and resumes it after a short delay
	public void releaseWakeLock()
	{
		// The restart waits AUDIO_INTERRUPTING_RELEASE_TIME (350 ms). It is skipped if playback
		// has restarted or the player has been released in the meantime. The Handler binds to the
		// calling thread's Looper, so this must run on a thread that has one.
		if (player != null && player.isPlaying())
		{
			player.pauseWithFade(true);
			Handler handler = new Handler();
			Runnable runnable = new Runnable()
			{
				@Override
				public void run()
				{
					if (player != null && !player.isPlaying())
						player.startPlayback();
				}
			};
			handler.postDelayed(runnable, LoopedPlayer.AUDIO_INTERRUPTING_RELEASE_TIME);
		}
	}

	public void setTrackPosition(int trackPosSeconds)
	{
		if (player != null)
			player.seekTo(trackPosSeconds);
	}

	public void setVolume(float volume)
	{
		if (player != null)
			player.setVolume(volume);
		this.volume = volume;
	}

	public void stop()
	{
		if (player != null)
			player.stopWithFade(false);
	}


	/**
	 * Owns the MediaPlayer and its VolumeShaper, and reads context and volume from the enclosing
	 * instance.
	 */
	class MediaPlayerWrapper
	{
		private MediaPlayer mediaPlayer;
		private VolumeShaper volumeShaper = null;
		private boolean      playing      = false;

		public MediaPlayerWrapper(int resID)
		{
			mediaPlayer = createMediaPlayer(context, resID);
			if (mediaPlayer != null)
			{
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// The shaper ramps from 0 to full volume over CROSS_FADING_TIME_MS (700 ms).
					// PLAY fades in, and REVERSE fades out along the same curve.
					VolumeShaper.Configuration volumeShaperConf = VolumeShaperBuilder.createConfigurationBuilder().setDuration(LoopedPlayer.CROSS_FADING_TIME_MS)
							.setCurve(new float[]{0f, 1f}, new float[]{0f, 1f})
							.setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR).build();
					volumeShaper = mediaPlayer.createVolumeShaper(volumeShaperConf);
				}
				mediaPlayer.setVolume(volume, volume);
				// MediaPlayer loops the track itself, so no completion handling is needed.
				mediaPlayer.setLooping(true);
			}
		}

		private MediaPlayer createMediaPlayer(Context context, int resID)
		{
			MediaPlayer mediaPlayer = null;
			// On API 24 and later the player is built with a new audio session and media-usage
			// attributes. If the session id is an error, or creation throws, the plain create
			// below is used instead.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
			{
				AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
				int session_id = audioManager.generateAudioSessionId();
				if (session_id != AudioManager.ERROR)
				{
					AudioAttributes audioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
							.setUsage(AudioAttributes.USAGE_MEDIA).build();
					try
					{
						mediaPlayer = MediaPlayer.create(context, resID, audioAttributes, session_id);
					}
					catch (Exception e)
					{
						CatchException.logException(e);
						mediaPlayer = null;
					}
				}
			}
			if (mediaPlayer == null)
				mediaPlayer = MediaPlayer.create(context, resID);

			if (mediaPlayer != null)
			{
				// Keeps the CPU running while this player plays, so the loop continues when the
				// screen is off.
				mediaPlayer.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
			}
			else
				CatchException.log("createMediaPlayer() MediaPlayer=null");
			return mediaPlayer;
		}

		public int getCurrentPosition()
		{
			if (mediaPlayer != null)
				return mediaPlayer.getCurrentPosition();
			return 0;
		}

		public boolean isPlaying()
		{
			return playing;
		}

		public void pauseWithFade(boolean immediately)
		{
			if (volumeShaper != null)
				volumeShaper.apply(VolumeShaper.Operation.REVERSE);
			if (mediaPlayer != null)
				mediaPlayer.pause();
			playing = false;
		}

		public void startPlayback()
		{
			// The volume is set again before start because setVolume may have changed it while
			// playback was paused.
			if (mediaPlayer != null && !mediaPlayer.isPlaying())
			{
				mediaPlayer.setVolume(volume, volume);
				mediaPlayer.start();
				if (volumeShaper != null)
					volumeShaper.apply(VolumeShaper.Operation.PLAY);
			}
			// Set to true even when there is no MediaPlayer, so isPlaying reflects the request
			// rather than the audio.
			playing = true;
		}

		public void releasePlayer(boolean immediately)
		{
			if (mediaPlayer != null)
			{
				// Deferred release fades out, then stops and frees the old player after
				// CROSS_FADING_TIME_MS on the calling thread's Looper. The next player and the
				// completion listener are cleared first so the fading player triggers nothing
				// else.
				if (!immediately && android.os.Build.VERSION.SDK_INT >= 26)
				{
					mediaPlayer.setNextMediaPlayer(null);
					mediaPlayer.setOnCompletionListener(null);
					if (volumeShaper != null)
						volumeShaper.apply(VolumeShaper.Operation.REVERSE);
					final MediaPlayer finishingPlayer = mediaPlayer;
					Handler handler = new Handler();
					Runnable runnable = new Runnable()
					{
						@Override
						public void run()
						{
							if (finishingPlayer != null)
							{
								if (finishingPlayer.isPlaying())
									finishingPlayer.stop();
								finishingPlayer.reset();
								finishingPlayer.release();
							}
						}
					};
					handler.postDelayed(runnable, LoopedPlayer.CROSS_FADING_TIME_MS);
				}
				else
				{
					if (mediaPlayer.isPlaying())
						mediaPlayer.stop();
					mediaPlayer.reset();
					mediaPlayer.release();
				}
				// The fields are cleared at once, even while the old player is still fading, so
				// this wrapper never touches that player again.
				mediaPlayer = null;
				volumeShaper = null;
			}
		}

		public void seekTo(int trackPosSeconds)
		{
			// Converts seconds to milliseconds: 12 becomes 12000.
			if (mediaPlayer != null)
				mediaPlayer.seekTo(trackPosSeconds * 1000);
		}

		public void setVolume(float volume)
		{
			if (mediaPlayer != null)
				mediaPlayer.setVolume(volume, volume);
			// Stored even when there is no MediaPlayer, so the next startPlayback uses it.
			LoopedMediaPlayer.this.volume = volume;
		}

		public void stopWithFade(boolean immediately)
		{
			if (volumeShaper != null)
				volumeShaper.apply(VolumeShaper.Operation.REVERSE);
			if (mediaPlayer != null)
			{
				mediaPlayer.stop();
				// A stopped player starts again only after prepare.
				try
				{
					mediaPlayer.prepare();
				}
				catch (Exception e)
				{
					CatchException.logException(e);
				}
			}
			playing = false;
		}

	}
}
