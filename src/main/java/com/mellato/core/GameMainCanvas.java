/*
 * Connects an Android SurfaceView to the shared state of GameMain and Core. Touch events go
 * through onTouchEvent to pointerPressed, pointerDragged and pointerReleased, which write pointer
 * positions, tap timing and key bitmasks; checkTouchKeys maps a point to key bits through circular
 * on-screen buttons. Surface callbacks and showNotify call sizeChanged, which reruns
 * GameMain.initLayout when the size changes and then checks orientation. paint draws through
 * GameMain and turns a finger held still into a press tap. The constructor sets a static reference
 * that getInstance returns until killInstance clears it.
 */
package com.mellato.core;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.mellato.GameMain;
import com.mellato.core.Wrappers.TrantorImage;

public class GameMainCanvas extends SurfaceView implements SurfaceHolder.Callback
{
    public static final int CANVAS_STATUS_OK=0;
    public static final int CANVAS_WRONG_RESOLUTION=1;
    public static final int CANVAS_WRONG_ORIENTATION=2;
	public int canvasActualWidth=GameMain.SCREEN_WIDTH;
	public int canvasActualHeight=GameMain.SCREEN_HEIGHT;
    public TrantorImage wrongResolutionIcon;
    public TrantorImage wrongOrientationIcon;
	/**
	 * Only CANVAS_STATUS_OK and CANVAS_WRONG_ORIENTATION are assigned here.
	 */
	public int canvasStatus=-1;//-1 - not checked, otherwise one of the CANVAS_* statuses
	private static GameMainCanvas gameMainCanvasRef=null;
	public GameMain gameMainRef;
	
	public static GameMainCanvas getInstance()
	{
		// Both branches return the field, which is null before construction and after
		// killInstance.
		if(gameMainCanvasRef!=null)
		{
			return gameMainCanvasRef;
		}
		else
		{
			return null;
		}
	}
		
	public static void killInstance()
	{
		gameMainCanvasRef=null;
	}
	
	/**
	 * Portrait or square counts as OK, and any width greater than height is wrong orientation; for
	 * example, 800×480 gives CANVAS_WRONG_ORIENTATION. The icon is loaded on first need, and a
	 * failed load leaves it null, so the next call tries again.
	 */
	public void checkSizeAndOrintation()
	{
		canvasActualWidth=this.getWidth();
		canvasActualHeight=this.getHeight();
		canvasStatus=GameMainCanvas.CANVAS_STATUS_OK;
		if(canvasActualWidth>canvasActualHeight) //horizontal layout
		{
			canvasStatus=GameMainCanvas.CANVAS_WRONG_ORIENTATION;
			if(wrongOrientationIcon==null){
				try
				{
					wrongOrientationIcon=TrantorImage.createImage(gameMainRef.assetsSizeFolder+"/wo.png"); 
				}catch(Exception e)
				{
					wrongOrientationIcon=null;
				}
			}
		}
	}
	
	public GameMainCanvas(Context context, AttributeSet attrs) 
	{
        super(context, attrs);
        getHolder().addCallback(this);
        this.setFocusable(true);//make sure we get key events
        // GameMain is looked up once, at construction, and every later method uses this reference.
        gameMainRef=GameMain.getInstance();	
    	gameMainCanvasRef=this;
    }

    public void paint(Canvas g) 
    {
		gameMainRef.paint(g);
		//--------------TAP ACTIVATION CHECKER ------------
		if(gameMainRef.tapStartTime!=-999999)
		{
			long tapDuration = System.currentTimeMillis() - gameMainRef.tapStartTime;
			// With T = PRESS_ACTIVATION_TIME, a finger held between T and 2T becomes a press.
			// Clearing the drag start stops further drag deltas, and a drag over 4 px sets
			// tapStartTime to 0, which puts the duration far outside this window.
			if ((tapDuration>gameMainRef.PRESS_ACTIVATION_TIME)&&(tapDuration<gameMainRef.PRESS_ACTIVATION_TIME*2))
			{
				gameMainRef.tapX = gameMainRef.pointerX;
				gameMainRef.tapY = gameMainRef.pointerY;
				gameMainRef.tapStatus = gameMainRef.TAP_STATUS_PRESS;
				gameMainRef.pointerStartDragX=-999999;
				gameMainRef.pointerStartDragY=-999999;
				gameMainRef.dragModeActive=false;
			}
		}
    }
    
