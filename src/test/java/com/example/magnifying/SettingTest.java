/*
 * Robolectric tests for the settings list screen (Setting). They cover the row labels it builds
 * from stored preference slots, the choice screens its rows open and what those write back, the
 * links its rows start, and the cache row, which counts and deletes cache files in background
 * tasks. AsyncTasks go to a paused executor, and nothing runs until runTasks drains it, so each
 * test decides when background work and its main-thread results happen.
 */
package com.example.magnifying;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import app.scan.AppInfo;
import app.util.PrefsHelper;
import view.ViewfinderView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {
    /**
     * Holds every AsyncTask until runAll. setUp installs it, runTasks drains it and tearDown shuts
     * it down.
     */
    PausedExecutorService tasks = new PausedExecutorService();

    @Before
    public void setUp() {
        // The reset must come first, so that statics left by an earlier test (database, frame
        // shape, update flags) cannot change the labels this test reads.
        Support.reset();
        // This is set after reset, because reset clears it to false.
        AppInfo.checking = true; // the update check reports and returns
        // From here on, every AsyncTask queues on tasks instead of running. The cache scan
        // therefore happens only inside runTasks.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    @After
    public void tearDown() {
        // Drops tasks that no test drained, so none of them runs after this test ends.
        tasks.shutdownNow();
    }

    Setting setting() {
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // list and its adapter exist before any assertion.
        return Robolectric.buildActivity(Setting.class).setup().get();
    }

    void runTasks() {
        // Order matters here. runAll does the background work first, then idling the main looper
        // delivers what that work posted back, and that is when the row text changes.
        tasks.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Row p's title (id R.id.textView) or subtitle (R.id.textView1) as the list shows it. */
    static String text(Setting s, int p, int id) {
        // Builds a fresh view from the adapter instead of reading the ListView's children, so the
        // text follows the adapter's current data even if the list has not redrawn.
        return ((TextView) s.adapter.getView(p, null, s.listView).findViewById(id)).getText().toString();
    }

    /** Clicks row p, returns what it started, built with that intent. */
    static <T extends Activity> T open(Setting s, int p, Class<T> type) {
        // With a null view, the click goes straight to the list's item listener, with position and
        // id both equal to p.
        s.listView.performItemClick(null, p, p);
        return Support.next(s, type);
    }

    @Test
    public void settingsRowsAgreementAndBrowserOnlyWhenOneResolves() {
        // Slot 1 holds the shape and slot 11 the backup choice. The "2" and "3" stored here come
        // back as the shape and backup labels checked below.
        PrefsHelper.saveValue("2", 1);
        PrefsHelper.saveValue("3", 11);
        Magnifying main = Support.startMain();
        // Setting is reached through the main screen's button, so it gets the intent the app
        // really sends.
        main.findViewById(R.id.settingButton).performClick();
        Setting s = Support.next(main, Setting.class);
        // Clears whatever was started while the screens opened, so the calls below see only what
        // the row clicks start.
        shadowOf(s).clearNextStartedActivities();
        assertEquals("放大屏幕设置", text(s, 2, R.id.textView));
        assertEquals("方形", text(s, 2, R.id.textView1));
        assertEquals("备份到存储卡", text(s, 3, R.id.textView1));

        // Row 5 opens the in-app Web screen and passes the page in the "url" extra.
        s.listView.performItemClick(null, 5, 5);
        Intent web = shadowOf(s).getNextStartedActivity();
        assertEquals(Web.class.getName(), web.getComponent().getClassName());
        assertEquals("http://vendor-site.example/APP/apphtml.php?action=showhtml&vid=2260&fontsize=14", web.getStringExtra("url"));

        s.listView.performItemClick(null, 8, 8);
        // Row 8 starts nothing while no activity resolves its browser intent.
        assertNull(shadowOf(s).getNextStartedActivity());
        Intent view = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("http://vendor-site.example/index.php?tag=magnifying"))
                .addCategory(Intent.CATEGORY_BROWSABLE).addCategory(Intent.CATEGORY_DEFAULT);
        // After a handler is registered for this intent, the same click starts it.
        shadowOf(s.getPackageManager()).addResolveInfoForIntent(view, new ResolveInfo());
        s.listView.performItemClick(null, 8, 8);
        assertEquals(view.getData(), shadowOf(s).getNextStartedActivity().getData());
    }

    @Test
    public void shapeChoiceSetsSlotOverlayAndSettingRow() {
        Setting s = setting();
        Menushow m = open(s, 2, Menushow.class);
        // Slot 1 is empty and frameShape is reset to 3, so the third choice starts checked.
        assertTrue(m.rb3.isChecked());
        // One click stores "1" in slot 1, sets the static ViewfinderView.frameShape and finishes
        // Menushow.
        m.rb1.performClick();
        assertEquals("1", PrefsHelper.loadValue(1));
        assertEquals(1, ViewfinderView.frameShape);
        assertTrue(m.isFinishing());
        // Robolectric does not return results on its own. receiveResult hands Menushow's result to
        // Setting, and after that the row shows the label for shape 1.
        shadowOf(s).receiveResult(m.getIntent(), shadowOf(m).getResultCode(), shadowOf(m).getResultIntent());
        assertEquals("全屏", text(s, 2, R.id.textView1));
    }

    @Test
    public void backupChoiceSetsSlotAndSettingRow() {
        PrefsHelper.saveValue("3", 11);
        Setting s = setting();
        Backupset b = open(s, 3, Backupset.class);
        // The stored "3" checks the third button. Clicking the fourth one stores "4" in slot 11.
        assertTrue(b.button3.isChecked());
        b.button4.performClick();
        assertEquals("4", PrefsHelper.loadValue(11));
        shadowOf(s).receiveResult(b.getIntent(), shadowOf(b).getResultCode(), shadowOf(b).getResultIntent());
        assertEquals("相册和存储卡都备份", text(s, 3, R.id.textView1));
    }

    @Test
    public void unsetSlotsGiveDefaultLabelsAndFirstBackup() {
        // With slots 1 and 11 empty, both rows show their default labels and Backupset checks its
        // first button.
        Setting s = setting();
        assertEquals("圆形", text(s, 2, R.id.textView1));
        assertEquals("不备份", text(s, 3, R.id.textView1));
        assertTrue(open(s, 3, Backupset.class).button1.isChecked());
    }

    @Test
    public void delayChoiceStoresPositionAndReturnsSeconds() {
        // Slot 9 holds the spinner position, so "3" selects index 3.
        PrefsHelper.saveValue("3", 9);
        Delayphoto d = Robolectric.buildActivity(Delayphoto.class).setup().get();
        Spinner spinner = d.findViewById(R.id.delaytext);
        assertEquals(3, spinner.getSelectedItemPosition());
        spinner.setSelection(4);
        // Confirming index 4 stores "4" but returns result code 6 with "10" in resultvalue. The
        // reply carries the value at that position, not the position itself.
        d.findViewById(R.id.button3).performClick();
        assertEquals("4", PrefsHelper.loadValue(9));
        assertEquals(6, shadowOf(d).getResultCode());
        assertEquals("10", shadowOf(d).getResultIntent().getStringExtra("resultvalue"));
        assertTrue(d.isFinishing());
    }

    @Test
    public void cacheIsCountedShownAndCleared() throws Exception {
        // Marking storage as mounted gives the external cache directory. The expected 1.5KB is
        // 1024 internal bytes plus 512 external ones, so both directories are counted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Context app = RuntimeEnvironment.getApplication();
        File inner = new File(app.getCacheDir(), "a"), outer = new File(app.getExternalCacheDir(), "b");
        Files.write(inner.toPath(), new byte[1024]);
        Files.write(outer.toPath(), new byte[512]);
        Setting s = setting();
        // The count runs as a background task, so the row shows it only after runTasks.
        runTasks();
        assertEquals("缓存:1.5KB", text(s, 7, R.id.textView));
        assertEquals("点击清理", text(s, 7, R.id.textView1));
        // The click shows the clearing label at once. The deletion itself waits for the next
        // runTasks, which then shows the cleared title.
        s.listView.performItemClick(null, 7, 7);
        assertEquals("正在清理...", text(s, 7, R.id.textView1));
        runTasks();
        assertEquals("缓存已清理", text(s, 7, R.id.textView));
        assertFalse(inner.exists() || outer.exists());
    }

    @Test
    public void emptyCacheTapDoesNothing() {
        Setting s = setting();
        runTasks();
        // With an empty cache the scan gives 0B and an empty subtitle. A click then starts no
        // clearing, so the stored values stay as they were.
        s.listView.performItemClick(null, 7, 7);
        assertEquals("缓存:0B", s.items.get(7).values[0]);
        assertEquals("", s.items.get(7).values[1]);
    }

    @Test
    public void settingClosedMidScanLeavesNoCancelForTheNextCount() throws Exception {
        // A Setting destroyed before its scan runs must not leave a cancel behind. After the queue
        // drains, the next Setting still counts the 100-byte file and sets hasCache.
        Robolectric.buildActivity(Setting.class).setup().destroy();
        runTasks();
        Files.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "a").toPath(), new byte[100]);
        Setting s = setting();
        runTasks();
        assertTrue(s.hasCache);
    }
}
