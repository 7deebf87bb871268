/*
 * The start: runs the plug-in under Robolectric, which plays Android's part and no more (the
 * sticky battery broadcast, the permission answer, starting the service and the activities that
 * the app asks for, routing binds to the stand-ins, letting time pass on the main looper in step
 * with real time, showing what Android shows the user), beside the stand-ins for sytaVik, the
 * watchdog app and the Shelly devices.
 *
 *   java … stubs.Start <elements file> [--no-sytavik] [--null-binding] [--log]  < commands
 *
 * Commands, one a line: set <element> <object> <value> | level <LEVEL> | stop | copylogs | tap |
 * open <extra>=<value> | wait <seconds> | device <ip> <key.path>=<value> | fire <ip> <action> [index] |
 * unplug <ip> | plug <ip> | quit
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import com.sytavik.knxpressoshelly.MainActivity;
import com.sytavik.knxpressoshelly.R;
import com.sytavik.knxpressoshelly.ServiceFramework;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.Result;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class Start {
    public static void main(String[] args) {
        System.setProperty("start.args", String.join("\n", args));
        if (Arrays.asList(args).contains("--log")) System.setProperty("robolectric.logging", "stdout");
        Result result = JUnitCore.runClasses(Main.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The sandbox that main() runs in: reads the commands from standard input. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = AndroidBinds.class)
    public static class Main {
        @Test
        public void run() throws Exception {
            List<String> list = Arrays.asList(System.getProperty("start.args").split("\n"));
            Start start = new Start(Files.readAllLines(Path.of(list.get(0))),
                    list.contains("--no-sytavik"), list.contains("--null-binding"));
            BlockingQueue<String> commands = new LinkedBlockingQueue<>();
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                    for (String line; (line = in.readLine()) != null; ) commands.add(line);
                } catch (Exception e) {
                    System.out.println("start: " + e);
                }
                commands.add("quit");
            });
            reader.setDaemon(true);
            reader.start();
            try {
                start.launch();
                for (String command; !"quit".equals(command = commands.poll()); ) {
                    if (command == null) start.run(20);
                    else start.command(command.trim());
                }
            } catch (Exception e) {
                e.printStackTrace(System.out);
            }
            start.close();
        }
    }

    public final Application app = RuntimeEnvironment.getApplication();
    public final SytaVik sytaVik;
    public final WatchDogApp watchDog;
    public final Map<String, Shelly> devices = new LinkedHashMap<>();
    public ServiceController<ServiceFramework> service;
    private boolean serviceDestroyed;
    public MainActivity activity;
    private int startId;
    private Map<Integer, Notification> notifications = new HashMap<>();
    private int toasts;

    public Start(List<String> elementLines, boolean noSytavik, boolean nullBinding) throws Exception {
        List<SytaVik.Element> elements = SytaVik.readElements(elementLines);
        sytaVik = new SytaVik(app, elements, this::print);
        watchDog = new WatchDogApp(this::print);
        AndroidBinds.reset();
        if (noSytavik) AndroidBinds.missing(SytaVik.SERVICE);
        else AndroidBinds.route(SytaVik.SERVICE, intent -> nullBinding ? null : sytaVik.getBinder());
        AndroidBinds.route(WatchDogApp.SERVICE, intent -> watchDog.getBinder());
        // A bind to ServiceFramework while it is not running gets a null binding and does not
        // create the service. Android instead creates the service for a bind made with
        // BIND_AUTO_CREATE.
        AndroidBinds.route(new ComponentName(app, ServiceFramework.class),
                intent -> isServiceRunning() ? service.get().onBind(intent) : null);
        for (SytaVik.Element element : elements) {
            String ip = element.parameter()[0];
            if (!devices.containsKey(ip)) devices.put(ip, new Shelly(ip, element.type(), this::print));
        }
    }

    private void print(String line) {
        System.out.println(line);
    }

    /** The phone's start: Android's battery state, then MainActivity as sytaVik opens it. */
    public void launch() {
        battery();
        answerPermissions(open(new Intent(app, MainActivity.class)));
        run(100);
    }

    /** Android always holds the battery state, Robolectric once it is sent. */
    public void battery() {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_PRESENT, true);
        app.sendStickyBroadcast(battery);
    }

    public MainActivity open(Intent intent) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        print("activity: " + text(R.id.textViewStartScreen) + " | " + text(R.id.textViewStartNurSytavik)
                + " | " + text(R.id.textViewVersion) + (dialog != before && dialog.isShowing() ? " | battery dialog" : "")
                + (activity.isFinishing() ? " | closed" : ""));
        return activity;
    }

    private String text(int id) {
        TextView view = activity.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /** The user grants what the activity asked for. */
    public void answerPermissions(MainActivity activity) {
        String[] permissions = shadowOf(activity).getLastRequestedPermission() == null ? null
                : shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (permissions == null) return;
        // Every requested permission is granted at once and the result goes straight to the
        // activity, with no dialog. On Android the user sees a prompt and may deny any of the
        // permissions.
        shadowOf(app).grantPermissions(permissions);
        int[] granted = new int[permissions.length];
        Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
        print("android: granted " + Arrays.toString(permissions));
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions, granted);
    }

    public boolean isServiceRunning() {
        return service != null && !serviceDestroyed;
    }

    /** Android's part between two steps of time: started services and activities, stops. */
    private void android() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!ServiceFramework.class.getName().equals(intent.getComponent() == null ? null : intent.getComponent().getClassName())) {
                print("android: no service for " + intent);
            } else if (isServiceRunning()) {
                print("android: service <- " + intent.getAction());
                // onStartCommand always gets flags 0 here. Android passes START_FLAG_REDELIVERY or
                // START_FLAG_RETRY when it redelivers an intent or retries a start.
                service.get().onStartCommand(intent, 0, ++startId);
            } else {
                print("android: service started <- " + intent.getAction());
                serviceDestroyed = false;
                service = Robolectric.buildService(ServiceFramework.class, intent).create();
                service.get().onStartCommand(intent, 0, ++startId);
            }
        }
        List<Intent> activities = new ArrayList<>();
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) activities.add(0, intent);
        for (Intent started : activities) {
            if (started.getComponent() != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
                print("android: MainActivity <- " + started.getExtras());
                open(started);
            } else if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(started.getAction())) {
                print("android: activity " + started);
            }
        }
        // A service that stopped itself is destroyed here even while a client such as sytaVik is
        // still bound to it. Android keeps a stopped service alive as long as a connection made
        // with BIND_AUTO_CREATE remains.
        if (isServiceRunning() && shadowOf(service.get()).isStoppedBySelf()) {
            serviceDestroyed = true;
            service.destroy();
            print("android: service stopped");
        }
        screen();
    }

    /** What Android shows the user: each notification posted, changed or removed, each toast. */
    private void screen() {
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            now.put(posted.getId(), posted.getNotification());
        }
        now.forEach((id, notification) -> {
            if (notifications.get(id) == notification) return;
            List<String> labels = new ArrayList<>();
            if (notification.actions != null) for (Notification.Action action : notification.actions) labels.add(String.valueOf(action.title));
            print("android: notification " + id + ": " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " | " + notification.extras.getCharSequence(Notification.EXTRA_TEXT) + " | " + String.join(", ", labels)
                    + " | colour " + String.format("#%06X", notification.color & 0xFFFFFF));
        });
        notifications.keySet().stream().filter(id -> !now.containsKey(id)).forEach(id -> print("android: notification " + id + " removed"));
        notifications = now;
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            print("android: toast " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** Lets the given time pass on the main looper at once. */
    public void pass(long millis) {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(100, millis - t)));
            android();
        }
    }

    /** Lets the given time pass in step with real time. */
    public void run(long millis) {
        waitFor(() -> false, millis);
    }

    /** Lets time pass in step with real time until the condition holds, at most maxMillis. */
    public boolean waitFor(BooleanSupplier condition, long maxMillis) {
        long last = System.currentTimeMillis();
        long end = last + maxMillis;
        while (true) {
            android();
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            android();
            if (condition.getAsBoolean()) return true;
            if (now >= end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException ignored) {
                // time passes on
            }
        }
    }

    public Notification notification() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(333);
        return notification != null ? notification : shadowOf(service.get()).getLastForegroundNotification();
    }

    public void command(String line) throws Exception {
        if (line.isEmpty() || line.startsWith("#")) return;
        print("> " + line);
        String[] f = line.split("\\s+", 4);
        switch (f[0]) {
            case "set" -> sytaVik.set(Integer.parseInt(f[1]), Integer.parseInt(f[2]), f[3]);
            case "level" -> sytaVik.level(f[1]);
            case "stop" -> sytaVik.stop();
            case "copylogs" -> {
                send(notification().actions[0].actionIntent);
                run(20);
                File[] copied = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "_sytaVik/Logger").listFiles();
                List<String> files = new ArrayList<>();
                if (copied != null) for (File file : copied) files.add(file.getName() + " (" + file.length() + " bytes)");
                print("android: Download/_sytaVik/Logger/: " + String.join(", ", files));
            }
            case "tap" -> send(notification().contentIntent);
            case "open" -> {
                String[] extra = f[1].split("=", 2);
                Intent intent = new Intent(app, MainActivity.class);
                if (extra[0].equals("profile")) intent.putExtra("profile", Process.myUserHandle());
                else intent.putExtra(extra[0], extra[1]);
                open(intent);
            }
            case "wait" -> run((long) (Double.parseDouble(f[1]) * 1000));
            case "device" -> {
                String[] set = line.split("\\s+", 3)[2].split("=", 2);
                device(f[1]).set(set[0], set[1]);
            }
            case "fire" -> device(f[1]).fire(f[2], f.length > 3 ? Integer.parseInt(f[3]) : 0);
            case "unplug" -> device(f[1]).unplug();
            case "plug" -> device(f[1]).plug();
            default -> print("start: unknown command " + f[0]);
        }
        run(20);
    }

    private Shelly device(String ip) {
        Shelly device = devices.get(ip);
        if (device == null) throw new IllegalArgumentException("no device at " + ip);
        return device;
    }

    private static void send(PendingIntent intent) throws PendingIntent.CanceledException {
        intent.send();
    }

    /** Ends what still runs: the service (without signing off), the device stand-ins. */
    public void close() {
        if (isServiceRunning()) {
            run(100);  // device threads just started get their handlers
            service.get().beende_Service(true);
            android();
        }
        devices.values().forEach(Shelly::unplug);
    }
}
