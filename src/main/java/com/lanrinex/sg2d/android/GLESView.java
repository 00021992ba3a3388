/*
 * Connects an Android GL surface to a native engine whose handles are held as long values: the GL
 * callbacks create the render worker, then create or resize the native window, then draw frames.
 * Touch, key, gamepad, joystick, mouse and text input are turned into flat native calls. The
 * mThreadingRender flag picks the delivery thread for all of them: when it is set, input goes
 * straight to native code on the calling thread, and otherwise each call is queued onto the GL
 * thread with queueEvent. Text entry has two paths, chosen by UseAndroidEdit: a temporary overlay
 * EditText (InputViewCollector), or the system IME attached to this view, with InputViewAdjuster
 * polling the keyboard's height. ConfigChooser and ContextFactory supply the EGL setup used before
 * the first surface exists.
 */
package com.lanrinex.sg2d.android;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanrinex.sg2d.android.clip.ClipBoard;

import java.util.HashMap;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

/**
 * Acts as both the surface view and its own renderer, so the GL callbacks and the input handlers
 * share the native handle fields directly.
 */
public class GLESView extends GLSurfaceView implements GLSurfaceView.Renderer {
	private static String TAG = "GLESView";
	private static final boolean DEBUG = false;
	
	/**
	 * Global switch between text entry through an overlay EditText (true) and text entry through
	 * the IME connected to this view (false); it is read in showKeyboard and in the gamepad
	 * back-key handling.
	 */
	public static Boolean UseAndroidEdit = false;
	
	/**
	 * Bound to the looper of the thread that constructs the view; runnables posted here run on
	 * that thread.
	 */
	private Handler                            mUIThreadHandler;
	private Context                            mContext;
	/**
	 * Last known integer position of each active pointer, keyed by Android pointer id plus one, so
	 * that duplicate move events can be filtered out.
	 */
	private HashMap<Integer, Point>            mPointerPositionMap;
	private GLESFrameHandler                   frameHandler;
	/**
	 * Native application handle supplied by the caller; it is passed through unchanged to window
	 * creation, frame runs and edit calls.
	 */
	private long                               cApplication;
	/**
	 * Native render worker handle; it is 0 until the first onSurfaceCreated and is replaced by
	 * whatever renderSurfaceCreated returns.
	 */
	private long                               cRenderWorker;
	/**
	 * Native window handle; it stays 0 until the first onSurfaceChanged creates the window, and
	 * later size changes only resize it.
	 */
	private long                               cRenderWindow;
	private int                                mAntiAlias;
	private boolean                            mDepthStencilEnabled;
	private boolean                            mThreadingRender;
	private float                              mScreenDensity;
	private RelativeLayout                     mLayoutView;
	private int                                mKeyboardType;
	private int                                mReturnType;
	private InputViewAdjuster                  mInputViewAdjuster;
	private InputViewCollector                 mInputViewCollector;
	/**
	 * Pixel offset added to the y of the input rectangle in showKeyboard before that rectangle is
	 * handed to InputViewAdjuster.
	 */
	public int                                 mContentTopHeight;
	/**
	 * Set while the overlay EditText is shown; while it is true, onTouchEvent consumes every touch
	 * without forwarding it.
	 */
	public boolean                             mTouching;
	
