package com.ralrelio.windsounds;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * PlayersGroupSettings is a class that holds a list of SoundPlayerHolders and contains
 * all SoundPlayerHolder's "silence" player, base sound player and additional players.
 */
public class PlayersGroupSettings {
	/**
	 * Holds all sound settings (sound Id, Sound Position, Sound Volume) for one sound player.
	 */
	public static class SoundPlayerHolder {
		public int soundVol = 0;			// [0-100] percent
		public int soundId = 0;				// Unique identifier belonging with this sound
		public int soundPos = -1;			// Category of the sound id. It can be used for Pleer
		public boolean play = false;		// Play/Pause state
		
		/**
		 * @param soundPos : Category of the sound id. It can be used for Pleer
		 * @param soundId   : Unique identifier belonging with this sound
		 * @param soundVol : [0-100] percent
		 */
		protected SoundPlayerHolder(int soundPos, int soundId, int soundVol) {
			this.soundVol = soundVol;
			this.soundId = soundId;
			this.soundPos = soundPos;
		}
		
		/**
		 * @param soundPos  : Category of the sound id. It can be used for Pleer
		 * @param soundId   : Unique identifier belonging with this sound
		 * @param soundVol : [0-100] percent
		 * @param play : Play/Pause state
		 */
		protected SoundPlayerHolder(int soundPos, int soundId, int soundVol, boolean play) {
			this.soundVol = soundVol;
			this.soundId = soundId;
			this.soundPos = soundPos;
			this.play = play;
		}

		/**
		 * Copy constructor
		 * @param holder 
		 */
		protected SoundPlayerHolder(SoundPlayerHolder holder) {
			this.soundVol = holder.soundVol;
			this.soundId = holder.soundId;
			this.soundPos = holder.soundPos;
			this.play = holder.play;
		}	
	};
	
	public ArrayList<SoundPlayerHolder> players = null; // one dimension for each pleer
	Context context;
	private ArrayList<String> soundFiles = null;
	private ArrayList<String> additionalSoundFiles = null;
	ArrayList<String> additionalSoundsPairs = null;


