/*
 * Front end for looping playback of one audio resource, backed by either a LoopedMediaPlayer or a
 * FadingAudioPlayer chosen at creation; at most one of the two is non-null. Each public method
 * forwards to whichever backend is present. If building the fading player fails, every call does
 * nothing or returns 0 or false. It also holds the timing constants and the duration lookup that
 * LoopedMediaPlayer uses.
 */
package com.ralrelio.windsounds;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.soldanor.catchexception.CatchException;

import java.io.IOException;

public class LoopedPlayer
{
	/**
	 * How many milliseconds LoopedMediaPlayer waits before resuming after releaseWakeLock pauses
	 * it.
	 */
	public static final int AUDIO_INTERRUPTING_RELEASE_TIME = 350;
	public static final int AUDIO_INTERRUPTING_TIME_MIN = 0;
	/**
	 * Also sets the length of the VolumeShaper fade and the delay before a deferred release frees
	 * its player.
	 */
	static public int CROSS_FADING_TIME_MS     = 700;    //in Milliseconds
	public static final String TAG = "LoopedPlayer";
	private               Context                    context = null;
	private LoopedMediaPlayer mediaPlayer = null;
	private FadingAudioPlayer fadingPlayer = null;

	private static Uri buildResourceUri(Context context, int resID)
	{
		Resources resources = context.getResources();
		return new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(context.getPackageName())
				.appendPath(resources.getResourceTypeName(resID))
				.appendPath(String.format("%s:%s", resources.getResourcePackageName(resID), resources.getResourceEntryName(resID))).build();
	}

	public static LoopedPlayer create(Context context, int resID, boolean fading)
	{
		return new LoopedPlayer(context, resID, fading);
	}

	/**
	 * Returns the duration in milliseconds from the resource's metadata, or 0 when the key is
	 * missing or any step throws. The retriever is released in finally, and its release declares
	 * IOException, hence the inner catch.
	 */
	public static int getTrackDuration(Context context, int resID) {
		MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
		int duration = 0;
		try {
			Uri uri = buildResourceUri(context.getApplicationContext(), resID);
			mediaMetadataRetriever.setDataSource(context.getApplicationContext(), uri);
			String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			if (durationStr != null)
				duration = Integer.parseInt(durationStr);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				mediaMetadataRetriever.release();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		return duration;
	}

	private LoopedPlayer(Context context, int resID, boolean fading)
	{
		this.context = context;
		if (!fading)
		{
			mediaPlayer = new LoopedMediaPlayer(this.context, resID);
		}
		else
		{
			try
			{
				fadingPlayer = new FadingAudioPlayer(this.context, resID);
			}
			catch (Exception e)
			{
				// The exception is only logged, and fadingPlayer stays null, so the instance has
				// no backend.
				CatchException.logException(e);
			}
		}
	}

	/**
	 * Releases immediately and clears both fields, unlike release, which leaves them set.
	 */
	public void destroy()
	{
		if (mediaPlayer != null)
		{
			mediaPlayer.release(true);
			mediaPlayer = null;
		}
		if (fadingPlayer != null)
		{
			fadingPlayer.release(true);
			fadingPlayer = null;
		}
	}

	public int getCurrentPosition()
	{
		if (mediaPlayer != null)
			return mediaPlayer.getCurrentPosition();
		if (fadingPlayer != null)
			return fadingPlayer.getCurrentPosition();
		return 0;
	}

	public int getDuration()
	{
		if (mediaPlayer != null)
			return mediaPlayer.getTrackDuration();
		if (fadingPlayer != null)
			return fadingPlayer.getDuration();
		return 0;
	}

	public boolean isPlaying()
	{
		boolean isPlaying = false;
		// True if either backend is playing; false when there is no backend.
		if(mediaPlayer != null)
			isPlaying |= mediaPlayer.isPlaying();
		if (fadingPlayer != null)
			isPlaying |= fadingPlayer.isPlaying();
		return isPlaying;
	}

	public void pause()
	{
		if (fadingPlayer != null)
			if(fadingPlayer.isPlaying())
				fadingPlayer.pause();
		if(mediaPlayer != null)
			if(mediaPlayer.isPlaying())
				mediaPlayer.pause();
	}

	public void release(boolean immediately)
	{
		if(mediaPlayer != null)
			mediaPlayer.release(immediately);
		if (fadingPlayer != null)
			fadingPlayer.release(immediately);
	}

	public void releaseWakeLock()
	{
		if (fadingPlayer != null)
			if(fadingPlayer.isPlaying())
				fadingPlayer.releaseWakeLock();
		if(mediaPlayer != null)
			if(mediaPlayer.isPlaying())
				mediaPlayer.releaseWakeLock();
	}

	public void setTrackPosition(int trackPosSeconds)
	{
		// Only the non-fading backend can seek; for a fading player this does nothing.
		if (mediaPlayer != null)
			mediaPlayer.setTrackPosition(trackPosSeconds);
	}

	public void setVolume(float volume)
	{
		if(mediaPlayer != null )
			mediaPlayer.setVolume(volume);
		if (fadingPlayer!= null)
			fadingPlayer.setVolume(volume);
	}

	public void start(int volume)
	{
		// Each backend is started only when it is not already playing, so calling this again does
		// not restart the track.
		if (fadingPlayer != null)
			if (!fadingPlayer.isPlaying())
				fadingPlayer.start(volume);
		if (mediaPlayer != null)
			if (!mediaPlayer.isPlaying())
				mediaPlayer.play(volume);
	}

	public void stop()
	{
		if (fadingPlayer != null)
			if(fadingPlayer.isPlaying())
				fadingPlayer.stop();
		if (mediaPlayer != null)
			if (mediaPlayer.isPlaying())
				mediaPlayer.stop();
	}

}
