/*
 * Checks when the app signs on and off with the watchdog stub: no sign-on within 24000 ms of
 * launch, exactly one 1500 ms later, a sign-off after a plain beende_Service, and none after
 * beende_Service(true). The expected lines carry this app's package and MainActivity's class name.
 */
package com.sytavik.knxpressoshelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/** The watchdog app. */
public class WatchDogTest extends AppTestBase {
    private static final String SIGN_ON = "sign-on com.sytavik.knxpressoshelly com.sytavik.knxpressoshelly.MainActivity";
    private static final String SIGN_OFF = "sign-off com.sytavik.knxpressoshelly com.sytavik.knxpressoshelly.MainActivity";

    private List<String> signedOnAfter25s() throws Exception {
        launch("1 2 SHHT-1 127.0.0.44,1,1,1");
        start.pass(24000);
        assertTrue(start.watchDog.received.isEmpty());
        start.pass(1500);
        assertEquals(List.of(SIGN_ON), start.watchDog.received);
        // This returns the stub's own list, and the callers rely on it to show messages that
        // arrive later.
        return start.watchDog.received;
    }

    @Test
    public void signsOnAfter25sAndOffOnStop() throws Exception {
        List<String> received = signedOnAfter25s();
        start.service.get().beende_Service();
        start.pass(100);
        assertEquals(List.of(SIGN_ON, SIGN_OFF), received);
    }

    @Test
    public void aForcedStopDoesNotSignOff() throws Exception {
        List<String> received = signedOnAfter25s();
        // With true, the list must still hold only the sign-on after start.pass(100).
        start.service.get().beende_Service(true);
        start.pass(100);
        assertEquals(List.of(SIGN_ON), received);
    }
}
