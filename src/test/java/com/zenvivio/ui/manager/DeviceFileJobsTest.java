/*
 * Drives FileXplorerManager's device file jobs end to end against a DeviceStandIn serving a
 * temporary disk, and checks both the listener calls the Recorder captured and the disk
 * afterwards. Each test seeds the disk through startDevice, starts a job, then pumps the main
 * looper with await until the matching callback is recorded. The listing helpers clear rec.calls
 * before each request, so rec.last can only return the answer to that request. The tests cover
 * listings and their cache, folder mapping, unlinking, create, rename, delete, move and copy,
 * offline and unknown devices, authorization, and cleanAllTask.
 */
package com.zenvivio.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvivio.enumeration.FileExtensionType;
import com.zenvivio.model.FileInfo;
import com.zenvivio.model.XplorerInfo;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.Arrays;

public class DeviceFileJobsTest extends JobTestBase {

    /**
     * Seeds three shares, photos, docs and archive: a.txt and report.pdf contain a dot, so they
     * become files holding their own path, while trip and old become folders.
     */
    private void startDevice(String authorization) throws Exception {
        startDevice(authorization, "photos/a.txt", "photos/trip", "docs/report.pdf", "archive/old");
    }

    private XplorerInfo rootFolders() throws InterruptedException {
        // Clearing first keeps an earlier root answer from satisfying the await below.
        rec.calls.clear();
        fxm.StartGetRootFolders(DEV, true);
        await(() -> rec.last("OnRootFolderReady") != null);
        // Element 0 of a recorded call is the callback name, so the XplorerInfo is element 1.
        return (XplorerInfo) rec.last("OnRootFolderReady")[1];
    }

    private XplorerInfo listing(String path) throws InterruptedException {
        rec.calls.clear();
        // GenFileListLink builds the ls URL for the path on the device's tunnel port;
        // StartAndQueueTest shows its exact shape.
        fxm.StartGetFileListTask(fxm.GenFileListLink(DEV, path), true, DEV);
        await(() -> rec.last("OnFolderListReady") != null);
        return (XplorerInfo) rec.last("OnFolderListReady")[1];
    }

    /**
     * Unlike the two helpers above, this leaves rec.calls as it is, so a call of the same name
     * left from an earlier step satisfies it at once. A caller that waits twice for one name needs
     * a clear in between; the authorization test gets one from its rootFolders call.
     */
    private Object[] awaitCall(String name) throws InterruptedException {
        await(() -> rec.last(name) != null);
        return rec.last(name);
    }

    @Test
    public void rootFoldersAreTheSharesAndCached() throws Exception {
        startDevice(null);
        XplorerInfo root = rootFolders();
        assertEquals(200, root.httpResult);
        // The shares come back sorted by name although they were seeded as photos, docs, archive,
        // so index 1 is docs.
        assertEquals(Arrays.asList("archive", "docs", "photos"), names(root));
        assertEquals("/docs", root.contents.get(1).relpath);
        assertTrue(root.contents.get(1).is_dir);
        assertTrue(root.mACLMode);
        assertEquals(3, root.total);
        // The root listing is cached under the fixed key RootCacheID, and the cache holds the same
        // object the listener received.
        assertSame(root, fxm.getXplorerInfoFromCache(FileXplorerManager.RootCacheID));
    }

    @Test
    public void folderListingReadsEntriesAndCachesThem() throws Exception {
        startDevice(null);
        // Making a.txt read-only for everyone (r--r--r--) lets the test see writeable and
        // executable come back false while readable stays true; this needs a POSIX file system.
        Files.setPosixFilePermissions(new File(disk, "photos/a.txt").toPath(), PosixFilePermissions.fromString("r--r--r--"));
        XplorerInfo list = listing("/photos");

        assertEquals(200, list.httpResult);
        assertEquals(Arrays.asList("a.txt", "trip"), names(list));
        FileInfo a = list.contents.get(0), trip = list.contents.get(1);
        assertEquals("/photos/a.txt", a.relpath);
        // The size is the byte length of the seeded content, the text "photos/a.txt", so 12.
        assertEquals("photos/a.txt".length(), a.size);
        assertFalse(a.is_dir);
        // A .txt file maps to DOCUMENT, and a folder maps to FOLDER.
        assertEquals(FileExtensionType.DOCUMENT, a.extension);
        assertTrue(a.readable);
        assertFalse(a.writeable);
        assertFalse(a.executable);
        assertTrue(trip.is_dir);
        assertTrue(trip.writeable && trip.executable);
        assertEquals(FileExtensionType.FOLDER, trip.extension);
        assertEquals("name", list.order_by);
        // The endpoint link carries the local port that p2p.<sid> names, which is the
        // DeviceStandIn's port, and the listing is cached under that link.
        assertTrue(list.endpointLink.contains(":" + device.getPort() + "/"));
        assertSame(list, fxm.getXplorerInfoFromCache(list.endpointLink));

        // trip-1 extends the name of the existing trip, and its listing must still hold only its
        // own b.txt.
        Files.createDirectories(new File(disk, "photos/trip-1").toPath());
        Files.write(new File(disk, "photos/trip-1/b.txt").toPath(), new byte[1]);
        assertEquals(Arrays.asList("b.txt"), names(listing("/photos/trip-1")));
    }

