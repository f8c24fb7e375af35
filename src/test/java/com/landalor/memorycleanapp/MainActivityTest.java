/*
 * Checks that opening MainActivity shows both the booster and the top-apps fragments and starts
 * UpdatePackagesService and AdvertisementActivity.
 */
package com.landalor.memorycleanapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentManager;

import com.landalor.memorycleanapp.services.UpdatePackagesService;
import com.landalor.memorycleanapp.ui.activities.AdvertisementActivity;
import com.landalor.memorycleanapp.ui.activities.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

    @Test
    public void startShowsBothScreensAndStartsServiceAndAdScreen() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        FragmentManager fragments = activity.getSupportFragmentManager();
        // isVisible needs each fragment added and its view attached.
        assertTrue(fragments.findFragmentById(R.id.booster_fragment).isVisible());
        assertTrue(fragments.findFragmentById(R.id.top_apps_fragment).isVisible());
        // Robolectric records started services and activities instead of running them; these
        // getters read that record.
        assertEquals(UpdatePackagesService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(AdvertisementActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }
}
