package com.lanrinex.sg2d.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.text.InputType;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import com.lanrinex.sg2d.android.clip.ClipBoard;
import com.lanrinex.sgzclient.ClientTestBase;
import com.lanrinex.sgzclient.MainActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.InputDeviceBuilder;

import java.lang.reflect.Field;
import java.time.Duration;

public class GLESViewTest extends ClientTestBase {
    private MainActivity activity;
    private GLESView view;
    private String app, window;

    /** Launches the game and plays the host's part: a surface comes and gets its size. */
    private void surface() {
        activity = launch();
        view = activity.getGLESView();
        view.onSurfaceCreated(null, null);
        // 720 by 1280 is the size that the windowInitialize assertion expects.
        view.onSurfaceChanged(null, 720, 1280);
        app = handle("applicationInitialize(");
        window = handle("windowInitialize(");
    }

    /**
     * UseAndroidEdit is static and one test sets it, so resetting it after each test keeps overlay
     * mode from carrying into the next test.
     */
    @After
    public void imeByDefault() {
        GLESView.UseAndroidEdit = false;
    }

    @Test
    public void surfaceFramesAndLifecycleReachTheEngine() throws Exception {
        surface();
        // The worker handle comes from the first surface creation, the one made inside surface().
        String worker = handle("renderSurfaceCreated(0, 1, 0, 0)");
        assertTrue(engine().contains("windowInitialize(" + app + ", " + worker + ", 720, 1280, 1) = " + window));
        // A second create and change with swapped sizes stand for a new surface: the engine should
        // get the same worker handle back and a resize to 1280 by 720, not a new window.
        view.onSurfaceCreated(null, null);
        view.onSurfaceChanged(null, 1280, 720);
        assertTrue(engine().contains("renderSurfaceCreated(" + worker + ", 1, 0, 0) = " + worker));
        assertTrue(engine().contains("windowReisze(" + window + ", 1280, 720, 1)"));
        view.onDrawFrame(null);
        assertTrue(engine().contains("applicationRunFrame(" + app + ", " + window + ")"));

        controller.pause();
        assertTrue(engine().contains("applicationPause(" + app + ")"));
        controller.resume();
        assertTrue(engine().contains("applicationResume(" + app + ")"));

        Handler frames = (Handler) field(view, GLESView.class, "frameHandler");
        long first = nextFrame(frames);
        view.setFrameRate(25);
        // Idling until the first frame's due time runs that frame, which posts the next one at the
        // rate just set: 1000 / 25 = 40 ms later.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(first - SystemClock.uptimeMillis()));
        assertEquals(40, nextFrame(frames) - first);
    }

    private static Object field(Object of, Class<?> in, String name) throws Exception {
        Field f = in.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(of);
    }

    /** When the frame handler asks for its next frame. */
    private static long nextFrame(Handler frames) throws Exception {
        // Walks the looper's pending messages through the hidden mMessages and next fields until
        // it meets one aimed at the frame handler, and returns that message's due time.
        Message m = (Message) field(Looper.getMainLooper().getQueue(), MessageQueue.class, "mMessages");
        while (m.getTarget() != frames)
            m = (Message) field(m, Message.class, "next");
        return m.getWhen();
    }

