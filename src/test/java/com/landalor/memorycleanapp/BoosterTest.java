package com.landalor.memorycleanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.landalor.memorycleanapp.ui.activities.MainActivity;
import com.landalor.memorycleanapp.ui.fragments.BoosterFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

public class BoosterTest extends AppTest {

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void boostKillsOtherAppsShowsStatsAndFinishPutsTheScreenBack() throws Exception {
        // The other app comes first: the shadow remembers only the last package killed, so any
        // spared process that was killed would stand there instead.
        List<ActivityManager.RunningAppProcessInfo> running = new ArrayList<>();
        for (String name : new String[]{"com.example.game", app.getPackageName(), "android", "com.android.bluetooth",
                "android.process.acore", "system", "com.android.phone", "com.android.systemui", "com.android.launcher"}) {
            running.add(new ActivityManager.RunningAppProcessInfo(name, running.size() + 100, null));
        }
        ActivityManager activityManager = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(activityManager).setProcesses(running);
        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        final List<String> processNames = Arrays.asList(activity.getResources().getStringArray(R.array.processes));
        final boolean[] processShown = {false};
        activity.findViewById(R.id.clean).performClick();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                String checking = text(activity, R.id.current_process);
                processShown[0] |= checking.startsWith("Checking ") && processNames.contains(checking.substring(9));
                return activity.findViewById(R.id.stats).getVisibility() == View.VISIBLE
                        && text(activity, R.id.ram).length() > 0;
            }
        });

        assertTrue(processShown[0]);
        assertEquals(View.GONE, activity.findViewById(R.id.clean).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.current_process).getVisibility());
        assertTrue(text(activity, R.id.cache).matches("Cache freed: \\d+ MB"));
        assertTrue(text(activity, R.id.processes).matches("Processes stopped: \\d+"));
        assertTrue(text(activity, R.id.ram).matches("RAM freed: \\d+ MB"));
        assertEquals("com.example.game", shadowOf(activityManager).getBackgroundPackage());
        assertTrue(app.getSharedPreferences("CACHE", Context.MODE_PRIVATE).getLong("date_last", 0) > 0);

        activity.findViewById(R.id.finish).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.stats).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.clean).getVisibility());
        assertEquals(0f, activity.findViewById(R.id.wave).getTranslationX(), 0f);
    }

    @Test
    public void formatMemSizeSwitchesUnitsAt1024() {
        Locale.setDefault(Locale.US);
        assertEquals("1023 B", BoosterFragment.formatMemSize(1023, 1));
        assertEquals("1.5 KB", BoosterFragment.formatMemSize(1536, 1));
        assertEquals("1024.00 KB", BoosterFragment.formatMemSize(1024 * 1024 - 1, 2));
        assertEquals("1.0 MB", BoosterFragment.formatMemSize(1024 * 1024, 1));
        assertEquals("2.50 GB", BoosterFragment.formatMemSize(5L * 512 * 1024 * 1024, 0));
    }
}