    @Test
    public void browseAndMapAFolder() throws Exception {
        startDevice(null);
        rootFolders();
        XplorerInfo[] browsed = new XplorerInfo[1];
        // Browse results arrive through this folder-map listener and not through the FileListener,
        // so a one-slot array captures them for await.
        fxm.registerFolderMapListener(x -> browsed[0] = x);
        // The map URL asks for abspath=/archive and answers with archive's entries, so old comes
        // back with the absolute path /archive/old.
        fxm.StartGetMAPTask(DEV, "/1/map?abspath=/archive");
        await(() -> browsed[0] != null);
        assertEquals(Arrays.asList("old"), names(browsed[0]));
        assertEquals("/archive/old", browsed[0].contents.get(0).abspath);

        // Mapping /archive/old under the name old adds a fourth share, which the next root listing
        // places in sorted order.
        fxm.StartMAPFolder(DEV, browsed[0].contents.get(0).abspath, "old");
        Object[] done = awaitCall("OnFolderMapDone");
        assertEquals(true, done[1]);
        assertEquals("old", done[2]);
        assertEquals(Arrays.asList("archive", "docs", "old", "photos"), names(rootFolders()));
    }

    @Test
    public void unlinkReportsEachShare() throws Exception {
        startDevice(null);
        rootFolders();
        // docs exists and nothing does not. Each name gets its own OnUNLinkFolderDone in the order
        // given, so the test waits for a count of 2 rather than for a last call.
        fxm.StartUNLinkFolderTask(DEV, new ArrayList<String>(Arrays.asList("docs", "nothing")));
        await(() -> rec.count("OnUNLinkFolderDone") == 2);
        // The second-to-last recorded call is the answer for docs; this holds only while no other
        // callback lands between the two answers.
        assertEquals(Arrays.asList("OnUNLinkFolderDone", true, "docs"), Arrays.asList(rec.calls.get(rec.calls.size() - 2)));
        assertEquals(Arrays.asList("OnUNLinkFolderDone", false, "nothing"), Arrays.asList(rec.last("OnUNLinkFolderDone")));
        // Only docs leaves the shares; the name that failed changes nothing.
        assertEquals(Arrays.asList("archive", "photos"), names(rootFolders()));
    }

    @Test
    public void createAndRename() throws Exception {
        startDevice(null);
        rootFolders();
        fxm.StartCreateFolder(DEV, "/photos", "new");
        assertEquals(Arrays.asList("OnCreateFolderDone", true, "new"), Arrays.asList(awaitCall("OnCreateFolderDone")));
        assertTrue(new File(disk, "photos/new").isDirectory());

        // The final true comes back as the isLink argument of OnRenameDone. After the share docs
        // is renamed to papers, report.pdf lists under /papers.
        fxm.StartRename(DEV, "/docs", "papers", true);
        assertEquals(Arrays.asList("OnRenameDone", true, "/docs", "papers", true), Arrays.asList(awaitCall("OnRenameDone")));
        assertEquals(Arrays.asList("report.pdf"), names(listing("/papers")));
    }