	/**
	 * Called when canvas is shown - fresh start
	 */
    public void showNotify()
    {
    	// Sounds resume only if the game isn't paused.
    	if((gameMainRef.soundRef!=null)&&(gameMainRef.isPaused==false))
    	{
    		gameMainRef.soundRef.resumeSounds();
    	}
    	// Key state is cleared so that a key held before the hide doesn't fire after it.
    	gameMainRef.coreRef.keyCode=0;
    	gameMainRef.coreRef.pressedKey=0;
    	gameMainRef.active=true;
    	gameMainRef.restoreScreen=true;
		// Outside play, a pause is lifted at once. During play the game stays paused, as
		// hideNotify left it.
		if(gameMainRef.loopMode!=GameMain.LOOP_MODE_IN_GAME)
		{
			if(gameMainRef.isPaused==true){
				gameMainRef.isPaused=false;
				gameMainRef.coreRef.delayRepeatMode=false;
			}
		} 
		// -1 makes sizeChanged read the view's current size.
		sizeChanged(-1,-1);//to see if size changed
    	
    }
    public void hideNotify()
    {
        gameMainRef.active=false;
		if(gameMainRef.soundRef!=null)
		{
			gameMainRef.soundRef.stopSound(true);
		}
		if(gameMainRef.loopMode==GameMain.LOOP_MODE_IN_GAME)
		{
			// Pauses through doAction only if not already paused, so repeated hides don't pause
			// twice.
			if(gameMainRef.isPaused==false){
				// pause the running game
				gameMainRef.doAction(GameMain.WIN_ACTION_PAUSE_GAME, 0, 0);
				gameMainRef.coreRef.delayRepeatMode=false;
			}
		}  
    }
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
    		int height)
	{
    	sizeChanged(width,height);
	}
    public void surfaceCreated(SurfaceHolder holder) {
    	sizeChanged(-1,-1);
    	GameMain.getInstance();
    }

    public void surfaceDestroyed(SurfaceHolder holder){
    	// Clearing stillWorkFlag also makes the activity's onPause and onResume skip hideNotify
    	// and showNotify.
    	gameMainRef.clearScreen=true;
    	gameMainRef.stillWorkFlag=false;
    }
    //--------pointers ------------
	public void pointerPressed(int x, int y)
	{
        gameMainRef.pointerX = x;
        gameMainRef.pointerY = y;
        gameMainRef.pointerStartDragX = x;
        gameMainRef.pointerStartDragY = y;
        gameMainRef.pointerDX = 0;
        gameMainRef.pointerDY = 0;
	    gameMainRef.tapStartTime = System.currentTimeMillis();
	    
			// The touched buttons become the held keys, and their bits are added to pressedKeyCode
			// unless delay-repeat mode has already fired the same set.
			gameMainRef.coreRef.holdKeyCode=checkTouchKeys(x, y);
			if(gameMainRef.coreRef.delayRepeatMode&&(gameMainRef.coreRef.holdKeyStore==gameMainRef.coreRef.holdKeyCode))
			{
	     			//already fired key action
			     }else{
			    	 gameMainRef.coreRef.pressedKeyCode|=gameMainRef.coreRef.holdKeyCode;
			     }
	  }
	
	
	public void pointerReleased(int x, int y)
	{
        gameMainRef.pointerDX = 0;
        gameMainRef.pointerDY = 0;
	    long tapDuration = System.currentTimeMillis() - gameMainRef.tapStartTime;
	    //---------------small tap
	    gameMainRef.tapStatus = gameMainRef.TAP_STATUS_NO_TAP;
	    if ((tapDuration>gameMainRef.TAP_DURATION_MIN_TIME)&&(tapDuration<gameMainRef.TAP_DURATION_MAX_TIME))
	    {
	    	gameMainRef.tapX = gameMainRef.pointerX;
	    	gameMainRef.tapY = gameMainRef.pointerY;
	    	gameMainRef.tapStatus = gameMainRef.TAP_STATUS_TAP;
	    }
	    //-------------long tap
	    if ((tapDuration>gameMainRef.LONG_TAP_DURATION_MIN_TIME)&&(tapDuration<gameMainRef.LONG_TAP_DURATION_MAX_TIME))
	    	{
	    	gameMainRef.tapX = gameMainRef.pointerX;
	    	gameMainRef.tapY = gameMainRef.pointerY;
	    	gameMainRef.tapStatus = gameMainRef.TAP_STATUS_LONG_TAP;
	    }
        // All pointer fields go back to the no-touch sentinel, so paint and pointerDragged stop
        // acting on this touch.
        gameMainRef.pointerX = -999999;
        gameMainRef.pointerY = -999999;
        gameMainRef.currentPointerX = -999999;
        gameMainRef.currentPointerY = -999999;
        gameMainRef.pointerStartDragX=-999999;
        gameMainRef.pointerStartDragY=-999999; 
        gameMainRef.dragModeActive = false;
        gameMainRef.tapStartTime = -999999;
        	// Released bits are OR-ed into releaseKeyCode. The hold is cleared only if the finger
        	// lifts over exactly the same button set it holds.
        	gameMainRef.coreRef.tempKeyStore=checkTouchKeys(x, y);
            gameMainRef.coreRef.releaseKeyCode|=gameMainRef.coreRef.tempKeyStore; 
            if(gameMainRef.coreRef.tempKeyStore==gameMainRef.coreRef.holdKeyCode)
            {
                gameMainRef.coreRef.holdKeyCode=0;
                gameMainRef.coreRef.holdKeyCounter=0;
            }
    	gameMainRef.coreRef.pressedKey=0;
	}
	
	public void pointerDragged(int x, int y)
	{
	    
		// Deltas are updated only while a drag start exists, so not after a release or a press
		// activation.
		if (gameMainRef.pointerStartDragX!=-999999)
		{
			gameMainRef.pointerDX = x - gameMainRef.pointerStartDragX;
			gameMainRef.currentPointerX = x;
		}
		if (gameMainRef.pointerStartDragY!=-999999)
		{
			gameMainRef.pointerDY = y - gameMainRef.pointerStartDragY;
			gameMainRef.currentPointerY = y;
		}
			// Moving more than 4 px on either axis cancels tap and press. For example, a start at
			// (100,100) and a move to (106,100) gives DX 6, and tapStartTime 0 makes every
			// duration huge.
			if((Math.abs(gameMainRef.pointerDX)>4)||(Math.abs(gameMainRef.pointerDY)>4)){
				gameMainRef.tapStartTime = 0;
			}
			int touchedKeys=checkTouchKeys(x,y);
			// With no keys held before and none touched now, all key state is reset and
			// holdKeyCounter is set to 10.
			if((gameMainRef.coreRef.keyCodeCopy==0)&&(touchedKeys==0)){		
				gameMainRef.coreRef.keyCodeCopy=0;
				gameMainRef.coreRef.keyCode=0;
				gameMainRef.coreRef.holdKeyStore=0;
				gameMainRef.coreRef.holdKeyCode=0;
				gameMainRef.coreRef.holdKeyCounter=10;
				gameMainRef.coreRef.tempKeyStore=0;
		    	gameMainRef.coreRef.pressedKey=0;

			}else 
			if((gameMainRef.coreRef.keyCodeCopy & touchedKeys)!=touchedKeys&&(touchedKeys!=0)){
			         //key was not pressed before and is valid key
				     	gameMainRef.coreRef.holdKeyCode=touchedKeys;
			     if(gameMainRef.coreRef.delayRepeatMode&&(gameMainRef.coreRef.holdKeyStore==gameMainRef.coreRef.holdKeyCode))
			     {
			     			//already fired key action
			     }else{
			     	gameMainRef.coreRef.pressedKeyCode|=gameMainRef.coreRef.holdKeyCode;
			     }
			}

	}
	
	private int checkTouchKeys(int x,int y)
	{
		int touchedKeys=0;
		// Returns 0 unless in play, with a button set selected and no window active.
		if((gameMainRef.loopMode==GameMain.LOOP_MODE_IN_GAME)&&(gameMainRef.levelInterMode==GameMain.INTER_MODE_IN_GAME))
		{
			if(gameMainRef.currentTouchButtonSet!=-1)
			if((gameMainRef.winRef.isActive==false))
			{
				 for(int i=0;i<gameMainRef.touchButtonsDataSet[gameMainRef.currentTouchButtonSet].length;i++)
				 {
					 int buttonNumber=gameMainRef.touchButtonsDataSet[gameMainRef.currentTouchButtonSet][i];
					 // squared distance from the button centre against its squared radius
			         if(((x-gameMainRef.touchButtonsData[buttonNumber][1])*(x-gameMainRef.touchButtonsData[buttonNumber][1])+(y-gameMainRef.touchButtonsData[buttonNumber][2])*(y-gameMainRef.touchButtonsData[buttonNumber][2]))<=gameMainRef.touchButtonsData[buttonNumber][4])
					 {
			           // Row layout: [1] centre x, [2] centre y, [3] key bits, [4] squared radius.
			           // For example, a centre at (100,200) with [4]=400 and a touch at (110,210)
			           // gives 100+100=200≤400, a hit, and the bits of overlapping hits are OR-ed
			           // together.
			           touchedKeys|=gameMainRef.touchButtonsData[buttonNumber][3];
					 }
				 }
			}
		}
		return touchedKeys;
	}
	//------------------------------------------
    public void sizeChanged(int w, int h) 
    {
    	if(w!=-1){
    	   canvasActualWidth=w;
    	}else
    	{
    		canvasActualWidth = getWidth();
    	}
    	if(h!=-1){
    	   canvasActualHeight=h;
    	}else
    	{
    	   canvasActualHeight = getHeight();
    	}
    	// initLayout runs only when the size differs from the stored device size, so repeated
    	// calls with the same size do not lay out again.
    	if((gameMainRef.deviceScreenWidth!=canvasActualWidth)||(gameMainRef.deviceScreenHeight!=canvasActualHeight))
    	{
        gameMainRef.deviceScreenWidth = canvasActualWidth;
        gameMainRef.deviceScreenHeight = canvasActualHeight;
        gameMainRef.initLayout();
    	}
        checkSizeAndOrintation();
        // The flag is only ever set here, never cleared.
        if(gameMainRef.isSizeChanged==false)
        {
        	gameMainRef.isSizeChanged=true;
        }
     }
    //-------------touch screen events ----------------
    @Override
	public boolean onTouchEvent(MotionEvent event) {
    	// super's result is ignored and every event is consumed. Actions other than down, up and
    	// move, such as cancel, change nothing.
    	super.onTouchEvent(event);
	    int x = (int) event.getX();
	    int y = (int) event.getY();
	 	
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			pointerPressed(x, y);
			// invalidate runs after each handled action so the view is redrawn with the new
			// pointer state.
			invalidate();
			break;

		case MotionEvent.ACTION_UP:
			pointerReleased(x, y);
			invalidate();
			break;
			
		case MotionEvent.ACTION_MOVE:
			pointerDragged(x, y);	 
			invalidate();
			break;
		}
		
		return true;
	}
    
	
	
}
