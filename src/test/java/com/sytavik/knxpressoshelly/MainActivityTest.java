/*
 * Opens MainActivity under Robolectric with different intent extras, then checks its texts, its
 * permission request, its battery dialog and whether it starts ServiceFramework. newStart builds a
 * Start without elements and calls battery before any activity opens. openWith puts one extra on
 * the intent, opens the activity and answers its permission request, because the first test shows
 * that the service is only started after that answer.
 */
package com.sytavik.knxpressoshelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Process;
import android.os.UserHandle;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.Start;

/** The launch screen and its extras. */
public class MainActivityTest extends AppTestBase {

    private void newStart() throws Exception {
        // The Start has no elements and both flags false, as the base launch uses.
        start = new Start(List.of(), false, false);
        start.battery();
    }

    @Test
    public void opensAsSytaVikOpensItAndAsksToStartTheService() throws Exception {
        newStart();
        // The activity is opened without any extras.
        MainActivity activity = start.open(new Intent(start.app, MainActivity.class));

        assertEquals(activity.getString(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik), text(activity, R.id.textViewStartScreen));
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("V" + versionName, text(activity, R.id.textViewVersion));
        // Only the first permission of the last request is checked, and it must be
        // POST_NOTIFICATIONS.
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The battery optimisation dialog must already be showing before any permission is
        // answered.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.Meldung_Dialog_BatterieoptiemierungText), shadowOf(dialog).getMessage().toString());
        // No service may start before the permission request is answered.
        assertEquals(null, shadowOf(start.app).peekNextStartedService());

        start.answerPermissions(activity);

        Intent service = shadowOf(start.app).peekNextStartedService();
        assertEquals(ServiceFramework.class.getName(), service.getComponent().getClassName());
        // The action is compared as a literal, so renaming it in the app breaks this check.
        assertEquals("com.sytavik.knxpressoshelly.action.startforeground", service.getAction());
        assertEquals(versionName, service.getStringExtra("VERSION"));
    }

    private MainActivity openWith(String name, Object value) throws Exception {
        // An existing Start is reused, so finishStopsTheServiceAndClosesIt can open the activity
        // on the app it already launched.
        if (start == null) newStart();
        Intent intent = new Intent(start.app, MainActivity.class);
        // Only UserHandle and String values are supported; any other type throws
        // ClassCastException at the String cast.
        if (value instanceof UserHandle) intent.putExtra(name, (UserHandle) value);
        else intent.putExtra(name, (String) value);
        MainActivity activity = start.open(intent);
        start.answerPermissions(activity);
        return activity;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void withoutSytaVikItSaysSoAndStartsNoService() throws Exception {
        MainActivity activity = openWith("Framework", "kein_sytavik");
        assertEquals(activity.getString(R.string.Meldung_auf_Startbildschirm_sytavik_nicht_vorhanden), text(activity, R.id.textViewStartScreen));
        assertEquals(activity.getString(R.string.Meldung_auf_Startbildschirm_Service_sytaVik), text(activity, R.id.textViewStartNurSytavik));
        // The permissions were already answered in openWith, so the missing service cannot come
        // from an unanswered request.
        assertNull(shadowOf(start.app).peekNextStartedService());
    }

    @Test
    public void beendenClosesIt() throws Exception {
        // isFinishing is read right after the open and the permission answer, so the activity must
        // have called finish by then.
        assertTrue(openWith("Framework", "beenden").isFinishing());
    }

    @Test
    public void finishStopsTheServiceAndClosesIt() throws Exception {
        launch();
        assertTrue(start.isServiceRunning());
        MainActivity activity = openWith("Finish", "WatchDog");
        assertTrue(activity.isFinishing());
        // The service is checked only after start.run(50), not straight after the activity
        // finishes.
        start.run(50);
        assertFalse(start.isServiceRunning());
    }

    @Test
    public void startedByItsOwnUserItSaysTheServiceDoesNotRun() throws Exception {
        // The handle of the test's own user is passed as the profile extra; with it the activity
        // must report that the service is not running and start none.
        MainActivity activity = openWith("profile", Process.myUserHandle());
        assertEquals(activity.getString(R.string.Meldung_auf_Startbildschirm_Service_laeuft_nicht), text(activity, R.id.textViewStartScreen));
        assertEquals(activity.getString(R.string.Meldung_auf_Startbildschirm_Service_sytaVik), text(activity, R.id.textViewStartNurSytavik));
        assertNull(shadowOf(start.app).peekNextStartedService());
    }
}
