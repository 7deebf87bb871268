/*
 * Drives Shelly device stubs at loopback addresses through the app, then checks what the sytaVik
 * stub received and what state the device stubs end in. Each launch line gives two element
 * numbers, a device type, and the device's address followed by comma-separated parameters. The
 * tests wait for announcements, wait for values with awaitValue, and push commands and device
 * events with start.command. Values are compared as the exact strings the app sent, so formatting
 * is checked too: a humidity set as 61 must arrive as 61.0.
 */
package com.sytavik.knxpressoshelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.sytavik.knxpressoshelly.devices.HTTP;

import stubs.Shelly;
import stubs.Start;

/** The Shelly devices. */
public class DevicesTest extends AppTestBase {

    /**
     * The wait is up to 15 s for each element in turn, so the total can reach 15 s times the
     * number of elements.
     */
    private void awaitObjects(int... elements) {
        for (int element : elements) {
            // The space after the element number keeps element 1 from matching a line for element
            // 10.
            assertTrue("107 of " + element, start.waitFor(() -> start.sytaVik.received.stream()
                    .anyMatch(l -> l.startsWith("107 objects element=" + element + " ")), 15000));
        }
    }

    @Test
    public void gen1AndGen2AreToldApartAndAnnounced() throws Exception {
        // The type field decides which device list an element lands in: element 1 must end up in
        // m_Device_Shelly1 and element 3 in m_Device_Shelly1_Plus.
        launch("1 2 SHSW-1 127.0.0.81,0,1,1,1,1", "3 4 Plus1 127.0.0.82,0,1,1,1");
        awaitObjects(1, 3);
        ServiceFramework service = start.service.get();
        assertEquals(1, service.m_Device_Shelly1.get(0).get_ID());
        assertEquals(3, service.m_Device_Shelly1_Plus.get(0).get_ID());
        // The second number of a launch line gets the type as info, and the first gets OK with its
        // address.
        assertTrue(received("103 info element=2 shelly1"));
        assertTrue(received("103 info element=1 OK 127.0.0.81"));
        assertTrue(received("103 info element=4 shelly1 Plus"));
        assertTrue(received("103 info element=3 OK 127.0.0.82"));
        StringBuilder names = new StringBuilder();
        // The expected names are built from the device's own string resources, so the assertion
        // does not depend on the resource texts.
        for (int id : service.m_Device_Shelly1.get(0).get_Objekt_Namen()) {
            names.append(names.length() == 0 ? "" : ", ").append(service.getString(id));
        }
        assertTrue(received("107 objects element=1 names=[" + names + "] types=[1, 1, 1, 9, 9, 9, 9, 9, 9, 1]"
                + " flags=[29, 11, 11, 11, 11, 11, 11, 11, 11, 11]"));
        // objectNames(1)[7] is the eighth name announced for element 1, since indexes start at 0.
        assertEquals(service.getString(R.string.Objekt_Shelly1_7), start.sytaVik.objectNames(1)[7]);
        assertEquals(service.getString(R.string.Objekt_Shelly1_Plus_9), start.sytaVik.objectNames(3)[9]);
    }

    @Test
    public void aDeviceThatAnswersLaterIsProbedAgainAndFound() throws Exception {
        // Start is built by hand instead of through launch, so that the device can be unplugged
        // before the app first probes it.
        start = new Start(List.of("1 2 SHHT-1 127.0.0.2,1,1,1"), false, false);
        start.devices.get("127.0.0.2").unplug();
        start.launch();
        // The unreachable device must not be reported OK during this run; after plug, the app has
        // to probe again by itself for the announcement to arrive.
        start.run(1500);
        assertFalse(received("103 info element=1 OK 127.0.0.2"));
        start.command("plug 127.0.0.2");
        awaitObjects(1);
    }

