/*
 * Exposes the engine activity's static entry points, which Lua code calls for in-app billing,
 * runtime permissions, gallery image picking, the clipboard, analytics events, install-referrer
 * data, face verification and device details. Results go back through callLuaWithString, which
 * runs on the GL thread and releases the Lua function handle right after calling it, so each
 * callback id carries one result. Static fields hold the live activity and the ids of the pending
 * billing, purchase, pick and permission requests, and a new request overwrites the previous id. A
 * purchase runs initBilling, then setPendingPurchase, which consumes owned purchases before
 * purchaseProduct launches the flow; onPurchasesUpdated reports a token, "1" or "2". Image picking
 * runs pickImage, then an optional permission request (code 101), then the gallery (code 1), and
 * onActivityResult returns the file as Base64.
 */
package org.norvanex.lua;

import billing.BillingClientStateListener;
import billing.ConsumeParams;
import billing.ConsumeResponseListener;
import billing.PurchasesResponseListener;
import billing.PurchasesUpdatedListener;
import billing.SkuDetailsResponseListener;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import bridge.BridgeCallbacks;
import bridge.DeviceInfo;
import bridge.LuaApi;

import cn.net.shoot.sharetracesdk.ShareTrace;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.norvanex.lib.NorvanexActivity;
import org.norvanex.lib.NorvanexEngine;
import org.norvanex.lib.LuaBridge;
import org.norvanex.lib.SharedLoader;
import org.json.JSONException;
import org.json.JSONObject;

import common.Localizer;
import support.SdkConfig;

public class AppActivity extends NorvanexActivity implements PurchasesUpdatedListener {
    static {
        // Runs once when the class is initialised, so the loader has finished before onCreate or
        // any static entry point executes.
        SharedLoader.load();
    }

