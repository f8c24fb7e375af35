/*
 * Robolectric tests of the booster fragment inside MainActivity: a full boost with shadowed
 * process and storage APIs, closing the screen in the middle of a run, and the unit switching of
 * formatMemSize. The boost test feeds ActivityManager a made-up process list, clicks clean and
 * steps the main looper until the stats show. It then checks what was killed, freed and saved.
 */
package com.landalor.memorycleanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationPackageManager;
import android.content.Context;
import android.content.IntentSender;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.landalor.memorycleanapp.ui.activities.MainActivity;
import com.landalor.memorycleanapp.ui.fragments.BoosterFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class BoosterTest extends AppTest {

    /**
     * Keeps the size that the app last asked the system to free.
     */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class StorageShadow extends ShadowApplicationPackageManager {
        /**
         * Static so the test can read it without the shadow instance.
         */
        static long asked;

        @Implementation
        @Override
        protected void freeStorage(long freeStorageSize, IntentSender pi) {
            asked = freeStorageSize;
        }
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    @Config(shadows = StorageShadow.class)
    public void boostKillsOtherAppsShowsStatsAndFinishPutsTheScreenBack() throws Exception {
        // The other app comes first: the shadow remembers only the last package killed, so any
        // spared process that was killed would stand there instead.
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        for (String name : new String[]{"com.example.game", app.getPackageName(), "android", "com.android.bluetooth",
                "android.process.acore", "system", "com.android.phone", "com.android.systemui", "com.android.launcher"}) {
            // Pids from 100 upward keep each process distinct.
            running.add(new ActivityManager.RunningAppProcessInfo(name, running.size() + 100, null));
        }
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(running);
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        // These are the names the fragment cycles through in its Checking label; the waiter below
        // records whether one of them ever showed.
        final List<String> processNames = Arrays.asList(activity.getResources().getStringArray(R.array.processes));
        final boolean[] processShown = {false};
        activity.findViewById(R.id.clean).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String checking = text(activity, R.id.current_process);
                // The label is only sampled between looper steps, so any sighting is kept by
                // OR-ing; substring(9) drops the 9-character prefix.
                processShown[0] |= checking.startsWith("Checking ") && processNames.contains(checking.substring(9));
                // The run has ended once the stats are visible and the RAM text is filled.
                return activity.findViewById(R.id.stats).getVisibility() == View.VISIBLE
                        && text(activity, R.id.ram).length() > 0;
            }
        });

        assertTrue(processShown[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.clean).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.current_process).getVisibility());
        // The first run estimates a full day's cache; no process ends and no memory frees here.
        assertTrue(text(activity, R.id.cache).matches("Cache freed: \\d+[.,]\\d MB"));
        assertEquals("Processes stopped: 0", text(activity, R.id.processes));
        assertEquals("RAM freed: 0 B", text(activity, R.id.ram));
        // The app asks the system to free the most it can.
        assertEquals(Long.MAX_VALUE, StorageShadow.asked);
        // The shadow keeps only the last package killed in the background, so this shows the other
        // app was killed and none of the spared names after it.
        assertEquals("com.example.game", shadowOf(activityManager).getBackgroundPackage());
        // The run stores a time under date_last in the CACHE preferences.
        assertTrue(app.getSharedPreferences("CACHE", Context.MODE_PRIVATE).getLong("date_last", 0) > 0);

        activity.findViewById(R.id.finish).performClick();
        // Finish hides the stats, brings back the clean button and puts the wave view back at no
        // offset.
        assertEquals(View.GONE, activity.findViewById(R.id.stats).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clean).getVisibility());
        assertEquals(0f, activity.findViewById(R.id.wave).getTranslationX(), 0f);
    }

    @Test
    public void leavingTheScreenDuringARunCrashesNothing() throws Exception {
        // The tasks wait here, so that the second, the cleaning, ends after the screen is closed.
        final List<Runnable> tasks = new ArrayList<>();
        // Tasks are only collected here, so none run unless the test runs them.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            public void execute(Runnable task) {
                tasks.add(task);
            }
        });
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        screen.get().findViewById(R.id.clean).performClick();
        // Runs the second task, the cleaning, by hand; its result is posted to the main looper and
        // is delivered only after the screen below is destroyed.
        tasks.get(1).run();
        screen.pause().stop().destroy();
        // The test passes if idling a second of looper time after destroy throws nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void formatMemSizeSwitchesUnitsAt1024() {
        // Sets the decimal separator to a point.
        Locale.setDefault(Locale.US);
        assertEquals("1023 B", BoosterFragment.formatMemSize(1023, 1));
        assertEquals("1.5 KB", BoosterFragment.formatMemSize(1536, 1));
        // One byte under 1 MB stays in KB even though it rounds to 1024.00, so the unit is chosen
        // before rounding.
        assertEquals("1024.00 KB", BoosterFragment.formatMemSize(1024 * 1024 - 1, 2));
        assertEquals("1.0 MB", BoosterFragment.formatMemSize(1024 * 1024, 1));
        // 5 * 512 MB is 2.5 GB; the digits after the point vary with the unit and the second
        // argument, as these cases show.
        assertEquals("2.50 GB", BoosterFragment.formatMemSize(5L * 512 * 1024 * 1024, 0));
    }
}
