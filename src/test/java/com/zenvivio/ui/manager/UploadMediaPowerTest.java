/*
 * Runs uploads, media info and power control against a DeviceStandIn, then checks the disk, the
 * upload rows and the device state. processNextQueue starts the uploads, which run one after
 * another. Each finished row is reported through OnUploadReady, and the helper upload(i) picks the
 * i-th of those reports. The app's WiFi lock is held while the queue runs and released once it
 * ends. Power jobs report through the refresh listener handed to HostManager.doRefreshHostList,
 * whose calls are counted in changes.
 */
package com.zenvivio.ui.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvivio.me.v4.zenvivio_config;
import com.zenvivio.model.DeviceItem;
import com.zenvivio.model.FileInfo;
import com.zenvivio.ui.AVItem;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

public class UploadMediaPowerTest extends JobTestBase {

    private File localFile(String name, int size) throws Exception {
        byte[] data = new byte[size];
        // Seeding Random with the size makes the content repeatable for a given size.
        new Random(size).nextBytes(data);
        File f = tmp.newFile(name);
        Files.write(f.toPath(), data);
        return f;
    }

    private FileInfo upload(int i) {
        int n = 0;
        for (Object[] call : rec.calls)
            if (call[0].equals("OnUploadReady") && n++ == i)
                return (FileInfo) call[1];
        return null;
    }

    @Test
    public void uploadsSendEachQueuedFileInTurn() throws Exception {
        startDevice(null, "photos");
        File one = localFile("one.bin", 300000), two = localFile("two.txt", 20);
        fxm.addUploadQueue(DEV, "/photos", one.getPath(), 0, 2);
        fxm.addUploadQueue(DEV, "/photos", two.getPath(), 0, 2);
        fxm.processNextQueue();
        // The lock is held as soon as the queue starts, before any upload finishes.
        assertTrue(app.mWifiLock.isHeld());

        // Both files arrive after a single processNextQueue, so finishing one upload starts the
        // next.
        await(() -> rec.count("OnUploadReady") == 2);
        assertEquals("one.bin", upload(0).name);
        assertEquals("two.txt", upload(1).name);
        assertEquals(FileXplorerManager.UPLOAD_STATE_DONE, upload(0).uploadStatus);
        assertEquals(FileXplorerManager.UPLOAD_STATE_DONE, upload(1).uploadStatus);
        assertEquals(100, upload(0).progress);
        assertArrayEquals(Files.readAllBytes(one.toPath()), Files.readAllBytes(new File(disk, "photos/one.bin").toPath()));
        assertArrayEquals(Files.readAllBytes(two.toPath()), Files.readAllBytes(new File(disk, "photos/two.txt").toPath()));
        // Finished rows leave the queue; the refused upload in the next test keeps its row.
        assertTrue(fxm.getUploadQueue(DEV, "/photos").isEmpty());
        assertFalse(app.mWifiLock.isHeld());
    }

    @Test
    public void refusedUploadKeepsItsRowAsFailed() throws Exception {
        // The device refuses with 401 because the manager was given no authorization for it.
        startDevice("Basic secret", "photos");
        fxm.addUploadQueue(DEV, "/photos", localFile("one.bin", 20).getPath(), 0, 1);
        fxm.processNextQueue();
        await(() -> rec.count("OnUploadReady") == 1);

        assertEquals(FileXplorerManager.UPLOAD_STATE_FAIL, upload(0).uploadStatus);
        // httpcode keeps the status of the refusal, and the stored row is failed as well.
        assertEquals(401, upload(0).httpcode);
        assertEquals(FileXplorerManager.UPLOAD_STATE_FAIL, fxm.getUploadFile(upload(0).id).uploadStatus);
        assertFalse(new File(disk, "photos/one.bin").exists());
    }

