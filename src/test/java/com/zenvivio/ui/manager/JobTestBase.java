/*
 * Shared setup for the FileXplorerManager job tests. Under Robolectric, each test gets the
 * Application and a newly created manager with a Recorder registered as its FileListener. On
 * request, a test also gets a DeviceStandIn that serves a temporary folder. startDevice registers
 * that device under DEV as known and online, and it points the tunnel for the device's sid at the
 * server's port. await and idleFor pump the main looper so that callbacks posted to the main
 * thread reach the Recorder, which the tests then query by callback name.
 */
package com.zenvivio.ui.manager;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenvivio.me.v4.Application;
import com.zenvivio.model.FileInfo;
import com.zenvivio.model.HostInfo;
import com.zenvivio.model.XplorerInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.DeviceStandIn;

/**
 * Starts each test as the app starts: the host creates the manifest's Application, and the jobs
 * go through FileXplorerManager.getInstance(). A device, when a test needs one, is the device
 * stand-in serving a temporary folder, known to Application, online, and reached through the P2P
 * stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
    /**
     * The one device ID that every test registers; its host gets TOKEN, the same token the
     * DeviceStandIn is started with.
     */
    protected static final String DEV = "dev42";
    protected static final String TOKEN = "device-token";
    /**
     * A static counter, so it survives across tests: each startDevice in the JVM gets a new sid,
     * and a p2p.<sid> property left by an earlier test is never reused.
     */
    private static int sids;

    /**
     * JUnit gives each test a new temporary root and deletes it afterwards, so disk starts empty
     * in every test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected Application app;
    protected FileXplorerManager fxm;
    protected DeviceStandIn device;
    protected File disk;
    protected String sid;
    protected final Recorder rec = new Recorder();

    @Before
    public void startApp() throws Exception {
        app = (Application) RuntimeEnvironment.getApplication();
        // The manager is reset before rec is registered, so it holds this test's Recorder and none
        // of an earlier test's state.
        fxm = restartManager();
        fxm.registerListener(rec);
    }

    /**
     * The manager as the next start of the app creates it (its singleton outlives a test).
     */
    protected static FileXplorerManager restartManager() throws Exception {
        // Clears the private static field instance by reflection so that getInstance builds a new
        // manager; if that field is renamed, every test fails with NoSuchFieldException.
        Field instance = FileXplorerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        return FileXplorerManager.getInstance();
    }

    @After
    public void stopDevice() {
        // device stays null in tests that never start one.
        if (device != null)
            device.stop();
    }

    /**
     * Starts the device with a disk holding the given folders (each a share) and files
     * ("share/name.txt" paths, holding their own path).
     */
    protected void startDevice(String authorization, String... paths) throws Exception {
        // newFolder fails if disk already exists, so startDevice can run only once per test.
        disk = tmp.newFolder("disk");
        for (String p : paths) {
            File f = new File(disk, p);
            // The parent is created first, so "share/name.txt" works even when the share itself is
            // not listed.
            f.getParentFile().mkdirs();
            // A dot marks a file, which holds its own path as content, so "photos/a.txt" is 12
            // bytes; a path without a dot becomes a folder.
            if (p.contains("."))
                java.nio.file.Files.write(f.toPath(), p.getBytes());
            else
                f.mkdirs();
        }
        device = new DeviceStandIn(disk, TOKEN, authorization);
        // The pre-increment gives sid-1 to the first device of the run.
        sid = "sid-" + (++sids);
        HostInfo host = new HostInfo();
        host.sid = sid;
        host.token = TOKEN;
        app.mHostInfoList.put(DEV, host);
        // Tests remove DEV from mHostOnlineList to check the offline path.
        app.mHostOnlineList.add(DEV);
        // The tunnel manager reads p2p.<sid> as the local port for the device; clearing the
        // property makes the device unreachable.
        System.setProperty("p2p." + sid, String.valueOf(device.getPort()));
    }

    /**
     * Runs the main looper until done holds, as the app's main thread would.
     */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        // The test fails after 60 seconds instead of hanging when a callback never comes.
        long deadline = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline)
                fail("timed out");
            // Robolectric's main looper runs posted work only when idled, so without this the
            // manager's main-thread callbacks would never run; the sleep lets background threads
            // advance between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * The same pumping runs for a fixed time with no condition, which lets a test show that
     * something did not happen.
     */
    protected static void idleFor(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /**
     * Names are kept in the order the listing returned them, so comparisons check the order too.
     */
    protected static List<String> names(XplorerInfo info) {
        List<String> names = new ArrayList<String>();
        for (FileInfo f : info.contents)
            names.add(f.name);
        return names;
    }

    /**
     * Records every FileListener call as its name followed by its arguments.
     */
    protected static class Recorder implements FileXplorerManager.FileListener {
        /**
         * Each element holds the callback name at index 0 and its arguments after it, in arrival
         * order.
         */
        public final List<Object[]> calls = new ArrayList<Object[]>();

        private void add(Object... call) {
            calls.add(call);
        }

        /**
         * The arguments of the last call of that name, or null.
         */
        public Object[] last(String name) {
            // Scans from the end so that the newest matching call wins.
            for (int i = calls.size() - 1; i >= 0; i--)
                if (calls.get(i)[0].equals(name))
                    return calls.get(i);
            return null;
        }

        public int count(String name) {
            int n = 0;
            for (Object[] c : calls)
                if (c[0].equals(name))
                    n++;
            return n;
        }

        public void OnTaskBusy(boolean isBusy) { add("OnTaskBusy", isBusy); }
        public void OnRetryXMPP(String trackerID) { add("OnRetryXMPP", trackerID); }
        public void OnRootFolderReady(XplorerInfo x) { add("OnRootFolderReady", x); }
        public void OnCreateFolderDone(boolean ok, String message) { add("OnCreateFolderDone", ok, message); }
        /**
         * Copies sel, so the recorded list keeps what was reported even if the passed list changes
         * later.
         */
        public void OnDeleteDone(ArrayList<String> sel, int result) { add("OnDeleteDone", new ArrayList<String>(sel), result); }
        public void OnUNLinkFolderDone(Boolean ok, String message) { add("OnUNLinkFolderDone", ok, message); }
        public void OnRenameDone(boolean ret, String oldname, String newname, boolean isLink) { add("OnRenameDone", ret, oldname, newname, isLink); }
        public void OnMoveDone(ArrayList<String> sel, int result, String message) { add("OnMoveDone", new ArrayList<String>(sel), result, message); }
        public void OnCopyDone(ArrayList<String> sel, int result, String message) { add("OnCopyDone", new ArrayList<String>(sel), result, message); }
        public void OnFolderListReady(XplorerInfo x) { add("OnFolderListReady", x); }
        public void OnUploadTaskCreated(FileInfo fInfo) { add("OnUploadTaskCreated", fInfo); }
        public void OnUploadReady(FileInfo fInfo) { add("OnUploadReady", fInfo); }
        public void OnFolderMapDone(boolean ok, String message) { add("OnFolderMapDone", ok, message); }
    }
}
