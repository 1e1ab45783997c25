/*
 * Runs the app's network features against a local AppServer. These are feedback from the Inquiry
 * screen, PostRequestTask's raw multipart upload, the version check Setting makes when it opens,
 * and the Update screen's download, permission and install steps. setUp serves a temporary folder
 * on a free port and points the JVM's HTTP proxy properties at it, so the app's absolute URLs
 * reach that server unchanged; tearDown stops it and clears the properties. Requests run on real
 * threads, so tests poll with await. Message boxes are activities started for result with a
 * "messagetxt" extra.
 */
package com.example.magnifying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import app.scan.AppInfo;
import app.scan.PostRequestTask;
import app.util.PrefsHelper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import server.AppServer;

@RunWith(RobolectricTestRunner.class)
public class WebServiceTest {
    /**
     * A fresh folder per test, deleted afterwards, so inquiries.txt and version.properties never
     * carry over to the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File folder;
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        Support.reset();
        folder = tmp.getRoot();
        // Port 0 lets the system pick a free port. The real port is read back from getAddress for
        // the proxy setting.
        server = AppServer.start(0, folder.getPath());
        // HttpURLConnection honours these properties, so each plain http request goes to the local
        // server, whatever host its URL names.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so that later tests in the same JVM connect directly.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * Polls up to 500 times, 20 ms apart (about 10 seconds), idling the main looper each round so
     * callbacks posted from worker threads are delivered. The final assert makes a timeout fail
     * the test instead of passing silently.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the message box that a opens. */
    static IntentForResult box(Activity a) throws InterruptedException {
        // Peeking leaves the intent queued while waiting. A started-for-result intent without
        // messagetxt does not count as a box.
        await(() -> shadowOf(a).peekNextStartedActivityForResult() != null
                && shadowOf(a).peekNextStartedActivityForResult().intent.hasExtra("messagetxt"));
        // Removing the box here means the next box call waits for a new one.
        return shadowOf(a).getNextStartedActivityForResult();
    }

