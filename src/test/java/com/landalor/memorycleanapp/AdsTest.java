/*
 * Robolectric tests of the ad screen and of the native-ad row that leads the top-apps list, run
 * against the stub server. Each test hands the ad library an ad or an error first, then opens
 * screens through openAdScreen, which retries until the screen's random pick matches. Shown ads
 * arrive as AdShownEvent posts collected in shown, and reports arrive in server.reports. Both fill
 * asynchronously, so checks wait with waitFor. listen writes this app alone into the packages file
 * so the install gate lets the screen show ads.
 */
package com.landalor.memorycleanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.InterstitialAd;
import com.landalor.memorycleanapp.events.AdShownEvent;
import com.landalor.memorycleanapp.ui.activities.AdvertisementActivity;
import com.landalor.memorycleanapp.ui.activities.MainActivity;
import com.landalor.memorycleanapp.ui.adapters.TopAppsAdapter;
import com.landalor.memorycleanapp.utils.IOUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class AdsTest extends AppTest {
    /**
     * Every opened screen, so closeScreens can pause and stop any the test left running.
     */
    private final List<ActivityController<AdvertisementActivity>> screens = new ArrayList<>();
    /**
     * Types of AdShownEvent seen since the last openAdScreen try, in posting order.
     */
    private final List<Integer> shown = new ArrayList<>();

    @Subscribe
    public void onAdShown(AdShownEvent event) {
        shown.add(event.type);
    }

    @Before
    public void listen() throws Exception {
        EventBus.getDefault().register(this);
        // With only this app listed, it is the earliest installed listed app, so the ad screen
        // does not close itself at once.
        IOUtils.writeFile(packagesFile(), app.getPackageName());
    }

    @After
    public void closeScreens() {
        EventBus.getDefault().unregister(this);
        for (ActivityController<AdvertisementActivity> screen : screens) {
            screen.pause().stop();
        }
    }

    private void handOverNativeAd() {
        handOverNativeAd(server.baseUrl() + "cleaner.png", server.baseUrl() + "cover.png");
    }

    private void handOverNativeAd(String iconUrl, String coverUrl) {
        // The six values are, in order, title, body, icon URL, cover URL, social context and
        // call-to-action text, as the asserts read them back; the null second argument means no
        // load error.
        NativeAd.handOver(new String[]{"Great Game", "Play it now", iconUrl, coverUrl, "2 friends play", "Install"}, null);
    }

    private AdvertisementActivity open() {
        ActivityController<AdvertisementActivity> screen = Robolectric.buildActivity(AdvertisementActivity.class).setup();
        screens.add(screen);
        return screen.get();
    }

    /**
     * Opens the ad screen until its random pick is the native ad or the interstitial, as asked.
     */
    private AdvertisementActivity openAdScreen(boolean nativeAd) {
        // The screen chooses between the native ad and the interstitial at random, so up to 40
        // tries make a miss very unlikely; each try starts with an empty shown list.
        for (int i = 0; i < 40; i++) {
            shown.clear();
            AdvertisementActivity screen = open();
            // The visibility of the native container is taken as the screen's pick.
            if ((screen.findViewById(R.id.facebook_ad_container).getVisibility() == View.VISIBLE) == nativeAd) {
                return screen;
            }
            // A rejected screen is removed and stopped, and the looper is idled, so its queued
            // work settles before the next try.
            screens.remove(screens.size() - 1).pause().stop();
            shadowOf(Looper.getMainLooper()).idle();
        }
        fail("the ad screen never picked " + (nativeAd ? "the native ad" : "the interstitial"));
        return null;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void adScreenShowsTheNativeAdAndReportsIt() throws Exception {
        handOverNativeAd();
        AdvertisementActivity screen = openAdScreen(true);
        // Two reports are expected: one ad_view and one ad.
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.reports.size() == 2;
            }
        });

        View container = screen.findViewById(R.id.facebook_ad_container);
        assertEquals("Great Game", text(container, R.id.text_title));
        assertEquals("Play it now", text(container, R.id.text_description));
        assertEquals("Install", text(container, R.id.text_install));
        assertEquals("2 friends play", text(container, R.id.txt_social_context));
        assertFalse(screen.isFinishing());
        assertEquals(2, (int) shown.get(0));
        // Reports are keyed by path because the two requests may reach the server in either order.
        Map<String, Map<String, String>> byPath = new HashMap<>();
        for (Map<String, String> report : server.reports) {
            byPath.put(report.get("path"), report);
        }
        assertEquals("2", byPath.get("ad_view").get("type"));
        assertEquals("2", byPath.get("ad").get("type"));
        assertEquals("Great Game", byPath.get("ad").get("title"));
        assertEquals("Play it now", byPath.get("ad").get("body"));
        assertEquals(server.baseUrl() + "cleaner.png", byPath.get("ad").get("icon_url"));
        assertEquals(server.baseUrl() + "cover.png", byPath.get("ad").get("cover_url"));

        // An ad without images is shown too, and reported with empty urls.
        handOverNativeAd(null, null);
        // The first screen is closed before a second one opens; it sits at index 0 because
        // openAdScreen keeps only the accepted screen in the list.
        screens.remove(0).pause().stop();
        screen = openAdScreen(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return server.reports.size() == 4;
            }
        });
        assertEquals("Great Game", text(screen.findViewById(R.id.facebook_ad_container), R.id.text_title));
        // The third and fourth reports can also arrive in either order, so this picks whichever
        // one is the ad report.
        Map<String, String> ad = server.reports.get(server.reports.get(2).get("path").equals("ad") ? 2 : 3);
        // Null image URLs are sent as empty strings.
        assertEquals("", ad.get("icon_url"));
        assertEquals("", ad.get("cover_url"));
    }

    @Test
    public void nativeAdLeadsTheTopAppsList() throws Exception {
        handOverNativeAd();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        final RecyclerView list = activity.findViewById(R.id.apps_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Three rows are expected: the native ad at position 0 above the stub server's two
                // apps. The view holder must also be laid out before its texts can be read.
                return list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(0) != null;
            }
        });

        assertEquals(TopAppsAdapter.TYPE_AD, list.getAdapter().getItemViewType(0));
        View row = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Great Game", text(row, R.id.header));
        assertEquals("Play it now", text(row, R.id.details));
        assertEquals("Install", text(row, R.id.btn_install));
        // A native ad shown in the list leaves a sticky AdShownEvent of type 2.
        assertEquals(2, EventBus.getDefault().getStickyEvent(AdShownEvent.class).type);

        // An ad without images leads the list too.
        handOverNativeAd(null, null);
        final RecyclerView next = Robolectric.setupActivity(MainActivity.class).findViewById(R.id.apps_list);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return next.getAdapter().getItemCount() == 3 && next.findViewHolderForAdapterPosition(0) != null;
            }
        });
        assertEquals("Great Game", text(next.findViewHolderForAdapterPosition(0).itemView, R.id.header));
    }

    @Test
    public void gateOpensOnlyForTheEarliestInstalledListedApp() throws Exception {
        String self = app.getPackageName();
        // This app's install time is set after the other listed app's, so the other app wins the
        // gate.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(self).firstInstallTime = 2000;
        PackageInfo other = new PackageInfo();
        other.packageName = "com.fxfcharge.android";
        other.firstInstallTime = 1000;
        shadowOf(app.getPackageManager()).installPackage(other);

        // First run: the built-in list is seeded; none of it but the other app is installed.
        packagesFile().delete();
        // With no packages file, the screen writes the built-in list and closes, since the
        // earlier-installed other app is on it.
        assertTrue(open().isFinishing());
        assertEquals("com.fxfcharge.android\ncom.fxfcharge.batterycharger\ncom.boostmema.android\ncom.fxfcharge.fxfclean",
                IOUtils.readFile(packagesFile()));

        // An app of the list installed earlier closes the screen.
        IOUtils.writeFile(packagesFile(), self + "\ncom.fxfcharge.android");
        assertTrue(open().isFinishing());

        // An empty list closes it too.
        IOUtils.writeFile(packagesFile(), "");
        assertTrue(open().isFinishing());

        // Listed apps that are not installed are skipped; this app, earliest of the rest, shows ads.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo("com.fxfcharge.android").firstInstallTime = 3000;
        IOUtils.writeFile(packagesFile(), "com.boostmema.android\n" + self + "\ncom.fxfcharge.android");
        handOverNativeAd();
        final AdvertisementActivity screen = openAdScreen(true);
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shown.isEmpty();
            }
        });
        assertEquals("Great Game", text(screen.getWindow().getDecorView(), R.id.text_title));
    }

    @Test
    public void adErrorsCloseTheScreenOrFallBackToTheInterstitial() throws Exception {
        // No network closes the screen without trying the interstitial.
        InterstitialAd.handOver(true);
        // A no-network error from the native ad closes the screen, even though an interstitial is
        // ready.
        NativeAd.handOver(null, "No network connection");
        AdvertisementActivity screen = openAdScreen(true);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(shown.isEmpty());

        // Any other error falls back to the interstitial, which is shown, then closed with the screen.
        NativeAd.handOver(null, "No fill");
        screen = openAdScreen(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Any other native error loads the interstitial instead, so shown gets type 1 and the
        // screen then finishes.
        assertEquals(1, (int) shown.get(0));
        assertTrue(screen.isFinishing());

        // An interstitial that fails to load closes the screen.
        InterstitialAd.handOver(false);
        // Asks for the interstitial pick directly; with no interstitial to load, the screen
        // finishes and nothing is shown.
        screen = openAdScreen(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertTrue(shown.isEmpty());
    }
}
