package io.teldezo.android;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.iid.InstanceID;

import org.codehaus.jackson.map.ObjectMapper;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ContentHandler;
import java.net.ContentHandlerFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.teldezo.android.service.gcm.GCMListenerService;
import server.StandInServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part under Robolectric: starts the stand-in server once, opens the activities the app
 * starts, runs the main looper while the app waits for the network, and reads what a screen shows.
 */
public class AppHost {

    private static StandInServer sServer;

    private final List<ActivityController<? extends Activity>> mControllers = new ArrayList<>();

    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();

    private final Map<String, Integer> mLastStartIds = new HashMap<>();

    private int mStartId;

    /**
     * Starts the stand-in server once, on the port that the app's settings name (or teldezo.server.port);
     * URLConnection.getContent() then gives the connection's input stream, as Android's does.
     */
    public static synchronized StandInServer server() throws Exception {
        if (sServer == null) {
            sServer = StandInServer.start();
            URLConnection.setContentHandlerFactory(new ContentHandlerFactory() {
                @Override
                public ContentHandler createContentHandler(String mimetype) {
                    return new ContentHandler() {
                        @Override
                        public Object getContent(URLConnection connection) throws IOException {
                            return connection.getInputStream();
                        }
                    };
                }
            });
        }
        return sServer;
    }

    /** Starts the server; a device's media player knows a clip's length, Robolectric's is told one. */
    public AppHost() throws Exception {
        server();
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(500, 0);
            }
        });
    }

    /** Opens the launcher activity that the manifest names, as the device's launcher does. */
    public Activity launch() throws Exception {
        // the setting that points the app at this machine's server
        RuntimeEnvironment.getApplication();
        TeldeZoApplication.setServerAddress(server().baseUrl());
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return open(intent);
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public Activity open(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /** Creates the service the intent names unless it runs, and hands it the start command. */
    @SuppressWarnings("unchecked")
    public Service startService(Intent intent) throws Exception {
        dropStoppedServices();
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = mServices.get(name);
        if (controller == null) {
            controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            mServices.put(name, controller);
        }
        mLastStartIds.put(name, ++mStartId);
        controller.withIntent(intent).startCommand(0, mStartId);
        return controller.get();
    }

    /** The device's part for services that stopped themselves with their last start id: they are destroyed. */
    private void dropStoppedServices() {
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = mServices.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService service = shadowOf(entry.getValue().get());
            if (service.isStoppedBySelf() && service.getStopSelfId() == mLastStartIds.get(entry.getKey())) {
                entry.getValue().destroy();
                it.remove();
            }
        }
    }

    /**
     * Runs the main looper for the given time, opening every activity and service the app starts meanwhile
     * and closing those that finished or stopped themselves.
     */
    public Activity settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            closeFinished();
            dropStoppedServices();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (next != null && next.getComponent() != null) {
                open(next);
            }
            if (service != null) {
                startService(service);
            }
            if (next == null && service == null) {
                Thread.sleep(20);
            }
        } while (System.currentTimeMillis() < end);
        return top();
    }

    /** Lets the given time pass on the app's clock (delayed posts run), settling meanwhile; settle alone keeps the clock. */
    public Activity pass(long millis) throws Exception {
        for (long passed = 0; passed < millis; passed += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            settle(20);
        }
        return top();
    }

    /** Runs the main looper until the top activity is of the given class, at most for the given time. */
    public Activity settleUntil(Class<? extends Activity> type, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!type.isInstance(top()) && System.currentTimeMillis() < end) {
            settle(50);
        }
        return top();
    }

    /**
     * The device's part when a screen that an activity started for a result closes: the caller was
     * stopped behind it, gets the result, and comes back to the front.
     */
    public void returnResult(Activity caller, Intent request, int resultCode, Intent data) {
        for (ActivityController<? extends Activity> controller : mControllers) {
            if (controller.get() == caller) {
                controller.pause().stop();
                shadowOf(caller).receiveResult(request, resultCode, data);
                controller.restart().resume();
            }
        }
    }

    /** Runs the main looper until the condition holds, at most for the given time. */
    public void settleUntil(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!done.call() && System.currentTimeMillis() < end) {
            settle(20);
        }
    }

    /** Signs a local account up on the server directly: the other people a job meets. */
    public static void register(String email, String password, String name, String gender, double lat, double lng) throws Exception {
        String body = "accounttype=Local&email=" + URLEncoder.encode(email, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")
                + "&name=" + URLEncoder.encode(name, "UTF-8") + "&gender=" + gender + "&birthdate=" + URLEncoder.encode("1990-05-01 00:00:00.000", "UTF-8")
                + "&latitude=" + lat + "&longitude=" + lng;
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + "/user/register").openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(body.getBytes("UTF-8"));
        if (connection.getResponseCode() != 200) {
            throw new IllegalStateException("register " + email + ": HTTP " + connection.getResponseCode());
        }
        connection.getInputStream().close();
    }

    /** Posts a form (key, value, key, value...) to the server with the app's session token and returns the JSON answer. */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> ask(String path, String... form) throws Exception {
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < form.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(server().baseUrl() + "/" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.setRequestProperty("sessiontoken", TeldeZoApplication.getSessionToken());
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        try (InputStream in = connection.getInputStream()) {
            return new ObjectMapper().readValue(in, Map.class);
        }
    }

    /** Starts the app and logs in on its login screen, as a user does; returns MainActivity. */
    public Activity login(String email, String password) throws Exception {
        grantPermissions();
        if (top() == null) {
            launch();
        }
        Activity login = settleUntil(io.teldezo.android.activities.LoginActivity.class, 5000);
        ((TextView) login.findViewById(R.id.email)).setText(email);
        ((TextView) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.email_sign_in_button).performClick();
        return settleUntil(io.teldezo.android.activities.MainActivity.class, 10000);
    }

    /** GCM's part: hands the pushes the server keeps for this install's token to the app's listener service. */
    public int deliverPushes() throws Exception {
        String token = InstanceID.getInstance(RuntimeEnvironment.getApplication()).getToken(null, null, null);
        List<Map<String, String>> pushes = server().takePushes(token);
        for (Map<String, String> push : pushes) {
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), GCMListenerService.class);
            for (Map.Entry<String, String> entry : push.entrySet()) {
                intent.putExtra(entry.getKey(), entry.getValue());
            }
            startService(intent);
        }
        return pushes.size();
    }

    /** The user allows what the app asks for. */
    public static void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION,
                android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** The device's part for activities that finished: they are paused, stopped and destroyed, so their receivers go. */
    public void closeFinished() {
        for (ActivityController<? extends Activity> controller : mControllers) {
            Activity activity = controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                controller.close();
            }
        }
    }

    /** The user leaves the app (home key): the top activity is paused and stopped. */
    public void leave() {
        controllerOf(top()).pause().stop();
    }

    /** The user comes back to the app: the top activity is started and resumed again. */
    public void comeBack() {
        controllerOf(top()).restart().resume();
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : mControllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        throw new IllegalStateException("not opened here: " + activity);
    }

    /** The newest activity that is not finishing. */
    public Activity top() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            Activity activity = mControllers.get(i).get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** The view of the added fragment with this tag, or null. */
    public static View fragmentView(FragmentActivity activity, String tag) {
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment == null || !fragment.isAdded() ? null : fragment.getView();
    }

    /** The texts of the visible TextViews of a screen, in layout order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into a PNG file. */
    public static void screenshot(Activity activity, File file) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
