// The Android host around the app for the tests and the console of stubs/start: the stand-in API
// server with the entry-point properties pointing at it, AsyncTask work run on tracked threads so
// a step can wait for it, and a stack of the activities the app starts, handing a finished one's
// result back to the activity that started it.
package com.bribevia.zunalert.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bribevia.zunalert.MainActivity;
import com.bribevia.zunalert.TaskManager;
import com.bribevia.zunalert.views.MapFragment;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

public final class Host {
    public static final ApiServer server;
    private static final ExecutorService pool = Executors.newCachedThreadPool();
    private static final AtomicInteger running = new AtomicInteger();

    static {
        try {
            server = ApiServer.start(Paths.get(System.getProperty("stub.data", "stubs/data")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Read once by SessionManager and QueryApiAction when they load, so set before any app code runs.
        for (String domain : new String[] {"zunisos", "zuntrack"})
            System.setProperty("entrypoint." + domain, server.url(domain));
    }

    private Host() {}

    /** Fresh server state and app statics; the AsyncTask executor is set again for each test. */
    public static void reset() throws ReflectiveOperationException {
        server.reset();
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            running.incrementAndGet();
            pool.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException e) {
                    // As a device's log shows a crash in a background task.
                    System.out.println("ERROR in a background task: " + e);
                    e.printStackTrace(System.out);
                } finally {
                    running.decrementAndGet();
                }
            });
        });
        TaskManager.abortRunningTasks();
        MainActivity.loggedInDomains.clear();
        MainActivity.Notificaciones_SMS = 0;
        Field domain = MainActivity.class.getDeclaredField("currentDomain");
        domain.setAccessible(true);
        domain.set(null, "zuntrack");
        MapFragment.positionPoints.clear();
        MapFragment.tracePoints.clear();
        MapFragment.traceLine = null;
    }

    /** Runs the main looper until no background task runs and nothing is due. */
    public static void settle() {
        settle(null);
    }

    /**
     * Also draws the window each frame, as a device's screen does, so that view animations that
     * advance while drawing (a drawer sliding open) run to their end.
     */
    public static void settle(View window) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        long deadline = System.currentTimeMillis() + 30_000;
        int quiet = 0;
        Canvas screen = null;
        while (quiet < 3) {
            if (System.currentTimeMillis() > deadline)
                throw new IllegalStateException("background work did not finish");
            looper.idleFor(Duration.ofMillis(20));
            if (window != null && window.getWidth() > 0) {
                if (screen == null)
                    screen = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
                window.draw(screen);
            }
            quiet = running.get() == 0 && looper.isIdle() ? quiet + 1 : 0;
            if (quiet == 0) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The activities of the app, the one on top showing. */
    public static final class App {
        private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
        private final Deque<Integer> requestCodes = new ArrayDeque<>();

        public App() {
            this(new Intent());
        }

        public App(Intent intent) {
            open(MainActivity.class, intent, -1);
        }

        public Activity top() {
            return stack.peek().get();
        }

        /** Lets the work finish, then starts what the app started and closes what it finished. */
        public void step() {
            for (int round = 0; round < 20; round++) {
                settle(top().getWindow().getDecorView());
                ShadowActivity.IntentForResult started = shadowOf(top()).getNextStartedActivityForResult();
                if (started != null) {
                    Intent intent = started.intent;
                    if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
                        for (boolean resumed = true; !stack.isEmpty(); resumed = false)
                            close(resumed);
                    }
                    open(intent.getComponent().getClassName(), intent, started.requestCode);
                } else if (top().isFinishing() && stack.size() > 1) {
                    finishTop();
                } else {
                    return;
                }
            }
        }

        /** Opens an intent the way the system does when a notification is tapped. */
        public void startActivity(Intent intent) {
            open(intent.getComponent().getClassName(), intent, -1);
            step();
        }

        private void open(String className, Intent intent, int requestCode) {
            try {
                open(Class.forName(className).asSubclass(Activity.class), intent, requestCode);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }

        private void open(Class<? extends Activity> activity, Intent intent, int requestCode) {
            if (!stack.isEmpty())
                stack.peek().pause().stop();
            stack.push(Robolectric.buildActivity(activity, intent).setup());
            requestCodes.push(requestCode);
            settle();
        }

        private void close(boolean resumed) {
            ActivityController<? extends Activity> controller = stack.pop();
            requestCodes.pop();
            if (resumed)
                controller.pause().stop();
            controller.destroy();
        }

        private void finishTop() {
            ShadowActivity finished = shadowOf(top());
            int requestCode = requestCodes.peek();
            close(true);
            ActivityController<? extends Activity> parent = stack.peek();
            parent.restart();
            if (requestCode >= 0)
                shadowOf(parent.get()).callOnActivityResult(requestCode, finished.getResultCode(), finished.getResultIntent());
            parent.resume();
        }
    }
}