    @Test
    public void deleteMoveAndCopyLeaveTheFailedItems() throws Exception {
        startDevice(null);
        rootFolders();
        // Each batch mixes an existing path with a missing one. The callback reports the list of
        // paths that failed, then a number that equals the count of paths sent in every case here
        // (2, 2, then 1).
        fxm.StartDeleteFile(DEV, new ArrayList<String>(Arrays.asList("/photos/a.txt", "/photos/gone.txt")));
        assertEquals(Arrays.asList("OnDeleteDone", Arrays.asList("/photos/gone.txt"), 2), Arrays.asList(awaitCall("OnDeleteDone")));
        assertFalse(new File(disk, "photos/a.txt").exists());

        // The extra argument is the destination folder, which OnMoveDone repeats as its last
        // argument.
        fxm.StartMoveFile(DEV, new ArrayList<String>(Arrays.asList("/docs/report.pdf", "/docs/gone")), "/photos");
        assertEquals(Arrays.asList("OnMoveDone", Arrays.asList("/docs/gone"), 2, "/photos"), Arrays.asList(awaitCall("OnMoveDone")));
        assertTrue(new File(disk, "photos/report.pdf").isFile());
        assertFalse(new File(disk, "docs/report.pdf").exists());

        // Copying the file back leaves it in both folders, with an empty failure list.
        fxm.StartCopyFile(DEV, new ArrayList<String>(Arrays.asList("/photos/report.pdf")), "/docs");
        assertEquals(Arrays.asList("OnCopyDone", Arrays.asList(), 1, "/docs"), Arrays.asList(awaitCall("OnCopyDone")));
        assertTrue(new File(disk, "docs/report.pdf").isFile());
        assertTrue(new File(disk, "photos/report.pdf").isFile());
    }

    @Test
    public void deviceNotOnlineEndsTheListingAtOnce() throws Exception {
        startDevice(null);
        // DEV keeps its host entry and its tunnel setting but is no longer online. The listing
        // still ends, with empty contents and httpResult 0, which is not an HTTP status.
        app.mHostOnlineList.remove(DEV);
        XplorerInfo list = listing("/photos");
        assertTrue(list.contents.isEmpty());
        assertEquals(0, list.httpResult);
    }

    @Test
    public void unknownDeviceSendsNoRequest() throws Exception {
        startDevice(null);
        rootFolders();
        // unknown has no entry in mHostInfoList, so every job fails: create and rename report
        // false, and delete lists every path as failed.
        fxm.StartCreateFolder("unknown", "/photos", "new");
        assertEquals(Arrays.asList("OnCreateFolderDone", false, "new"), Arrays.asList(awaitCall("OnCreateFolderDone")));
        fxm.StartRename("unknown", "/photos/a.txt", "b.txt", false);
        assertEquals(false, awaitCall("OnRenameDone")[1]);
        fxm.StartDeleteFile("unknown", new ArrayList<String>(Arrays.asList("/photos/a.txt")));
        assertEquals(Arrays.asList("/photos/a.txt"), awaitCall("OnDeleteDone")[1]);
        // The photos folder still holds a.txt and trip, so the failed delete left the disk
        // untouched.
        assertEquals(Arrays.asList("a.txt", "trip"), Arrays.asList(new File(disk, "photos").list()).stream().sorted().toList());
    }

    @Test
    public void deviceAuthorizationComesFromSetThecusAuth() throws Exception {
        // The DeviceStandIn started with "Basic secret" refuses with 401 until the manager is
        // given that authorization for the device.
        startDevice("Basic secret");
        assertEquals(401, rootFolders().httpResult);
        int[] code = new int[1];
        // Jobs that report only a boolean pass the HTTP status to this separate callback; the
        // one-slot array lets the lambda store it.
        fxm.setOnHttpResponseCode(c -> code[0] = c);
        fxm.StartCreateFolder(DEV, "/photos", "new");
        assertEquals(false, awaitCall("OnCreateFolderDone")[1]);
        assertEquals(401, code[0]);

        // Once the device's authorization matches the one the DeviceStandIn expects, both the
        // listing and the job succeed.
        fxm.setThecusAuth(DEV, "Basic secret");
        assertEquals(200, rootFolders().httpResult);
        fxm.StartCreateFolder(DEV, "/photos", "new");
        assertEquals(true, awaitCall("OnCreateFolderDone")[1]);
    }

    @Test
    public void cleanAllTaskStopsTasksAndDropsListeners() throws Exception {
        startDevice(null);
        rootFolders();
        rec.calls.clear();
        // A listing is started and cleanAllTask runs at once, so the listing's answer must never
        // reach rec.
        fxm.StartGetFileListTask(fxm.GenFileListLink(DEV, "/photos"), true, DEV);
        fxm.cleanAllTask();
        // A job started after cleanAllTask still runs, as the new folder shows, but no listener
        // hears of it.
        fxm.StartCreateFolder(DEV, "/photos", "late");
        await(() -> new File(disk, "photos/late").isDirectory());
        // Idling for half a second gives any late callback time to be posted before the calls are
        // counted.
        idleFor(500);
        // The only call recorded is a single OnTaskBusy that came before the listeners were
        // dropped; neither the listing nor the create is reported.
        assertEquals(1, rec.calls.size());
        assertEquals("OnTaskBusy", rec.calls.get(0)[0]);
        assertNull(rec.last("OnCreateFolderDone"));
    }
}
