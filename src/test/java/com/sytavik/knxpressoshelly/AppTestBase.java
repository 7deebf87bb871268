/*
 * Base for the Robolectric tests. launch builds a stubs Start from element lines and launches it,
 * end closes it after each test, and the helpers read the lines that the sytaVik stub has
 * received, searching for values by element and object.
 */
package com.sytavik.knxpressoshelly;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.AndroidBinds;
import stubs.Start;

/** Runs the app through the start, as its README command does, on the given elements. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidBinds.class)
public abstract class AppTestBase {
    protected Start start;

    @After
    public void end() {
        // start stays null when a test fails before it launches anything.
        if (start != null) start.close();
    }

    protected Start launch(String... elements) throws Exception {
        start = new Start(Arrays.asList(elements), false, false);
        start.launch();
        return start;
    }

    /** The last value that sytaVik got for an element's object, or null. */
    protected String value(int element, int object) {
        // The trailing space keeps element 1 from matching element 10, and object 1 from matching
        // object 12.
        String prefix = "101 value element=" + element + " object=" + object + " ";
        List<String> received = start.sytaVik.received;
        // The list is searched from the end so the latest value wins; lines with value=0 and then
        // value=1 give "1".
        for (int i = received.size() - 1; i >= 0; i--) {
            String line = received.get(i);
            // Adding 6 skips the six characters of "value=" and returns the rest of the line.
            if (line.startsWith(prefix)) return line.substring(line.lastIndexOf("value=") + 6);
        }
        return null;
    }

    protected void awaitValue(int element, int object, String expected) {
        // The message is built before waiting starts, so its "got" part shows the value at the
        // start of the wait, not at the timeout.
        assertTrue("element " + element + " object " + object + " = " + expected + ", got " + value(element, object),
                start.waitFor(() -> expected.equals(value(element, object)), 15000));
    }

    protected boolean received(String line) {
        return start.sytaVik.received.contains(line);
    }
}
