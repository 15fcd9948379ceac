/*
 * Stands in for Android under Robolectric so the tests and AppHost can drive the app's services. A
 * local broadcast receiver registered in the constructor records, and may print, every listed
 * broadcast. service() creates each service once and keeps its controller by class name; start()
 * gives that service an intent with a rising start id. runUntil() idles the main looper, starts
 * any service the app started, and polls until a condition holds or time runs out. await() and
 * runUntilQuiet() build on runUntil(). close() must be called to unregister the receiver and
 * destroy the services.
 */
package com.lanvelin.ratihpurwasihmp3;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays Android's part for the app's services under Robolectric, and nothing of the app's: it
 * creates each service once and hands it its intents, starts in turn the services that the app
 * starts, runs the main looper, and records (and may print) every broadcast the app sends.
 */
class Host {

    private static final String APP = "com.lanvelin.ratihpurwasihmp3.";
    /**
     * Each row is a prefix followed by action suffixes; the constructor joins them into the
     * receiver's filter, so a broadcast missing from this table is never recorded.
     */
    private static final String[][] BROADCASTS = {
            {APP + "AudioCache.broadcast.", "STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED",
                    "ALREADY_IN_CACHE", "DELETED", "SAVED", "LOADED", "CANCELLED", "ERROR"},
            {APP + "FileDownloader.broadcast.", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
            {APP + "AudioCacheSaver.broadcast.", "SAVED", "CANCELLED", "ERROR"},
            {APP + "AudioCacheLoader.broadcast.", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
            {APP + "AudioCacheUpdater.broadcast.", "SAVED", "CANCELLED", "ERROR"},
            {Audioplayer_1595111113_f0d736cc9f_PlaylistManager.getPrefix() + "broadcast.",
                    "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"},
    };

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in the order received; tests clear it so that last() and await() see only new
     * ones.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keyed by class name, so each service class has one controller and one instance for the whole
     * Host.
     */
    private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final PrintStream out;
    /**
     * Notification texts already printed; each distinct text is printed once.
     */
    private final Set<String> notifications = new HashSet<>();
    /**
     * Raised before each start, so the first startCommand gets id 1 and no two share an id.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
            if (out != null) {
                // Notifications are printed before the broadcast, so the output shows what was
                // posted by the time of the broadcast.
                printNotifications();
                out.println("broadcast " + intent.getAction() + " " + extras(intent.getExtras()));
            }
        }
    };

    Host(PrintStream out) {
        this.out = out;
        // As Android does when it starts an app's process.
        System.setProperty("java.io.tmpdir", app.getCacheDir().getAbsolutePath());
        IntentFilter filter = new IntentFilter();
        for (String[] group : BROADCASTS) {
            for (int i = 1; i < group.length; i++) {
                filter.addAction(group[0] + group[i]);
            }
        }
        // An IntentFilter matches only if it has every category of the intent, so this lets
        // broadcasts that carry the default category through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    static String extras(Bundle extras) {
        Map<String, Object> values = new LinkedHashMap<>();
        if (extras != null) {
            // Sorted keys keep the output stable; each key is cut after its last dot, so
            // "com.lanvelin.ratihpurwasihmp3.extra.FILENAME" prints as FILENAME.
            for (String key : new TreeSet<>(extras.keySet())) {
                values.put(key.substring(key.lastIndexOf('.') + 1), extras.get(key));
            }
        }
        // For example "{FILENAME=saved.cache}"; a null or empty bundle gives "{}".
        return values.toString();
    }

    /**
     * When printing, prints each notification the app posts or changes.
     */
    private void printNotifications() {
        if (out == null) {
            return;
        }
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            Bundle extras = notification.extras;
            // getInt gives 0 for a notification without progress, which prints as 0/0.
            String text = "notification " + extras.get(Notification.EXTRA_TITLE) + ": " + extras.get(Notification.EXTRA_TEXT)
                    + " " + extras.getInt(Notification.EXTRA_PROGRESS) + "/" + extras.getInt(Notification.EXTRA_PROGRESS_MAX);
            if (notifications.add(text)) {
                out.println(text);
            }
        }
    }

    /**
     * The running instance of the service, created when it isn't running yet.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = services.get(serviceClass.getName());
        if (controller == null) {
            // create() runs the service's onCreate once; later calls reuse the controller.
            controller = Robolectric.buildService(serviceClass).create();
            services.put(serviceClass.getName(), controller);
        }
        return (T) controller.get();
    }

    /**
     * Delivers the intent to the service that it names, as startService does.
     */
    @SuppressWarnings("unchecked")
    <T extends Service> T start(Intent intent) {
        try {
            T service = service((Class<T>) Class.forName(intent.getComponent().getClassName()));
            // Flags 0 and a new start id are passed, as for a plain startService call.
            services.get(service.getClass().getName()).withIntent(intent).startCommand(0, ++startId);
            return service;
        }
        catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Runs the main looper and starts what the app starts until done, for at most the given time.
     */
    boolean runUntil(BooleanSupplier done, int timeoutMillis) throws InterruptedException {
        // Polls in 10 ms steps, so a timeout of 1000 allows up to 100 rounds; the sleep gives
        // background threads time to progress.
        for (int waited = 0; waited < timeoutMillis; waited += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            printNotifications();
            // Services the app started through startService wait in Robolectric's queue; each is
            // started and the looper is idled again, since starting one may post more work.
            for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
                start(next);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (done.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * Runs until a second has passed with no new broadcast.
     */
    void runUntilQuiet() throws InterruptedException {
        // seen starts at -1, so at least one full second is always run; the loop ends after a
        // second in which the count did not change.
        for (int seen = -1; seen != broadcasts.size(); ) {
            seen = broadcasts.size();
            runUntil(() -> false, 1000);
        }
    }

    /**
     * The last broadcast with the action, or null.
     */
    Intent last(String action) {
        // Searches from the end, so the most recent matching broadcast wins.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            if (broadcasts.get(i).getAction().equals(action)) {
                return broadcasts.get(i);
            }
        }
        return null;
    }

    boolean await(String action) throws InterruptedException {
        // Gives up after 10 seconds and returns false, which the tests assert on.
        return runUntil(() -> last(action) != null, 10000);
    }

    void close() {
        // The receiver goes first, so nothing sent while the services are destroyed is recorded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
    }
}
