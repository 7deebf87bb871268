package com.sytavik.knxpressoshelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.Build;
import android.widget.TextView;

import ch.qos.logback.classic.Level;

import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.slf4j.LoggerFactory;

import stubs.AndroidBinds;
import stubs.Shelly;
import stubs.Start;
import stubs.SytaVik;

/** The service with sytaVik. */
public class ServiceFrameworkTest extends AppTestBase {

    private static String webServer() throws IOException {
        // Each call opens a new connection, and try-with-resources closes the stream even when the
        // read fails.
        try (InputStream in = new URL("http://127.0.0.1:47111/").openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startPostsTheNotificationServesTheWebAndBindsSytaVik() throws Exception {
        launch();
        ServiceFramework service = start.service.get();
        Notification notification = start.notification();
        String version = service.getPackageManager().getPackageInfo(service.getPackageName(), 0).versionName;
        assertEquals(service.getString(R.string.app_name) + " V" + version,
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(service.getString(R.string.notification_text_copy_Logger_Files), notification.actions[0].title);
        // The web server must answer as soon as launch returns.
        assertEquals("I am sytaVik", webServer());
        assertTrue(AndroidBinds.isBound(SytaVik.SERVICE));
    }

    @Test
    public void onAndroid8And9TheNotificationHasItsSmallIconToo() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set through reflection and restored in finally, so later tests see the real
        // value even if launch throws. Only launch runs under the patched value, so the
        // notification checked below must have been built during launch.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        try {
            launch();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNotNull(start.notification().getSmallIcon());
    }

    @Test
    public void withoutSytaVikTheActivityIsToldAndTheServiceEnds() throws Exception {
        // With the second flag true, the service must stop and the activity must show the
        // not-present text.
        start = new Start(List.of(), true, false);
        start.launch();
        assertFalse(start.isServiceRunning());
        assertEquals(start.app.getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden),
                ((TextView) start.activity.findViewById(R.id.textViewStartScreen)).getText().toString());
    }

    @Test
    public void sytaVikWithoutBinderGetsAToastAndAnUnbind() throws Exception {
        // With the third flag true, the toast must be shown at once, and the binding must last
        // until start.pass(1100) and be gone after it.
        start = new Start(List.of(), false, true);
        start.launch();
        assertEquals(start.app.getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden), ShadowToast.getTextOfLatestToast());
        assertTrue(AndroidBinds.isBound(SytaVik.SERVICE));
        start.pass(1100);
        assertFalse(AndroidBinds.isBound(SytaVik.SERVICE));
    }

    @Test
    public void registersWithAppPackageAndService() throws Exception {
        launch();
        start.pass(1100);
        // The registration line carries the app name, the package and the fully qualified service
        // class.
        assertTrue(received("102 registration app=knXpresso Shelly package=com.sytavik.knxpressoshelly"
                + " service=com.sytavik.knxpressoshelly.ServiceFramework"));
    }

    @Test
    public void heartbeatCarriesTheFirstElementAndIsReArmedBy120() throws Exception {
        // Of the two elements, only the first one, 7, may appear in the heartbeat.
        launch("7 8 SHHT-1 127.0.0.41,1,1,1", "9 10 SHHT-1 127.0.0.42,1,1,1");
        // After 11500 ms exactly one heartbeat must have arrived, and after 10000 ms more a second
        // one.
        start.pass(11500);
        assertEquals(List.of("119 watchdog element=7"), heartbeats());
        start.pass(10000);
        assertEquals(2, heartbeats().size());
    }

    private List<String> heartbeats() {
        return start.sytaVik.received.stream().filter(l -> l.startsWith("119")).toList();
    }

