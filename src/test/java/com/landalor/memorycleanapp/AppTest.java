package com.landalor.memorycleanapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.facebook.ads.NativeAd;
import com.google.android.gms.ads.InterstitialAd;
import com.landalor.memorycleanapp.api.DroolRestService;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Runs each test against a fresh stub server, with ad stand-ins that fill nothing until the test
 * hands them an ad.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;
    protected Application app;

    @Before
    public void startDefaultServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        startServer(StubServer.DATA);
        NativeAd.handOver(null, "No fill");
        InterstitialAd.handOver(false);
        EventBus.getDefault().removeAllStickyEvents();
    }

    /**
     * Starts a stub server on the given data and points the app at it.
     */
    protected void startServer(File dataDir) throws Exception {
        server = new StubServer(0, dataDir);
        System.setProperty(DroolRestService.BASE_URL_PROPERTY, server.baseUrl());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected File packagesFile() {
        return new File(app.getFilesDir(), "packages.txt");
    }

    /**
     * Runs the main looper, in steps of 50 ms of its clock, until the condition holds; fails after
     * 20 s of real time.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
