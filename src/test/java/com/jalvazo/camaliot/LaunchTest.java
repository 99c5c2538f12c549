/*
 * Drives the app's launch: MainActivity asks for a permission, and the answer decides what
 * follows. A grant brings up the location service and the Unity activity. A denial instead shows a
 * snackbar that explains it and links to the app's settings page.
 */
package com.jalvazo.camaliot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void grantedPermissionBindsServiceStartsUnityAndMainActivityQuits() {
        Host h = new Host();
        h.launch();
        h.answer(true);
        // After a granted answer, both the service and the Unity activity are present.
        assertNotNull(h.service());
        assertNotNull(h.unity());
        // the Unity scripts may quit before they ever bound
        h.call("quit");

        h.call("bindToService");
        assertEquals(true, h.call("isServiceBound"));
        // the first bind of the Unity activity sends doQuit: MainActivity unbinds and finishes
        assertTrue(h.main.get().isFinishing());
        // isFinishing is true as soon as the bind is handled. isDestroyed only turns true after
        // the main thread has run further, which the wait gives it.
        h.waitSeconds(1);
        assertTrue(h.main.get().isDestroyed());
        // MainActivity unbinding and finishing does not stop the service.
        assertEquals(true, h.call("isServiceRunning"));
    }

    @Test
    public void deniedPermissionShowsSnackbarWithSettingsAndStartsNoService() {
        Host h = new Host();
        MainActivity main = h.launch();
        h.answer(false);

        // A denial finishes MainActivity but leaves its snackbar in the view tree. It binds
        // nothing, so no connection is recorded on the application.
        assertTrue(main.isFinishing());
        assertNull(h.service());
        assertNull(h.unity());
        assertTrue(shadowOf(h.app).getBoundServiceConnections().isEmpty());

        View root = main.findViewById(R.id.activity_main);
        TextView text = root.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(main.getString(R.string.permission_denied_explanation), text.getText().toString());
        TextView action = root.findViewById(com.google.android.material.R.id.snackbar_action);
        assertEquals(main.getString(R.string.settings), action.getText().toString());
        // The settings action opens the app's details page, addressed by a package: URI built from
        // the app's package name.
        action.performClick();
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.jalvazo.camaliot", settings.getData().toString());
    }
}
