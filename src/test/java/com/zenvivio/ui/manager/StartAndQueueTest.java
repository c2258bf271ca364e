/*
 * Checks FileXplorerManager behaviour that needs no device server: upload rows across a restart of
 * the manager, the bookkeeping of the upload queue, the list cache, and the URLs built from a
 * tunnel port. knownDevice gives DEV a host entry but does not mark it online or set its p2p
 * property, so no device can be reached. The rows that a restarted manager reads back show that
 * the queue is kept outside the manager object.
 */
package com.zenvivio.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.zenvivio.enumeration.FileExtensionType;
import com.zenvivio.liborbwebiot.ZenvivioP2PManager;
import com.zenvivio.me.v4.Application;
import com.zenvivio.model.FileInfo;
import com.zenvivio.model.HostInfo;
import com.zenvivio.model.XplorerInfo;

import org.junit.Test;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;

public class StartAndQueueTest extends JobTestBase {

    private void knownDevice(String sid) {
        HostInfo host = new HostInfo();
        host.sid = sid;
        host.token = TOKEN;
        app.mHostInfoList.put(DEV, host);
    }

    @Test
    public void startMarksUploadsLeftProcessingAsFailed() throws Exception {
        // Robolectric creates the Application, and Application.getInstance must return that same
        // object.
        assertSame(app, Application.getInstance());
        knownDevice("sid-start");
        File a = tmp.newFile("a.txt"), b = tmp.newFile("b.txt");
        fxm.addUploadQueue(DEV, "/share", a.getPath(), 0, 2);
        fxm.addUploadQueue(DEV, "/share", b.getPath(), 0, 2);
        // a.txt, added first, is the first row; it is marked processing at 40 percent, as if the
        // app had stopped in the middle of the upload.
        FileInfo running = fxm.getUploadQueue(DEV, "/share").get(0);
        running.uploadStatus = FileXplorerManager.UPLOAD_STATE_PROCESSING;
        running.progress = 40;
        fxm.updateUploadQueue(running);

        FileXplorerManager restarted = restartManager();

        ArrayList<FileInfo> rows = restarted.getUploadQueue(DEV, "/share");
        // After the restart, the row left processing is failed with progress reset to 0. The
        // waiting b.txt is listed first, because getUploadQueue puts rows that have not started
        // ahead of the others, as the next test also shows.
        assertEquals(FileXplorerManager.UPLOAD_STATE_NONE, rows.get(0).uploadStatus);
        assertEquals("b.txt", rows.get(0).name);
        assertEquals(FileXplorerManager.UPLOAD_STATE_FAIL, rows.get(1).uploadStatus);
        assertEquals(0, rows.get(1).progress);
    }

    @Test
    public void uploadQueueBookkeeping() throws Exception {
        knownDevice("sid-queue");
        // The upper-case .JPG still maps to IMAGE, and ext keeps the case it was given.
        File photo = tmp.newFile("photo.JPG"), notes = tmp.newFile("notes.txt");
        fxm.addUploadQueue(DEV, "/share", photo.getPath(), 0, 2);
        fxm.addUploadQueue(DEV, "/share", notes.getPath(), 0, 2);
        // The same file is queued for another destination; rows are per device and destination, so
        // /share still sees two.
        fxm.addUploadQueue(DEV, "/other", notes.getPath(), 0, 1);

        ArrayList<FileInfo> queue = fxm.getUploadQueue(DEV, "/share");
        assertEquals(2, queue.size());
        FileInfo first = queue.get(0);
        assertEquals("photo.JPG", first.name);
        // relpath is the destination plus "/" plus the name, and upload_url keeps the local source
        // path.
        assertEquals("/share/photo.JPG", first.relpath);
        assertEquals("JPG", first.ext);
        assertEquals(FileExtensionType.IMAGE, first.extension);
        assertEquals(DEV, first.mDeviceID);
        assertEquals("sid-queue", first.sid);
        assertEquals(photo.getPath(), first.upload_url);
        assertEquals(FileXplorerManager.UPLOAD_STATE_NONE, first.uploadStatus);

        first.uploadStatus = FileXplorerManager.UPLOAD_STATE_PROCESSING;
        fxm.updateUploadQueue(first);
        // Marking photo.JPG as processing moves notes.txt to the front.
        assertEquals("notes.txt", fxm.getUploadQueue(DEV, "/share").get(0).name);
        assertEquals(FileXplorerManager.UPLOAD_STATE_PROCESSING, fxm.getUploadFile(first.id).uploadStatus);
        // getOnGoingProcess counts all three rows of DEV across destinations and states, while the
        // state variant counts by state alone.
        assertEquals(3, fxm.getOnGoingProcess(DEV));
        assertEquals(1, fxm.getOnGoingProcessWithState(FileXplorerManager.UPLOAD_STATE_PROCESSING));

        // one upload at a time: nothing starts while a row is processing
        fxm.processNextQueue();
        // The two rows in state NONE, notes.txt on /share and the row on /other, stay waiting.
        assertEquals(2, fxm.getOnGoingProcessWithState(FileXplorerManager.UPLOAD_STATE_NONE));

        // Cancelling removes the row itself, so its id no longer resolves.
        fxm.cancelUploadTask(first);
        assertNull(fxm.getUploadFile(first.id));
        // Returns the number of rows removed: only notes.txt, since photo.JPG is already gone;
        // /other keeps its row.
        assertEquals(1, fxm.deleteUploadInfoFromDst(DEV, "/share"));
        assertEquals(1, fxm.getUploadQueue(DEV, "/other").size());
    }

