/*
 * Exercises the asynchronous cloud tasks started on fxm against a CloudStandIn that accepts one
 * login token for one user. Each callback copies its arguments into the shared got array through
 * result. awaitResult waits until got[0] is set, returns a copy and clears the array, so each step
 * starts one task and awaits it before the next. The tests cover member info, products, purchase,
 * promote codes, maintenance, a rejected token and a full share-link cycle.
 */
package com.zenvivio.ui.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvivio.model.ProductInfo;
import com.zenvivio.model.ShareLinkInfo;
import com.zenvivio.model.ShareURLReq;
import com.zenvivio.model.UserInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import standin.CloudStandIn;

public class CloudJobsTest extends JobTestBase {
    private static final String LOGIN = "Token login-token";
    private CloudStandIn cloud;
    /**
     * Five slots are enough for the widest callback used here, the promote-code callback with four
     * arguments.
     */
    private final Object[] got = new Object[5];

    @Before
    public void startCloud() throws Exception {
        cloud = new CloudStandIn(LOGIN, "ann");
        // Uses the same token the cloud accepts, so tasks succeed unless a test replaces it.
        fxm.setAuthorization(LOGIN, new UserInfo());
    }

    @After
    public void stopCloud() {
        // Stopping after each test gives the next test fresh cloud state.
        cloud.stop();
    }

    private Object[] result(Object... values) {
        // Only the first values.length slots are written. The rest keep the null left by the last
        // awaitResult.
        System.arraycopy(values, 0, got, 0, values.length);
        return got;
    }

    private Object[] awaitResult() throws InterruptedException {
        // Completion is detected by got[0], so every callback here passes a non-null Boolean or
        // Integer first.
        await(() -> got[0] != null);
        Object[] r = got.clone();
        // Clearing before the next task starts is what lets that task's result be detected.
        // Otherwise await would return at once.
        Arrays.fill(got, null);
        return r;
    }

    private MemberInfo memberInfo() throws InterruptedException {
        fxm.StartGetMemberInfo((ok, info) -> result(ok, info));
        Object[] r = awaitResult();
        // Fails the calling test if the fetch is not successful.
        assertEquals(true, r[0]);
        return (MemberInfo) r[1];
    }

    @Test
    public void memberInfoIsReadAndUpdated() throws Exception {
        MemberInfo info = memberInfo();
        assertEquals("ann", info.username);
        // A new account reads back an empty first name, notifications off and no linked sign-in
        // provider.
        assertEquals("", info.first_name);
        assertTrue(info.has_password);
        assertEquals(false, info.enable_notification_mails);
        assertNull(info.google_oauth2);

        // The update is sent as a form-encoded body. Reading member info again shows the new names
        // and the notification flag.
        fxm.StartSetMemberInfo(ok -> result(ok), "first_name=Ann&last_name=Lee&enable_notification_mails=true");
        assertEquals(true, awaitResult()[0]);
        info = memberInfo();
        assertEquals("Ann", info.first_name);
        assertEquals("Lee", info.last_name);
        assertTrue(info.enable_notification_mails);
    }

    @Test
    public void productsComeFromTheCatalog() throws Exception {
        fxm.StartGetProduct((ok, list) -> result(ok, list));
        Object[] r = awaitResult();
        assertEquals(true, r[0]);
        @SuppressWarnings("unchecked")
        ArrayList<ProductInfo> products = (ArrayList<ProductInfo>) r[1];
        // The catalog has two groups, Premium first with two options. Its first option is 30 days
        // with store id premium_monthly, and the first option of the second group is an upgrade.
        assertEquals(2, products.size());
        assertEquals("Premium", products.get(0).label);
        assertEquals(2, products.get(0).subProducts.size());
        assertEquals(30, products.get(0).subProducts.get(0).duration_days);
        assertEquals("premium_monthly", products.get(0).subProducts.get(0).google_iab);
        assertTrue(products.get(1).subProducts.get(0).is_upgrade);
    }

    @Test
    public void purchaseIsUnpaid() throws Exception {
        fxm.StartSetProduct((ok, err) -> result(ok, err), "c2ln+/=", "{\"orderId\": \"1\"}");
        // The purchase fails with the string "402" as its error. subList(0, 2) compares only the
        // filled slots, since the rest are null.
        assertEquals(Arrays.asList(false, "402"), Arrays.asList(awaitResult()).subList(0, 2));
    }

    @Test
    public void promoteCodeIsRefusedUnlessRegistered() throws Exception {
        fxm.StartSetPromoteCode((ok, code, sku, display) -> result(ok, code, sku, display), "NOPE");
        // An unknown code fails with 404 and returns no store id or display text.
        assertEquals(Arrays.asList(false, 404, null, null), Arrays.asList(awaitResult()).subList(0, 4));

        cloud.registerPromoteCode("SPRING", "premium_monthly", "Premium, one month");
        fxm.StartSetPromoteCode((ok, code, sku, display) -> result(ok, code, sku, display), "SPRING");
        // A registered code succeeds and returns its store id and display text, while the code
        // slot still reads 404.
        assertEquals(Arrays.asList(true, 404, "premium_monthly", "Premium, one month"), Arrays.asList(awaitResult()).subList(0, 4));
    }

    @Test
    public void maintenancePageAnswers404Or200() throws Exception {
        fxm.CheckMaintenance(code -> result(code));
        // CheckMaintenance passes the page's HTTP status: 404 while no notice is set, and 200 once
        // setMaintenanceNotice has set one.
        assertEquals(404, awaitResult()[0]);
        cloud.setMaintenanceNotice("down for an upgrade");
        fxm.CheckMaintenance(code -> result(code));
        assertEquals(200, awaitResult()[0]);
    }

