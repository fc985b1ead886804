/*
 * Static facade in which each method passes its arguments, unchanged and in order, to one static
 * AppActivity method, and returns that method's result when the wrapper itself returns a value.
 * What a wrapper does is set by the AppActivity method it calls, not by its own name.
 */
package bridge;

import org.norvanex.lua.AppActivity;

public class AppActivityBridge {
    /**
     * Returns the String from AppActivity.saveImageToGallery for the same three arguments.
     */
    public static String formatWithArgs(String arg0, String arg1, String arg2) {return AppActivity.saveImageToGallery(arg0, arg1, arg2);}

    public static void postText(String arg0) {AppActivity.copyToClipboard(arg0);}

    public static void release() {AppActivity.resetPendingCallback();}

    public static void postInt(int arg0) {AppActivity.disposeLuaCallbackOnUi(arg0);}

    public static void postTextPair(String arg0, String arg1) {AppActivity.forwardTrackingEvent(arg0, arg1);}

    public static void showToast(String arg0) {AppActivity.pushFacebookEvent(arg0);}

    public static String queryText() {return AppActivity.getDeviceModel();}

    public static void setSize(int arg0, int arg1) {AppActivity.requestPickImage(arg0, arg1);}

    /**
     * The int returned is AppActivity.getAvailableMemoryMb's result.
     */
    public static int getBatteryLevel() {return AppActivity.getAvailableMemoryMb();}

    public static String queryValue() {return AppActivity.getDeviceIdentifier();}

    public static boolean isInstalled(String arg0) {return AppActivity.hasPermission(arg0);}

    /**
     * Returns AppActivity.getSdkVersion's int unchanged.
     */
    public static int getStatus() {return AppActivity.getSdkVersion();}

    public static void openUrl(String arg0, String arg1) {AppActivity.logAppsFlyerEvent(arg0, arg1);}

    public static void postIntPair(int arg0, int arg1) {AppActivity.postToMainThread(arg0, arg1);}

    public static String getChannel() {return AppActivity.getAppPackageName();}

    public static void setCount(String arg0, int arg1) {AppActivity.setPendingPurchase(arg0, arg1);}

    public static void saveInt(String arg0, int arg1) {AppActivity.initBilling(arg0, arg1);}

    public static String readText() {return AppActivity.getClipboardText();}

    public static void postCode(int arg0) {AppActivity.fetchInstallReferrer(arg0);}

    public static void requestPermission(String arg0) {AppActivity.purchaseProduct(arg0);}

    public static void sendEvent(String arg0, int arg1) {AppActivity.startFaceAuth(arg0, arg1);}

    public static void refresh() {AppActivity.restartApp();}

    public static void removeKey(String arg0) {AppActivity.pushGoogleAnalyticsEvent(arg0);}

    /**
     * Declared void, so any value from AppActivity.isProductPurchased is not passed back to the
     * caller.
     */
    public static void postTextWithInt(String arg0, int arg1) {AppActivity.isProductPurchased(arg0, arg1);}

    public static void setVolume(int arg0) {AppActivity.setOrientation(arg0);}

    public static void playSound(String arg0) {AppActivity.pushAppsFlyerEvent(arg0);}

    /**
     * Passes the key straight to AppActivity.setTraceKey without a null or empty check.
     */
    public static void checkKey(String arg0) {AppActivity.setTraceKey(arg0);}

    /**
     * The boolean returned comes from AppActivity.requestPermissionAndCallback with the same
     * string and int.
     */
    public static boolean hasPermission(String arg0, int arg1) {return AppActivity.requestPermissionAndCallback(arg0, arg1);}
}
