package com.sytavik.knxpressoshelly;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.TextView;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AndroidBinds;
import stubs.Start;

/** Job 1: the launch screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidBinds.class)
public class MainActivityTest {
    private Start start;

    @After
    public void end() {
        start.close();
    }

    @Test
    public void opensAsSytaVikOpensItAndAsksToStartTheService() throws Exception {
        start = new Start(List.of(), false, false);
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("present", true);
        start.app.sendStickyBroadcast(battery);

        MainActivity activity = start.open(new Intent(start.app, MainActivity.class));

        assertEquals(activity.getString(R.string.Meldung_auf_Startbildschirm_warten_auf_sytavik),
                ((TextView) activity.findViewById(R.id.textViewStartScreen)).getText().toString());
        String versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        assertEquals("V" + versionName, ((TextView) activity.findViewById(R.id.textViewVersion)).getText().toString());
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.Meldung_Dialog_BatterieoptiemierungTitle), shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.Meldung_Dialog_BatterieoptiemierungText), shadowOf(dialog).getMessage().toString());
        assertEquals(null, shadowOf(start.app).peekNextStartedService());

        start.answerPermissions(activity);

        Intent service = shadowOf(start.app).peekNextStartedService();
        assertEquals(ServiceFramework.class.getName(), service.getComponent().getClassName());
        assertEquals("com.sytavik.knxpressoshelly.action.startforeground", service.getAction());
        assertEquals(versionName, service.getStringExtra("VERSION"));
    }
}
