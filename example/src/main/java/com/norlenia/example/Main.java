/*
 * Runs the example app without a device: main starts the server and sets the system properties,
 * then runs this class through JUnit so RobolectricTestRunner can create MainActivity in run().
 * The exit code is 0 only when that run passed; failures are printed with their traces.
 */
package com.norlenia.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.norlenia.ads.mediation.admob.AdMobMadAdapter;
import com.norlenia.stubs.AdServerStub;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the NORLENIA ad server stand-in, which fills the space id "demo", and runs MainActivity
 * under Robolectric with the AdMob space id and the MoPub space id of the command line.
 */
@RunWith(RobolectricTestRunner.class)
public class Main {
    public static void main(String[] args) throws Exception {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        AdServerStub server = new AdServerStub("demo");
        System.setProperty("norlenia.url", server.getUrl());
        System.setProperty("admob.customEvent.label", "norlenia");
        System.setProperty("admob.customEvent.class", AdMobMadAdapter.class.getName());
        // The first and second arguments, each defaulting to "demo", become the AdMob and MoPub
        // space ids handed to the activity as intent extras.
        System.setProperty("example.admob", args.length > 0 ? args[0] : "demo");
        System.setProperty("example.mopub", args.length > 1 ? args[1] : "demo");
        Result result = new JUnitCore().run(Main.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws InterruptedException {
        Intent intent = new Intent().putExtra("admob", System.getProperty("example.admob"))
                .putExtra("mopub", System.getProperty("example.mopub"));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // MainActivity counts each final answer from AdMob or MoPub in mAnswers; the loop runs the
        // main looper until both arrive, giving up after 1000 tries of 10 ms without failing.
        for (int i = 0; i < 1000 && activity.mAnswers < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }
}
