/*
 * Hosts the game in a full-screen activity. onCreate prepares the GameMain singleton and runs it
 * on its own thread. Pause and resume forward to the canvas's hideNotify and showNotify, and
 * onStop and onDestroy clear GameMain's run flags before the static instances are killed. When a
 * MSG_ID_INTERNET_CONNECTION_REQUEST_DIALOGUE message arrives, mDialogHandler shows a horizontal
 * progress dialog, and a worker thread fills it one step every 600 ms until the handler closes it
 * at 100. The back key only flags the active game window, and the menu key acts as the right soft
 * key during play.
 */
package com.mellato;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.mellato.core.Core;
import com.mellato.core.GameMainCanvas;
import com.mellato.core.OnlineScore;
import com.mellato.core.Window;
import com.mellato.jeweltowersdeluxeia.R;

public class JewelTowersDeluxe extends Activity 
{
/**
 * Custom made dialogues related to specific game procedures.
 */
	ProgressDialog progressDialog;
	/**
	 * Set by the constructor and cleared in onDestroy, so getInstance returns null before
	 * construction and after destruction.
	 */
	private static JewelTowersDeluxe jewelTowersRef;
	public static JewelTowersDeluxe getInstance()
	{
		return jewelTowersRef;
	}
	public JewelTowersDeluxe()
	{
		jewelTowersRef = this;
	}
	private boolean inSaveState = false;
	private boolean isGameAlreadyStarted = false;
	/**
	 * Dialog ids and message ids are separate spaces, so both can be 1: this one goes to
	 * showDialog, and the MSG_ID_ values go in Message.what.
	 */
	public static final int DIALOGUE_ID_INTERNET_CONNECTION_REQUEST=1;
    ProgressThread progressThread;
    public static final int MSG_ID_INTERNET_CONNECTION_REQUEST_DIALOGUE=1;
    public static final int MSG_ID_INTERNET_REQUEST_PROGRESS=2;
    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);        
        // no title bar, full screen
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.main);  
        // preInit runs before the GameMain runnable starts on its own thread.
        GameMain gameMainRef = GameMain.getInstance();
        gameMainRef.preInit();
        new Thread(gameMainRef).start();
        
    }    

    /**
     * Dialogue maker meaning custom made dialogue
     */
    @Override
    protected Dialog onCreateDialog(int dialogueID)
    {
    	// Any unknown id returns null.
    	Dialog dialog = null; 
    	switch (dialogueID)
    	{
    		case DIALOGUE_ID_INTERNET_CONNECTION_REQUEST:
    				// Kept in a field so that onPrepareDialog and the handler can reset and
    				// advance the bar.
    				progressDialog = new ProgressDialog(this);
    				progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    		        progressDialog.setMessage("Please wait one minute, or activate the Internet Connection and restart game.");
    		        dialog=progressDialog;
    		break;
    	}
    	return dialog;
    }
    
    /**
     * Prepare dialogue method which is used to do some operations on the custom made dialogue
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
		switch(id)
		{
		  case DIALOGUE_ID_INTERNET_CONNECTION_REQUEST:
		// Each show decrements currentLevel; the handler increments it back once progress
		// reaches 100, so the two steps must stay paired.
		GameMain.getInstance().currentLevel--;
		progressDialog.setProgress(0);
		// Each show starts a fresh worker, and the reference is kept so the handler and onDestroy
		// can stop it.
		progressThread = new ProgressThread(mDialogHandler);	
	    progressThread.start();
		break;
		}  
    }
    
    /**
     * Work thread that consumes time then sends message to ui thread
     */
    private class ProgressThread extends Thread {
        Handler mHandler;
        final static int STATE_DONE = 0;
        final static int STATE_RUNNING = 1;
        volatile int mState;
        int progress;
       
        ProgressThread(Handler h) {
            mHandler = h;
        }
       
        public void run() {
            mState = STATE_RUNNING;   
            progress = 0;
            // mState is written from the UI thread through setState; the message already on its
            // way when that happens still arrives.
            while (mState == STATE_RUNNING) {
                try {
                    // Each step takes 600 ms, so going from 0 to 100 takes about 101 × 600 ms ≈ 60
                    // s, which matches the one minute in the dialog text.
                    Thread.sleep(600);
                } catch (InterruptedException e) {               
                }
               
                // Messages go to mDialogHandler, so the progress bar is updated on the handler's
                // thread and not on this worker.
                Message msg = mHandler.obtainMessage();
                msg.arg1 = progress;
                msg.what = MSG_ID_INTERNET_REQUEST_PROGRESS;
                mHandler.sendMessage(msg);
                progress++;
               
            }
        }
       
 
        /**
         * Called from the UI thread, and mState is volatile so the worker loop sees the change on
         * its next check.
         */
        public void setState(int state) {
            mState = state;
        }
    }

    
    /**
     * Handler that is updating the progress bar used by the UI thread
     */
    public Handler mDialogHandler = new Handler() {
    	
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_ID_INTERNET_CONNECTION_REQUEST_DIALOGUE:
            	// showDialog builds the dialog through onCreateDialog only the first time, but it
            	// runs onPrepareDialog on every show, which restarts the worker.
            	showDialog(DIALOGUE_ID_INTERNET_CONNECTION_REQUEST);
                break;
               
            case MSG_ID_INTERNET_REQUEST_PROGRESS:
                int progress = msg.arg1;
                // Progress arrives as msg.arg1; at 100 the dialog closes, the worker thread is
                // stopped and the level decrement from onPrepareDialog is undone.
                progressDialog.setProgress(progress);
                // Only an exact 100 closes the dialog; the worker counts up by one from 0, so the
                // 101st message is the one that carries 100.
                if (progress == 100){    
                   dismissDialog(DIALOGUE_ID_INTERNET_CONNECTION_REQUEST);
                   progressThread.setState(ProgressThread.STATE_DONE);
                   GameMain.getInstance().currentLevel++;
                } 
                break;
               
            }
        }
    };
    /**
     * When the pause button is pressed or other OS actions are done
     */
    @Override
	protected void onPause(){		
				
		super.onPause();
		GameMain gameMainRef=GameMain.getInstance();
		
		// The canvas may not exist yet. Locking on its instance makes the hide wait for any other
		// code that holds the same lock.
		if(GameMainCanvas.getInstance()!=null){//game canvas created
		synchronized (GameMainCanvas.getInstance())
		{
			if (gameMainRef.gameCanvas!=null) {
				// Skipped once stillWorkFlag has been cleared by onStop or surfaceDestroyed.
				if (gameMainRef.stillWorkFlag)
				{
					gameMainRef.gameCanvas.hideNotify();
				}
			}
		}
		}
		// Config is saved on every pause, whether or not the canvas exists, with the online user
		// login and false.
		gameMainRef.funcRef.saveConfig(OnlineScore.getInstance().userLogin,false);
		
	}
    
    @Override
	protected void onResume() {	
    	super.onResume();
		GameMain gameMainRef=GameMain.getInstance();
		
		// This mirrors onPause but takes no canvas lock.
		if (gameMainRef.gameCanvas!=null) {
			if (gameMainRef.stillWorkFlag)
			{
				gameMainRef.gameCanvas.showNotify();
			}
		}
	}
    @Override
	protected void onStop(){
		    super.onStop();
			GameMain gameMainRef=GameMain.getInstance();
			// GameMain may already have been killed, so it is checked for null here, unlike in the
			// other callbacks.
			if (gameMainRef!=null) {
				gameMainRef.stillWorkFlag=false;
		    }
		}
    @Override
    public void onDestroy() {
        super.onDestroy();  
        GameMain gameMainRef=GameMain.getInstance();
        // Run flags are cleared and sound is stopped before the singletons are killed, so the game
        // thread sees the game as inactive.
        gameMainRef.active=false;
        gameMainRef.stillWorkFlag=false;
		if (gameMainRef.soundRef!=null)
		{
			gameMainRef.soundRef.stopSoundReal();
		}
        gameMainRef.soundRef=null;
        if (progressThread!=null)
        {
        	// The worker stops after its current sleep and may post one more progress message.
        	progressThread.setState(ProgressThread.STATE_DONE);
        }
        
        Core.killInstance();
        GameMainFunc.killInstance();
        OnlineScore.killInstance();
        GameMainCanvas.killInstance();
        GameMain.killInstance();
        jewelTowersRef=null;
        System.gc();
        
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event){
    	// Only the first press is handled, and auto-repeats fall through to super.
    	if (event.getRepeatCount() == 0) {
    	boolean isKeyPressed=false;
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        case KeyEvent.KEYCODE_MENU:
        case KeyEvent.KEYCODE_SEARCH:
        	// Back, menu and search are all consumed and return true; search has no other effect.
        	isKeyPressed=true;
        	break;
        }
        if (isKeyPressed) {
        if(keyCode==KeyEvent.KEYCODE_BACK)
        {
        	onBackPressed();
        }
        if(keyCode==KeyEvent.KEYCODE_MENU) {
       	   GameMain gameMainRef=GameMain.getInstance();
       	   // Menu does something only during play with no window active, but it is consumed in
       	   // every case.
       	   if(gameMainRef.levelInterMode==GameMain.INTER_MODE_IN_GAME)
       	      if(gameMainRef.loopMode==GameMain.LOOP_MODE_IN_GAME) 
       		   if(gameMainRef.winRef.isActive==false)
       		   {

       			   // OR-ing the bit keeps any other keys that are already set in keyCode.
       			   Core coreRef=Core.getInstance();
                   // the menu key acts as the right soft key
                   coreRef.keyCode=coreRef.keyCode|Core.GAME_KEY_RIGHT_SOFT;
       		   }
       	  }  
        return true;
    	}
    	}
		// For every other key, super's result is discarded and false is returned.
		super.onKeyDown(keyCode, event);
		return false;
	}
    
    @Override
    public void onBackPressed(){
    	GameMain gameMainRef=GameMain.getInstance();
    	Window winRef=gameMainRef.winRef;
		if(winRef!=null)
		{
			winRef.isBackPressed=true;
		}
    }
}
