/*
 * Robolectric tests build each secondary screen straight from an intent: the agreement and its
 * consent slots, the web page's error and retry path, Messagebox icons, result codes and
 * auto-close, the photo viewer's paging, gallery and delete, the splash timer with and without an
 * ad extra, and the loading and tip screens. Small helpers press back, build and set up a screen,
 * and open a Messagebox from a host screen through PrefsHelper.showDialog. Support.reset runs
 * before each test.
 */
package com.example.magnifying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.PrefsHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Before
    public void setUp() {
        Support.reset();
    }

    /**
     * Sends a full back press, down then up, and reports whether the screen began finishing; false
     * means the screen ignored back.
     */
    static boolean back(Activity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return a.isFinishing();
    }

    static <T extends Activity> ActivityController<T> run(Class<T> type, Intent intent) {
        // setClass aims any intent at the screen under test, so callers pass only extras; setup
        // drives the screen through create, start and resume.
        return Robolectric.buildActivity(type, intent.setClass(RuntimeEnvironment.getApplication(), type)).setup();
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return run(type, intent).get();
    }

    @Test
    public void agreeShowsTheTextAndLinkStoresConsentOnlyOnAgree() {
        Agree agree = start(Agree.class, new Intent());
        TextView text = agree.findViewById(R.id.textView1);
        assertTrue(text.getText().toString().contains("使用协议"));
        Agree.UrlSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), Agree.UrlSpan.class);
        // The agreement text holds a clickable UrlSpan whose click opens Web at the app URL plus
        // the agreement page.
        links[0].onClick(text);
        Intent web = shadowOf(agree).getNextStartedActivity();
        assertEquals(agree.getString(R.string.app_url) + "APP/agreement.html", web.getStringExtra("url"));
        // Back does not close the agreement, so it has to be answered.
        assertFalse(back(agree));

        // button2 declines: the result is canceled and neither slot 10 nor slot 4 is written.
        agree.findViewById(R.id.button2).performClick();
        assertTrue(agree.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(agree).getResultCode());
        assertEquals("", PrefsHelper.loadValue(10) + PrefsHelper.loadValue(4));

        agree = start(Agree.class, new Intent());
        // button1 agrees: the result is 4, slot 10 becomes "1" and slot 4 a millisecond timestamp
        // within a minute of now.
        agree.findViewById(R.id.button1).performClick();
        assertEquals(4, shadowOf(agree).getResultCode());
        assertEquals("1", PrefsHelper.loadValue(10));
        assertTrue(Math.abs(System.currentTimeMillis() - Long.parseLong(PrefsHelper.loadValue(4))) < 60000);
    }

    @Test
    public void webLoadsTheUrlAndRetriesAfterAnErrorAndClosesAlone() {
        ActivityController<Web> page = run(Web.class, new Intent().putExtra("url", "http://a.example/p").putExtra("headtitle", "标题"));
        Web web = page.get();
        assertEquals("标题", ((TextView) web.findViewById(R.id.navigationTitle)).getText().toString());
        assertEquals("http://a.example/p", shadowOf(web.webView).getLastLoadedUrl());

        // A load error swaps in the bundled 404 page and shows the retry button.
        shadowOf(web.webView).getWebViewClient().onReceivedError(web.webView, -2, "down", "http://a.example/q");
        assertEquals("file:///android_asset/404.html", shadowOf(web.webView).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.retryBtn.getVisibility());
        web.retryBtn.performClick();
        // Retry reloads the URL that failed, not the first one, and hides itself.
        assertEquals("http://a.example/q", shadowOf(web.webView).getLastLoadedUrl());
        assertEquals(View.GONE, web.retryBtn.getVisibility());
        page.destroy();
        // Destroying the page must not kill the process.
        assertFalse(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    /**
     * Opens a Messagebox from a fresh tip screen with a title, an HTML body, the given OK text,
     * icon type and code, and a fixed cancel text.
     */
    static Messagebox box(String ok, int icon, int code) {
        Activity host = Robolectric.buildActivity(TishiActivity.class).setup().get();
        PrefsHelper.showDialog(host, "标题", "<b>正文</b>", ok, "取消", icon, "v", code);
        return Support.next(host, Messagebox.class);
    }

    static int icon(Messagebox box) {
        ImageView icon = box.findViewById(R.id.icon);
        // The drawable resource shown, or 0 when the icon is hidden.
        return icon.getVisibility() == View.VISIBLE ? shadowOf(icon.getDrawable()).getCreatedFromResId() : 0;
    }

    @Test
    public void messageboxShowsTheMessageAndOkReturnsTheCode() {
        Messagebox box = box("确定", 0, 0);
        assertEquals("标题", ((TextView) box.findViewById(R.id.name)).getText().toString());
        // The body is rendered as HTML, so the bold tags leave the text.
        assertEquals("正文", ((TextView) box.findViewById(R.id.messagetxt)).getText().toString());
        // Icon types map as 0 unknown, 1 warning, 2 ok, and 3 no icon.
        assertEquals(R.drawable.unknown, icon(box));
        box.findViewById(R.id.okbtn).performClick();
        // A code of 0 comes back as 200, while 30 comes back unchanged.
        assertEquals(200, shadowOf(box).getResultCode());
        assertEquals("v", shadowOf(box).getResultIntent().getStringExtra("resultvalue"));

        box = box("确定", 1, 30);
        box.findViewById(R.id.okbtn).performClick();
        assertEquals(30, shadowOf(box).getResultCode());
        assertEquals(R.drawable.warning, icon(box));
        assertEquals(R.drawable.ok, icon(box("确定", 2, 1)));
        assertEquals(0, icon(box("确定", 3, 1)));
    }

    @Test
    public void informationBoxClosesOnTouchOrAfterTwentySeconds() {
        // An empty OK text gives an information box with no buttons.
        Messagebox box = box("", 1, 0);
        assertEquals(View.GONE, box.findViewById(R.id.buttonlayout).getVisibility());
        View root = box.findViewById(R.id.mainLayout);
        long now = SystemClock.uptimeMillis();
        // A touch in the middle of the root layout closes it.
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, root.getWidth() / 2, root.getHeight() / 2, 0));
        assertTrue(box.isFinishing());

        box = box("", 1, 0);
        // Untouched, it is still open at 19.9 seconds and closes at 20.
        ShadowLooper.idleMainLooper(19900, TimeUnit.MILLISECONDS);
        assertFalse(box.isFinishing());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(box.isFinishing());
    }

    @Test
    public void photoViewerPagesDeletesAndOpensTheGallery() throws Exception {
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Timestamp-style names give a known newest-to-oldest order.
        File oldest = new File(dir, "50.jpg"), older = new File(dir, "100.jpg"), newer = new File(dir, "200.jpg");
        for (File f : new File[] {oldest, older, newer}) {
            FileOutputStream out = new FileOutputStream(f);
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.close();
        }
        Bitimageform viewer = start(Bitimageform.class, new Intent()
                .putExtra("imageslist", "\r" + newer.getPath() + "\r" + older.getPath() + "\r" + oldest.getPath()).putExtra("brightness", 50));
        assertEquals("200.jpg", viewer.titleView.getText().toString());
        // Brightness 50 becomes a window brightness of 0.5.
        assertEquals(0.5f, viewer.getWindow().getAttributes().screenBrightness, 0.001f);
        assertEquals(3, viewer.pager.getAdapter().getCount());
        // Jumps to the last page without animation, then runs posted work.
        viewer.pager.setCurrentItem(2, false);
        ShadowLooper.idleMainLooper();
        assertEquals(0, viewer.imageViews[0].getTag(R.id.tag_first)); // the page left behind drops its image
        // The page now showing holds its image, marked by tag 1.
        assertEquals(1, viewer.imageViews[2].getTag(R.id.tag_first));

        // The photo button opens the system gallery for images.
        viewer.findViewById(R.id.photo).performClick();
        Intent gallery = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, gallery.getAction());
        assertEquals(MediaStore.Images.Media.CONTENT_TYPE, gallery.getType());

        // Delete removes the current page's file, here the oldest, and returns result 5.
        viewer.findViewById(R.id.delbtn).performClick();
        assertEquals(5, shadowOf(viewer).getResultCode());
        assertTrue(newer.exists() && older.exists());
        assertFalse(oldest.exists());
    }

    @Test
    public void logoClosesAfterThreeSecondsWithOrWithoutTheAdSdk() {
        // Runs once with no extra and once with an adname extra; the ad view exists only when no
        // adname is given.
        for (Intent intent : new Intent[] {new Intent(), new Intent().putExtra("adname", "2")}) {
            LogoActivity logo = start(LogoActivity.class, intent);
            // Back is ignored during the splash.
            assertFalse(back(logo));
            // Still open at 2 seconds, finished at 3.
            ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
            assertFalse(logo.isFinishing());
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
            assertTrue(logo.isFinishing());
            assertEquals(intent.hasExtra("adname"), logo.splashAD == null);
        }
    }

    @Test
    public void loadingShowsTheTitleAndTipClosesOnTapOrBack() {
        ActivityController<Loading> screen = run(Loading.class, new Intent().putExtra("title", "加载中"));
        Loading loading = screen.get();
        assertEquals("加载中", ((TextView) loading.findViewById(R.id.title)).getText().toString());
        // Back closes the loading screen.
        assertTrue(back(loading));
        screen.destroy();
        // java.util.Timer throws IllegalStateException when asked to schedule after cancel.
        assertThrows(IllegalStateException.class, () -> loading.timer.schedule(new TimerTask() {
            public void run() {}
        }, 1)); // its timer is cancelled

        TishiActivity tip = start(TishiActivity.class, new Intent());
        // A tap on the image closes the tip, and back does too.
        tip.findViewById(R.id.imageView1).performClick();
        assertTrue(tip.isFinishing());
        assertTrue(back(start(TishiActivity.class, new Intent())));
    }
}