	protected PlayersGroupSettings(Context context) {
		this.context = context;
		this.players = new ArrayList<PlayersGroupSettings.SoundPlayerHolder>(); // create dimension for sound options
		
		Resources res = context.getResources();

		this.additionalSoundFiles = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.additional_sound_files)));
		this.soundFiles = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.sound_files)));
		this.additionalSoundsPairs = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.additional_sounds_pairs)));
	}

	private int getResourceId(String soundName, String resource){
		return this.context.getResources().getIdentifier(
				soundName, resource, this.context.getPackageName());
	}
	
	/**
	 * Copy constructor and initializer
	 * @param context
	 * @param settings
	 */
	protected PlayersGroupSettings(Context context, PlayersGroupSettings settings) {
		this.context = context;
		this.players = new ArrayList<PlayersGroupSettings.SoundPlayerHolder>(); // create dimension for sound options

		Resources res = context.getResources();
		this.additionalSoundFiles = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.additional_sound_files)));
		this.soundFiles = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.sound_files)));
		this.additionalSoundsPairs = new ArrayList<>(Arrays.asList(res.getStringArray(R.array.additional_sounds_pairs)));

		// Holders are copied one by one so that edits to this group do not change the source
		// group.
		for(int i = 0; i < settings.size(); i++) {
			this.players.add(new SoundPlayerHolder(settings.get(i)));
		}
	}

	/**
	 * Gets the holder object of the player at the specified location.
	 * 
	 * @param position : Where the player is placed in the list
	 * @return a reference of holder object. 
	 */
	public SoundPlayerHolder get(int position){
		SoundPlayerHolder ret = null;

		// An out-of-range index returns null, not an exception. A negative index still reaches
		// ArrayList.get and throws.
		if (position < this.size()) {
			ret = this.players.get(position);
		}
		return ret;
	}

	/**
	 * Get persistent volume for player. 
	 * Note: set by SetMediaPlayerVolume() earlier from setting window
	 * 
	 * @param mediaPlayerId : player at the given index in the array
	 * @return  Restored sound volume [0-100] percent
	 */
	public int getScaledPlayerVolume(int mediaPlayerId) {
		int volume = 0;

		if (this.players != null) {
			// An index at or past the end, or a null list, gives volume 0 rather than an
			// exception.
			if (mediaPlayerId < this.players.size()) {
				if (0 == mediaPlayerId) {
					volume = this.players.get(mediaPlayerId).soundVol;
				} else {
					volume = this.players.get(0).soundVol;
					// Extra players are scaled by the base player's volume, both in percent. For
					// example, base 80 and player 50 give (int)(80 / 100.0 * 50) = 40. Index 0
					// returns its own volume unscaled.
					volume = (int)(volume / 100.0f * this.players.get(mediaPlayerId).soundVol);
				}
			}
		}
		return volume;
	}

	/***
	 * Load and store stored sound setting.
	 * 
	 * @param setIndex
	 * @return A boolean flag which indicates loading was successful to this PlayersGroupSettings object.
	 */
	public boolean loadPlayersSettings(int setIndex)
	{
		int addSoundSettings=0, volume=0;
		SharedPreferences pref = this.context.getSharedPreferences("WSpreferences",Context.MODE_PRIVATE); // 0 - for private mode
		String [] screenList;
		String val;

		// An index past the pairs array loads nothing and returns false.
		if (setIndex < this.additionalSoundsPairs.size()) {
			val = this.additionalSoundsPairs.get(setIndex);

			screenList = val.replace(" ", "").split(",");
			// Each pair "soundIndex,volume" in the set adds one extra player, and one more slot is
			// for the base sound. For example, "3,50,7,20" gives 4 / 2 + 1 = 3 slots. With the
			// silence player at index 0, that makes indexes 0..2.
			addSoundSettings = screenList.length / 2 + 1;

			int baseSoundVolume = VolumeControl.restoreBasePlayerVolume(this.context);

			// A negative stored base volume is clamped to 0.
			if (baseSoundVolume < 0)
				baseSoundVolume = 0;

			// Players are appended, not replaced, so a second load without removeAllPlayers leaves
			// duplicates. Index 0 is always the silence player, and its soundPos holds setIndex.
			// The store methods read the preference key prefix back from players.get(0).soundPos.
			for (int i=0; i < addSoundSettings; i++) {
				int resourceId = 0;
				if (i == 0) {
					resourceId = getResourceId("silence", "raw");
					this.players.add(new SoundPlayerHolder(setIndex, resourceId, baseSoundVolume, true));
				} else if (i==1) {
					resourceId = getResourceId(
							this.soundFiles.get(setIndex), "raw");    // set base sound
					volume = pref.getInt(setIndex + "_Vol_" + i, 100);
					this.players.add(new SoundPlayerHolder(setIndex, resourceId, volume, true));
				} else {
					// Pair (i - 1) * 2 holds the default sound index and (i - 1) * 2 + 1 its
					// default volume. For i = 2 that is screenList[2] and screenList[3]. Values
					// are parsed with Integer.valueOf, so a non-numeric entry throws
					// NumberFormatException.
					int addSoundId = pref.getInt(setIndex + "_AddPos_" + i, Integer.valueOf(screenList[(i - 1) * 2]));
					// A stored index past the end of additional_sound_files, for example after
					// that array shrinks, falls back to the set's default index.
					if (addSoundId >= this.additionalSoundFiles.size()) {
						addSoundId = Integer.valueOf(screenList[(i - 1) * 2]);
					}
					resourceId = getResourceId(this.additionalSoundFiles.get(addSoundId), "raw");
					volume = pref.getInt(setIndex + "_Vol_" + i, Integer.valueOf(screenList[(i - 1) * 2 + 1]));
					boolean play = pref.getBoolean(setIndex + "_Ply_" + i, false);
					// For extra players soundPos holds the index into additional_sound_files, not
					// setIndex. storeAdditionalPlayerSettings writes it back under "_AddPos_".
					this.players.add(new SoundPlayerHolder(addSoundId, resourceId, volume, play));
				}
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * Clears the players group settings.
	 */
	public void removeAllPlayers(){
		this.players.clear();
	}

	/**
	 * @return Number of players from the group.
	 */
	public int size(){
		return this.players.size();
	}

	/**
	 * Must be called after a sound selection is changed.
	 * @param playerIndex : Zero based index of player. 
	 */
	public void storeAdditionalPlayerSettings(int playerIndex) {
		SharedPreferences pref = this.context.getSharedPreferences("WSpreferences",Context.MODE_PRIVATE); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();

		// Index 0 is the silence/base channel and is never written here. Only 1..size-1 are
		// stored.
		if (0 < playerIndex && playerIndex < this.players.size()) {
			int setIndex = this.players.get(0).soundPos;
			editor.putInt(setIndex + "_AddPos_" + playerIndex, this.players.get(playerIndex).soundPos);
			editor.putInt(setIndex + "_Vol_" + playerIndex, this.players.get(playerIndex).soundVol);
			editor.putBoolean(setIndex + "_Ply_" + playerIndex, this.players.get(playerIndex).play);			
			// Apply the changes
			editor.commit();
		}
	}
	
	/**
	 * Must be called if the player state is manually changed by code.
	 * For example player pause via notification.
	 * @param playerIndex : Zero based index of player. 
	 */
	public void storeAdditionalPlayerState(int playerIndex) {
		SharedPreferences pref = this.context.getSharedPreferences("WSpreferences",Context.MODE_PRIVATE); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();

		if (0 < playerIndex && playerIndex < this.players.size()) {
			int setIndex = this.players.get(0).soundPos;
			// Only volume and play state are stored here. The sound choice ("_AddPos_") is left as
			// it was.
			editor.putInt(setIndex + "_Vol_" + playerIndex, this.players.get(playerIndex).soundVol); // needed for recreating the player
			editor.putBoolean(setIndex + "_Ply_" + playerIndex, this.players.get(playerIndex).play); // play flag
			editor.apply();
		}
	}

	/**
	 * Must be called after a sound volume is changed. Stores additional channel volume in view dialog.
	 * @param playerIndex Zero indexed position to save the player volume.
	 */
	public void storeAdditionalPlayerVolume(int playerIndex) {
		SharedPreferences pref = this.context.getSharedPreferences("WSpreferences", Context.MODE_PRIVATE); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();

		if (0 < playerIndex && playerIndex < this.players.size()) {
			int setIndex = this.players.get(0).soundPos;
			editor.putInt(setIndex + "_Vol_" + playerIndex, this.players.get(playerIndex).soundVol);
			// Apply the changes
			editor.apply();
		}
	}

	/**
	 * Store sound channel settings
	 * @return a flag which indicates that saving was successful
	 */
	public boolean storePlayersSettings() {
		SharedPreferences pref = this.context.getSharedPreferences("WSpreferences",Context.MODE_PRIVATE); // 0 - for private mode
		SharedPreferences.Editor editor = pref.edit();

		if (0 < this.players.size()) {
			int setIndex = this.players.get(0).soundPos;
			int baseSoundVolume = this.players.get(0).soundVol;

			for (int i = 0; i < this.players.size(); i++) {
				// Keys have the form "<setIndex>_AddPos_<i>", "<setIndex>_Vol_<i>" and
				// "<setIndex>_Ply_<i>". loadPlayersSettings reads the same keys back for i >= 1.
				editor.putInt(setIndex + "_AddPos_" + i, this.players.get(i).soundPos);
				editor.putInt(setIndex +"_Vol_"+i, this.players.get(i).soundVol);
				editor.putBoolean(setIndex +"_Ply_"+i, this.players.get(i).play);
			}
			// Apply the changes
			return editor.commit();
		}
		// An empty group writes nothing and still reports success.
		return true;
	}
	
}
