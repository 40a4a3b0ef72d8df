package com.elronix.softphonelib;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import com.google.firebase.FirebaseApp;
import contacts.PhoneContactsProvider;
import org.robolectric.Robolectric;

/**
 * The host's part before SoftPhoneApplication.onCreate. Robolectric picks this class up ("Test" +
 * the manifest's application class) for the tests and the start command. On a device the
 * manifest's content providers run first (FirebaseInitProvider, androidx.startup's WorkManager
 * initializer) and the phone's contacts provider answers com.android.contacts; Robolectric starts
 * none of them, so they are set up here, anew for every Application.
 */
public class TestSoftPhoneApplication extends SoftPhoneApplication {
    @Override
    public void onCreate() {
        // Android's runtime always has a default handler for uncaught exceptions; Crashlytics hands
        // on to it (without one it ends the process)
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        // what androidx.work:work-testing's WorkManagerTestInitHelper does (synchronous, in-memory DB)
        Configuration cfg = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        WorkManagerImpl.setDelegate(
                new WorkManagerImpl(this, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
        Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
        super.onCreate();
    }
}