    @Test
    public void relayDevicesReportTheirValuesAndReachability() throws Exception {
        launch("1 2 SHSW-1 127.0.0.51,1,0,0,0,0", "3 4 SHSW-PM 127.0.0.52,1,0,0,0,0",
                "5 6 Plus1 127.0.0.53,1,0,0,0", "7 8 Plus1PM 127.0.0.54,1,0,0,0", "9 10 PlusPlugS 127.0.0.55,1,0,0,0",
                "11 12 SHSW-25 127.0.0.56,1,0,0,0", "13 14 SHPLG-S 127.0.0.57,1,0,0,0", "15 16 SHPLG2-1 127.0.0.58,1,0,0,0");
        // Values are changed after launch, so each awaitValue below waits for a later poll.
        // Element 3 object 3 must become 99.5 while element 1 keeps the stub default 12.5.
        start.devices.get("127.0.0.52").set("meters.0.power", "99.5");
        start.devices.get("127.0.0.54").set("switch:0.output", "true");
        start.devices.get("127.0.0.56").set("relays.1.ison", "true");
        start.devices.get("127.0.0.58").set("wifi_sta.rssi", "-70");
        // Elements 1 and 3 are checked with the same object numbers and values, so both types must
        // report in the same layout.
        for (int element : new int[] {1, 3}) {
            awaitValue(element, 1, "0");
            awaitValue(element, 4, "21.5");
            awaitValue(element, 7, "55.5");
            awaitValue(element, 8, "-61.0");
            awaitValue(element, 9, "1");
        }
        awaitValue(1, 3, "12.5");
        awaitValue(3, 3, "99.5");
        awaitValue(5, 1, "0");
        awaitValue(7, 1, "1");
        awaitValue(5, 2, "25.5");
        awaitValue(5, 4, "38.5");
        awaitValue(5, 5, "-58.0");
        awaitValue(5, 6, "1");
        awaitValue(5, 9, "21.5");
        awaitValue(9, 4, "-58.0");
        awaitValue(9, 5, "1");
        awaitValue(11, 4, "1");
        awaitValue(11, 7, "1");
        awaitValue(11, 5, "7.5");
        awaitValue(11, 8, "41.5");
        awaitValue(11, 10, "1");
        awaitValue(13, 3, "41.5");
        awaitValue(13, 5, "1");
        awaitValue(15, 2, "12.5");
        awaitValue(15, 3, "-70.0");
        awaitValue(15, 4, "1");

        // Object 9 of element 1 follows reachability: it drops to 0 while the stub is unplugged
        // and returns to 1 after plug.
        start.command("unplug 127.0.0.51");
        awaitValue(1, 9, "0");
        start.command("plug 127.0.0.51");
        awaitValue(1, 9, "1");
    }

    /**
     * Finds a running request by looking, on every live thread, for a doInBackground frame whose
     * class name starts with HTTP's name, which also covers its nested and anonymous classes.
     */
    private static boolean requestRuns() {
        return Thread.getAllStackTraces().values().stream().anyMatch(stack -> Arrays.stream(stack).anyMatch(
                f -> f.getMethodName().equals("doInBackground") && f.getClassName().startsWith(HTTP.class.getName())));
    }

    @Test
    public void aRequestToAHangingDeviceEndsAtItsTimeout() throws Exception {
        launch("1 2 SHSW-1 127.0.0.59,30,1,1,1,1");
        Shelly device = start.devices.get("127.0.0.59");
        // The test waits until the first status poll is done and no request runs, so the next
        // request seen belongs to the set command.
        assertTrue(start.waitFor(() -> device.statusCalls.get() == 1 && !requestRuns(), 15000));
        device.hangs = true;
        start.command("set 1 0 1");
        // The request must start within 2 s and end within 4 s even though the device never
        // answers, which bounds the app's request timeout.
        assertTrue(start.waitFor(DevicesTest::requestRuns, 2000));
        assertTrue(start.waitFor(() -> !requestRuns(), 4000));
    }

    @Test
    public void sensorsReportTheirValues() throws Exception {
        // Each sensor's state is changed once before any wait, so the expected values mix changed
        // ones, such as humidity 61, with stub defaults, such as temperature 20.5.
        launch("21 22 SHBTN-1 127.0.0.61,11,12,13,14,0,500,800", "23 24 SHHT-1 127.0.0.62,1,1,0",
                "25 26 SHMOS-02 127.0.0.63,0", "27 28 SHWT-1 127.0.0.64,1,0", "29 30 SHDW-2 127.0.0.65,1,0,0");
        // The single quotes mark a string value, unlike the bare numbers and booleans set below.
        start.devices.get("127.0.0.61").set("inputs.0.event", "'L'");
        start.devices.get("127.0.0.62").set("hum.value", "61");
        start.devices.get("127.0.0.63").set("sensor.motion", "true");
        start.devices.get("127.0.0.64").set("flood", "true");
        start.devices.get("127.0.0.65").set("sensor.state", "'open'");
        // The expected 14 is the same number as the fourth parameter after the address in this
        // element's launch line.
        awaitValue(21, 3, "14");
        awaitValue(21, 4, "204.0");
        awaitValue(21, 5, "-61.0");
        awaitValue(23, 0, "20.5");
        awaitValue(23, 1, "61.0");
        awaitValue(23, 2, "204.0");
        awaitValue(25, 0, "1");
        awaitValue(25, 1, "0");
        awaitValue(25, 3, "120.0");
        awaitValue(27, 0, "1");
        awaitValue(27, 1, "20.5");
        awaitValue(29, 0, "1");
        awaitValue(29, 2, "120.0");
        awaitValue(29, 5, "204.0");
        awaitValue(29, 6, "-61.0");
    }

