/*
 * Drives VservServiceManager through Robolectric lifecycles and checks which screen it shows and
 * when it starts the game. VmaxAdView posts every cache, show and dismiss callback to the main
 * looper, so the tests idle the looper before they expect an ad outcome. The normal flow is:
 * loading text, start ad, back key, game; then, on return from the game, an exit ad, back key,
 * "Thank You!", and finish. The launch helper applies public config after onCreate and before
 * onStart, and the tests depend on the activity reading that config no earlier than onStart.
 * shownText and gameStarted read the outcome from the view tree and from the queue of started
 * activities.
 */
package com.dorvero.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prime31.UnityPlayerNativeActivity;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class VservServiceManagerTest {

    /**
     * Runs the main-looper tasks that are due now, which delivers the ad callbacks that VmaxAdView
     * posted instead of calling them directly.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean pressBack(VservServiceManager activity) {
        // Calls onKeyDown directly rather than dispatching the key, so only the activity's own
        // back handling runs; the idle afterwards delivers the dismiss that VmaxAdView posts from
        // onBackPressed.
        boolean handled = activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        return handled;
    }

    /** The text on the activity's screen, or null when it shows none. */
    private static TextView shownText(VservServiceManager activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Assumes the activity puts one container under the content view and a TextView first
        // inside it; a missing container or an empty one counts as no text.
        if (content.getChildCount() == 0 || ((ViewGroup) content.getChildAt(0)).getChildCount() == 0) {
            return null;
        }
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static boolean gameStarted(VservServiceManager activity) {
        // getNextStartedActivity removes the intent it returns from the queue, so each start is
        // reported once; a second call returns null unless another activity was started in
        // between.
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next != null && next.getComponent().getClassName().equals(UnityPlayerNativeActivity.class.getName());
    }

    private static void setOnline(boolean online) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Online means a connected Wi-Fi NetworkInfo is active; offline means there is no active
        // network, which makes VmaxAdView's cacheAd report failure.
        shadowOf(cm).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /** The user leaves the game and comes back to the launcher activity. */
    private static void returnFromGame(ActivityController<VservServiceManager> controller) {
        // Goes through restart rather than create, which is the path the tests expect to switch
        // the activity into its exit-ad phase.
        controller.pause().stop().restart().start().resume();
    }

    /** Returns from the game, lets the flow run, and tells whether the activity finished. */
    private static boolean finishesOnReturn(ActivityController<VservServiceManager> controller) {
        returnFromGame(controller);
        // There is no back press here, so the activity finishes at this point only if it skips or
        // fails the exit ad.
        idle();
        return controller.get().isFinishing();
    }

    /** Creates the activity, lets the caller set its public config, then starts and resumes it. */
    private static ActivityController<VservServiceManager> launch(Consumer<VservServiceManager> configure) {
        // create() runs onCreate with the defaults before configure changes any field; start and
        // resume run only afterwards.
        ActivityController<VservServiceManager> controller = Robolectric.buildActivity(VservServiceManager.class).create();
        configure.accept(controller.get());
        return controller.start().resume();
    }

    /** Launches with the given config changes and tells whether the start ad was asked for. */
    private static boolean startAdRequested(String... keyValues) {
        VservServiceManager activity = launch(a -> {
            // keyValues holds alternating keys and values, so ("blockAds_start", "true") stores
            // one entry; an odd count throws on the missing value.
            for (int i = 0; i < keyValues.length; i += 2) {
                a.vservConfigBundle.putString(keyValues[i], keyValues[i + 1]);
            }
        }).get();
        // No idle has run yet, so no cache callback has arrived: if the game already started, the
        // start ad was skipped during start or resume; otherwise it was requested.
        boolean requested = !gameStarted(activity);
        // Requesting the start ad puts up the loading text, so the two signs must agree.
        assertEquals(requested, shownText(activity) != null);
        return requested;
    }

    @Test
    public void startAdShowsAfterLoadingScreenThenGameThenExitAdAndThankYou() throws InterruptedException {
        // The time is taken before setup so that the sleep below tops up to 4.2 s after launch;
        // for example, if 300 ms have passed by then, it sleeps 3900 ms.
        long launched = System.currentTimeMillis();
        ActivityController<VservServiceManager> controller = Robolectric.buildActivity(VservServiceManager.class).setup();
        VservServiceManager activity = controller.get();
        assertEquals("Loading...", shownText(activity).getText().toString());
        assertNotNull(shownText(activity).getAnimation());

        // Delivers the cache callback, but the game must still wait for the start-ad delay even
        // after a back press.
        idle();
        pressBack(activity);
        assertFalse("the start ad waits about 4 s", gameStarted(activity));

        Thread.sleep(Math.max(0, launched + 4200 - System.currentTimeMillis()));
        idle();
        pressBack(activity);
        assertTrue(gameStarted(activity));
        assertNull(shownText(activity));
        assertFalse(activity.isFinishing());

        returnFromGame(controller);
        idle();
        pressBack(activity);
        assertEquals("Thank You!", shownText(activity).getText().toString());
        assertFalse(activity.isFinishing());
        // 2.3 s outlasts the thank-you screen's delay; the idle then lets the pending finish run.
        Thread.sleep(2300);
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void offlineStartAdFailsSoGameStartsAtOnceAndFailedExitAdFinishes() {
        // Going offline before setup makes the start-ad cache fail, so the game starts at the
        // first idle; the exit ad fails the same way, so the activity finishes on return.
        setOnline(false);
        ActivityController<VservServiceManager> controller = Robolectric.buildActivity(VservServiceManager.class).setup();
        VservServiceManager activity = controller.get();
        idle();
        assertTrue(gameStarted(activity));

        assertTrue(finishesOnReturn(controller));
    }

    @Test
    public void exitOnlyModeStartsGameAtOnceAndShowsExitAdOnceCachedOnReturn() {
        ActivityController<VservServiceManager> controller = launch(a -> a.showAdOnlyAtExit = true);
        VservServiceManager activity = controller.get();
        assertTrue(gameStarted(activity));

        returnFromGame(controller);
        // Before the idle the exit ad is only caching, so the loading text is up, and no thank-you
        // screen appears until the ad has been shown and dismissed.
        assertEquals("the exit ad is still caching", "Loading...", shownText(activity).getText().toString());
        idle();
        pressBack(activity);
        assertEquals("Thank You!", shownText(activity).getText().toString());
    }

    @Test
    public void startOnlyModeShowsNoExitAd() throws InterruptedException {
        ActivityController<VservServiceManager> controller = launch(a -> a.showAdOnlyAtStart = true);
        VservServiceManager activity = controller.get();
        // A fixed 4.2 s sleep is enough here because it begins after launch returns.
        Thread.sleep(4200);
        idle();
        pressBack(activity);
        assertTrue(gameStarted(activity));

        assertTrue(finishesOnReturn(controller));
    }

    @Test
    public void vmaxOffStartsGameAtOnceWithoutAds() {
        ActivityController<VservServiceManager> controller = launch(a -> a.vmax = false);
        VservServiceManager activity = controller.get();
        assertTrue(gameStarted(activity));
        assertNull(shownText(activity));

        assertTrue(finishesOnReturn(controller));
    }

    @Test
    public void startAfterCountSkipsTheFirstLaunchesAcrossRestarts() {
        // Each call creates a new activity instance, so the launch count must persist beyond the
        // instance; with a count of 2, launches one and two skip the ad and launch three requests
        // it.
        assertFalse(startAdRequested("startAfterCount_start", "2"));
        assertFalse(startAdRequested("startAfterCount_start", "2"));
        assertTrue(startAdRequested("startAfterCount_start", "2"));
    }

    @Test
    public void gameFlagEqualToConfiguredValueBlocksStartAdOnlyWithBlockAdsOn() {
        // The game's flag store is the "showAds" preferences file, key "stopPreAd"; Robolectric
        // resets it between tests.
        SharedPreferences flags = RuntimeEnvironment.getApplication().getSharedPreferences("showAds", Context.MODE_PRIVATE);
        // Each row gives the type name, a value equal to the configured compare value, and a value
        // that differs.
        String[][] cases = {
                {"boolean", "true", "false"}, {"int", "3", "4"}, {"String", "vip", "free"}, {"float", "1.5", "2.5"}, {"long", "9", "8"}};
        for (String[] c : cases) {
            for (String stored : new String[] {c[1], c[2]}) {
                // Clearing first leaves only the current type's value under the key; commit writes
                // synchronously, so the next launch reads it.
                SharedPreferences.Editor editor = flags.edit().clear();
                switch (c[0]) {
                    case "boolean": editor.putBoolean("stopPreAd", Boolean.parseBoolean(stored)); break;
                    case "int": editor.putInt("stopPreAd", Integer.parseInt(stored)); break;
                    case "String": editor.putString("stopPreAd", stored); break;
                    case "float": editor.putFloat("stopPreAd", Float.parseFloat(stored)); break;
                    default: editor.putLong("stopPreAd", Long.parseLong(stored)); break;
                }
                editor.commit();
                boolean requested = startAdRequested("blockAds_start", "true", "flagDataType_start", c[0], "flagValueToCompare_start", c[1]);
                // The ad is blocked only when the stored value equals the configured one; for
                // example, int 3 against "3" blocks it and int 4 against "3" does not.
                assertEquals(c[0] + " stored " + stored, !stored.equals(c[1]), requested);
            }
        }
        // The loop ends with long 8 stored, which would match "8", but without blockAds_start the
        // flag is not consulted.
        assertTrue("blockAds off ignores the flag", startAdRequested("flagDataType_start", "long", "flagValueToCompare_start", "8"));
    }

    @Test
    public void absentGameFlagBlocksStartAdUnlessShowAdsOnNoFlags() {
        // No "stopPreAd" value is stored in this test, so showAdsOnNoFlags_start alone decides.
        assertFalse(startAdRequested("blockAds_start", "true", "showAdsOnNoFlags_start", "false"));
        assertTrue(startAdRequested("blockAds_start", "true", "showAdsOnNoFlags_start", "true"));
    }

    @Test
    public void operatorInMccExclusionListGetsNoStartAd() {
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // The network operator string begins with the MCC, which here is its first three digits,
        // 404.
        shadowOf(telephony).setNetworkOperator("40410");
        assertFalse(startAdRequested("mccExclusionList_start", "310,404"));
        // The exclusion still applies when blockAds_start is on.
        assertFalse(startAdRequested("mccExclusionList_start", "404", "blockAds_start", "true"));
        // 405 does not equal the operator's MCC 404, so the ad is requested.
        assertTrue(startAdRequested("mccExclusionList_start", "310,405"));
    }

    @Test
    public void viewMandatoryOfflineAsksToRetryOrClose() {
        setOnline(false);
        // With viewMandatory on and no network, the activity shows a dialog instead of going on to
        // the game.
        VservServiceManager activity = launch(a -> a.vservConfigBundle.putString("viewMandatory", "true")).get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Data Connection Unavailable", shadowOf(dialog).getMessage().toString());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        AlertDialog again = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A retry while still offline must show a new dialog, not leave the old one up.
        assertNotSame(dialog, again);
        assertTrue(again.isShowing());
        assertNull(shownText(activity));

        setOnline(true);
        // The retry after the network is back proceeds to the loading screen.
        again.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("Loading...", shownText(activity).getText().toString());

        setOnline(false);
        activity = launch(a -> a.vservConfigBundle.putString("viewMandatory", "true")).get();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyIsConsumedWhenNoAdIsLoaded() {
        VservServiceManager activity = Robolectric.buildActivity(VservServiceManager.class).setup().get();
        // The back key is dispatched before any idle, so no ad has cached yet; it must still be
        // consumed rather than finish the activity.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(pressBack(activity));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recreatedActivityStartsInExitPhaseWithoutStartAd() {
        // A non-null saved state marks a recreated activity, which skips the start ad, shows
        // nothing and finishes.
        VservServiceManager activity = Robolectric.buildActivity(VservServiceManager.class).create(new Bundle()).start().resume().get();
        assertFalse(gameStarted(activity));
        assertNull(shownText(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingTextIsLargerOnTablets() {
        // getTextSize is in pixels at Robolectric's default density; "+large" adds the large
        // screen-size qualifier for the rest of this test only.
        assertEquals(22f, shownText(Robolectric.buildActivity(VservServiceManager.class).setup().get()).getTextSize(), 0f);
        RuntimeEnvironment.setQualifiers("+large");
        assertEquals(32f, shownText(Robolectric.buildActivity(VservServiceManager.class).setup().get()).getTextSize(), 0f);
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void convertDpToPixelScalesPositiveValuesByDensity() {
        // At xhdpi the density is 2, so 10 dp becomes 20 px; a negative input comes back as -1,
        // not the -3 that -1.5 × 2 would give.
        assertEquals(20, VservServiceManager.convertDpToPixel(10f));
        assertEquals(-1, VservServiceManager.convertDpToPixel(-1.5f));
    }
}
