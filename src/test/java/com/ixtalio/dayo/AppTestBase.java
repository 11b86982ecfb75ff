package com.ixtalio.dayo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixtalio.backend.DayOBackend;
import com.ixtalio.datamanager.LoginRegisterManager;
import com.ixtalio.engine.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test against a fresh stand-in backend on one port, named by the dayo.server setting
 * before the app's URL constants are computed, and with the app's singletons reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    static final int PORT = freePort();

    static {
        System.setProperty("dayo.server", "http://127.0.0.1:" + PORT + "/");
    }

    protected DayOBackend backend;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startBackend() throws Exception {
        resetStatic("com.ixtalio.datamanager.DataManager", "sharedInstance", null);
        resetStatic("com.ixtalio.datamanager.LoginRegisterManager", "sharedInstance", null);
        resetStatic("com.ixtalio.datamanager.SendPhotoManager", "sharedInstance", null);
        resetStatic("com.ixtalio.engine.FriendHandler", "_instance", null);
        resetStatic("com.ixtalio.engine.CompetitionPicSync", "_instance", null);
        resetStatic("com.ixtalio.engine.DownloadPowRankProfiles", "_instance", null);
        resetStatic("com.ixtalio.dayo.TabbarViews.BaseTabActivity", "isShowingNetworkNotFoundDialog", false);
        resetStatic("com.ixtalio.dayo.TabbarViews.HistoryView", "mShowWinners", false);
        resetStatic("com.ixtalio.EventBus.DOEventBus", "sharedInstance", null);
        resetStatic("de.greenrobot.event.EventBus", "defaultInstance", null);
        backend = DayOBackend.start(PORT, null);
    }

    @After
    public void stopBackend() {
        for (ActivityController<?> controller : controllers) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        backend.stop();
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void resetStatic(String className, String field, Object value) throws Exception {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Starts an activity the way the system would, and keeps it for the teardown. */
    protected <T extends Activity> T launch(Class<T> activityClass, android.content.Intent intent) {
        ActivityController<T> controller = intent == null ? Robolectric.buildActivity(activityClass)
                : Robolectric.buildActivity(activityClass, intent);
        controllers.add(controller);
        return controller.setup().get();
    }

    /** The controller of an activity started here, to turn or close it as the system would. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> ActivityController<T> controllerOf(T activity) {
        for (ActivityController<?> controller : controllers) {
            if (controller.get() == activity) {
                return (ActivityController<T>) controller;
            }
        }
        throw new IllegalStateException("not launched here");
    }

    /** Starts the activity that the given one asked for last. */
    protected Activity launchNext(Activity from) {
        android.content.Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            fail("no activity was started");
        }
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return launch(cls, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper and waits for the background work until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        fail("timed out");
    }

    /** Lets the requests in flight finish. */
    protected static void settle() {
        final long end = System.currentTimeMillis() + 400;
        waitFor(() -> System.currentTimeMillis() > end);
    }

    /** Registers a user on the backend and logs the app in as that user, as LoginActivity does. */
    protected void loginAs(String email, String password, String nick) {
        register(email, password, nick);
        final boolean[] done = {false};
        LoginRegisterManager.get().login(RuntimeEnvironment.getApplication(), email, password, new LoginRegisterManager.LoginListener() {
            @Override
            public void onSuccess() {
                done[0] = true;
            }

            @Override
            public void onFailure() {
                fail("log-in failed");
            }
        });
        waitFor(() -> done[0]);
    }

    protected void register(String email, String password, String nick) {
        final boolean[] done = {false};
        LoginRegisterManager.get().registerNewUser(email, password, nick, "0", new com.ixtalio.networking.callback.NetworkCallBack<com.ixtalio.model.PostDTO.RegisterResponseDTO>() {
            @Override
            public void onSuccess(com.ixtalio.model.PostDTO.RegisterResponseDTO body, retrofit.Response response) {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    /**
     * In the backend's place, a server that takes requests and answers none; closing it breaks
     * them off without an HTTP answer.
     */
    protected java.net.ServerSocket silentServer() throws IOException {
        backend.stop();
        java.net.ServerSocket server = new java.net.ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress("127.0.0.1", PORT));
        return server;
    }

    /** Answers the detail screen that the activity opened last as after a delete of its photo. */
    protected static void returnRemoved(Activity from) {
        android.content.Intent detail = shadowOf(from).getNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(detail, Activity.RESULT_OK, new android.content.Intent().putExtra("PICTURE_REMOVED", true));
    }

    /** Serves the given competitions file from now on, with all other state new. */
    protected void restartBackend(java.io.File competitions) throws IOException {
        backend.stop();
        backend = DayOBackend.start(PORT, competitions);
    }

    /** Writes a solid-colour JPEG of the given size. */
    protected static void writeJpeg(java.io.File file, int width, int height, int color) throws IOException {
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /** Sends a photo to the competition as the logged-in user, the way CompetitionsView does. */
    protected void sendPhoto(String competitionId) throws IOException {
        android.content.Context app = RuntimeEnvironment.getApplication();
        writeJpeg(com.ixtalio.utils.DayOUtils.getImagePath(app), 80, 80, 0xFF3366CC);
        final boolean[] done = {false};
        com.ixtalio.datamanager.SendPhotoManager.get(app).sendPhoto(ownId(), "0", "0", competitionId, new com.ixtalio.networking.callback.NetworkCallBack<String>() {
            @Override
            public void onSuccess(String body, retrofit.Response response) {
                done[0] = true;
            }

            @Override
            public void onFailure(com.ixtalio.networking.retrofit_support.RetrofitError error, boolean handled) {
                fail("sending the photo failed");
            }
        });
        waitFor(() -> done[0]);
    }

    protected static String ownId() {
        return Settings.getInstance(RuntimeEnvironment.getApplication()).getUserId();
    }

    /** The texts of every TextView under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0 && view.isShown()) {
                out.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                out.addAll(texts(group.getChildAt(i)));
            }
        }
        return out;
    }

    /** The message of the dialog shown last, or null. */
    protected static String latestDialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static AlertDialog latestAlert() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }
}