    /**
     * Builds a touchscreen event from flat triples of pointer id, x and y; for example 0, 10, 20,
     * 1, 30, 40 gives two pointers.
     */
    private static MotionEvent touch(int action, float... idXY) {
        int n = idXY.length / 3;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = (int) idXY[i * 3];
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = idXY[i * 3 + 1];
            coords[i].y = idXY[i * 3 + 2];
        }
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
    }

    @Test
    public void inputReachesTheEngine() {
        surface();
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 10, 20));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 10, 20, 1, 30, 40));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 1, 30, 40));
        // This move repeats the previous coordinates, and the expected list holds only one move
        // call, so an unchanged move is not forwarded.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 11, 21, 1, 30, 40));
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 0, 11, 21, 1, 30, 40));
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 11, 21));
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 5, 6));
        view.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, 0, 5, 6));
        // Waiting for the last expected call first makes sure the whole sequence has reached the
        // engine before the list is compared.
        awaitEngine("windowTouch(" + window + ", 4, 1, [1 5 6])");
        // Pointer ids arrive one higher than in the events (0 becomes 1), and the actions arrive
        // as 1 down, 2 move, 3 up and 4 cancel; a pointer going down or up is sent alone, while a
        // move carries every pointer.
        assertEquals(java.util.Arrays.asList(
                "windowTouch(" + window + ", 1, 1, [1 10 20])",
                "windowTouch(" + window + ", 1, 1, [2 30 40])",
                "windowTouch(" + window + ", 2, 2, [1 11 21 2 30 40])",
                "windowTouch(" + window + ", 3, 1, [2 30 40])",
                "windowTouch(" + window + ", 3, 1, [1 11 21])",
                "windowTouch(" + window + ", 1, 1, [1 5 6])",
                "windowTouch(" + window + ", 4, 1, [1 5 6])"),
                engine().stream().filter(c -> c.startsWith("windowTouch(")).collect(java.util.stream.Collectors.toList()));

        // Ctrl and Shift are held with key A; the expected call carries 29 (KEYCODE_A), the scan
        // code 30 and a last value of 3 for this press.
        view.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, 0,
                KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON, 0, 30, 0, InputDevice.SOURCE_KEYBOARD));
        awaitEngine("windowKeyEvent(" + window + ", 1, 29, 30, 3)");

        KeyEvent button = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 5, 0, 0, InputDevice.SOURCE_GAMEPAD);
        // The joystick call names the device by its descriptor, so the event is given a device
        // that has one; 96 in the expected call is KEYCODE_BUTTON_A.
        shadowOf(button).setDevice(InputDeviceBuilder.newBuilder().setId(5).setDescriptor("pad-1").build());
        view.dispatchKeyEvent(button);
        awaitEngine("windowJoystickEvent(" + window + ", pad-1, 2, 0, 0, 96)");

        MotionEvent.PointerProperties mouse = new MotionEvent.PointerProperties();
        MotionEvent.PointerCoords wheel = new MotionEvent.PointerCoords();
        wheel.setAxisValue(MotionEvent.AXIS_VSCROLL, 1.5f);
        view.onGenericMotionEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[]{mouse},
                new MotionEvent.PointerCoords[]{wheel}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0));
        awaitEngine("windowPointer(" + window + ", 2, 0, 0, 1.5)");
    }

    @Test
    public void imeTextAndDigitsReachTheEngine() {
        surface();
        // With these arguments, the input connection should report number input and a search
        // action.
        view.showKeyboard(true, 0, 100, 200, 40, "", false, 1, 4);
        // showKeyboard posts its work to the UI thread, so the looper is idled before the
        // connection is made.
        shadowOf(Looper.getMainLooper()).idle();
        EditorInfo info = new EditorInfo();
        InputConnection ime = view.onCreateInputConnection(info);
        assertEquals(InputType.TYPE_CLASS_NUMBER, info.inputType);
        assertEquals(EditorInfo.IME_ACTION_SEARCH, info.actionId);

        ime.commitText("hi", 1);
        ime.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5));
        awaitEngine("windowInputText(" + window + ", hi)");
        awaitEngine("windowInputText(" + window + ", 5)");
    }

    /**
     * Finds the edit overlay among the content view's children; returns null once it has been
     * removed.
     */
    private EditText overlay() {
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof EditText)
                return (EditText) child;
        }
        return null;
    }

    @Test
    public void editOverlaySendsTextUpToTheFirstNewline() {
        surface();
        GLESView.UseAndroidEdit = true;
        view.showKeyboard(true, 0, 100, 200, 40, "first", true, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("first", overlay().getText().toString());
        // checkHideKeyBoard answers true only once per request; the second call finds nothing left
        // to hide.
        assertTrue(view.checkHideKeyBoard());
        assertFalse(view.checkHideKeyBoard());
        awaitEngine("windowInputText(" + window + ", first)");
        assertTrue(engine().contains("windowInitEditText(" + app + ", " + window + ")"));
        assertTrue(engine().contains("windowCloseKeyBoard(" + app + ", " + window + ")"));

        view.showKeyboard(true, 0, 100, 200, 40, "", true, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // Only the text before the first newline is sent, and pressing done removes the overlay
        // and leaves the view not touching.
        overlay().setText("one\ntwo");
        overlay().onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(null, overlay());
        awaitEngine("windowInputText(" + window + ", one)");
        assertFalse(view.mTouching);
    }

    @Test
    public void clipboardTextIsReadBack() {
        surface();
        ClipBoard.setClipBoardText("copied");
        assertEquals("copied", ClipBoard.getClipBoardText());
    }
}