    /**
     * Read by the connection listener when it fires, not when it was created, so it always uses
     * the id stored by the latest initBilling call.
     */
    public static int billingCallbackId;
    /**
     * Receives a purchase token on success, "1" when the user cancels and "2" for every other
     * failure.
     */
    public static int purchaseCallbackId;
    /**
     * Receives the Base64 image, or "null" on any failure or cancellation.
     */
    public static int pickCallbackId;
    /**
     * Receives the byte count after a successful pick; on every failure path it is only released,
     * without a call.
     */
    public static int pickReleaseCallbackId;
    public static AppEventsLogger facebookLogger;
    /**
     * Assigned in onCreate only when the activity is the task root; the static methods dereference
     * it, so they need onCreate to have run first.
     */
    public static AppActivity instance = null;
    /**
     * Keeps single-permission requests from requestPermissionAndCallback apart from the image-pick
     * requests, which use codes 100 and 101.
     */
    public static int permissionRequestCode = 10086;
    /**
     * Static flag, so getClipboardText prepares a looper only on the thread that makes the first
     * call.
     */
    public static Boolean looperPrepared = false;
    /**
     * Stays -1 until setOrientation stores 2 for landscape, 1 for portrait or 3 for user-chosen
     * rotation.
     */
    public static int orientationMode = -1;
    /**
     * Created once by initBilling; the purchase methods dereference it and need that call to have
     * happened first.
     */
    private static BillingClient billingClient = null;
    /**
     * Product still to be bought after owned purchases are consumed; consumePurchase's listener
     * buys it whenever it is non-null.
     */
    public static String pendingProductId = null;
    /**
     * -1 means no Lua callback is waiting for a permission result.
     */
    public static int permissionCallbackId = -1;
    private static ActivityManager activityManager = null;
    private static String appsFlyerDevKey;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public List<String> pendingPermissions = new ArrayList<>();
    /**
     * Checked by pickImage before it opens the gallery; onCreate swaps in the media-images
     * permission on API 33 and later.
     */
    public String[] permissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Frees the handle without calling it, on the GL thread where the Lua state is used.
     */
    protected static void releaseLuaCallback(final int callbackId) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LuaBridge.releaseLuaFunction(callbackId);
            }
        });
    }

    public static String getAppPackageName() {
        return instance.getPackageName();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Returns "fail" when the file is absent, when insertImage returns null or when it throws
     * FileNotFoundException; on success it also asks the media scanner to scan the original file.
     */
    public static String saveImageToGallery(String filePath, String title, String description) {
        File file = new File(filePath);
        if (!file.exists()) {
            return "fail";
        }
        try {
            if (MediaStore.Images.Media.insertImage(NorvanexActivity.getContext().getContentResolver(),
                    filePath, title, description) == null) {
                return "fail";
            }
            Uri uri = Uri.fromFile(file);
            NorvanexActivity.getContext().sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
            return "success";
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return "fail";
    }

    /**
     * Does nothing unless the client exists and is ready; after a successful consume it starts
     * purchaseProduct for any pending product, which chains leftover owned purchases into the new
     * buy.
     */
    private static void consumePurchase(final String purchase) {
        if (billingClient != null && billingClient.isReady()) {
            ConsumeResponseListener consumeResponseListener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, @NonNull String s) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        if (pendingProductId != null) {
                            purchaseProduct(pendingProductId);
                        }
                    }
                }
            };
            ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchase).build();
            billingClient.consumeAsync(consumeParams, consumeResponseListener);
        }
    }

    /**
     * The callback receives a JSON string whose "state" is "success" with the referrer details, or
     * "remote", "json", "unsupported", "unavailable" or "disconnected".
     */
    public static void fetchInstallReferrer(final int callbackId) {
        InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(NorvanexActivity.getContext()).build();

        referrerClient.startConnection(new InstallReferrerStateListener() {
            @Override
            public void onInstallReferrerSetupFinished(int responseCode) {
                switch (responseCode) {
                    case InstallReferrerClient.InstallReferrerResponse.OK:
                        ReferrerDetails response;
                        try {
                            response = referrerClient.getInstallReferrer();
                        } catch (RemoteException e) {
                            callLuaWithString(callbackId, "{\"state\" : \"remote\"}");
                            break;
                        }

                        // The click and install times are in seconds.
                        String referrerUrl = response.getInstallReferrer();
                        //Referrer click timestamp in seconds
                        long referrerClickTime = response.getReferrerClickTimestampSeconds();

                        //App install timestamp in seconds
                        long appInstallTime = response.getInstallBeginTimestampSeconds();

                        //True if the user's initial install and/or following open happened from an Instant Experience launch.
                        boolean instantExperienceLaunched = response.getGooglePlayInstantParam();
                        JSONObject json = new JSONObject();
                        try {
                            json.put("state", "success");
                            json.put("referrerUrl", referrerUrl);
                            json.put("referrerClickTime", referrerClickTime);
                            json.put("appInstallTime", appInstallTime);
                            json.put("instantExperienceLaunched", instantExperienceLaunched);
                            // Indent 4 pretty-prints the JSON across several lines.
                            callLuaWithString(callbackId, json.toString(4));
                        } catch (JSONException e) {
                            callLuaWithString(callbackId, "{\"state\" : \"json\"}");
                            break;
                        }
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                        callLuaWithString(callbackId, "{\"state\" : \"unsupported\"}");
                        break;
                    case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                        callLuaWithString(callbackId, "{\"state\" : \"unavailable\"}");
                        break;
                }
                // Runs after every response code, including the error cases, once the result has
                // been sent.
                referrerClient.endConnection();
            }

            @Override
            public void onInstallReferrerServiceDisconnected() {
                callLuaWithString(callbackId, "{\"state\" : \"disconnected\"}");
            }
        });
    }

    /**
     * Returns the first clip item's text only when the primary clip is plain text; with no clip, a
     * non-text clip or null clip data it returns the fixed placeholder string.
     */
    public static String getClipboardText() {
        if (!looperPrepared) {
            Looper.prepare();
            looperPrepared = true;
        }
        ClipboardManager cmb = (ClipboardManager) instance.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb.hasPrimaryClip()) {
            ClipDescription clipDesc = cmb.getPrimaryClipDescription();
            if (clipDesc != null && clipDesc.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
                ClipData clipData = cmb.getPrimaryClip();
                if (clipData != null) {
                    return clipData.getItemAt(0).getText().toString();
                }
            }
        }
        return "未复制内容";
    }

    public AlertDialog permissionDialog;

    private void showPermissionSettingsDialog() {
        // The dialog is built once and reused, so its listeners stay bound to the first instance.
        if (permissionDialog == null) {
            permissionDialog = new AlertDialog.Builder(AppActivity.instance)
                    .setMessage("Permission disabled, please grant manually")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Yes opens this app's details page in system settings and then
                            // finishes the activity, leaving any pick callback unanswered.
                            dismissPermissionDialog();

                            // 跳转到应用权限设置
                            Uri packageURI = Uri.parse("package:" + AppActivity.instance.getPackageName());
                            Intent permissionIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            AppActivity.instance.startActivity(permissionIntent);

                            AppActivity.instance.finish();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // No ends the pick with "null" and frees the second handle, as
                            // onActivityResult does on failure.
                            dismissPermissionDialog();
                            callLuaWithString(pickCallbackId, "null");
                            releaseLuaCallback(pickReleaseCallbackId);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                            // Back is handled here because the dialog cannot be cancelled by
                            // outside touches; it too ends the pick with "null".
                            if (keyCode == KeyEvent.KEYCODE_BACK && permissionDialog.isShowing()) {
                                // 取消dialog
                                permissionDialog.dismiss();
                                callLuaWithString(pickCallbackId, "null");
                                releaseLuaCallback(pickReleaseCallbackId);
                            }
                            // Returning false leaves the key event to the dialog's default
                            // handling.
                            return false;
                        }
                    })
                    .create();

            permissionDialog.setCanceledOnTouchOutside(false);
        }

        permissionDialog.show();
    }


    /**
     * Passes the pair straight to Localizer.set and does nothing else.
     */
    public static void forwardTrackingEvent(String source, String text) {
        Localizer.set(source, text);
    }

    /**
     * Only one request can wait at a time: a second call before the result overwrites the id. The
     * answer arrives later in onRequestPermissionsResult; the return value is always true.
     */
    public static boolean requestPermissionAndCallback(String permission, int callbackId) {
        String[] permissionList = {permission};
        ActivityCompat.requestPermissions(instance, permissionList, permissionRequestCode);
        permissionCallbackId = callbackId;
        return true;
    }

    /**
     * Calls each LuaApi method once, in this order, with empty strings and zeros as arguments.
     */
    public static void foo() {
        LuaApi.init();
        LuaApi.login();
        LuaApi.logout();
        LuaApi.setUserId("");
        LuaApi.exit();
        LuaApi.switchAccount();
        LuaApi.setScreenSize(0, 0);
        LuaApi.submitRoleInfo("", "", "");
        LuaApi.setLogLevel(0);
        LuaApi.pay("", 0);
        LuaApi.share("", 0);
        LuaApi.openUrl("", 0);
        LuaApi.setChannel("");
        LuaApi.showUserCenter();
        LuaApi.setServerId("");
        LuaApi.bindAccount("", 0);
        LuaApi.setLevel(0);
        LuaApi.setRoleName("");
        LuaApi.trackEvent("", "");
        LuaApi.copyText("");
        LuaApi.showToast("");
        LuaApi.showFloatButton();
        LuaApi.vibrate(0, 0);
        LuaApi.cancelNotification(0);
        LuaApi.hideFloatButton();
        LuaApi.setUserProperty("", "");
        LuaApi.queryProduct("", 0);
        LuaApi.openCustomerService("");
    }

    /**
     * Schedules a one-shot relaunch of the launch activity 500 ms ahead, tagged with a REBOOT
     * extra, then kills the process; without a launch intent it does nothing and the process keeps
     * running.
     */
    public static void restartApp() {
        Context cxt = instance.getApplicationContext();
        PackageManager pm = instance.getPackageManager();
        String pkgName = instance.getPackageName();

        Intent intent = pm.getLaunchIntentForPackage(pkgName);
        if (intent != null) {
            intent.putExtra("REBOOT", "reboot");
            PendingIntent restartIntent = PendingIntent.getActivity(cxt, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            AlarmManager mgr = (AlarmManager) instance.getSystemService(Context.ALARM_SERVICE);
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent);
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    public static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Reads the id and resets it before posting, so a later result without a new request returns
     * early. Only the first grant result decides; an empty array, as from an interrupted request,
     * reports "failed".
     */
    public void handlePermissionResult(@NonNull String[] permissions, @NonNull int[] grantResults) {
        // 权限申请结果传递到Lua
        final int callbackId = permissionCallbackId;
        if (callbackId == -1) {
            return;
        }

        permissionCallbackId = -1;
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                boolean allGranted = false;
                if (grantResults.length > 0) {
                    allGranted = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                }
                callLuaWithString(callbackId, allGranted ? "success" : "failed");
            }
        });
    }


    public static void resetPendingCallback() {
        BridgeCallbacks.pendingCallback = -1;
    }

    /**
     * pickImage only starts a permission request or the gallery activity; the ids stored here are
     * read by the later result callbacks. Code 101 means the picker opens once permission is
     * granted.
     */
    public static void requestPickImage(int pickOkCallbackId, int pickReleaseCallbackId) {
        instance.pickImage(101);
        AppActivity.pickCallbackId = pickOkCallbackId;
        AppActivity.pickReleaseCallbackId = pickReleaseCallbackId;
    }

    /**
     * The dev key comes from the manifest meta-data AF_DEV_KEY; if it is missing or the lookup
     * throws, the key stays null and init still runs with it. The listener only prints attribution
     * data.
     */
    private void initAppsFlyer() {
        try {
            ApplicationInfo ai = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);

            appsFlyerDevKey = ai.metaData.getString("AF_DEV_KEY", null);
            System.out.println("AF_DEV_KEY loaded: " + (appsFlyerDevKey != null));
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppsFlyerConversionListener conversionDataListener =
                new AppsFlyerConversionListener() {

                    @Override
                    public void onConversionDataSuccess(Map<String, Object> conversionData) {
                        for (String attrName : conversionData.keySet()) {
                            System.out.println("attribute: " + attrName + " = " + conversionData.get(attrName));
                        }
                    }

                    @Override
                    public void onConversionDataFail(String errorMessage) {
                        System.out.println("error getting conversion data: " + errorMessage);
                    }

                    @Override
                    public void onAppOpenAttribution(Map<String, String> attributionData) {
                        for (String attrName : attributionData.keySet()) {
                            System.out.println("attribute: " + attrName + " = " + attributionData.get(attrName));
                        }
                    }

                    @Override
                    public void onAttributionFailure(String errorMessage) {
                        System.out.println("error onAttributionFailure : " + errorMessage);
                    }
                };
        AppsFlyerLib.getInstance().init(appsFlyerDevKey, conversionDataListener, instance.getApplicationContext());
        // Android ID and OAID collection are turned off; the DeviceInfo identifier is passed as
        // IMEI data before start.
        AppsFlyerLib.getInstance().setCollectAndroidID(false);
        AppsFlyerLib.getInstance().setCollectOaid(false);
        AppsFlyerLib.getInstance().setDebugLog(true);

        String deviceID = getDeviceIdentifier();
        System.out.println("deviceId: " + deviceID);
        AppsFlyerLib.getInstance().setImeiData(deviceID);

        AppsFlyerLib.getInstance().start(instance);
    }

    /**
     * Queries details for the two listed SKUs and reports "true" whenever the query result is OK,
     * "false" on a null or non-OK result; if billingClient is null when the answer arrives,
     * nothing is reported. Needs initBilling first.
     */
    public static void isProductPurchased(final String product, final int callbackId) {
        List<String> skuList = new ArrayList<>();
        skuList.add("premium_upgrade");
        skuList.add("gas");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if(billingClient == null) {
                            return;
                        }

                        if (billingResult == null) {
                            callLuaWithString(callbackId, "false");
                            return;
                        }

                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            callLuaWithString(callbackId, "false");
                        } else {
                            callLuaWithString(callbackId, "true");
                        }
                    }
                });
    }

    /**
     * Looks up the product together with "gas", then launches the billing flow for the detail
     * whose SKU equals the product; the outcome arrives in onPurchasesUpdated. A failed or empty
     * lookup reports "2" at once.
     */
    public static void purchaseProduct(final String product) {
        List<String> skuList = new ArrayList<>();
        skuList.add(product);
        skuList.add("gas");
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
                new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(@NonNull BillingResult billingResult,
                                                     List<SkuDetails> skuDetailsList) {
                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || skuDetailsList == null || skuDetailsList.size() == 0) {
                            AppActivity.callLuaWithString(purchaseCallbackId, "2");
                            return;
                        }

                        for (SkuDetails skuDetail : skuDetailsList) {
                            String sku = skuDetail.getSku();
                            if (product.equals(sku)) {
                                BillingFlowParams purchaseParams = BillingFlowParams.newBuilder().setSkuDetails(skuDetail).build();
                                billingClient.launchBillingFlow(instance, purchaseParams);
                            }
                        }
                    }
                });
    }

    /**
     * Cached after the first lookup; later calls ignore the context argument.
     */
    private static ActivityManager getActivityManager(Context context) {
        if (activityManager == null) {
            activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }
        return activityManager;
    }

    /**
     * Returns silently unless the client is ready. With owned purchases, each one in PURCHASED
     * state is consumed and the pending product is bought from the consume listener; with none,
     * the pending product is bought directly or "2" is reported.
     */
    private static void queryPurchases() {
        if (billingClient == null || !billingClient.isReady()) return;

        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,
                new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(@NonNull BillingResult billingResult,
                                                         @NonNull List<Purchase> purchases) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            if (purchases.size() != 0) {
                                for (int i = 0; i < purchases.size(); i++) {
                                    Purchase purchase = purchases.get(i);
                                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                                        continue;
                                    }
                                    consumePurchase(purchase.getPurchaseToken());
                                }
                            } else {
                                if (pendingProductId != null) {
                                    purchaseProduct(pendingProductId);
                                } else {
                                    AppActivity.callLuaWithString(purchaseCallbackId, "2");
                                }
                            }
                        }
                    }
                });
    }

    /**
     * The stored mode does not equal the argument: 1 requests landscape and stores 2, 2 requests
     * portrait and stores 1, 3 stores 3. Any other value changes nothing.
     */
    public static void setOrientation(int orientation) {
        Log.i("setOrientation", "调用成功：------------>" + orientation);
        if (orientation == 1) {
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            AppActivity.orientationMode = 2;
        } else if (orientation == 2) {
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            AppActivity.orientationMode = 1;
        } else if (orientation == 3) {
            instance.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            AppActivity.orientationMode = 3;
        }
    }

    /**
     * On API 23 and later, if any permission in the list is missing, the whole list is requested
     * and the flow continues in onRequestPermissionsResult. Code 100 only checks permissions and
     * never opens the gallery; other codes open it with request code 1.
     */
    private void pickImage(final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingPermissions.clear();
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(AppActivity.instance, permission) != PackageManager.PERMISSION_GRANTED) {
                    pendingPermissions.add(permission);
                }
            }

            if (pendingPermissions.size() > 0) {
                if (requestCode == 100) {
                    ActivityCompat.requestPermissions(instance, permissions, 100);
                } else {
                    ActivityCompat.requestPermissions(instance, permissions, 101);
                }
                return;
            }
        }


        if (requestCode == 100) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        instance.startActivityForResult(intent, 1);
    }

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(NorvanexActivity.getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * availMem is in bytes; for example 3,221,225,472 bytes divided by 1024 twice gives 3072 MB.
     * Any exception leaves the value at 0.
     */
    public static int getAvailableMemoryMb() {
        long availableMemorySize = 0;
        try {
            // 获取系统内存信息
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            ActivityManager am = getActivityManager(AppActivity.instance);
            am.getMemoryInfo(memoryInfo);
            availableMemorySize = memoryInfo.availMem;
        } catch (Exception e) {
        }
        return (int) (availableMemorySize / 1024L / 1024L);
    }

    /**
     * Only the first call builds the client and connects; later calls release their own callback
     * without any result. The activity is the purchase listener, so every flow result reaches
     * onPurchasesUpdated.
     */
    public static void initBilling(String productId, int callbackId) {
        billingCallbackId = callbackId;
        if (billingClient != null) {
            releaseLuaCallback(callbackId);
            return;
        }
        // The builder needs enablePendingPurchases before build.
        billingClient = BillingClient.newBuilder(instance).setListener(instance).enablePendingPurchases().build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    AppActivity.callLuaWithString(billingCallbackId, "true");
                } else {
                    AppActivity.callLuaWithString(billingCallbackId, "false");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                AppActivity.callLuaWithString(AppActivity.billingCallbackId, "false");
            }
        });
    }

    /**
     * Runs the bridge call on the UI thread, unlike callLuaWithString, which uses the GL thread.
     */
    public static void postToMainThread(final int fnHandle, final int param) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BridgeCallbacks.call(fnHandle, param);
            }
        });
    }

    /**
     * The handle is released right after the call, so each id is good for a single result.
     */
    protected static void callLuaWithString(final int functionId, final String str) {
        NorvanexEngine.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                LuaBridge.callLuaFunctionWithString(functionId, str);
                LuaBridge.releaseLuaFunction(functionId);
            }
        });
    }

    /**
     * Runs on a new thread that prepares its own looper, so the clipboard call happens on a thread
     * with a looper; a null clipboard manager or any exception ends the task without copying.
     */
    public static void copyToClipboard(final String param) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ClipboardManager clipboardManager = (ClipboardManager) NorvanexActivity.getContext().getSystemService(Service.CLIPBOARD_SERVICE);
                    ClipData data = ClipData.newPlainText("Copied Text", param);

                    if (clipboardManager == null) {
                        return;
                    }
                    clipboardManager.setPrimaryClip(data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        new Thread() {
            @Override
            public void run() {
                Looper.prepare(); // 把消息循环Looper交给当前线程
                new Handler().post(runnable);
                Looper.myLooper().quitSafely(); // the posted task still runs, then loop() returns and the thread ends
                Looper.loop(); // 开始循环处理消息队列
            }
        }.start();
    }

    /**
     * values must parse as a JSON object; only top-level keys are copied, so nested objects stay
     * as JSON values. On any parse or logging error the event is not sent and the error is only
     * logged.
     */
    public static void logAppsFlyerEvent(String eventName, String values) {
        try {
            JSONObject eventValueJson = new JSONObject(values);

            Iterator<String> iter = eventValueJson.keys();
            Map<String, Object> eventValue = new HashMap<>();

            while (iter.hasNext()) {
                String key = iter.next();
                eventValue.put(key, eventValueJson.get(key));
            }

            AppsFlyerLib.getInstance().logEvent(instance, eventName, eventValue);
        } catch (Exception e) {
            Log.i("AppsFlyer", e.toString());
            Log.i("AppsFlyer", e.getMessage());
            Log.i("AppsFlyer", "PushAppsFlyerCustomEvent: failed.");
        }
    }

    public static String getDeviceIdentifier() {
        return DeviceInfo.getDeviceId(instance);
    }

    public static void setTraceKey(String key) {
        SdkConfig.traceKey = key;
    }

    /**
     * The ticket is stored in SdkConfig before the verification flow starts. JSONObject.quote
     * escapes the info text, so code 0 with info ok gives {"code" : 0, "result": "ok"}.
     */
    public static void startFaceAuth(String bizTicket, final int callbackId) {
        SdkConfig.bizTicket = bizTicket;
        com.zenterix.face.FaceVerify.start(AppActivity.instance, new com.zenterix.face.FaceVerify.Callback() {
            @Override
            public void onResult(int code, String info) {
                callLuaWithString(callbackId, String.format(Locale.US, "{\"code\" : %d, \"result\": %s}", code, JSONObject.quote(info)));
            }
        });
    }

    /**
     * "1" logs a registration event; any other value logs a fixed purchase of 1.0 USD with empty
     * parameters. facebookLogger is only set in onCreate.
     */
    public static void pushFacebookEvent(String eventName) {
        System.out.println("--------PushFacebookEvent---------");

        if (eventName.equals("1")) //注册
        {
            System.out.println("--------PushFacebookEvent EVENT_NAME_COMPLETED_REGISTRATION---------");
            Bundle parameters = new Bundle();
            parameters.putString("fb_registration_method", "Facebook");
            facebookLogger.logEvent("fb_mobile_complete_registration", parameters);
        } else //充值
        {
            Bundle parameters = new Bundle();

            System.out.println("--------PushFacebookEvent BigDecimal---------");
            facebookLogger.logPurchase(new BigDecimal("1.0"), Currency.getInstance("USD"), parameters);
        }

    }

    /**
     * Only prints the event name; nothing is sent.
     */
    public static void pushGoogleAnalyticsEvent(String eventName) {
        System.out.println("PushGoogleAnalyticsEvent :" + eventName);
        System.out.println("FireBase not support for AppActivity.java");
    }

    /**
     * "1" logs registration and "2" logs login; any other value logs a fixed purchase of revenue
     * 1.0 USD.
     */
    public static void pushAppsFlyerEvent(String eventName) {
        System.out.println("--------PushAppsFlyerEvent---------:" + eventName);

        if (eventName.equals("1")) /*注册*/
        {
            System.out.println("--------PushAppsFlyerEvent COMPLETE_REGISTRATION---------");
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_registration_method", "registration");

            AppsFlyerLib.getInstance().logEvent(instance, "af_complete_registration", eventValue);
        } else if (eventName.equals("2")) /*登陆*/
        {
            System.out.println("--------PushAppsFlyerEvent LOGIN---------");
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_login", "login");

            AppsFlyerLib.getInstance().logEvent(instance, "af_login", eventValue);
        } else {
            System.out.println("--------PushAppsFlyerEvent PURCHASE---------");
            Map<String, Object> eventValue = new HashMap<String, Object>();
            eventValue.put("af_revenue", 1.0);
            eventValue.put("af_content_type", "Shirt");
            eventValue.put("af_content_id", "1");
            eventValue.put("af_currency", "USD");

            AppsFlyerLib.getInstance().logEvent(instance, "af_purchase", eventValue);
        }
    }

    /**
     * Stores the callback and product, then checks for owned purchases first, so an unconsumed
     * earlier purchase is consumed before the new product is bought.
     */
    public static void setPendingPurchase(String productId, int purchaseCallbackId) {
        AppActivity.purchaseCallbackId = purchaseCallbackId;
        pendingProductId = productId;

        queryPurchases();
    }

    /**
     * Disposes the handle on the UI thread through the bridge.
     */
    public static void disposeLuaCallbackOnUi(final int fnHandle) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                BridgeCallbacks.dispose(fnHandle);
            }
        });
    }

    /**
     * On OK, each purchase in PURCHASED state is consumed and its token sent to the same callback
     * id; if none is in that state, "2" is sent. Cancellation sends "1" and any other code except
     * ITEM_ALREADY_OWNED sends "2".
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, List<Purchase> list) {
        int responseCode = billingResult.getResponseCode();
        if (responseCode == BillingClient.BillingResponseCode.OK) {
            if (list == null || list.size() == 0) {
                AppActivity.callLuaWithString(purchaseCallbackId, "2");
            } else {
                boolean delivered = false;
                for (Purchase purchase : list) {
                    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
                        continue;
                    }
                    // Cleared before consuming so that the consume listener does not start a
                    // second purchase of the same product.
                    pendingProductId = null;
                    final String token = purchase.getPurchaseToken();
                    consumePurchase(token);
                    AppActivity.callLuaWithString(purchaseCallbackId, token);
                    delivered = true;
                }
                if (delivered) {
                    return;
                }
                AppActivity.callLuaWithString(purchaseCallbackId, "2");
            }
        } else if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            //用户取消
            AppActivity.callLuaWithString(purchaseCallbackId, "1");
        } else if (responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            //补漏单
            queryPurchases();
            // Returns before the clear below, keeping pendingProductId so that a successful
            // consume in queryPurchases buys the product again.
            return;
        } else {
            AppActivity.callLuaWithString(purchaseCallbackId, "2");
        }

        // Cleared on every other path so that a later consume cannot relaunch the flow.
        pendingProductId = null;
    }

    private void dismissPermissionDialog() {
        permissionDialog.cancel();
    }

    /**
     * Handles only request code 1, the gallery pick. A cancel, missing data, null URI, missing
     * cursor, missing path or read error sends "null" and releases the second handle.
     */
    @SuppressLint("Range")
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (requestCode == 1) {

            System.out.println("相册回调处理requestCode: " + requestCode);
            System.out.println("相册回调处理resultCode: " + resultCode);

            //选择相册中的图片
            if (resultCode == RESULT_CANCELED || data == null) {
                AppActivity.callLuaWithString(pickCallbackId, "null");
                releaseLuaCallback(pickReleaseCallbackId);
                return;
            }

            Uri uri = data.getData();
            if (uri != null) {
                System.out.println("相册回调处理uri != null");
                String img_path = "";
                // A URI with an authority is resolved through the DATA column to a file path; one
                // without an authority is taken as a file path directly.
                if (!TextUtils.isEmpty(uri.getAuthority())) {
                    //查询选择图片
                    Cursor cursor = getContentResolver().query(
                            uri,
                            new String[]{MediaStore.Images.Media.DATA},
                            null,
                            null,
                            null);
                    //返回 没找到选择图片
                    if (null == cursor) {
                        System.out.println("相册回调处理cursor == null");
                        AppActivity.callLuaWithString(pickCallbackId, "null");
                        releaseLuaCallback(pickReleaseCallbackId);
                        return;
                    }
                    //光标移动至开头 获取图片路径; an empty result gives no path
                    img_path = cursor.moveToFirst() ? cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA)) : null;
                    cursor.close();
                } else {
                    img_path = uri.getPath();
                }
                if (img_path != null) {
                    byte[] data_image = null;
                    int len = 0;
                    FileInputStream in = null;

                    try {
                        File file = new File(img_path);
                        in = new FileInputStream(file); //打开文件
                        // available() stands in for the file size; len holds the bytes actually
                        // read.
                        data_image = new byte[in.available()];
                        len = in.read(data_image);
                    } catch (FileNotFoundException e) {
                        System.out.println("相册回调处理in.read(data_image);catch (FileNotFoundException e)");
                        e.printStackTrace();
                        AppActivity.callLuaWithString(pickCallbackId, "null");
                        releaseLuaCallback(pickReleaseCallbackId);
                        return;
                    } catch (IOException e) {
                        System.out.println("相册回调处理in.read(data_image); catch (IOException e");
                        e.printStackTrace();
                        AppActivity.callLuaWithString(pickCallbackId, "null");
                        releaseLuaCallback(pickReleaseCallbackId);
                        return;
                    } finally {
                        try {
                            if (in != null) {
                                in.close();
                            }
                        } catch (IOException e) {
                            System.out.println("相册回调处理in== null");
                            e.printStackTrace();
                        }
                    }
                    // Base64.DEFAULT breaks lines every 76 characters; a 3000-byte file gives 4000
                    // characters plus line breaks, and the second callback gets "3000".
                    String imageString = Base64.encodeToString(data_image, Base64.DEFAULT);
                    System.out.println("相册回调处理len:" + len);
                    AppActivity.callLuaWithString(pickCallbackId, imageString);
                    AppActivity.callLuaWithString(pickReleaseCallbackId, Integer.toString(len));
                    return;
                } else {
                    System.out.println("相册回调处理img_path == null");
                    AppActivity.callLuaWithString(pickCallbackId, "null");
                    releaseLuaCallback(pickReleaseCallbackId);
                    return;
                }
            } else {
                System.out.println("相册回调处理uri == null");
            }
            AppActivity.callLuaWithString(pickCallbackId, "null");
            releaseLuaCallback(pickReleaseCallbackId);
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Set before super.onCreate so that the base activity's setup sees it.
        setEnableVirtualButton(false);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        //Android 13 (API 33) 及以上读取图片改用 READ_MEDIA_IMAGES 权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES};
        }

        // Only the task-root instance becomes instance and starts the SDKs; any other instance
        // returns here.
        if (!isTaskRoot()) {
            return;
        }
        // Set before the SDK calls, because initAppsFlyer and getDeviceIdentifier dereference
        // instance.
        instance = this;

        AppEventsLogger.activateApp(this.getApplication());
        facebookLogger = AppEventsLogger.newLogger(instance);

        initAppsFlyer();
        ShareTrace.init(this.getApplication());

        // Handles the launching intent here; onNewIntent handles the ones that come later.
        BridgeCallbacks.handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        BridgeCallbacks.handleIntent(intent);
    }

    /**
     * Codes match the requests: permissionRequestCode goes to the Lua callback, 100 only logs
     * whether anything was denied, and 101 shows the settings dialog on any denial or else opens
     * the gallery.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode) {
            this.handlePermissionResult(permissions, grantResults);
        } else if (requestCode == 100) {
            System.out.println("==========onRequestPermissionsResult-100===============");
            boolean hasPermissionDismiss = false;//有权限没有通过
            if (grantResults.length > 0) {
                for (int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        hasPermissionDismiss = true;
                        break;
                    }
                }
            }
            System.out.println("==========hasPermissionDismiss===============" + hasPermissionDismiss);
            if (hasPermissionDismiss) {
                System.out.println("==========hasPermissionDismiss有权限没有通过===============");
            } else {
                System.out.println("==========//全部权限通过，可以进行下一步操作。。。===============");
            }
        } else if (requestCode == 101) {
            System.out.println("==========onRequestPermissionsResult===============");
            boolean hasPermissionDismiss = false;//有权限没有通过
            // An empty result array counts as no denial here, so the picker opens.
            for (int grantResult : grantResults) {
                if (grantResult == PackageManager.PERMISSION_DENIED) {
                    hasPermissionDismiss = true;
                    break;
                }
            }
            //如果有权限没有被允许
            if (hasPermissionDismiss) {
                System.out.println("相册回调处理hasPermissionDismiss有权限没有通过");
                showPermissionSettingsDialog();
            } else {
                System.out.println("==========//全部权限通过，可以进行下一步操作。。。===============");
                // Opens the gallery the same way pickImage does when permissions are already
                // granted, so onActivityResult finishes the pick.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                AppActivity.instance.startActivityForResult(intent, 1);
            }
        }
    }
}