    private static boolean relay(Shelly device, int n) throws Exception {
        // The read holds the lock on device.state, so it cannot interleave with other code that
        // locks the same object.
        synchronized (device.state) {
            // Stubs in Shelly.GEN2 keep relays as switch:n objects with an output field; the
            // others keep a relays array with ison.
            return Shelly.GEN2.contains(device.type) ? device.state.getJSONObject("switch:" + n).getBoolean("output")
                    : device.state.getJSONArray("relays").getJSONObject(n).getBoolean("ison");
        }
    }

    /**
     * Any exception, such as a missing relay index, counts as not yet switched, so the wait just
     * goes on until its 5 s end.
     */
    private void awaitRelay(String ip, int n, boolean on) {
        assertTrue(ip + " relay " + n, start.waitFor(() -> {
            try {
                return relay(start.devices.get(ip), n) == on;
            } catch (Exception e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void commandsSwitchTheRelaysAndSensorsOnlyLogThem() throws Exception {
        launch("1 2 SHSW-1 127.0.0.71,0,1,1,1,1", "3 4 Plus1 127.0.0.72,0,1,1,1", "5 6 SHSW-25 127.0.0.73,0,1,1,1",
                "7 8 SHPLG-S 127.0.0.74,0,1,1,1", "9 10 SHHT-1 127.0.0.75,1,1,1");
        awaitObjects(1, 3, 5, 7, 9);
        for (Shelly device : start.devices.values()) {
            // For each device, the test waits until the app has written its settings or polled its
            // status once, so the set commands below reach a device that is already set up.
            assertTrue(start.waitFor(() -> !device.settings.isEmpty() || device.statusCalls.get() > 0, 5000));
        }
        start.command("set 1 0 1");
        awaitRelay("127.0.0.71", 0, true);
        start.command("set 3 0 1");
        awaitRelay("127.0.0.72", 0, true);
        start.command("set 5 0 1");
        awaitRelay("127.0.0.73", 0, true);
        // Object 3 of an SHSW-25 element must switch its second relay, index 1.
        start.command("set 5 3 1");
        awaitRelay("127.0.0.73", 1, true);
        start.command("set 7 0 1");
        awaitRelay("127.0.0.74", 0, true);
        start.command("set 9 0 1");
        // The H&T element must leave the stub's relay state unchanged; since there is no change to
        // wait for, a fixed 500 ms run is used instead.
        start.run(500);
        assertFalse(relay(start.devices.get("127.0.0.75"), 0));
        // Switching back to 0 shows that commands work in both directions.
        start.command("set 1 0 0");
        awaitRelay("127.0.0.71", 0, false);
    }

    // NanoHTTPD reports every loopback caller as 127.0.0.1, so the pushing device lives there.
    @Test
    public void pushedFeedbackReachesSytaVikAndRefreshesTheDevice() throws Exception {
        launch("1 2 SHSW-1 127.0.0.1,0,1,1,1,1");
        Shelly device = start.devices.get("127.0.0.1");
        // The app must have written btn_on_url into the device settings before fire can trigger
        // it, and exactly one status poll must be counted so that the next count is meaningful.
        assertTrue(start.waitFor(() -> device.settings.containsKey("btn_on_url[0]") && device.statusCalls.get() == 1, 15000));
        start.command("fire 127.0.0.1 btn_on_url");
        awaitValue(1, 2, "1");
        // The push must also trigger a second status poll.
        assertTrue(start.waitFor(() -> device.statusCalls.get() == 2, 5000));
    }

    @Test
    public void reportOfTheHandTRefreshesIt() throws Exception {
        launch("1 2 SHHT-1 127.0.0.1,1,1,1");
        Shelly device = start.devices.get("127.0.0.1");
        awaitValue(1, 0, "20.5");
        assertTrue(start.waitFor(() -> device.settings.containsKey("report_url[0]"), 5000));
        // The new temperature is set before firing, and the test expects the report to bring 23.5.
        device.set("tmp.value", "23.5");
        start.command("fire 127.0.0.1 report_url");
        awaitValue(1, 0, "23.5");
        // With tmp set to null the temperature is gone from the status, but the refresh must still
        // deliver the new RSSI on object 3.
        device.set("tmp", "null");
        device.set("wifi_sta.rssi", "-70");
        start.command("fire 127.0.0.1 report_url");
        awaitValue(1, 3, "-70.0");
    }

    @Test
    public void darknessAtTheDoorWindowRefreshesItsBrightnessAndNotItsOpening() throws Exception {
        launch("1 2 SHDW-2 127.0.0.1,1,0,0");
        Shelly device = start.devices.get("127.0.0.1");
        awaitValue(1, 0, "0");
        assertTrue(start.waitFor(() -> device.settings.containsKey("dark_url[0]"), 5000));
        // Only the brightness changes here, and object 0 must still be 0 afterwards, so the dark
        // push must not touch the opening state.
        device.set("lux.value", "5");
        start.command("fire 127.0.0.1 dark_url");
        awaitValue(1, 2, "5.0");
        assertEquals("0", value(1, 0));
    }
}