    @Test
    public void wrongLoginTokenFailsTheCloudTasks() throws Exception {
        // With a token the cloud does not accept, both tasks fail. The product list comes back
        // empty rather than null.
        fxm.setAuthorization("Token wrong", new UserInfo());
        fxm.StartGetMemberInfo((ok, info) -> result(ok, info));
        assertEquals(false, awaitResult()[0]);
        fxm.StartGetProduct((ok, list) -> result(ok, list));
        Object[] r = awaitResult();
        assertEquals(false, r[0]);
        assertTrue(((List<?>) r[1]).isEmpty());
    }

    private ShareURLReq request(String path, boolean isDir) {
        ShareURLReq req = new ShareURLReq();
        req.DeviceId = DEV;
        req.path = path;
        // file_name is the last path segment, so "/photos" gives "photos" and "/photos/a.txt"
        // gives "a.txt". Folders report size 0 and type "folder".
        req.resource = "android-" + DEV;
        req.jid = "ann@zenvivio.me";
        req.is_dir = isDir;
        req.is_security = true;
        req.file_name = path.substring(path.lastIndexOf('/') + 1);
        req.file_type = isDir ? "folder" : "text/plain";
        req.file_size = isDir ? 0 : 12;
        return req;
    }

    private String createLink(ShareURLReq req) throws InterruptedException {
        fxm.StartCreateShareLink(req, (ok, hash, url) -> result(ok, hash, url));
        Object[] r = awaitResult();
        assertEquals(true, r[0]);
        // The returned URL must equal the link built from the returned hash on host
        // api.zenvivio.me, which matches ShareURLReq.getShareLink.
        assertEquals("https://api.zenvivio.me/s/" + r[1], r[2]);
        return (String) r[1];
    }

    @Test
    public void shareLinks() throws Exception {
        // The security and delete checks below read the sharing record of the device started here
        // through getFileSharing.
        startDevice(null, "photos/a.txt");
        ShareURLReq file = request("/photos/a.txt", false);
        // The returned hash is stored in the request, so the later security, mail and list calls
        // refer to this file's link.
        file.hashkey = createLink(file);
        String folderHash = createLink(request("/photos", true));

        file.expired_date = "2027-01-01";
        file.password = "pw";
        fxm.StartSetShareLinkSecurity(file, (ok, code) -> result(ok, code));
        assertEquals(Arrays.asList(true, 200), Arrays.asList(awaitResult()).subList(0, 2));
        // Setting and then updating security both reach the device's record for this hash, seen in
        // its expiry date and password.
        assertEquals("2027-01-01", device.getFileSharing(file.hashkey).get("expired_date"));
        file.expired_date = "2027-02-01";
        file.password = "pw2";
        fxm.StartUpdateShareLinkSecurity(file, (ok, code) -> result(ok, code));
        assertEquals(Arrays.asList(true, 200), Arrays.asList(awaitResult()).subList(0, 2));
        assertEquals("pw2", device.getFileSharing(file.hashkey).get("password"));

        file.SendEmails = "bob@example.com";
        file.SendMessage = "for you";
        file.SendFile = "a.txt";
        fxm.StartSendEmail(file, ok -> result(ok));
        assertEquals(true, awaitResult()[0]);
        Map<String, String> mail = cloud.getMails().get(0);
        assertEquals("bob@example.com", mail.get("receivers"));
        assertEquals("for you", mail.get("content"));
        assertEquals("https://api.zenvivio.me/s/" + file.hashkey, mail.get("link"));
        // An empty receiver list makes the send fail, and no second mail is recorded.
        file.SendEmails = "";
        fxm.StartSendEmail(file, ok -> result(ok));
        assertEquals(false, awaitResult()[0]);
        assertEquals(1, cloud.getMails().size());

        fxm.StartGetShareLinks(file, (ok, list) -> result(ok, list));
        Object[] r = awaitResult();
        assertEquals(true, r[0]);
        @SuppressWarnings("unchecked")
        List<ShareLinkInfo> links = (List<ShareLinkInfo>) r[1];
        // Links come back in creation order: the file's link first, then the folder's, which has
        // no expiry date.
        assertEquals(2, links.size());
        ShareLinkInfo fileLink = links.get(0), folderLink = links.get(1);
        assertEquals(file.hashkey, fileLink.hash_key);
        assertEquals("a.txt", fileLink.file_name);
        assertEquals("text/plain", fileLink.file_type);
        assertEquals(12, fileLink.file_size);
        assertEquals("2027-02-01", fileLink.expiry_date);
        assertEquals(folderHash, folderLink.hash_key);
        assertEquals("photos", folderLink.file_name);
        assertTrue(folderLink.is_dir);
        assertNull(folderLink.expiry_date);

        // Each delete answers true and 200. Afterwards the device has no record for the file's
        // hash and the list is empty.
        for (ShareLinkInfo link : links) {
            fxm.StartShareLinkDel(link, (ok, code) -> result(ok, code));
            assertEquals(Arrays.asList(true, 200), Arrays.asList(awaitResult()).subList(0, 2));
        }
        assertNull(device.getFileSharing(file.hashkey));
        fxm.StartGetShareLinks(file, (ok, list) -> result(ok, list));
        assertEquals(Arrays.asList(true, new ArrayList<ShareLinkInfo>()), Arrays.asList(awaitResult()).subList(0, 2));
        // Deleting a link that is already gone answers false and 404.
        fxm.StartShareLinkDel(fileLink, (ok, code) -> result(ok, code));
        assertEquals(Arrays.asList(false, 404), Arrays.asList(awaitResult()).subList(0, 2));
    }
}