	/**
	 * The order here matters: the EGL client version, the context factory and the config chooser
	 * must all be set before setRenderer, because GLSurfaceView rejects changes to them once a
	 * renderer exists.
	 */
	public GLESView(Context context, int clientVersion, long application, int antialias, boolean depthStencil, boolean threadingRender) {
		 super(context);
		 mUIThreadHandler = new Handler(Looper.myLooper());
		 cApplication = application;
		 mAntiAlias = antialias;
		 mDepthStencilEnabled = depthStencil;
		 mThreadingRender = threadingRender;
		 
		 setFocusable(true);
		 setFocusableInTouchMode(true);
		 setEGLContextClientVersion(clientVersion);
		 setEGLContextFactory(new ContextFactory());
		 // When depth and stencil are enabled, only configs with exactly 24 depth bits and 8
		 // stencil bits are accepted; otherwise only configs with 0 depth and 0 stencil bits
		 // qualify. Both cases require exact 8/8/8/8 colour.
		 if( mDepthStencilEnabled == true )
		 {
			 setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 24, 8, mAntiAlias));
		 }
		 else
		 {
			 setEGLConfigChooser(new ConfigChooser(8, 8, 8, 8, 0, 0, mAntiAlias));
		 }
		 // Keeping the EGL context across pauses avoids recreating GL resources on resume where
		 // the platform supports it.
		 if (Build.VERSION.SDK_INT >= 11) {
			setPreserveEGLContextOnPause(true);
		 }
		 setRenderer(this);
		 
		 mScreenDensity = context.getApplicationContext().getResources().getDisplayMetrics().density;
		 mContentTopHeight = 0;
		 Log.d(TAG, "screen dencity = " + mScreenDensity);
		 
		 // Below API 11 the view is wrapped in a RelativeLayout, so that InputViewAdjuster can
		 // move it with margins; getView returns this wrapper for the caller to insert.
		 if( Build.VERSION.SDK_INT < 11 ) {
			    mLayoutView = new RelativeLayout(context);
			    mLayoutView.addView(this);
		 }
		 
		 mContext = context;
		 mPointerPositionMap = new HashMap<Integer, Point>();
		 mTouching = false;
		 
		 // Starts the frame pacer at 60; setFrameRate changes the rate later.
		 frameHandler = new GLESFrameHandler(this, 60);
		 frameHandler.start();
		 
		 // Hands the clipboard service to the shared ClipBoard singleton on API 11 and above.
		 if (Build.VERSION.SDK_INT >= 11) {
			 ClipboardManager clipBoardMgr = (ClipboardManager)this.mContext
	                    .getSystemService(Context.CLIPBOARD_SERVICE);
			 ClipBoard.getSingleton().setClipBoardMgr(clipBoardMgr);
		 }
	}
	
	
	public View getView()
	{
		return (Build.VERSION.SDK_INT<11) ? mLayoutView : this;
	}
	
	public long getRenderWindow()
	{
		return cRenderWindow;
	}
	
	/**
	 * On every surface creation the previous worker handle is passed back to native code, which
	 * returns the handle to use from then on.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		cRenderWorker = SG2DNative.renderSurfaceCreated(cRenderWorker, mAntiAlias, mDepthStencilEnabled, mThreadingRender);
	}
	
	/**
	 * The first call creates the native window and stores its handle; every later call only
	 * resizes it. The current screen density is passed each time.
	 */
	@Override
	public void  onSurfaceChanged(final GL10 gl, final int width, final int height)
	{
		final GLESView view = this;
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				if( cRenderWindow == 0 )
					cRenderWindow = SG2DNative.windowInitialize(view, cApplication, cRenderWorker, width, height, mScreenDensity);
				else
					SG2DNative.windowReisze(cRenderWindow, width, height, mScreenDensity);
			}
		};
		// In threaded mode, window setup is posted to the constructing thread instead of running
		// on the GL thread that invoked this callback.
		if( mThreadingRender )
			mUIThreadHandler.post(runnable);
		else
			runnable.run();
	}
	
	/**
	 * Without threading, the GL thread runs a whole application frame for the window; with
	 * threading, it only asks the render worker to draw.
	 */
	@Override
	public void  onDrawFrame(GL10 gl)
	{
		if( mThreadingRender == false  )
			SG2DNative.applicationRunFrame(cApplication, cRenderWindow);
		else
			SG2DNative.renderDrawFrame(cRenderWorker);
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches are swallowed, yet still reported as handled, while the overlay text editor is
		// open.
		if( mTouching )
			return true;
		
		// Each pointer is packed as three ints (id plus one, x, y). For example, pointer 0 at
		// (120.7, 45.2) becomes {1, 120, 45}.
		final int touchPointCotrol = 3;
		final int pointCount = event.getPointerCount();
		// The buffer is sized for every pointer, but down and up events fill only the first three
		// slots and report a count of 1.
		final int[] data = new int[pointCount * touchPointCotrol];
			
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		final int actionIndex = event.getActionIndex();
		
		// Only the pointer that changed state is sent for a down, taken from actionIndex, after
		// its position has been recorded in the map.
		if( action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_DOWN )
		{
			updatePointerPosition(event, actionIndex);
			makeTouchPointData(data, 0, event, actionIndex);
			if( mThreadingRender )
				SG2DNative.windowTouch(cRenderWindow, SG2DNative.WND_TCH_DOWN, 1, data);
			else
			queueEvent(new Runnable() {
				@Override
				public void run() {
					 SG2DNative.windowTouch(cRenderWindow, SG2DNative.WND_TCH_DOWN, 1, data);
				}
			});
		}
		else if( action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP )
		{
			// The released pointer is removed from the map, so if the same id goes down again it
			// counts as a fresh position.
			removePointerPosition(event, actionIndex);
			makeTouchPointData(data, 0, event, actionIndex);
			if( mThreadingRender )
				SG2DNative.windowTouch(cRenderWindow, SG2DNative.WND_TCH_UP, 1, data);
			else
			queueEvent(new Runnable() {
				@Override
				public void run() {
					 SG2DNative.windowTouch(cRenderWindow, SG2DNative.WND_TCH_UP, 1, data);
				}
			});
		}
		else if( action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_CANCEL )
		{
			// A move or cancel packs all pointers in event order; slot i*3 holds pointer i.
			boolean updated = false;
			for( int i = 0; i < pointCount; ++i )
			{
				// Every pointer must be updated even when an earlier one already changed, so the
				// cached position map stays current. Putting updated first would let || skip later
				// calls.
				updated = updatePointerPosition(event, i) || updated;
				makeTouchPointData(data, i * touchPointCotrol, event, i);
			}
			// A move whose pointers all sit at their cached positions is dropped, so native code
			// never sees duplicate moves. A cancel is always delivered, so no touch stays held.
			if( updated || action == MotionEvent.ACTION_CANCEL )
			{
				if( mThreadingRender )
					SG2DNative.windowTouch(cRenderWindow, action == MotionEvent.ACTION_MOVE ? SG2DNative.WND_TCH_MOVE : SG2DNative.WND_TCH_CANCEL, pointCount, data);
				else
				queueEvent(new Runnable() {
					@Override
					public void run() {
						 SG2DNative.windowTouch(cRenderWindow, action == MotionEvent.ACTION_MOVE ? SG2DNative.WND_TCH_MOVE : SG2DNative.WND_TCH_CANCEL, pointCount, data);
					}
				});
			}
		}
		return true;
	}
	
	// 文本输入
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs)
	{
			// The IME options are ORed into whatever flags the editor already carries, while the
			// input type and action id are replaced; these come from the keyboard and return types
			// stored by showKeyboard.
			outAttrs.imeOptions |= getCurrentInputImeOptions();
			outAttrs.inputType = getCurrentInputType();
			outAttrs.actionId = getCurrentInputActionId();
			
			return new SGADInputConnection( this, true );
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
	  // A source can match both the keyboard and the gamepad class; in that case the event is sent
	  // through onKeyEvent and then also as a joystick button.
	  int source = event.getSource(); 
	  if (    (source & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD 
	      
	     ) 
	  { 
		  // Keyboard events are forwarded but not consumed here; they continue to the gamepad
		  // check and to the superclass.
		  switch ( event.getAction() ) 
		  { 
		     case KeyEvent.ACTION_DOWN:
		    	 onKeyEvent(event);
		    	 break; 
		     case KeyEvent.ACTION_UP: 
		    	 onKeyEvent(event);
		    	 break; 
		  } 
	  }
	  
	  // Gamepad down and up events are consumed, so the superclass never sees them; other gamepad
	  // actions fall through to it.
	  if( (source & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD   
		     ) 
	  { 
		  // From API 16 the stable device descriptor names the device; earlier levels fall back to
		  // the numeric device id as a string.
		  String deviceID;
		  if( Build.VERSION.SDK_INT >= 16 )
			  deviceID = event.getDevice().getDescriptor();
		  else
			  deviceID = String.valueOf(event.getDevice().getId());
		  final String devId = deviceID;
		  final int keyCode = event.getKeyCode();
		  
		  switch ( event.getAction() )
		  {
		      case KeyEvent.ACTION_DOWN:
		    	  if( mThreadingRender )
						SG2DNative.windowJoystickEvent(cRenderWindow, deviceID, SG2DNative.WND_JOY_BTN_DOWN, 0.0f, 0.0f, keyCode);
					else
					queueEvent(new Runnable() {
						@Override
						public void run() {
							SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_BTN_DOWN, 0.0f, 0.0f, keyCode);
						}
					}
					);
		    	  return true;
		      case KeyEvent.ACTION_UP:
		    	  // With the overlay editor open, releasing Back closes it instead of being
		    	  // reported as a joystick button.
		    	  if( UseAndroidEdit )
		    	  {
		    		  if( mInputViewCollector != null && keyCode == KeyEvent.KEYCODE_BACK )
		    		  {
		    				mInputViewCollector.hide();
		    				mInputViewCollector = null;
		    				return true;
		    		  }
		    	  }
		    	  
		    	  if( mThreadingRender )
						SG2DNative.windowJoystickEvent(cRenderWindow, deviceID, SG2DNative.WND_JOY_BTN_UP, 0.0f, 0.0f, keyCode);
					else
					queueEvent(new Runnable() {
						@Override
						public void run() {
							SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_BTN_UP, 0.0f, 0.0f, keyCode);
						}
					}
					);
		    	  return true;
		  }
	  } 
	  
      return super.dispatchKeyEvent(event);
	}
	
	/**
	 * Sends committed text to the native window, on the calling thread or queued onto the GL
	 * thread depending on mThreadingRender.
	 */
	public void  onInputText(final String text)
	{
		if( mThreadingRender )
			SG2DNative.windowInputText(cRenderWindow, text);
		else
			queueEvent(new Runnable() {
				@Override
				public void run() {
					 SG2DNative.windowInputText(cRenderWindow, text);
				}
			});
	}
	/**
	 * Tells native code that an edit session is starting; showKeyboard calls it before creating
	 * the overlay editor.
	 */
	public void  onInitText()
	{
		if( mThreadingRender )
			SG2DNative.windowInitEditText(cApplication, cRenderWindow);
		else
			queueEvent(new Runnable() {
				@Override
				public void run() {
					 SG2DNative.windowInitEditText(cApplication, cRenderWindow);
				}
			});
		}
		/**
		 * Tells native code that the keyboard has closed; InputViewCollector.hide calls it once
		 * the overlay has been removed.
		 */
		public void onInputFinish()
		{
			if( mThreadingRender )
				SG2DNative.windowCloseKeyBoard(cApplication, cRenderWindow);
			else
				queueEvent(new Runnable() {
					@Override
					public void run() {
						SG2DNative.windowCloseKeyBoard(cApplication, cRenderWindow);
					}
				});
		}
		/**
		 * Converts Android meta state into native modifier bits: ctrl is 1, shift is 2 and alt is
		 * 4. For example, ctrl+shift gives 3. Actions other than down and up are dropped.
		 */
		public void onKeyEvent(KeyEvent event)
		{
			 final int action = event.getAction();
			  final int key = event.getKeyCode();
			  final int scanCode = event.getScanCode();
			  
			  int modifiers = 0;
			  int metaState = event.getMetaState();
			  if ((metaState & KeyEvent.META_CTRL_ON) != 0) {
				  modifiers |= 1;
			  }
			  if((metaState & KeyEvent.META_SHIFT_ON) != 0 )
			  {
				  modifiers |= (1 << 1);
			  }
			  if((metaState & KeyEvent.META_ALT_ON) != 0 )
			  {
				  modifiers |= (1 << 2);
			  }
			  final int metaFlags = modifiers;

			  if( action == KeyEvent.ACTION_DOWN )
			  {
					if( mThreadingRender )
						SG2DNative.windowKeyEvent(cRenderWindow, SG2DNative.WND_KEY_DOWN, key, scanCode, metaFlags);
					else
					queueEvent(new Runnable() {
						@Override
						public void run() {
							 SG2DNative.windowKeyEvent(cRenderWindow, SG2DNative.WND_KEY_DOWN, key, scanCode, metaFlags);
						}
					});
				  
			  }
			  else if( action == KeyEvent.ACTION_UP )
			  {
					if( mThreadingRender )
							SG2DNative.windowKeyEvent(cRenderWindow, SG2DNative.WND_KEY_UP, key, scanCode, metaFlags);
					else
					queueEvent(new Runnable() {
						@Override
						public void run() {
							 SG2DNative.windowKeyEvent(cRenderWindow, SG2DNative.WND_KEY_UP, key, scanCode, metaFlags);
						}
					});
				  
			  }
		}
		
		/**
		 * Joystick moves report the X and Y axes; pointer devices report vertical scroll deltas
		 * and hover positions. Anything else goes to the superclass.
		 */
		@Override
	    public boolean onGenericMotionEvent(MotionEvent event) {
			//Check that the event came from a joystick since a generic motion event could be almost anything.
			if ((event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK) ==
			        InputDevice.SOURCE_CLASS_JOYSTICK
			            && event.getAction() == MotionEvent.ACTION_MOVE) {
		        
		        String deviceID;
		        if( Build.VERSION.SDK_INT >= 16 )
					  deviceID = event.getDevice().getDescriptor();
				  else
					  deviceID = String.valueOf(event.getDevice().getId());
		        final String devId = deviceID;
		        
		        final float x = event.getAxisValue(MotionEvent.AXIS_X);
		        final float y = event.getAxisValue(MotionEvent.AXIS_Y);
		        final float z = event.getAxisValue(MotionEvent.AXIS_Z);

		        if( mThreadingRender )
					SG2DNative.windowJoystickEvent(cRenderWindow, deviceID, SG2DNative.WND_JOY_AXIES_MOVE, x, y, 0);
				else
				queueEvent(new Runnable() {
					@Override
					public void run() {
						SG2DNative.windowJoystickEvent(cRenderWindow, devId, SG2DNative.WND_JOY_AXIES_MOVE, x, y, 0);
					}
				}
				);
		        return true;
		    }
			
			 if ((event.getSource() & InputDevice.SOURCE_CLASS_POINTER) ==
				        InputDevice.SOURCE_CLASS_POINTER )
			 {
				 switch ( event.getAction() ) 
				 {
				    case MotionEvent.ACTION_SCROLL:
				    	 // The vertical scroll axis value is sent as the delta, with a zero
				    	 // position.
				    	 final float detla = event.getAxisValue(MotionEvent.AXIS_VSCROLL);
				    	 
				    	if( mThreadingRender )
								SG2DNative.windowPointer(cRenderWindow, SG2DNative.WND_POINT_SCROLL, 0, 0, detla);
						else
						queueEvent(new Runnable() {
							@Override
							public void run() {
								 SG2DNative.windowPointer(cRenderWindow, SG2DNative.WND_POINT_SCROLL, 0, 0, detla);
							}
						});
				    	return true;
				    case MotionEvent.ACTION_HOVER_MOVE:
				    	final float x = event.getX();
				    	final float y = event.getY();
				    	 
				    	if( mThreadingRender )
								SG2DNative.windowPointer(cRenderWindow, SG2DNative.WND_POINT_MOVE, x, y, 0);
						else
						queueEvent(new Runnable() {
							@Override
							public void run() {
								 SG2DNative.windowPointer(cRenderWindow, SG2DNative.WND_POINT_MOVE, x, y, 0);
							}
						});
				    	return true;
				 }
			 }
			    
			
	        //Call the super class generic motion function for unhandled events.
	        return super.onGenericMotionEvent(event);
	    }
		
		/**
		 * Always runs its work on a thread that may touch views: directly when mThreadingRender is
		 * set, and otherwise posted to the constructing thread's handler.
		 */
		public void showKeyboard(final boolean show, final int x, final int y, final int width, final int height, final String text, final boolean adaptiveKeyboard, final int keybaordType, final int returnType)
		{
			final GLESView view = this;
			Runnable runnable = new Runnable() {
				@Override
				public void run() {
					// If focus cannot be taken, nothing changes, including the stored keyboard and
					// return types.
					if( view.requestFocus() == false )
						return;
					
					// These must be stored before restartInput, because the IME then calls
					// onCreateInputConnection, which reads them.
					mKeyboardType = keybaordType;
					mReturnType = returnType;
					
					if( UseAndroidEdit == true )
					{
						if( show )
						{
							onInitText();
							
							// Only one overlay editor exists at a time; a second show request
							// while one is open still calls onInitText but reuses the open editor.
							if( mInputViewCollector == null )
							{
								Activity mainActivity = (Activity)mContext;
								mInputViewCollector = new InputViewCollector(mainActivity, view, text);
								mInputViewCollector.show();
							}
						}
						else if( mInputViewCollector != null )
						{
							mInputViewCollector.hide();
							mInputViewCollector = null;
						}
					}
					else
					{
						InputMethodManager imm = (InputMethodManager) getContext().getSystemService(
				                Context.INPUT_METHOD_SERVICE);
				        if (show) {
				            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				                imm.viewClicked(view);
				            }
				            // The adjuster is created and started only after the keyboard actually
				            // shows; it is then kept and reused for later requests.
				            if (imm.showSoftInput(view, 0)) {
				            	
				            	if( mInputViewAdjuster == null )
				            	{
				            		mInputViewAdjuster = new InputViewAdjuster(view);
				            		mInputViewAdjuster.start();
				            	}
				            	
				            	// The rectangle is placed in view coordinates by adding
				            	// mContentTopHeight to y. setInputRect also resets the stored
				            	// keyboard height, so the next tick reports the keyboard again.
				            	mInputViewAdjuster.setInputRect(x, y + mContentTopHeight, width, height, adaptiveKeyboard);
				            	
				            	// Restarting input makes the IME fetch a fresh connection carrying
				            	// the new keyboard type and return action.
				            	imm.restartInput(view);
				            }
				            else
				            	Log.w(TAG, "can not show keyBoard");
				        } else 
				        {
				            imm.hideSoftInputFromWindow(getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				        }
					}
				}
			};
			
			if( mThreadingRender )
				runnable.run();
			else
				mUIThreadHandler.post(runnable);
		}
		
		/**
		 * Changes the pace used by the frame handler started in the constructor.
		 */
		public void setFrameRate(int frameRate)
		{
			frameHandler.setFrameRate(frameRate);
			Log.i(TAG, "set frame rate = " + frameRate);
		}
		
		/**
		 * Closes the overlay editor if one is open and returns true; it returns false when there
		 * is nothing to close.
		 */
		public boolean checkHideKeyBoard()
		{
			if( mInputViewCollector != null )
			{
				mInputViewCollector.hide();
				mInputViewCollector = null;
				return true;
			}
			
			return false;
		}
		
		/// ------private method----
		private void makeTouchPointData(int[] data, int offset, MotionEvent event, int index)
		{
			// One is added to the pointer id, matching the keys used in mPointerPositionMap.
			data[offset + 0] = event.getPointerId(index) + 1;
			data[offset + 1] = (int)event.getX(index);
			data[offset + 2] = (int)event.getY(index);
		}
		
		/**
		 * Returns true when the pointer is new or its truncated integer position differs from the
		 * stored one, and writes the new position into the cached Point in place.
		 */
		private boolean updatePointerPosition(MotionEvent event, int index)
		{
			int id = event.getPointerId(index) + 1;
			int posx = (int)event.getX(index);
			int posy = (int)event.getY(index);
			
			Point pos = mPointerPositionMap.get(id);
			if( pos == null )
			{
				pos = new Point(posx, posy);
				mPointerPositionMap.put(id, pos);
				return true;
			}
			
			if( pos.x != posx || pos.y != posy)
			{
				pos.x = posx;
				pos.y = posy;
				return true;
			}
			
			return false;
		}
		
		private void removePointerPosition(MotionEvent event, int index)
		{
			int id = event.getPointerId(index) + 1;
			mPointerPositionMap.remove(id);
		}
		
		private int getCurrentInputImeOptions()
		{
			switch (mKeyboardType)
			{
			// The ASCII type is the password type. It forces ASCII input. Other types add
			// IME_ACTION_UNSPECIFIED, which is 0, so only NO_EXTRACT_UI takes effect.
			case SG2DNative.TextInputKeyboardASCII:
				return EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_FLAG_FORCE_ASCII; //password
			default:
				return EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_UNSPECIFIED;
			}
		}
		
		/**
		 * Maps the native keyboard type to an Android input type; unknown values and the default
		 * type give plain text.
		 */
		private int getCurrentInputType()
		{
			switch (mKeyboardType)
			{
			case SG2DNative.TextInputKeyboardNumbers:
				return InputType.TYPE_CLASS_NUMBER;
			case SG2DNative.TextInputKeyboardPhonePad:
				return InputType.TYPE_CLASS_PHONE;
			case SG2DNative.TextInputKeyboardDecimal:
				return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL; //decimal
			case SG2DNative.TextInputKeyboardURL:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI; //url
			case SG2DNative.TextInputKeyboardEmailAddress:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS; //email
			case SG2DNative.TextInputKeyboardASCII:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD; //password
			case SG2DNative.TextInputKeyboardDefault:
			default:
				return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_NORMAL;
			}
		}
		
		/**
		 * Both the join and the done return types produce IME_ACTION_DONE, and unknown values give
		 * IME_ACTION_UNSPECIFIED.
		 */
		private int getCurrentInputActionId()
		{
			switch (mReturnType)
			{
			case SG2DNative.TextInputReturnKey:
				return EditorInfo.IME_ACTION_GO;
			case SG2DNative.TextInputReturnKeyJoin:
				return EditorInfo.IME_ACTION_DONE;
			case SG2DNative.TextInputReturnKeyNext:
				return EditorInfo.IME_ACTION_NEXT;
			case SG2DNative.TextInputReturnKeySearch:
				return EditorInfo.IME_ACTION_SEARCH;
			case SG2DNative.TextInputReturnKeySend:
				return EditorInfo.IME_ACTION_SEND;
			case SG2DNative.TextInputReturnKeyDone:
				return EditorInfo.IME_ACTION_DONE;
			case SG2DNative.TextInputReturnKeyDefault:
			default:
				return EditorInfo.IME_ACTION_UNSPECIFIED;
			}
		}
		
		/**
		 * Drains the EGL error queue, logging every pending error until EGL_SUCCESS is returned.
		 */
		private static void checkEglError(String prompt, EGL10 egl) {
	        int error;
	        while ((error = egl.eglGetError()) != EGL10.EGL_SUCCESS) {
	            Log.e(TAG, String.format("%s: EGL error: 0x%x", prompt, error));
	        }
	}
	
	/**
	 * Used for every context this view creates; errors are checked before and after creation, so
	 * stale errors are not mixed up with new ones.
	 */
	private static class ContextFactory implements EGLContextFactory {
	        private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
	        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
	            Log.w(TAG, "creating OpenGL ES 2.0 context");
	            checkEglError("Before eglCreateContext", egl);
	            // The attribute list always asks for client version 2, whatever value was passed
	            // to setEGLContextClientVersion.
	            int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
	            EGLContext context = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
	            checkEglError("After eglCreateContext", egl);
	            return context;
	        }

	        public void destroyContext(EGL10 egl, EGLDisplay display,EGLContext context) {
	            egl.eglDestroyContext(display, context);
	        }
	}
	
	/**
	* An EGL helper class.
	*/
	
	private static class ConfigChooser implements EGLConfigChooser {
	
			/**
			 * The depth, stencil and RGBA sizes given here must be matched exactly by
			 * chooseConfig. A sample count of 0 turns multisampling off.
			 */
			public ConfigChooser(int r, int g, int b, int a, int depth, int stencil, int sampery) {
				mRedSize = r;
				mGreenSize = g;
				mBlueSize = b;
				mAlphaSize = a;
				mDepthSize = depth;
				mStencilSize = stencil;
				mSampler = sampery;
			}
	
			/*
			 * This EGL config specification is used to specify 2.0 rendering. We use a minimum size of 4 bits for red/green/blue, but will
			 * perform actual matching in chooseConfig() below.
			 */
			private static int EGL_OPENGL_ES2_BIT = 4;
			/**
			 * A loose query (at least 4 bits per colour channel and ES2-renderable) gathers
			 * candidates, which are then filtered exactly in Java.
			 */
			private static int[] s_configAttribs2 = { 
				EGL10.EGL_RED_SIZE, 4, EGL10.EGL_GREEN_SIZE, 4, EGL10.EGL_BLUE_SIZE, 4, EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
				EGL10.EGL_NONE 
			};

			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {

					/*
					 * Get the number of minimally matching EGL configurations
					 */
					int[] num_config = new int[1];
					// The first call only counts the matches, with a null array, so the second
					// call can fetch them into an array of exactly that size.
					egl.eglChooseConfig(display, s_configAttribs2, null, 0, num_config);

					int numConfigs = num_config[0];
					if (numConfigs <= 0) {
						throw new IllegalArgumentException("No configs match configSpec");
					}

					/*
					 * Allocate then read the array of minimally matching EGL configs
					 */
					EGLConfig[] configs = new EGLConfig[numConfigs];
					egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);
					
					/*
					 * Now return the "best" one
					 */
					return chooseConfig(egl, display, configs);
			}

			/**
			 * Returns the first candidate with exact colour, depth and stencil sizes, unless
			 * multisampling is wanted and a better multisampled match exists. It returns null when
			 * nothing matches exactly.
			 */
			public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
				EGLConfig config = null;
				// The initial 0 makes the first distance equal to mSampler, so only a candidate
				// strictly closer than "no samples" can replace the first match.
				int sampler = 0;
				for (EGLConfig candidator : configs) {
					int candiDepthSize = findConfigAttrib(egl, display, candidator, EGL10.EGL_DEPTH_SIZE, 0);
					int candiStencilSize = findConfigAttrib(egl, display, candidator, EGL10.EGL_STENCIL_SIZE, 0);
					
					if( candiDepthSize != mDepthSize || candiStencilSize != mStencilSize) continue;
					
					int candiRedSize = findConfigAttrib(egl, display, candidator, EGL10.EGL_RED_SIZE, 0);
					int candiGreenSize = findConfigAttrib(egl, display, candidator, EGL10.EGL_GREEN_SIZE, 0);
					int candiBlueSize = findConfigAttrib(egl, display, candidator, EGL10.EGL_BLUE_SIZE, 0);
					int candiAlphaSize = findConfigAttrib(egl, display, candidator, EGL10.EGL_ALPHA_SIZE, 0);
					if( candiRedSize != mRedSize || candiGreenSize != mGreenSize || candiBlueSize != mBlueSize || candiAlphaSize != mAlphaSize) continue;
					
					// The first exact match is kept as the fallback when no multisampled candidate
					// wins.
					if( config == null )
						config = candidator;
					
					if( mSampler != 0 )
					{
						int candiSampleSize = findConfigAttrib(egl, display, candidator, EGL10.EGL_SAMPLES, 0);
						int candiSampleBuffer = findConfigAttrib(egl, display, candidator, EGL10.EGL_SAMPLE_BUFFERS, 0);
						// Candidates without sample buffers are never chosen for antialiasing,
						// whatever their sample count.
						if( candiSampleBuffer > 0 )
						{
							// Picks the sample count nearest the request. For example, with a
							// request of 4, a 2-sample config (distance 2) beats the fallback
							// (distance 4); an 8-sample config (distance 4) then does not replace
							// it; a 4-sample config is returned at once.
							int abs1 = Math.abs(candiSampleSize - mSampler);
							int abs2 = Math.abs(sampler - mSampler);
							if( abs1 < abs2 )
							{
								if( abs1 == 0 )
									return candidator;
								else
								{
									config = candidator;
									sampler = candiSampleSize;
								}
							}
						}
					}
				}
				
				return config;
			}
	
			/**
			 * Reads a config attribute through the shared one-element buffer and returns
			 * defaultValue if the query fails.
			 */
			private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {

					if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
						return mValue[0];
					}
					return defaultValue;
			}
				
			private void printConfigs(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
					int numConfigs = configs.length;
					Log.w(TAG, String.format("%d configurations", numConfigs));
					for (int i = 0; i < numConfigs; i++) {
						Log.w(TAG, String.format("Configuration %d:\n", i));
						printConfig(egl, display, configs[i]);
					}
			}
		
			/**
			 * Logs every listed attribute of one config; the names array must stay index-aligned
			 * with the attributes array.
			 */
			private void printConfig(EGL10 egl, EGLDisplay display, EGLConfig config) {
					int[] attributes = {
							EGL10.EGL_BUFFER_SIZE, EGL10.EGL_ALPHA_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_RED_SIZE,
							EGL10.EGL_DEPTH_SIZE, EGL10.EGL_STENCIL_SIZE, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_CONFIG_ID, EGL10.EGL_LEVEL,
							EGL10.EGL_MAX_PBUFFER_HEIGHT, EGL10.EGL_MAX_PBUFFER_PIXELS, EGL10.EGL_MAX_PBUFFER_WIDTH,
							EGL10.EGL_NATIVE_RENDERABLE, EGL10.EGL_NATIVE_VISUAL_ID, EGL10.EGL_NATIVE_VISUAL_TYPE,
							0x3030, // EGL_PRESERVED_RESOURCES
							EGL10.EGL_SAMPLES, EGL10.EGL_SAMPLE_BUFFERS, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_TRANSPARENT_TYPE,
							EGL10.EGL_TRANSPARENT_RED_VALUE, EGL10.EGL_TRANSPARENT_GREEN_VALUE, EGL10.EGL_TRANSPARENT_BLUE_VALUE,
							0x3039, // EGL_BIND_TO_TEXTURE_RGB
							0x303A, // EGL_BIND_TO_TEXTURE_RGBA
							0x303B, // EGL_MIN_SWAP_INTERVAL
							0x303C, // EGL_MAX_SWAP_INTERVAL
							EGL10.EGL_LUMINANCE_SIZE, EGL10.EGL_ALPHA_MASK_SIZE, EGL10.EGL_COLOR_BUFFER_TYPE, EGL10.EGL_RENDERABLE_TYPE,
							0x3042 // EGL_CONFORMANT
						};
					String[] names = { 
							"EGL_BUFFER_SIZE", "EGL_ALPHA_SIZE", "EGL_BLUE_SIZE","EGL_GREEN_SIZE", "EGL_RED_SIZE", "EGL_DEPTH_SIZE",
							"EGL_STENCIL_SIZE", "EGL_CONFIG_CAVEAT", "EGL_CONFIG_ID", "EGL_LEVEL", "EGL_MAX_PBUFFER_HEIGHT",
							"EGL_MAX_PBUFFER_PIXELS", "EGL_MAX_PBUFFER_WIDTH", "EGL_NATIVE_RENDERABLE", "EGL_NATIVE_VISUAL_ID",
							"EGL_NATIVE_VISUAL_TYPE", "EGL_PRESERVED_RESOURCES", "EGL_SAMPLES", "EGL_SAMPLE_BUFFERS",
							"EGL_SURFACE_TYPE", "EGL_TRANSPARENT_TYPE", "EGL_TRANSPARENT_RED_VALUE", "EGL_TRANSPARENT_GREEN_VALUE",
							"EGL_TRANSPARENT_BLUE_VALUE", "EGL_BIND_TO_TEXTURE_RGB", "EGL_BIND_TO_TEXTURE_RGBA",
							"EGL_MIN_SWAP_INTERVAL", "EGL_MAX_SWAP_INTERVAL", "EGL_LUMINANCE_SIZE", "EGL_ALPHA_MASK_SIZE",
							"EGL_COLOR_BUFFER_TYPE", "EGL_RENDERABLE_TYPE", "EGL_CONFORMANT" 
						};
					int[] value = new int[1];
					for (int i = 0; i < attributes.length; i++) {
						int attribute = attributes[i];
						String name = names[i];
						
						// A failed attribute query leaves an EGL error, which is drained here so
						// it does not show up in later checks.
						if (egl.eglGetConfigAttrib(display, config, attribute, value)) {
							Log.w(TAG, String.format("  %s: %d\n", name, value[0]));
						} else {
							while (egl.eglGetError() != EGL10.EGL_SUCCESS);
						}
					}
			}

			private int[] mValue = new int[1];
			// Subclasses can adjust these values:
			protected int mRedSize;
			protected int mGreenSize;
			protected int mBlueSize;
			protected int mAlphaSize;
			protected int mDepthSize;
			protected int mStencilSize;
			protected int mSampler; //annti alias
	}
		
	
	/**
	 * Owns the full-screen dimmed backdrop and the EditText added on top of the activity content,
	 * and forwards the typed text when closed.
	 */
	private static class InputViewCollector
	{
		private Activity mActivity;
		private GLESView mGLESView;
		private EditText mEditText;
		private TextView mBackGround;
		private String mText;
		/**
		 * True while closed; hide checks it so that several close triggers for one edit run the
		 * teardown only once.
		 */
		private boolean mCloseFlag;
		
		public InputViewCollector(Activity mainActivity, GLESView glesView, String text)
		{
			mActivity = mainActivity;
			mGLESView = glesView;
			// A null initial text becomes an empty string, and the editor then starts blank.
			mText = (text != null ? new String(text) : new String());
			mCloseFlag = true;
		}
		
		/**
		 * mTouching is set at once, on the calling thread, while the views themselves are built on
		 * the UI thread.
		 */
		public void show()
		{
			mCloseFlag = false;
			mGLESView.mTouching = true;
			
			final InputViewCollector collector = this;
			
			mActivity.runOnUiThread(new Runnable() 
			{ 
				@Override
				public void run() 
				{
					// The views are built only when they do not already exist, so repeated show
					// calls add nothing.
					if( mBackGround == null )
					{
						if( mEditText == null )
						{
							mBackGround = new TextView(mActivity);
							WindowManager.LayoutParams params1 = new WindowManager.LayoutParams();
							params1.x = 0;
							params1.y = 0;
							params1.width = ViewGroup.LayoutParams.MATCH_PARENT;
							params1.height = ViewGroup.LayoutParams.MATCH_PARENT;
							mBackGround.setBackgroundColor(0xd0000000); 
							mActivity.addContentView(mBackGround, params1);
							
							mEditText = new EditText(mActivity);
							WindowManager.LayoutParams params = new WindowManager.LayoutParams();	
							params.x = 0;
							params.y = 0;
							params.width = ViewGroup.LayoutParams.MATCH_PARENT;
							// The editor spans the full width and is a fixed 120 pixels tall,
							// added after the backdrop so that it is drawn above it.
							params.height = 120;
							mActivity.addContentView(mEditText, params);
							
							if( mText.length() > 0 )
								mEditText.setText(mText);
		
							// The editor uses the same input type as the IME path, derived from
							// the keyboard type stored by showKeyboard.
							mEditText.setInputType(mGLESView.getCurrentInputType());
							mEditText.requestFocus();
							mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE); 
							mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
								@Override
								public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
									boolean handled = false;
									// Nearly every editor action closes the overlay and commits
									// the text.
									if ( actionId == EditorInfo.IME_ACTION_GO
								        		|| actionId == EditorInfo.IME_ACTION_DONE
								        		|| actionId == EditorInfo.IME_ACTION_NONE
								        		|| actionId == EditorInfo.IME_ACTION_NEXT
								        		|| actionId == EditorInfo.IME_ACTION_SEARCH
								        		|| actionId == EditorInfo.IME_ACTION_SEND
								        		|| actionId == EditorInfo.IME_ACTION_UNSPECIFIED ) 
								    { 
										collector.hide();
								        handled = true; 
								    } 
									return handled;
								}
							});
							mEditText.addTextChangedListener(new TextWatcher() {
								@Override
								public void onTextChanged(CharSequence s, int start, int before, int count) {
								}
								
								@Override
								public void beforeTextChanged(CharSequence s, int start, int count, int after) {
								}
								
								@Override
								public void afterTextChanged(Editable s) {
								    // Typing a newline also closes and commits. The setText("") in
								    // hide fires this watcher again, but an empty string does not
								    // end with a newline, so it does not loop.
								    if(s.toString().endsWith("\n")) {
								    	collector.hide();
								    }
								}
							});
							// A hardware or soft Enter key closes the overlay too; the key is
							// consumed so that no newline is inserted.
							mEditText.setOnKeyListener(new View.OnKeyListener() {
								@Override
								public boolean onKey(View v, int keyCode, KeyEvent event) {
									 if(keyCode == KeyEvent.KEYCODE_ENTER) {
										 collector.hide();
									     return true;
									    }
									 return false;
								}
							});
		
							InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
					                Context.INPUT_METHOD_SERVICE);
							  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
						            imm.viewClicked(mEditText);
						      }
							  if (imm.showSoftInput(mEditText, 0)) {
					            	Log.w(TAG, "can show keyBoard");
					        	}
				        		else
				        			Log.w(TAG, "can not show keyBoard");
						}
					}
				}
			}); 
		}
		
		/**
		 * Hides the keyboard, sends the text up to its first newline, removes both views, then
		 * signals the end of input and re-enables touches.
		 */
		public void hide()
		{
			if( mCloseFlag == false )
			{
				InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(
		                Context.INPUT_METHOD_SERVICE);
				
				  imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		    	  String text = mEditText.getText().toString();
		    	  // Only the part before the first newline is kept; for example, "abc\ndef"
		    	  // becomes "abc".
		    	  int findIndex = text.indexOf('\n');
		    	  if( findIndex != -1 )
		    	  {
		    		  text = text.substring(0, findIndex);
		    	  }
		    	  
		    	  // Empty text is not sent, but onInputFinish is still called.
		    	  if( text.length() > 0 )
		    		  mGLESView.onInputText(text);
		    	  
		    	  mEditText.clearFocus();
		    	  mEditText.setText("");
		    	  
		    	  // Each view is removed from whatever parent it was added to by addContentView.
		    	  ViewGroup target = (ViewGroup)mEditText.getParent();
		    	  target.removeView(mEditText);
				  target = (ViewGroup)mBackGround.getParent();
		    	  target.removeView(mBackGround);
		    	  mGLESView.onInputFinish();
		    	  
		    	  mGLESView.mTouching = false;
		    	  mCloseFlag = true;
			}
		}
	}
	
	/**
	 * A CountDownTimer used as a repeating poll: a duration of Integer.MAX_VALUE milliseconds with
	 * a 500 ms interval means onTick fires every half second for as long as the timer runs.
	 */
	private static class InputViewAdjuster extends CountDownTimer
	{
		private GLESView mTargetView;
		private Rect mInputRect;
		private Rect mViewVisibleRect;
		private boolean mAdaptiveKeyboard;
		
		private int mKeyboardHeight;
		
		public InputViewAdjuster(GLESView targetView)
		{
			super(Integer.MAX_VALUE, 500l);
			mTargetView = targetView;
			mInputRect = new Rect();
			mViewVisibleRect = new Rect();
			mAdaptiveKeyboard = true;
			
			mKeyboardHeight = 0;
		}
		
		/**
		 * Stores the input area in view coordinates. Resetting the keyboard height to 0 makes a
		 * non-adaptive tick report again as soon as a keyboard occupies any space.
		 */
		public void setInputRect(int x, int y, int width, int height, boolean adaptiveKeyboard)
		{
			mInputRect.set(x, y, (x+width), (y+height));
			mAdaptiveKeyboard = adaptiveKeyboard;
			mKeyboardHeight = 0;
		}

		@Override
		public void onFinish() {
			
		}
		
		@Override
		public void onTick(long remainTime) {
			// The space the keyboard takes is the view height minus the height of the visible
			// window frame.
			mTargetView.getWindowVisibleDisplayFrame(mViewVisibleRect);
			
			int occupy = mTargetView.getHeight() - mViewVisibleRect.height();
			
			// In adaptive mode the view is moved up just far enough for the input bottom to meet
			// the visible bottom. For example, a visible bottom of 1200 with an input bottom of
			// 1350 gives y = -150; once the input fits again, y returns to 0.
			if( mAdaptiveKeyboard )
			{
				mKeyboardHeight = occupy;
				int vy = 0;
				if( mViewVisibleRect.bottom < mInputRect.bottom )
				{
					vy = mViewVisibleRect.bottom - mInputRect.bottom;
				}
				
				if( vy != getViewY() )
					setViewY(vy);
			}
			else
			{
				// In non-adaptive mode the view stays where it is, and native code is told only
				// when the occupied height changes, giving the visible height, the visible width
				// and the keyboard height.
				if( occupy != mKeyboardHeight )
				{
					mKeyboardHeight = occupy;
					final int keyboardHeight = occupy;
					Runnable runnable = new Runnable() {
						@Override
						public void run() {
							SG2DNative.windowKeyboardRegionChange(mTargetView.cRenderWindow, 0, mViewVisibleRect.bottom - mViewVisibleRect.top, mViewVisibleRect.width(), keyboardHeight);
						}
					};
					
					// In threaded mode the notification runs on the timer's thread; otherwise it
					// is queued onto the GL thread.
					if( mTargetView.mThreadingRender )
						runnable.run();
					else
						mTargetView.queueEvent(runnable);
				}
			}
		}
		
		/**
		 * From API 11 the view's y position is read; below that, the top margin of its layout
		 * inside the RelativeLayout wrapper is used, with 0 when it has no params.
		 */
		private int getViewY()
		{
			if (Build.VERSION.SDK_INT >= 11)
			{
				return (int) mTargetView.getY();
			}
			else
			{
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTargetView.getLayoutParams();
				return (params != null) ? params.topMargin : 0;
			}
		}
	
		private void setViewY(int y)
		{
			if (Build.VERSION.SDK_INT >= 11)
			{
				mTargetView.setY(y);
			}
			else
			{
				ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mTargetView.getLayoutParams();
				// Below API 11 the view is moved by setting the top margin to y and the bottom
				// margin to -y, so it shifts without changing height.
				params.setMargins(params.leftMargin, y, params.rightMargin, -y);
				mTargetView.setLayoutParams(params);
			}
		}
	}
}
