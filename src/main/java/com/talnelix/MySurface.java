/*
 * An OpenGL surface view that passes keyboard and touch input to a NativeRenderer and shows or
 * hides the soft keyboard. The constructor sets up the EGL context, renderer and focus. onKey
 * turns key releases into keyPress or backspacePress calls. onTouchEvent follows up to two pointer
 * ids and writes their coordinates into renderer fields under touchLock. onPause and onResume
 * forward to the renderer and close, then reopen, a keyboard that was open, with mKeyboardOpen
 * kept current on the UI thread.
 */
package com.talnelix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.opengl.GLSurfaceView;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import androidx.core.view.MotionEventCompat;

public class MySurface extends GLSurfaceView implements View.OnKeyListener {
	public NativeRenderer mRenderer;
	private Activity mActivity;
    private boolean mKeyboardOpen = false;
    /**
     * Pointer ids of the first and second finger, with -1 meaning none. When finger 0 lifts while
     * finger 1 is down, finger 1's id moves into slot 0.
     */
    private int mFinger0Id = -1;
    private int mFinger1Id = -1;
	
    @SuppressLint("NewApi")
	public MySurface(final Activity activity, SurfaceView surfaceView, int version) {
        super(activity);
        mActivity = activity;
        setKeepScreenOn(true);
        
        //capture key events
        setOnKeyListener(this);
        
        //setup surface properties
        setEGLContextClientVersion(version);
		    mRenderer = new NativeRenderer(activity, surfaceView);
		    setEGLConfigChooser(new ConfigChooser(version, 0));
		    getHolder().setFormat(PixelFormat.RGBA_8888);
		    setBackgroundDrawable(new ColorDrawable(0xFFFFFF));
		    setRenderer(mRenderer);
		    // Keeps the EGL context across pause where the device allows it, so the renderer's GL
		    // objects can outlive onPause.
		    setPreserveEGLContextOnPause(true);
        
        //post focus on
        setFocusableInTouchMode(true);
    }
   
    /* to get soft keyboard input */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {  
        BaseInputConnection ic = new BaseInputConnection(this, false);  
  
        outAttrs.actionLabel = null;  
        // TYPE_NULL makes the input method send plain key events, which reach onKey, rather than
        // composing text.
        outAttrs.inputType = InputType.TYPE_NULL;  
        outAttrs.imeOptions = EditorInfo.IME_ACTION_DONE;  
        return ic;  
    } 

    /* detect when any key is pressed*/ 
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only releases are handled; key downs and other actions return false so the system can
        // process them.
        if (event.getAction() == KeyEvent.ACTION_UP) {
        	
        	//let the back button through (dont trap it)
        	if (keyCode == KeyEvent.KEYCODE_BACK) { 
        		return false;
        	}
        	
        	//handle backspace
        	else if (keyCode == KeyEvent.KEYCODE_DEL) {
        		mRenderer.backspacePress();
        		return true;
        	}

        	//handle character press; keys with no character (shift, arrows) and dead accent keys
        	//are left unhandled
        	if (event.getUnicodeChar() <= 0) {
        		return false;
        	}
            // toChars yields a surrogate pair for code points above 0xFFFF, so s may be two chars
            // long.
            char c[]=Character.toChars(event.getUnicodeChar());
            String s = new String(c);
            mRenderer.keyPress(s);
        	return true;
        }
        