    @Test
    public void listCacheEmptiesReplacedAndCleanedEntries() {
        XplorerInfo first = new XplorerInfo(), second = new XplorerInfo(), third = new XplorerInfo();
        for (XplorerInfo x : new XplorerInfo[]{first, second, third})
            x.contents.add(new FileInfo());

        // Replacing a cached entry empties the contents of the old one, so an XplorerInfo should
        // not be used after another is saved under its key.
        fxm.saveXplorerInfo2Cache("k", first);
        assertSame(first, fxm.getXplorerInfoFromCache("k"));
        fxm.saveXplorerInfo2Cache("k", second);
        assertSame(second, fxm.getXplorerInfoFromCache("k"));
        assertTrue(first.contents.isEmpty());
        // Saving null removes the key and likewise empties what was stored there.
        fxm.saveXplorerInfo2Cache("k", null);
        assertNull(fxm.getXplorerInfoFromCache("k"));
        assertTrue(second.contents.isEmpty());

        fxm.saveXplorerInfo2Cache("j", third);
        // cleanListCache drops every key and empties each entry.
        fxm.cleanListCache();
        assertNull(fxm.getXplorerInfoFromCache("j"));
        assertTrue(third.contents.isEmpty());
    }

    @Test
    public void linkBuildersAndTunnelPort() throws Exception {
        knownDevice("sid-links");
        // Both an unknown device and a known device whose tunnel is not open give -1.
        assertEquals(-1, fxm.getFileExplorerPort("unknown"));
        assertEquals(-1, fxm.getFileExplorerPort(DEV));
        System.setProperty("p2p.sid-links", "40000");
        // With the property set, this maps every port in remotePortList to 40000; the listener is
        // null, so nothing reports back.
        ZenvivioP2PManager.getInstance().CreateP2PManagerFromID(app, "sid-links", 9, "relay.example",
                app.remotePortList, null, null);
        assertEquals(40000, fxm.getFileExplorerPort(DEV));

        // The path is form-encoded, with / as %2F and the space as +, and the default list limit
        // is 100.
        assertEquals("http://fs-local.zenvivio.me:40000/1/ls?src=%2FMy+Docs&limit=100",
                fxm.GenFileListLink(DEV, "/My Docs"));
        // Folder mode asks for 500 entries ordered by size.
        assertEquals("http://fs-local.zenvivio.me:40000/1/ls?src=%2Fa&limit=500&order_by=size",
                fxm.GenFileListLinkFolderMode(DEV, "/a"));
        FileInfo node = new FileInfo();
        node.download_url = "/1/download?src=%2Fa.txt";
        // The node's download_url is prefixed with the host and the given port.
        assertEquals("http://fs-local.zenvivio.me:40000/1/download?src=%2Fa.txt",
                FileXplorerManager.getDirectPlayLink(node, 40000));

        // setUriPort2 replaces the port, even the out-of-range 99999, and appends order_by from
        // the app's sort type, which is name by default.
        assertEquals("http://fs-local.zenvivio.me:40001/1/ls?src=%2Fa&limit=100&order_by=name",
                fxm.setUriPort2(new URI("http://fs-local.zenvivio.me:99999/1/ls?src=%2Fa&limit=100"), 40001));
        app.mSortType = 2;
        // mSortType 2 selects mtime.
        assertTrue(fxm.setUriPort2(new URI("http://h.example:1/1/ls?src=%2Fa"), 2).endsWith("&order_by=mtime"));
    }
}
