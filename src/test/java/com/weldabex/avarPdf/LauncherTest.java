/*
 * Follows the launcher path: StartupActivity starts InfoActivity and finishes itself, and
 * InfoActivity's help button sends a VIEW intent for the help page.
 */
package com.weldabex.avarPdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherOpensInfoWhoseHelpButtonOpensTheHelpPage() {
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();
        // getNextStartedActivity takes the intent off the queue, so it can be read only once.
        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(startup.isFinishing());

        // Built from the very intent StartupActivity sent, so InfoActivity sees the same extras.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, next).setup().get();
        info.findViewById(R.id.help_button).performClick();
        Intent help = shadowOf(info).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        assertTrue(help.getDataString().contains("PdfPluginHelp.html"));
    }
}