    @Test
    public void feedbackFromSettingIsStoredAndItsAnswerClosesInquiry() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Row 6 of the settings list opens Inquiry.
        setting.listView.performItemClick(null, 6, 6);
        Inquiry inquiry = Support.next(setting, Inquiry.class);
        inquiry.inputText.setText("看不清");
        inquiry.submitButton.performClick();
        IntentForResult box = box(inquiry);
        assertEquals("提交成功，感谢您的反馈", box.intent.getStringExtra("messagetxt"));
        // The server appends one tab-separated line per inquiry: time, the Name field, then the
        // text.
        assertTrue(new String(Files.readAllBytes(new File(folder, "inquiries.txt").toPath()), "UTF-8").contains("\t放大镜\t看不清"));
        // Cancelling the success box is enough to finish Inquiry.
        shadowOf(inquiry).receiveResult(box.intent, Activity.RESULT_CANCELED, null);
        assertTrue(inquiry.isFinishing());
    }

    static String text(IntentForResult box) {
        return box.intent.getStringExtra("messagetxt");
    }

    @Test
    public void feedbackRefusesEmptyTextAndNoNetworkAndReportsAFailedPost() throws Exception {
        Inquiry inquiry = Robolectric.buildActivity(Inquiry.class).setup().get();
        // With empty input, the box shows the title prompt, no request task is created and the
        // button stays enabled.
        inquiry.submitButton.performClick();
        assertEquals(inquiry.getString(R.string.inquirytitle), text(box(inquiry)));
        assertTrue(inquiry.submitButton.isEnabled());
        assertEquals(null, inquiry.requestTask);

        inquiry.inputText.setText("x");
        // With the server stopped, the post fails, so submitfail is shown and the button is
        // enabled again.
        server.stop(0);
        inquiry.submitButton.performClick();
        assertEquals(inquiry.getString(R.string.submitfail), text(box(inquiry)));
        assertTrue(inquiry.submitButton.isEnabled());

        inquiry.requestTask = null;
        // With no active network, the click shows connectionErr and creates no task.
        shadowOf((ConnectivityManager) inquiry.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        inquiry.submitButton.performClick();
        assertEquals(inquiry.getString(R.string.connectionErr), text(box(inquiry)));
        assertTrue(inquiry.submitButton.isEnabled());
        assertEquals(null, inquiry.requestTask);
    }

    @Test
    public void aFileGoesAfterItsHeadersAndABareCookieIsKept() throws Exception {
        StringBuilder body = new StringBuilder();
        // A separate server that records the raw request body and answers with a bare cookie that
        // has no attributes.
        HttpServer own = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        own.createContext("/", exchange -> {
            body.append(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.getResponseHeaders().set("Set-Cookie", "sid=7");
            byte[] reply = "[[\"Y\",\"ok\"]]".getBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        own.start();
        // Only the port changes, so requests now reach this server. tearDown still clears the
        // property.
        System.setProperty("http.proxyPort", "" + own.getAddress().getPort());
        File photo = tmp.newFile("p.jpg");
        Files.write(photo.toPath(), "JPEG".getBytes());
        PostRequestTask task = new PostRequestTask("http://a.example/");
        // Sends the photo as a file part. The assertion below checks that its bytes follow the
        // part's headers and a blank line, and come just before the next boundary.
        task.params.put("1-file", photo.getPath());
        List<String[]> answers = new ArrayList<>();
        task.callback = new PostRequestTask.ResultCallback() {
            public void onSuccess(ArrayList<String[]> result, String message) {
                answers.addAll(result);
            }

            public void onFailure(String message) {
                answers.add(null);
            }
        };
        task.execute("up.php");
        // Waits for either callback. A failure adds null, so answers.get(0)[1] then throws instead
        // of hanging.
        await(() -> !answers.isEmpty());
        own.stop(0);
        assertEquals("ok", answers.get(0)[1]);
        // The Set-Cookie value is kept exactly as sent in the static sessionCookie.
        assertEquals("sid=7", PostRequestTask.sessionCookie);
        assertTrue(body.toString().contains("Content-Lenght: " + photo.getPath().length() + "\r\n\r\nJPEG\r\n--"));
    }

    void publish(String version) throws Exception {
        // Writes the file that the server's scanversion answer reads. v4, v5, v6 and v8 are "a" to
        // "d", and apk names the download path.
        Files.write(new File(folder, "version.properties").toPath(), ("version=" + version
                + "\nv4=a\nv5=b\nv6=c\nv8=d\napk=APK/m.apk\n").getBytes("UTF-8"));
    }

    Setting openSetting() throws Exception {
        Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
        // Advances 200 ms to run any delayed start of the check, then waits until AppInfo.checking
        // is false.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        await(() -> !AppInfo.checking);
        return setting;
    }

    static View row(Setting setting, int id) {
        // Row 0 holds the version text, the red point and the update button.
        return setting.adapter.getView(0, null, setting.listView).findViewById(id);
    }

    @Test
    public void openingSettingFindsTheNewVersionAndStoresSlots() throws Exception {
        publish("1.1");
        Setting setting = openSetting();
        // 1.1 is newer than reset's 1.0, so the row shows the title plus " V1.1", the red point
        // and the update button. v4, v5, v6 and v8 land in slots 5 to 8 and read back as "abcd".
        assertEquals(setting.getString(R.string.upload_titletxt) + " V1.1", ((TextView) row(setting, R.id.newversiontext)).getText().toString());
        assertEquals(View.VISIBLE, row(setting, R.id.redpoin).getVisibility());
        assertEquals(View.VISIBLE, row(setting, R.id.updatebtn).getVisibility());
        assertEquals("abcd", PrefsHelper.loadValue(5) + PrefsHelper.loadValue(6) + PrefsHelper.loadValue(7) + PrefsHelper.loadValue(8));
    }

    @Test
    public void noNewerVersionSaysSoAndAWrongHashStoresNothing() throws Exception {
        publish("1.0");
        Setting setting = openSetting();
        // With an equal version, the row shows noupload, hides the update button and sets no
        // download path.
        assertEquals(setting.getString(R.string.noupload), ((TextView) row(setting, R.id.newversiontext)).getText().toString());
        assertEquals(View.INVISIBLE, row(setting, R.id.updatebtn).getVisibility());
        assertEquals(null, AppInfo.downloadPath);
        // a hash the stand-in never sends
        setting.updateChecker.task.onPostExecute("[[\"Y\",\"1.0\",\"\",\"\",\"x\",\"y\",\"z\",\"0\",\"w\",\"\",\"\"]]");
        assertEquals("abcd", PrefsHelper.loadValue(5) + PrefsHelper.loadValue(6) + PrefsHelper.loadValue(7) + PrefsHelper.loadValue(8));
    }

    static void allow(boolean installs) {
        // Grants both storage permissions, sets whether the app may request installs, and marks
        // storage as mounted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(installs);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void updateFromRowZeroDownloadsTheApkAndStartsItsInstall() throws Exception {
        publish("1.1");
        new File(folder, "APK").mkdir();
        Files.write(new File(folder, "APK/m.apk").toPath(), "apk".getBytes());
        Magnifying main = Support.startMain();
        Setting setting = openSetting();
        // Clicking row 0 opens Update for result with request code 3.
        setting.listView.performItemClick(null, 0, 0);
        IntentForResult update = shadowOf(setting).getNextStartedActivityForResult();
        assertEquals(3, update.requestCode);
        allow(true);
        // Update is built with the intent Setting sent, and downloads the APK from the server's
        // folder.
        Robolectric.buildActivity(Update.class, update.intent).setup();
        // Waits until the latest started intent is a view intent, which is the install step.
        await(() -> Intent.ACTION_VIEW.equals(shadowOf(main).peekNextStartedActivity().getAction()));
        Intent install = shadowOf(main).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is saved as DownloadAPK/m.apk on external storage and offered through the app's
        // file provider as a content URI.
        assertEquals("content://com.example.magnifying.fileprovider/external/DownloadAPK/m.apk", install.getData().toString());
        assertEquals("apk", new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "DownloadAPK/m.apk").toPath())));
    }

    @Test
    public void updateAsksForStorageAndInstallPermissionsAndGivesUpOnCancel() throws Exception {
        // downloadPath is set directly, so Update starts without any version check.
        AppInfo.downloadPath = "APK/m.apk";
        Update update = Robolectric.buildActivity(Update.class).setup().get();
        ShadowActivity shadow = shadowOf(update);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        // Denying both storage permissions shows WRITE_EXTERNAL_STORAGE_no. Answering that box
        // with result code 1 opens the app's details settings.
        update.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        IntentForResult box = box(update);
        assertEquals(update.getString(R.string.WRITE_EXTERNAL_STORAGE_no), text(box));
        shadow.receiveResult(box.intent, 1, new Intent());
        IntentForResult details = shadow.getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.intent.getAction());

        allow(false);
        // Back from the settings with storage granted but installs refused, Update asks for the
        // unknown-sources setting. Cancelling that shows APP_INSTALL, and cancelling that box ends
        // with Update finishing.
        shadow.receiveResult(details.intent, Activity.RESULT_CANCELED, null);
        IntentForResult sources = shadow.getNextStartedActivityForResult();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", sources.intent.getAction());
        shadow.receiveResult(sources.intent, Activity.RESULT_CANCELED, null);
        box = box(update);
        assertEquals(update.getString(R.string.APP_INSTALL), text(box));
        shadow.receiveResult(box.intent, Activity.RESULT_CANCELED, null);
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(update.isFinishing());
    }

    @Test
    public void aMissingApkShowsUploadfailAndClearsTheUpdateFlag() throws Exception {
        // The server answers 404 for this path, so the download fails: a box with uploadfail
        // appears and AppInfo.updating is cleared.
        AppInfo.downloadPath = "APK/none.apk";
        allow(true);
        Magnifying main = Support.startMain();
        Robolectric.buildActivity(Update.class).setup();
        assertEquals(main.getString(R.string.uploadfail), text(box(main)));
        assertFalse(AppInfo.updating);
    }
}