    @Test
    public void cancelledUploadsReportNothing() throws Exception {
        startDevice(null, "photos");
        fxm.addUploadQueue(DEV, "/photos", localFile("one.bin", 20).getPath(), 0, 2);
        fxm.addUploadQueue(DEV, "/photos", localFile("two.bin", 20).getPath(), 0, 2);
        // one.bin starts while two.bin waits; cancelling two.bin removes its row.
        fxm.processNextQueue();
        ArrayList<FileInfo> rows = fxm.getUploadQueue(DEV, "/photos");
        fxm.cancelUploadTask(rows.get(1));
        assertNull(fxm.getUploadFile(rows.get(1).id));

        fxm.processNextQueue();
        fxm.cleanUploadQueue();
        // The 4.5 seconds of idling give any late upload report time to arrive before the count is
        // checked.
        idleFor(4500);
        assertEquals(0, rec.count("OnUploadReady"));
        // The cancelled one.bin never reaches the disk, and the lock is released.
        assertFalse(new File(disk, "photos/one.bin").exists());
        assertFalse(app.mWifiLock.isHeld());

        // the row of an upload cancelled by cleanUploadQueue is marked failed on the next start
        assertEquals(FileXplorerManager.UPLOAD_STATE_FAIL, restartManager().getUploadFile(rows.get(0).id).uploadStatus);
    }

    @Test
    public void mediaInfoOfAFileAndOfAMissingOne() throws Exception {
        startDevice(null, "videos/clip.mp4");
        fxm.StartGetRootFolders(DEV, false);
        await(() -> rec.last("OnRootFolderReady") != null);
        Object[] got = new Object[3];
        // The callback receives the success flag, the AVItem, and the position passed in, 7, which
        // comes back unchanged.
        fxm.StartGetAVInfo(DEV, "/videos/clip.mp4", 7, (ok, item, pos) -> { got[0] = ok; got[1] = item; got[2] = pos; });
        await(() -> got[0] != null);
        AVItem item = (AVItem) got[1];
        assertEquals(true, got[0]);
        assertEquals(7, got[2]);
        // duration is a string, not a number.
        assertEquals("0.015", item.duration);
        assertTrue(item.id != null && !item.id.isEmpty());
        // The "original" entry of mHashList holds the URL that the device answered with.
        assertEquals("http://files.example:36480/videos/clip.mp4", item.mHashList.get("original"));

        got[0] = null;
        // For a missing file the callback still comes, with false and an AVItem that has a null id
        // and an empty mHashList, not a null item.
        fxm.StartGetAVInfo(DEV, "/videos/none.mp4", 8, (ok, none, pos) -> { got[0] = ok; got[1] = none; });
        await(() -> got[0] != null);
        assertEquals(false, got[0]);
        assertNull(((AVItem) got[1]).id);
        assertTrue(((AVItem) got[1]).mHashList.isEmpty());
    }

    private zenvivio_config.deviceState state() {
        // Returns the status of DEV in HostManager's list, or null when DEV is not listed.
        for (DeviceItem d : HostManager.getInstance().getHostList())
            if (d.deviceId.equals(DEV))
                return d.status;
        return null;
    }

    @Test
    public void powerControlSetsTheDeviceStateOrTakesItOffline() throws Exception {
        startDevice(null, "photos");
        int[] changes = new int[1];
        // Each refresh of the host list counts as one change, and the power jobs report through
        // this same listener.
        HostManager.getInstance().doRefreshHostList(0L, list -> changes[0]++);
        await(() -> changes[0] == 1);
        assertEquals(zenvivio_config.deviceState.Online, state());

        fxm.StartPowerControlTask(null, DEV, "sleep");
        await(() -> changes[0] == 2);
        // sleep reaches the device, and the host state becomes Sleeping.
        assertEquals("sleep", device.getPowerState());
        assertEquals(zenvivio_config.deviceState.Sleeping, state());

        // the device can no longer be reached
        System.clearProperty("p2p." + sid);
        // restart fails: DEV is taken off mHostOnlineList and marked Offline, and the device's
        // power state stays sleep.
        fxm.StartPowerControlTask(null, DEV, "restart");
        await(() -> changes[0] == 3);
        assertFalse(app.mHostOnlineList.contains(DEV));
        assertEquals(zenvivio_config.deviceState.Offline, state());
        assertEquals("sleep", device.getPowerState());
    }
}