    @Test
    public void withoutLicenceOnlyTenDevicesStayAndTheOthersEnd() throws Exception {
        List<String> elements = new ArrayList<>();
        for (int i = 0; i < 11; i++) elements.add((100 + i) + " " + (200 + i) + " SHSW-1 127.0.0." + (21 + i) + ",1,1,1,1,1");
        launch(elements.toArray(new String[0]));
        // All eleven must be announced first, so the dropping happens after the announcement and
        // not instead of it.
        assertTrue(start.waitFor(() -> start.sytaVik.received.stream().filter(l -> l.startsWith("107")).count() == 11, 20000));
        start.pass(100);

        ServiceFramework service = start.service.get();
        assertEquals(10, service.m_Device_Shelly1.size());
        StringBuilder kept = new StringBuilder(service.getString(R.string.notification_text_Main_no_License));
        // The licence text must be the no-licence prefix followed by the first parameter of each
        // kept device, each with a comma and a space.
        service.m_Device_Shelly1.forEach(dev -> kept.append(dev.get_Parameter()[0]).append(", "));
        Notification licence = shadowOf(start.app.getSystemService(NotificationManager.class)).getNotification(0);
        assertEquals(kept.toString(), licence.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        int dropped = 0;
        while (kept.indexOf("127.0.0." + (21 + dropped) + ",") >= 0) dropped++;
        // A kept device serves as control: .21 when the dropped one is not .21, otherwise .22.
        int stays = dropped == 0 ? 1 : 0;
        Shelly droppedDevice = start.devices.get("127.0.0." + (21 + dropped));
        droppedDevice.set("meters.0.power", "99");
        start.devices.get("127.0.0." + (21 + stays)).set("meters.0.power", "77");
        // The kept device's new power must arrive, which shows that polling still runs before the
        // dropped device is checked.
        awaitValue(100 + stays, 3, "77.0");
        int calls = droppedDevice.statusCalls.get();
        start.run(2500);
        // The dropped device must get no status calls for 2500 ms, and its 99 must never reach
        // sytaVik.
        assertEquals(calls, droppedDevice.statusCalls.get());
        assertNotEquals("99.0", value(100 + dropped, 3));
    }

    @Test
    public void level126ChangesTheRootLogger() throws Exception {
        launch();
        start.pass(1100);
        // Setting DEBUG and then WARN shows that the root level changes in both directions.
        start.command("level DEBUG");
        // The cast to logback's Logger is needed because the SLF4J interface has no getLevel.
        ch.qos.logback.classic.Logger root = (ch.qos.logback.classic.Logger) LoggerFactory.getLogger(org.slf4j.Logger.ROOT_LOGGER_NAME);
        assertEquals(Level.DEBUG, root.getLevel());
        start.command("level WARN");
        assertEquals(Level.WARN, root.getLevel());
    }

    @Test
    public void stopFromSytaVikEndsDevicesWebServerAndNotifications() throws Exception {
        launch("1 2 SHSW-1 127.0.0.43,1,1,1,1,1");
        assertTrue(start.waitFor(() -> start.devices.get("127.0.0.43").statusCalls.get() > 0, 15000));
        start.command("stop");
        assertEnded(start.devices.get("127.0.0.43"));
    }

    @Test
    public void sytaVikUnbindingEndsTheServiceAsAStopDoes() throws Exception {
        launch("1 2 SHSW-1 127.0.0.44,1,1,1,1,1");
        assertTrue(start.waitFor(() -> start.devices.get("127.0.0.44").statusCalls.get() > 0, 15000));
        // The binding is ended instead of sending a stop command, and the same end state must
        // follow.
        start.service.unbind();
        start.run(20);
        assertEnded(start.devices.get("127.0.0.44"));
    }

    /** The service, its notifications, its web server and the device's polling have ended. */
    private void assertEnded(Shelly device) throws IOException {
        assertFalse(start.isServiceRunning());
        // Zero posted notifications means that every notification the app posted has been removed.
        assertEquals(0, shadowOf(start.app.getSystemService(NotificationManager.class)).size());
        assertTrue(webServerRefuses());
        int calls = device.statusCalls.get();
        // Polling counts as stopped when the stub's status count stays the same over 2500 ms.
        start.run(2500);
        assertEquals(calls, device.statusCalls.get());
    }

    private static boolean webServerRefuses() throws IOException {
        try {
            webServer();
            return false;
        } catch (ConnectException e) {
            return true;
        }
    }

    @Test
    public void withoutParametersWithin10sTheServiceEnds() throws Exception {
        launch();
        // The service must still run at 9000 ms; after 1100 ms more, past 10 s, it must have ended
        // and shown the toast.
        start.pass(9000);
        assertTrue(start.isServiceRunning());
        start.pass(1100);
        assertEquals(start.app.getString(R.string.TOAST_APP_darf_nur_von_sytaVik_gestartet_werden), ShadowToast.getTextOfLatestToast());
        assertFalse(start.isServiceRunning());
    }

    @Test
    public void tappingTheNotificationOpensTheLaunchScreen() throws Exception {
        launch();
        MainActivity before = start.activity;
        // The tap command must bring up a new MainActivity instance instead of reusing the one
        // from launch.
        start.command("tap");
        assertNotSame(before, start.activity);
    }
}
