/*
 * Rebuilds process-wide state each time Robolectric creates this Application, then hands over to
 * SoftPhoneApplication.onCreate. onCreate first puts every non-final static field of the app's two
 * packages back to the value recorded on the first run. It then installs an uncaught-exception
 * handler, a fresh default FirebaseApp, a WorkManager whose executors run on the calling thread,
 * and the contacts provider, in that order, before super.onCreate runs.
 */
package com.elronix.softphonelib;

import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;
import com.google.firebase.FirebaseApp;
import contacts.PhoneContactsProvider;
import dialog.SoftphoneDialog;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;

/**
 * The host's part before SoftPhoneApplication.onCreate. Robolectric picks this class up ("Test" +
 * the manifest's application class) for the tests and the start command. On a device the
 * manifest's content providers run first (FirebaseInitProvider, androidx.startup's WorkManager
 * initializer) and the phone's contacts provider answers com.android.contacts; Robolectric starts
 * none of them, so they are set up here, anew for every Application. Each Application is a new
 * process on a device, so the static fields of the app's own classes get their first values back.
 */
public class TestSoftPhoneApplication extends SoftPhoneApplication {
    /**
     * Each recorded static field, mapped to the value it held when the first Application was
     * created. It is null until then and, being static itself, outlives every Application, so only
     * the first newProcess call records and later calls restore.
     */
    private static Map<Field, Object> firstValues;

    @Override
    public void onCreate() {
        // Runs first, so that on every Application after the first the app's statics are back at
        // their recorded values before Firebase, WorkManager or SoftPhoneApplication.onCreate
        // touch them.
        newProcess();
        // Android's runtime always has a default handler for uncaught exceptions; Crashlytics hands
        // on to it (without one it ends the process)
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> e.printStackTrace());
        // FirebaseApp.initializeApp throws when a default app already exists, so the one the
        // previous Application made is cleared first.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(this);
        // what androidx.work:work-testing's WorkManagerTestInitHelper does (synchronous, in-memory DB)
        Configuration cfg = new Configuration.Builder()
                .setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // After setDelegate, WorkManager.getInstance returns this instance; the Runnable::run
        // executors run jobs on the thread that hands them over instead of on a pool.
        WorkManagerImpl.setDelegate(
                new WorkManagerImpl(this, cfg, new WorkManagerTaskExecutor(cfg.getTaskExecutor()), true));
        // Registered before super.onCreate, so a contacts query the app makes while starting finds
        // a provider for the authority.
        Robolectric.setupContentProvider(PhoneContactsProvider.class, "com.android.contacts");
        super.onCreate();
    }

    private static void newProcess() {
        try {
            // A later Application: the recorded values are written back into the static fields and
            // the scan is skipped.
            if (firstValues != null) {
                for (Map.Entry<Field, Object> e : firstValues.entrySet()) e.getKey().set(null, e.getValue());
                return;
            }
            firstValues = new HashMap<>();
            ClassLoader loader = TestSoftPhoneApplication.class.getClassLoader();
            // Only the packages of these two classes are scanned; static fields elsewhere keep
            // whatever the last run left.
            for (Class<?> anchor : new Class<?>[] {SoftPhoneApplication.class, SoftphoneDialog.class}) {
                String pkg = anchor.getPackage().getName();
                // The package directory comes from the URL of the anchor's .class file, so the
                // classes must sit in a directory on the class path. A class inside a jar gives a
                // non-hierarchical URI, File's constructor throws, and the failure ends in the
                // RuntimeException below.
                File dir = new File(loader.getResource(anchor.getName().replace('.', '/') + ".class").toURI()).getParentFile();
                for (String f : dir.list()) {
                    if (!f.endsWith(".class")) continue;
                    // Loading with initialisation runs each class's static initialiser now, so the
                    // recorded values are the ones right after it. Nested classes' files, such as
                    // Outer$Inner.class, load under the same name and are scanned too.
                    Class<?> c = Class.forName(pkg + "." + f.replace(".class", ""), true, loader);
                    for (Field field : c.getDeclaredFields()) {
                        int m = field.getModifiers();
                        // a thread the last run started can't be ended from here: it stays with the new run
                        if (!Modifier.isStatic(m) || Modifier.isFinal(m) || field.getType() == Thread.class) continue;
                        field.setAccessible(true);
                        firstValues.put(field, field.get(null));
                    }
                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
