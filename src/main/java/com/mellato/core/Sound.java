/*
 * Keeps a fixed pool of MediaPlayer subclasses, one per loaded asset, addressed by the order in
 * which each was added. Sound fans play, pause, resume, stop and release calls out to the pool,
 * and plays or resumes only while isActive is set. Each SingleSound tracks its own state and loop
 * count. On stop or a playback error, it resets and prepares itself again from its asset
 * descriptor so it can be replayed.
 */
package com.mellato.core;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.mellato.JewelTowersDeluxe;

public class Sound {

	/**
	 * Filled in addPlayer order; unfilled slots stay null and the loops skip them.
	 */
	private SingleSound[] players;
	private int nextPlayerIndex = 0;
	public boolean isActive;
	
	private Sound(){

	}
	
	/**
	 * Capacity is fixed here; an addPlayer call past playerQuantity throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public Sound(int playerQuantity){
		players = new SingleSound[playerQuantity];
		isActive = true;
	}
	
	public void addPlayer(AssetFileDescriptor AFD) {
		players[nextPlayerIndex++] = new SingleSound(AFD);
	}
	
	public void resumeSounds() {
		if (isActive){
			for(int i = 0; i < players.length; i++) {
				if (players[i] != null) {
					players[i].resume();
				}
			} 
		}
	}
	
	
	public void resumeSound(int soundIndex){
		if (isActive){
			if (players[soundIndex] != null) {
				players[soundIndex].resume();
			}
		}
	}
	
	public void playSound(int soundIndex,int loopCounter) {
		// Indices at or past the pool size, or with no player, are ignored.
		if (isActive && (soundIndex < players.length) && (players[soundIndex] != null)) {
			players[soundIndex].start(loopCounter);
		}
	}
	
	/**
	 * Runs regardless of isActive. Pausing keeps the position for resumeSounds; stopping resets
	 * and re-prepares each player.
	 */
	public void stopSound(boolean pauseOnly) {
		for(int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				if (pauseOnly) {
					players[i].pause();
				}else {
					players[i].stop();
				}	
			}
		}
	}
	
	/**
	 * Nulls each slot so later calls skip it. Exceptions are swallowed, so one failing player does
	 * not stop the rest being released.
	 */
	public void stopSoundReal() {
		for(int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				try {
					players[i].release();
					players[i].AFD.close();
				}catch (Exception e){
					
				}
				players[i] = null;
			}
		}
	}
	
	public class SingleSound  extends MediaPlayer implements MediaPlayer.OnErrorListener ,MediaPlayer.OnCompletionListener {
	
		private AssetFileDescriptor AFD;
		/**
		 * Plays left: a positive count is decremented in onCompletion, and a negative one means
		 * endless looping.
		 */
		private int loopCount;
		
		public final static int PLAYER_STATE_INITIALIZED = 0;
		public final static int PLAYER_STATE_STARTED = 1;
		public final static int PLAYER_STATE_STOPPED = 2;
		public final static int PLAYER_STATE_PAUSED = 3;
		
		public int currentState; 
		
		public SingleSound(AssetFileDescriptor AFD) {
			this.AFD = AFD;
			init();
		}
		
		/**
		 * Prepares synchronously from the descriptor's offset and length; any exception is
		 * swallowed silently.
		 */
		private void init() {
			try {
				setDataSource(AFD.getFileDescriptor(), AFD.getStartOffset(), AFD.getLength());
				setOnErrorListener(this);
				setOnCompletionListener(this);
				currentState = PLAYER_STATE_INITIALIZED;	
				setAudioStreamType(AudioManager.STREAM_MUSIC);
	
				AudioManager audioManager = (AudioManager) (JewelTowersDeluxe.getInstance()).getBaseContext().getSystemService(Context.AUDIO_SERVICE);
				int streamMaxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	
				setVolume(streamMaxVolume, streamMaxVolume);
				prepare();
			} catch (Exception e) {
				
			}
		}
		
		/**
		 * Does nothing while already playing. A negative count enables MediaPlayer looping;
		 * otherwise looping is off and onCompletion handles repeats.
		 */
		public void start(int loopCount) {
			this.loopCount = loopCount;
			boolean playing = isPlaying();
			try {
				if (!playing) {
					if (currentState == PLAYER_STATE_STOPPED) {
					}
					start();

					if (loopCount < 0) {
						this.setLooping(true);
					}else {
						this.setLooping(false);
					}
					currentState = PLAYER_STATE_STARTED;
				}
			} catch (Exception e) {
				
			}
		}
		
		public void resume() {
			if (!isPlaying()) {
				if (currentState == PLAYER_STATE_PAUSED) {
					// Calls the no-argument MediaPlayer start, so loopCount keeps its value.
					this.start();
					currentState = PLAYER_STATE_STARTED;
				}
			}
		}
		
		public void stop(){
			if(currentState == PLAYER_STATE_STARTED){
				// After stopping, reset and init prepare the player again so it can be started
				// later. init sets INITIALIZED, which is then overwritten with STOPPED.
				super.stop();
				reset();
				init();
				currentState = PLAYER_STATE_STOPPED;
			}
		}
		
		public void pause(){
			if(currentState == PLAYER_STATE_STARTED){
				super.pause();
				currentState = PLAYER_STATE_PAUSED;
			}
		}
		
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// Returning true marks the error as handled, so MediaPlayer does not call
			// onCompletion.
			super.reset();
			((SingleSound)mp).init(); 
			return true;
		}
		
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Example: start(3) plays once, then completions take the count to 2 and 1, restarting
			// each time. At 0 stop is called, for three plays in all.
			if (this.loopCount>0){
				loopCount--;
				if (loopCount == 0){
					((SingleSound)mp).stop();
				}else {
					((SingleSound)mp).start();
				}
			}else if (loopCount<0){
				
			}
		}
		
	}
	
}
