/*
 * Robolectric tests of each server call against the stub server. They cover the package list the
 * service writes to disk, the promo and top-apps list that MainActivity loads, and the install
 * days it sends. They also cover the ad_view report and how failures and empty answers are
 * handled. Calls run asynchronously, so tests wait with waitFor and read server.queries and
 * server.reports for what was sent. Several tests clear the recorded activity starts first,
 * because MainActivity's own start of the ad screen would otherwise be read back.
 */
package com.landalor.memorycleanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.landalor.memorycleanapp.events.AdShownEvent;
import com.landalor.memorycleanapp.services.UpdatePackagesService;
import com.landalor.memorycleanapp.ui.activities.AdvertisementActivity;
import com.landalor.memorycleanapp.ui.activities.MainActivity;
import com.landalor.memorycleanapp.utils.IOUtils;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

public class ServerCallsTest extends AppTest {

    /**
     * Robolectric only records the service start made in onCreate. This builds the IntentService
     * from that intent and runs handleIntent on this thread, so the packages file is written
     * before it returns.
     */
    private MainActivity runStartedService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        Intent started = shadowOf(app).getNextStartedService();
        Robolectric.buildIntentService(UpdatePackagesService.class, started).create().handleIntent();
        return activity;
    }

    @Test
    public void packageListIsWrittenOneNameALine() throws Exception {
        runStartedService();

        // One package per line in the server's order, with no trailing line break.
        assertEquals("com.landalor.memorycleanapp\ncom.fxfcharge.android\ncom.fxfcharge.batterycharger\n"
                + "com.boostmema.android\ncom.fxfcharge.fxfclean", IOUtils.readFile(packagesFile()));
    }

    @Test
    public void promoShowsTheAppOfTheDayAndOpensItsLink() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final TextView header = activity.findViewById(R.id.header);
        // The promo loads asynchronously; its title shows once the server's answer is handled.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "Super Cleaner".equals(header.getText().toString());
            }
        });

        assertEquals("Frees storage in one tap", ((TextView) activity.findViewById(R.id.details)).getText().toString());
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.promote).performClick();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // The promote click opens the app's link with ACTION_VIEW.
        assertEquals("http://localhost/apps/super-cleaner", opened.getDataString());
    }

    @Test
    public void topAppsListShowsTheAppsAndOpensALinkOrToasts() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final RecyclerView list = activity.findViewById(R.id.apps_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Two apps come from the stub data and there is no ad row, since the native ad
                // defaults to an error.
                return list.getAdapter().getItemCount() == 2 && list.findViewHolderForAdapterPosition(1) != null;
            }
        });

        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progress).getVisibility());
        View row = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Battery Saver", ((TextView) row.findViewById(R.id.header)).getText().toString());
        assertEquals("Makes the battery last longer", ((TextView) row.findViewById(R.id.details)).getText().toString());

        shadowOf(app).clearNextStartedActivities();
        // Nothing resolves the link yet, so the click shows a toast and starts nothing.
        row.performClick();
        assertEquals("No Intent available to handle action", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://localhost/apps/battery-saver"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        // Once a browser resolves the intent, the same click starts it with the app's link.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, browser);
        row.performClick();
        assertEquals(view.getData(), shadowOf(app).getNextStartedActivity().getData());
    }

    @Test
    public void installDaysAreSentInLatinDigitsInAnyLocale() throws Exception {
        // The default locale is Arabic; the asserted days still use Latin digits.
        Locale.setDefault(new Locale("ar"));
        Robolectric.setupActivity(MainActivity.class);
        final List<String> days = new ArrayList<>();
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                days.clear();
                // Reads a copy, since the server thread can add queries while this runs.
                for (Map<String, String> query : new ArrayList<>(server.queries)) {
                    if (query.containsKey("install_date")) {
                        days.add(query.get("install_date"));
                    }
                }
                // One install_date query each for the promo and the top apps.
                return days.size() == 2;
            }
        });

        // The promo and the top apps; Robolectric's install time is 0, a day before in US/Pacific.
        assertEquals(Arrays.asList("1969-12-31", "1969-12-31"), days);
    }

    @Test
    public void adViewIsReportedWithDeviceTypePackageAndDates() throws Exception {
        Locale.setDefault(new Locale("ar"));
        // The report's device_id comes from ANDROID_ID.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        // Only this app is listed, so the gate lets the ad screen stay open and report.
        IOUtils.writeFile(packagesFile(), app.getPackageName());
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.lastUpdateTime = 1529150400000L; // 2018-06-16 12:00 UTC
        ActivityController<AdvertisementActivity> screen = Robolectric.buildActivity(AdvertisementActivity.class).setup();

        // Installs before 2017-01-04 report the plain package name, later ones add "_2".
        for (final long installTime : new long[]{1465992000000L, 1529064000000L}) {
            info.firstInstallTime = installTime;
            // Each sticky event makes the open screen send one ad_view report; ADMOB is reported
            // as type 1.
            EventBus.getDefault().postSticky(new AdShownEvent(AdvertisementActivity.ADMOB));
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // Waits for one report after the first event and two after the second.
                    return server.reports.size() == (installTime == 1465992000000L ? 1 : 2);
                }
            });
        }
        screen.pause().stop();

        Map<String, String> before = server.reports.get(0);
        assertEquals("ad_view", before.get("path"));
        assertEquals("device-1", before.get("device_id"));
        assertEquals("1", before.get("type"));
        assertEquals(app.getPackageName(), before.get("package_name"));
        assertEquals("2016-06-15", before.get("install_date"));
        assertEquals("2018-06-16", before.get("update_date"));
        // The later install time adds the _2 suffix to the package name.
        assertEquals(app.getPackageName() + "_2", server.reports.get(1).get("package_name"));
        assertEquals("2018-06-15", server.reports.get(1).get("install_date"));
    }

    @Test
    public void failedCallsAndEmptyBodiesLeaveThingsAsTheyWere() throws Exception {
        // No server: the old package list stays.
        IOUtils.writeFile(packagesFile(), "com.example.old");
        // With the server stopped, the service call fails and the old list is left unchanged; the
        // progress bar is still hidden once the calls fail.
        server.stop();
        final View progress = runStartedService().findViewById(R.id.progress);
        assertEquals("com.example.old", IOUtils.readFile(packagesFile()));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return progress.getVisibility() == View.INVISIBLE;
            }
        });

        // A server with no package list (error status) and no apps (bodies that fail isValid()).
        File empty = Files.createTempDirectory("empty-data").toFile();
        // An empty apps.tsv gives the new server no apps; startServer replaces server, so the
        // @After stops this one.
        new File(empty, "apps.tsv").createNewFile();
        startServer(empty);
        runStartedService();
        assertEquals("com.example.old", IOUtils.readFile(packagesFile()));

        final MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return activity.findViewById(R.id.progress).getVisibility() == View.INVISIBLE;
            }
        });
        RecyclerView list = activity.findViewById(R.id.apps_list);
        // Empty bodies leave the list empty, the promo title blank and the promote click with no
        // link to open.
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals("", ((TextView) activity.findViewById(R.id.header)).getText().toString());
        shadowOf(app).clearNextStartedActivities();
        activity.findViewById(R.id.promote).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