        //special keys
        return false;
	}
    
    /* special keys */ 
    public boolean onKeyDown(int keyCode,KeyEvent event) {
        // DPAD_CENTER presses and releases are consumed; all other keys are left to the default
        // handling.
        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER) {
            return true;
        }
        return false;
    }
    public boolean onKeyUp(int keyCode,KeyEvent event) {
        if(keyCode==KeyEvent.KEYCODE_DPAD_CENTER) {
            return true;
        }
        return false;
    }
	
	/* surface/renderer control */
	@Override
	public void onPause() {
		super.onPause();
		
		//pause renderer
		mRenderer.onPause();
			
		//if keyboard was open, close it on
		//pause and reopen it on resume
		if( mKeyboardOpen ) {
			hideKeyboard();
			// When called on the UI thread, runOnUiThread runs hideKeyboard's runnable at once and
			// clears the flag. Setting it back here lets onResume reopen the keyboard.
			mKeyboardOpen = true;
		}
	}
	@Override
	public void onResume() {
		super.onResume();
		
		//resume renderer
		mRenderer.onResume();
		
		//if keyboard was open on last pause, reopen
		if( mKeyboardOpen ) {
			showKeyboard();
		}
	}

	/* touch interface */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
        // The masked action gives the event type, and the action index gives the pointer it
        // concerns in a multi-touch event.
        int action = MotionEventCompat.getActionMasked(event);
        int index = MotionEventCompat.getActionIndex(event);
        
        switch (action) {
        case MotionEvent.ACTION_DOWN:
        	mFinger0Id = MotionEventCompat.getPointerId(event, index);
        	mRenderer.f0active = true;
        	break;
        	
        case MotionEvent.ACTION_POINTER_DOWN:
        	// Only one extra pointer is tracked; a third finger is ignored while slot 1 is taken.
        	if( mFinger1Id == -1 ) {
        		mFinger1Id = MotionEventCompat.getPointerId(event, index);
        		mRenderer.f1active = true;
        	}
        	break;
        	
        case MotionEvent.ACTION_POINTER_UP:
        	// Example: ids 0 and 1 are down and id 0 lifts. Slot 0 takes id 1, slot 1 becomes -1
        	// and f1active turns false, while f0active stays true, so the renderer sees one finger
        	// continuing.
        	if( mFinger0Id == MotionEventCompat.getPointerId(event, index) ) {
        		mFinger0Id = mFinger1Id;
        		mFinger1Id = -1;
        		mRenderer.f1active = false;
        	}
        	else if( mFinger1Id == MotionEventCompat.getPointerId(event, index) ) {
        		mFinger1Id = -1;
        		mRenderer.f1active = false;
        	}
        	break;
        	
        case MotionEvent.ACTION_UP:
        	// ACTION_UP is the last pointer leaving. A still-tracked second id is promoted to slot
        	// 0; otherwise both slots end empty and f0active turns false.
        	if( mFinger1Id != -1 ) {
        		mFinger0Id = mFinger1Id;
        		mFinger1Id = -1;
        		mRenderer.f1active = false;
        	} else {
        		mFinger0Id = -1;
        		mRenderer.f0active = false;
        	}
        	break;
        	
        case MotionEvent.ACTION_MOVE:
        	break;
        	
        // Cancel frees both fingers; it and other actions return without updating any coordinates.
        case MotionEvent.ACTION_CANCEL:
        	mFinger0Id = -1;
        	mFinger1Id = -1;
        	mRenderer.f0active = false;
        	mRenderer.f1active = false;
        default:
        	//other actions leave the finger positions untouched
        	synchronized(mRenderer.touchLock){}
        	return true;
        }
        
        // If this throws, the renderer keeps the previous coordinates for that finger. The lock
        // keeps the renderer from reading an X of one event with the Y of another.
        synchronized(mRenderer.touchLock) {
        try {
        	if( mFinger0Id != -1 ) {
        		// The index is looked up by id on every event because pointer indexes shift as
        		// fingers go down and up.
        		index = MotionEventCompat.findPointerIndex(event, mFinger0Id);
                // The cast truncates the float position to whole pixels.
                mRenderer.f0touchX = (int)MotionEventCompat.getX(event, index);
                mRenderer.f0touchY = (int)MotionEventCompat.getY(event, index);
            }
        } catch( Exception e ) {}

        try {
        	if( mFinger1Id != -1 ) {
                index = MotionEventCompat.findPointerIndex(event, mFinger1Id);
                mRenderer.f1touchX = (int)MotionEventCompat.getX(event, index);
                mRenderer.f1touchY = (int)MotionEventCompat.getY(event, index);
        	}
        } catch( Exception e ) {}
        }
        
        return true;
	}
	
	/* show/hide the soft keyboard */
    public void showKeyboard(){
    	final MySurface surface = this;
    	// The input method is driven from the UI thread; runOnUiThread queues the runnable, or
    	// runs it at once if already on that thread.
    	mActivity.runOnUiThread(new Runnable() { 
    		public void run() {  
    			Log.e("ASG", "Show keyboard");
    			mKeyboardOpen = true;
    			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                surface.requestFocus(); 
    			// toggleSoftInput flips the keyboard's visibility. requestFocus comes first so the
    			// input method binds to this view's connection from onCreateInputConnection.
    			imm.toggleSoftInput(0,  0);
    		} 
    	});
    }
    public void hideKeyboard(){
    	final MySurface surface = this;
    	mActivity.runOnUiThread(new Runnable() { 
    		public void run() {  
    			Log.e("ASG", "Hide keyboard");
    			mKeyboardOpen = false;
    			InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    			// The keyboard is hidden through this view's window token.
    			imm.hideSoftInputFromWindow(surface.getWindowToken(), 0);
    		} 
    	});
    }	
}
