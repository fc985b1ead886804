/*
 * Exercises the other AppActivityBridge entry points against a launched AppActivity under
 * Robolectric: device info, clipboard, permissions, image picking and saving, install referrer,
 * orientation and restart, deep-link callbacks, event logging and settings. Each test stages
 * platform state through Robolectric shadows and calls a bridge method. It then checks return
 * values, shadow state, or records under a log tag. Lua callbacks appear as "call id value" and
 * "release id" lines under the LuaBridge tag, read after idling the main looper. Unlike
 * BillingTest, the log is never cleared within a test, so later reads still hold earlier lines.
 */
package org.norvanex.lua;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;

import bridge.AppActivityBridge;
import bridge.BridgeCallbacks;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.ReferrerDetails;
import common.Localizer;
import support.SdkConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BridgeJobsTest {
    /**
     * This is the permission the image pick flow checks and requests; tests grant or deny it
     * through the application shadow.
     */
    private static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;

    private AppActivity launch() {
        return Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    private static List<String> logs(String tag) {
        // Idles the main looper so posted callbacks have logged before reading. The records are
        // left in place, which is why tests index into the result or use containsAll.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    private static List<String> lua() {
        return logs("LuaBridge");
    }

    /** Reads the clipboard as the GL thread does: from a plain thread without a looper. */
    private static String readUntil(String want) throws Exception {
        // The single-slot array lets the worker thread's lambda hand the read text back.
        String[] got = new String[1];
        // Retries up to 200 times, with about a second of sleeps in all, until the wanted text is
        // read. This way a read that does not yet see the latest copy does not fail the test. If
        // the text never appears, the last value read is returned and the assert reports it.
        for (int i = 0; i < 200 && !want.equals(got[0]); i++) {
            Thread t = new Thread(() -> got[0] = AppActivityBridge.readText());
            t.start();
            // join guarantees the worker's write to got[0] is visible here before the loop
            // condition reads it.
            t.join();
            Thread.sleep(5);
        }
        return got[0];
    }

    @Test
    public void deviceInfoGivesRealValues() {
        AppActivity activity = launch();
        ShadowBuild.setModel("Model-X");
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // 300L << 20 is 300 × 1,048,576 = 314,572,800 bytes. getBatteryLevel reports this back as
        // 300, the available memory in MiB.
        info.availMem = 300L << 20;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);

        // getChannel gives the package name, queryText the shadowed model, and queryValue the
        // ANDROID_ID written above.
        assertEquals("org.norvanex.lua", AppActivityBridge.getChannel());
        assertEquals("Model-X", AppActivityBridge.queryText());
        assertEquals("a1b2c3", AppActivityBridge.queryValue());
        assertEquals(35, AppActivityBridge.getStatus());
        assertEquals(300, AppActivityBridge.getBatteryLevel());
    }

    @Test
    public void clipboardReadsBackWhatWasCopied() throws Exception {
        AppActivity activity = launch();
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).clearPrimaryClip();
        // With the clip cleared, the reader returns this fixed text, not null or an empty string.
        assertEquals("未复制内容", readUntil("未复制内容"));
        AppActivityBridge.postText("hello");
        assertEquals("hello", readUntil("hello"));
        // The second copy must replace the first, not append to it.
        AppActivityBridge.postText("second text");
        assertEquals("second text", readUntil("second text"));
    }

    @Test
    public void permissionsAreCheckedAndRequested() {
        AppActivity activity = launch();
        // isInstalled answers whether the named permission is granted: false before the shadow
        // grant, true after.
        assertFalse(AppActivityBridge.isInstalled(Manifest.permission.CAMERA));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(AppActivityBridge.isInstalled(Manifest.permission.CAMERA));

        String[][] asked = {{Manifest.permission.CAMERA}, {IMAGES}};
        int[] results = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED};
        // hasPermission returns true when it starts a request. The result is then fed back with
        // the request code the activity chose. CAMERA granted answers 21 with success;
        // READ_MEDIA_IMAGES denied answers 22 with failed.
        for (int i = 0; i < 2; i++) {
            assertTrue(AppActivityBridge.hasPermission(asked[i][0], 21 + i));
            ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(asked[i], request.requestedPermissions);
            activity.onRequestPermissionsResult(request.requestCode, asked[i], new int[]{results[i]});
        }
        // containsAll is used because the uncleared log also holds other lines.
        assertTrue(lua().containsAll(List.of("call 21 success", "call 22 failed")));
    }

    @Test
    public void pickedImageGivesBase64AndLength() throws Exception {
        AppActivity activity = launch();
        // Granting first makes setSize open the picker at once instead of requesting the
        // permission.
        shadowOf(activity.getApplication()).grantPermissions(IMAGES);
        byte[] bytes = {1, 2, 3, 4, 5};
        File file = File.createTempFile("pick", ".png");
        Files.write(file.toPath(), bytes);

        // The first argument receives the picked image's Base64 text and the second its byte
        // count.
        AppActivityBridge.setSize(5, 6);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, picker.intent.getAction());
        // A file Uri is read directly, so callback 5 gets the five bytes in Base64 and callback 6
        // gets 5.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(List.of("call 5 " + Base64.encodeToString(bytes, Base64.DEFAULT), "release 5", "call 6 5", "release 6"), lua());

        // This content Uri maps to a cursor with a DATA column and no rows, so no file path can be
        // found for it.
        Uri gone = Uri.parse("content://gallery.example/images/404");
        RoboCursor empty = new RoboCursor();
        empty.setColumnNames(List.of(MediaStore.Images.Media.DATA));
        shadowOf(activity.getContentResolver()).setCursor(gone, empty);
        AppActivityBridge.setSize(15, 16);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, new Intent().setData(gone));
        // subList(4, 7) skips the four lines from the first pick. Callback 15 gets null, 16 is
        // released without a call, and the cursor must end closed.
        assertEquals(List.of("call 15 null", "release 15", "release 16"), lua().subList(4, 7));
        assertTrue(empty.isClosed());
    }

    @Test
    public void pickAsksPermissionAndCancelOrRefusalGivesNull() {
        AppActivity activity = launch();
        String[] perms = {IMAGES};
        AppActivityBridge.setSize(7, 8);
        // Without the grant, setSize requests the permission with request code 101 instead of
        // opening the picker.
        assertEquals(101, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(101, perms, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        // Cancelling the picker answers null to the first id and releases the second id without a
        // call.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null);
        assertEquals(List.of("call 7 null", "release 7", "release 8"), lua());

        // The shadow now reports the permission as refused, so the denied result shows a dialog
        // instead of answering at once.
        shadowOf(activity.getApplication()).denyPermissions(IMAGES);
        AppActivityBridge.setSize(9, 10);
        activity.onRequestPermissionsResult(101, perms, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The negative button delivers null to 9, releases 10 and dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(lua().containsAll(List.of("call 9 null", "release 9", "release 10")));
        assertFalse(dialog.isShowing());
    }

    /** Robolectric's legacy ImageDecoder lacks SDK 35's file-descriptor entry, which File sources use. */
    @Implements(ImageDecoder.class)
    public static class FileImageDecoder extends ShadowImageDecoder {
        @Implementation
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean anim, ImageDecoder.Source src) {
            return nCreate(new FileInputStream(fd), new byte[8192], anim, src);
        }
    }

    @Test
    @Config(shadows = FileImageDecoder.class)
    public void saveImageSucceedsOnlyForAnExistingFile() throws Exception {
        AppActivity activity = launch();
        File file = File.createTempFile("save", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Writes a real 4×4 PNG so the saver has something it can decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // formatWithArgs saves the image at the path under the given title and description,
        // returning success or fail. A path that does not exist gives fail.
        assertEquals("success", AppActivityBridge.formatWithArgs(file.getPath(), "Title", "Desc"));
        assertEquals("success", AppActivityBridge.formatWithArgs(file.getPath(), "Other", ""));
        assertEquals("fail", AppActivityBridge.formatWithArgs(file.getPath() + ".missing", "Title", "Desc"));
        // Each success inserts one media store row whose _display_name is the title. The failed
        // save adds no row.
        assertEquals(List.of("Title", "Other"), shadowOf(activity.getContentResolver()).getInsertStatements().stream()
                .map(i -> i.getContentValues().getAsString("_display_name")).collect(Collectors.toList()));
        assertTrue("saved images must stay in the media store", shadowOf(activity.getContentResolver()).getDeleteStatements().isEmpty());
        // The second recorded broadcast must carry the saved file's path as its data.
        assertEquals(file.getPath(), shadowOf(activity.getApplication()).getBroadcastIntents().get(1).getData().getPath());
    }

    @Test
    public void installReferrerReportsStoreState() throws Exception {
        launch();
        // With no referrer details, callback 3 receives the fixed unavailable-state JSON string.
        InstallReferrerClient.setReferrerDetailsForTest(null);
        AppActivityBridge.postCode(3);
        InstallReferrerClient.setReferrerDetailsForTest(new ReferrerDetails("utm_source=x", 11, 22, true));
        AppActivityBridge.postCode(4);
        // The details are static in the client, so they are reset to keep them from reaching later
        // tests.
        InstallReferrerClient.setReferrerDetailsForTest(null);

        List<String> lua = lua();
        assertEquals("call 3 {\"state\" : \"unavailable\"}", lua.get(0));
        // Index 2 skips "call 3" and its release. The substring drops the "call 4 " prefix,
        // leaving the JSON.
        JSONObject json = new JSONObject(lua.get(2).substring("call 4 ".length()));
        assertEquals("success", json.getString("state"));
        assertEquals("utm_source=x", json.getString("referrerUrl"));
        assertEquals(11, json.getLong("referrerClickTime"));
        assertEquals(22, json.getLong("appInstallTime"));
        assertTrue(json.getBoolean("instantExperienceLaunched"));
    }

    @Test
    public void orientationAndRestart() {
        AppActivity activity = launch();
        int[] wanted = {ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_USER};
        // setVolume 1, 2 and 3 request landscape, portrait and user orientation, storing modes 2,
        // 1 and 3 in the static orientationMode.
        int[] modes = {2, 1, 3};
        for (int i = 0; i < 3; i++) {
            AppActivityBridge.setVolume(i + 1);
            assertEquals(wanted[i], activity.getRequestedOrientation());
            assertEquals(modes[i], AppActivity.orientationMode);
        }

        // refresh schedules an RTC alarm whose intent relaunches AppActivity with REBOOT set to
        // reboot, and it kills the app's own process.
        AppActivityBridge.refresh();
        ShadowAlarmManager.ScheduledAlarm alarm =
                shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.getType());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(AppActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals("reboot", restart.getStringExtra("REBOOT"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void callbacksReachLua() {
        BridgeCallbacks.pendingCallback = 13;
        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("app://open?a=1"))).setup();
        AppActivityBridge.postIntPair(11, 42);
        AppActivityBridge.postIntPair(12, -7);
        AppActivityBridge.postInt(11);
        // Idles the looper; the lines stay in the log and are checked at the end.
        lua();
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://next")));
        AppActivityBridge.release();
        assertEquals(-1, BridgeCallbacks.pendingCallback);
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://late")));
        // postInt(11) produces only "release 11", with no call line.
        assertEquals(List.of("call 13 app://open?a=1", "call 11 42", "call 12 -7", "release 11", "call 13 app://next"), lua());
    }

    @Test
    public void eventsReachTheirStandIns() {
        launch();
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // removeKey reports by printing to standard out. That output is captured here and restored
        // in finally, so a failure cannot leave it redirected.
        System.setOut(new PrintStream(printed, true));
        try {
            AppActivityBridge.removeKey("level_up");
        } finally {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("PushGoogleAnalyticsEvent :level_up"));

        // playSound 1, 2 and 3 log a registration event, a login event and a purchase event with
        // fixed values.
        for (String e : new String[]{"1", "2", "3"}) AppActivityBridge.playSound(e);
        AppActivityBridge.openUrl("af_level", "{\"level\":3}");
        // Text that is not valid JSON logs no event, only a failure message under the AppsFlyer
        // tag.
        AppActivityBridge.openUrl("af_bad", "not json");
        // showToast 1 and 2 log a registration event and a purchase under the AppEventsLogger tag.
        AppActivityBridge.showToast("1");
        AppActivityBridge.showToast("2");

        List<String> af = logs("AppsFlyerLib");
        // Drops everything up to and including start, so the indexes count only this test's
        // events.
        af = af.subList(af.indexOf("start") + 1, af.size());
        assertEquals("logEvent af_complete_registration {af_registration_method=registration}", af.get(0));
        assertEquals("logEvent af_login {af_login=login}", af.get(1));
        assertTrue(af.get(2).startsWith("logEvent af_purchase {"));
        // The pair order inside the printed map is not fixed, so each pair is checked with
        // contains.
        for (String pair : new String[]{"af_revenue=1.0", "af_content_type=Shirt", "af_content_id=1", "af_currency=USD"}) {
            assertTrue(af.get(2).contains(pair));
        }
        assertEquals("logEvent af_level {level=3}", af.get(3));
        // Exactly four events: the malformed af_bad call added none.
        assertEquals(4, af.size());
        assertTrue(logs("AppsFlyer").contains("PushAppsFlyerCustomEvent: failed."));
        List<String> fb = logs("AppEventsLogger");
        assertTrue(fb.contains("logEvent fb_mobile_complete_registration Bundle[{fb_registration_method=Facebook}]"));
        assertTrue(fb.contains("logPurchase 1.0 USD Bundle[{}]"));
    }

    @Test
    public void settingsAndChannelSdk() {
        launch();
        // Each checkKey call replaces SdkConfig.traceKey.
        AppActivityBridge.checkKey("key-1");
        assertEquals("key-1", SdkConfig.traceKey);
        AppActivityBridge.checkKey("key-2");
        assertEquals("key-2", SdkConfig.traceKey);
        // postTextPair registers a lookup from the first text to the second. Localizer returns a
        // key it has no entry for unchanged.
        AppActivityBridge.postTextPair("开始", "Start");
        AppActivityBridge.postTextPair("退出", "Quit");
        assertEquals("Start", Localizer.localize("开始"));
        assertEquals("Quit", Localizer.localize("退出"));
        assertEquals("未知", Localizer.localize("未知"));

        AppActivity.foo();
        // foo is expected to write exactly 28 records under the LuaApi tag.
        assertEquals(28, logs("LuaApi").size());
    }
}
