package com.brimeza.maziviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.brimeza.maziviewer.activity.MainActivity;
import com.brimeza.maziviewer.activity.login.IntroductionActivity;
import com.brimeza.maziviewer.activity.login.LoadingActivity;
import com.brimeza.maziviewer.activity.login.LoginActivity;
import com.brimeza.maziviewer.application.YdtApplication;
import com.brimeza.maziviewer.manager.Account;
import com.brimeza.maziviewer.host.HostStarter;
import com.brimeza.maziviewer.zxing.camera.CameraManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part of a run, what the phone does around the app: it runs the main looper, follows
 * each activity that the app starts (results go back to the caller), makes TextureView surfaces
 * available and takes pictures of screens. It never decides anything for the user.
 */
public class AppHost {
    /**
     * Each step sleeps half of this in real time, letting other threads run, then moves the main
     * looper's clock by the whole of it. So run(1000) can move the app's clock by up to about 2000
     * ms.
     */
    static final long STEP_MS = 20;

    /** Started activities, the top one last. */
    final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    /**
     * Indexed like mStack: the intent and request code each activity was opened with.
     */
    final List<Intent> mRequests = new ArrayList<>();
    final List<Integer> mRequestCodes = new ArrayList<>();
    final List<Activity> mShown = new ArrayList<>();
    /**
     * Activities this host has stopped. As a set, it keeps any activity from being stopped or
     * restarted twice.
     */
    final java.util.Set<Activity> mStopped = new java.util.HashSet<>();

