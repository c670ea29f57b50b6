package ru.jallavex.rpg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystem;

/**
 * The invite link, from ReferralActivity to the page.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralActivityTest {
    private static final String ACCEPT = "window.JallavexAcceptInvite('VG-ABCD-EF23')";
    private final SharedPreferences referral = RuntimeEnvironment.getApplication()
            .getSharedPreferences("referral", Context.MODE_PRIVATE);

    /**
     * Opens the link as the system does; answers what ReferralActivity started.
     */
    private static Intent open(String link) {
        ReferralActivity activity = Robolectric.buildActivity(ReferralActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    private static WebView startGame(Intent intent) {
        return MainActivityTest.web(Robolectric.buildActivity(MainActivity.class, intent).setup().get());
    }

    @Test public void anInviteReachesThePage() {
        Intent started = open("valgreim://invite/VG-ABCD-EF23");
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("VG-ABCD-EF23", referral.getString("code", null));

        WebView web = startGame(started);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().endsWith(ACCEPT));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(referral.contains("code"));
    }

    @Test public void aCodeStaysUntilThePageAcceptsIt() {
        WebView web = startGame(open("valgreim://invite/VG-ABCD-EF23"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals("VG-ABCD-EF23", referral.getString("code", null));
    }

    @Test public void aCodeOlderThanSevenDaysIsDropped() {
        Intent started = open("valgreim://invite/VG-ABCD-EF23");
        referral.edit().putLong("received", ShadowSystem.currentTimeMillis() - 8L * 24 * 3_600_000).commit();
        WebView web = startGame(started);
        assertFalse(shadowOf(web).getLastEvaluatedJavascript().endsWith(ACCEPT));
        assertFalse(referral.contains("code"));
    }

    @Test public void anInvalidCodeIsNeitherKeptNorOpensTheGame() {
        for (String link : new String[] {"valgreim://invite/VG-ABCD-EF21", "valgreim://invite/VG-ABCD",
                "valgreim://invite/VG-ABCD-EF23/x", "valgreim://other/VG-ABCD-EF23"}) {
            assertNull(link, open(link));
        }
        assertFalse(referral.contains("code"));
    }
}