    /** Starts the stand-ins, then the launcher activity, as the phone does when the user taps the app. */
    public static AppHost launch() {
        HostStarter.startAll();
        AppHost host = new AppHost();
        host.newProcess();
        host.open(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class), -1);
        return host;
    }

    /** A later start: the phone killed the app (its screens and process are gone), the user taps it again. */
    public void relaunch() {
        // Closes from the top down, so each close removes the current top.
        while (!mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).get().finish();
            close(mStack.size() - 1);
        }
        newProcess();
        open(new Intent(RuntimeEnvironment.getApplication(), LoadingActivity.class), -1);
    }

    /**
     * A new process: the app's singletons start empty. Robolectric keeps static state between
     * tests, so the host drops the old Account (after letting it close its device links) and the
     * QR scan's CameraManager, and points the application object at the new Account, as a fresh
     * process would have it.
     */
    void newProcess() {
        try {
            Field instance = Account.class.getDeclaredField("smInstance");
            instance.setAccessible(true);
            Account old = (Account) instance.get(null);
            if (old != null) {
                old.pauseCurrentAccount(null, null);
            }
            instance.set(null, null);
            Field account = YdtApplication.class.getDeclaredField("mAccount");
            account.setAccessible(true);
            account.set(RuntimeEnvironment.getApplication(), Account.getInstance());
            Field camera = CameraManager.class.getDeclaredField("smCameraManager");
            camera.setAccessible(true);
            camera.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The user's swipe from right to left across the top screen. */
    public void swipeLeft() {
        Activity activity = top();
        View root = activity.getWindow().getDecorView();
        float y = root.getHeight() / 2f;
        // Goes from 80% to 20% of the width at half height, with four moves at fifths of the way.
        // On a 1000 px wide screen that is x = 800, 680, 560, 440 and 320, with up at 200, 50 ms
        // after down.
        float from = root.getWidth() * 0.8f;
        float to = root.getWidth() * 0.2f;
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 4; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE,
                    from + (to - from) * i / 5, y, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, y, 0));
        run(100);
    }

    /** A first start up to the login choice: the user swipes through the introduction. */
    public static AppHost launchToLoginChoice() {
        AppHost host = launch();
        host.waitFor(IntroductionActivity.class, 20000);
        while (host.top() instanceof IntroductionActivity) {
            host.swipeLeft();
            host.run(300);
        }
        host.waitFor(LoginActivity.class, 5000);
        return host;
    }

    /** A first start, then the guest login on the login choice; returns at the main screen. */
    public static AppHost launchAsGuest() {
        AppHost host = launchToLoginChoice();
        host.click(host.top().findViewById(R.id.login_guest));
        host.waitFor(MainActivity.class, 20000);
        return host;
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    /** Screens in the order they were first shown. */
    public List<Activity> shown() {
        return mShown;
    }

    /** Lets the app run for ms milliseconds of real time. */
    public void run(long ms) {
        long end = System.currentTimeMillis() + ms;
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /** Runs until cond holds; false when it did not within timeoutMs. */
    public boolean runUntil(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            step();
        }
        return true;
    }

    /** Runs until the top screen is of the given class, and returns it (null on time-out). */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T waitFor(final Class<T> cls, long timeoutMs) {
        runUntil(() -> cls.isInstance(top()), timeoutMs);
        // Checked again after runUntil, so a time-out gives null rather than a wrong cast.
        return cls.isInstance(top()) ? (T) top() : null;
    }

    /** The user's click on a view, then a short run. */
    public void click(View view) {
        view.performClick();
        run(100);
    }

    /** The user taps a field of the screen and types text into it. */
    public void type(Activity screen, int id, String text) {
        EditText field = screen.findViewById(id);
        field.requestFocus();
        // Text is set directly, with no key events.
        field.setText(text);
    }

    /** The user's double tap at (fx, fy) of the view's size, through the top screen. */
    public void doubleTap(View view, float fx, float fy) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // fx and fy are fractions of the view's size, 0.5 being its middle, added to the view's
        // place in the window.
        float x = at[0] + view.getWidth() * fx;
        float y = at[1] + view.getHeight() * fy;
        long t = SystemClock.uptimeMillis();
        int[] actions = { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP };
        for (int i = 0; i < actions.length; i++) {
            // Down, up, down, up at 0, 60, 120 and 180 ms, all sharing one down time.
            top().dispatchTouchEvent(MotionEvent.obtain(t, t + 60 * i, actions[i], x, y, 0));
        }
        run(200);
    }

    /** The user's finger goes down on the middle of the view, through the top screen. */
    public void press(View view) {
        mPressedAt = SystemClock.uptimeMillis();
        touchMiddle(view, MotionEvent.ACTION_DOWN);
    }

    /** The finger of press(view) is lifted. */
    public void release(View view) {
        touchMiddle(view, MotionEvent.ACTION_UP);
    }

    /** The user's touch on a view: held for holdMs, released, then 600 ms (times of the app's clock). */
    public void pressAndHold(View view, long holdMs) {
        press(view);
        long pressed = mPressedAt;
        // Both waits use the app's clock, which step moves. Either wait lasts at most 10000 ms of
        // real time.
        runUntil(() -> SystemClock.uptimeMillis() - pressed >= holdMs, 10000);
        long released = SystemClock.uptimeMillis();
        release(view);
        runUntil(() -> SystemClock.uptimeMillis() - released >= 600, 10000);
    }

    long mPressedAt;

    void touchMiddle(View view, int action) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        // Every event carries the down time of press, so down and up form one gesture.
        top().dispatchTouchEvent(MotionEvent.obtain(mPressedAt, SystemClock.uptimeMillis(), action, x, y, 0));
        run(50);
    }

    /** The user's back key on the top screen. */
    public void back() {
        top().onBackPressed();
        run(100);
    }

    void step() {
        try {
            Thread.sleep(STEP_MS / 2);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(STEP_MS));
        follow();
        Activity top = top();
        if (top != null) {
            makeSurfacesAvailable(top.getWindow().getDecorView());
            // Robolectric's ShadowActivity answers getCurrentFocus() from its own field; a phone
            // answers with the window's focused view
            shadowOf(top).setCurrentFocus(top.getWindow().getCurrentFocus());
        }
    }

    /** Opens started activities and closes finished ones. */
    void follow() {
        Application app = RuntimeEnvironment.getApplication();
        // Walks backwards, so removing an entry never moves one not yet visited.
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity activity = mStack.get(i).get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                close(i);
            }
        }
        ShadowActivity.IntentForResult next;
        // the started-activity records are global: any activity's shadow reads them
        Activity any = mShown.isEmpty() ? null : mShown.get(mShown.size() - 1);
        while (any != null && (next = shadowOf(any).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            open(next.intent, next.requestCode);
            // Read again through the new top, which may itself have started an activity during
            // setup.
            any = top();
        }
    }

    /** The user's HOME key: the app's screens all stop, the app is in the background. */
    public void home() {
        toBackground();
        run(100);
    }

    void toBackground() {
        Activity top = top();
        // add fails for an activity already stopped, so it is not stopped twice.
        if (top != null && mStopped.add(top)) {
            mStack.get(mStack.size() - 1).pause().stop();
        }
    }

    /** The user taps the app while it is in the background: its top screen starts again. */
    public void bringBack() {
        Activity top = top();
        // Only a screen this host stopped is restarted.
        if (top != null && mStopped.remove(top)) {
            mStack.get(mStack.size() - 1).restart().resume();
        }
        run(100);
    }

    void open(Intent intent, int requestCode) {
        // A HOME intent has no component, and opening it here would need a class name.
        if (intent.getComponent() == null && intent.hasCategory(Intent.CATEGORY_HOME)) {
            toBackground(); // the phone's launcher comes to the front
            return;
        }
        Activity caller = top();
        // Phone order: the caller pauses, setup takes the new screen through create, start and
        // resume, and only then is the caller stopped. A caller that is already finishing is left
        // for follow to close.
        if (caller != null && !caller.isFinishing()) {
            ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
            below.pause();
        }
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
        mStack.add(controller);
        mRequests.add(intent);
        mRequestCodes.add(requestCode);
        controller.setup();
        mShown.add(controller.get());
        if (caller != null && !caller.isFinishing()) {
            mStack.get(mStack.size() - 2).stop();
            mStopped.add(caller);
        }
        System.out.println("SCREEN " + cls.getName());
    }

    void close(int index) {
        ActivityController<? extends Activity> controller = mStack.remove(index);
        Intent request = mRequests.remove(index);
        int requestCode = mRequestCodes.remove(index);
        Activity activity = controller.get();
        // Measured after the remove, so the index equals the new size only for what was the last
        // entry.
        boolean wasTop = index == mStack.size();
        // An activity this host stopped needs only destroy. Others go through pause and stop
        // first.
        if (mStopped.remove(activity)) {
            controller.destroy();
        } else {
            controller.pause().stop().destroy();
        }
        if (wasTop && !mStack.isEmpty()) {
            ActivityController<? extends Activity> below = mStack.get(mStack.size() - 1);
            // Launch screens carry -1 and deliver no result. The result reaches the caller before
            // it is restarted and resumed, as onActivityResult comes before onResume on a phone.
            if (requestCode >= 0) {
                ShadowActivity shadow = shadowOf(activity);
                shadowOf(below.get()).receiveResult(request, shadow.getResultCode(), shadow.getResultIntent());
            }
            if (mStopped.remove(below.get())) {
                below.restart().resume();
            }
        }
    }

    /**
     * Robolectric never calls onSurfaceTextureAvailable, nor a SurfaceView's holder callbacks; the
     * host does, as a phone's compositor would.
     */
    static void makeSurfacesAvailable(View view) {
        if (view instanceof TextureView) {
            TextureView texture = (TextureView) view;
            // The tag marks a surface already announced, so each view gets it once. A view not yet
            // shown or laid out is tried again at a later step.
            if (texture.getTag(R.id.video_viewport) == null && texture.getSurfaceTextureListener() != null
                    && texture.isShown() && texture.getWidth() > 0) {
                texture.setTag(R.id.video_viewport, Boolean.TRUE);
                texture.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0),
                        texture.getWidth(), texture.getHeight());
            }
        } else if (view instanceof SurfaceView) {
            SurfaceView surface = (SurfaceView) view;
            if (surface.getTag(R.id.video_viewport) == null && surface.isShown() && surface.getWidth() > 0) {
                surface.setTag(R.id.video_viewport, Boolean.TRUE);
                ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
                // Iterates over a copy, so callbacks that add or remove holder callbacks do not
                // break the loop.
                for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
                    callback.surfaceCreated(holder);
                }
                // surfaceCreated comes before surfaceChanged, as on a phone.
                holder.emitSurfaceChanged(PixelFormat.RGBX_8888, surface.getWidth(), surface.getHeight());
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                makeSurfacesAvailable(group.getChildAt(i));
            }
        }
    }

    /** Draws the top screen into target/screens/NAME.png. */
    public File screenshot(String name) {
        View root = top().getWindow().getDecorView();
        // Null while the screen has not been laid out.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Relative to the working directory of the test run.
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
