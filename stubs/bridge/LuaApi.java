// Stand-in for the channel SDK that Lua reaches through AppActivity.foo(): each call is logged
// under the tag LuaApi with its arguments.
package bridge;

import android.util.Log;

import java.util.Arrays;

public class LuaApi {
    private static void log(String name, Object... args) {
        Log.i("LuaApi", name + Arrays.toString(args));
    }

    public static void init() { log("init"); }
    public static void login() { log("login"); }
    public static void logout() { log("logout"); }
    public static void setUserId(String userId) { log("setUserId", userId); }
    public static void exit() { log("exit"); }
    public static void switchAccount() { log("switchAccount"); }
    public static void setScreenSize(int width, int height) { log("setScreenSize", width, height); }
    public static void submitRoleInfo(String roleId, String roleName, String serverId) { log("submitRoleInfo", roleId, roleName, serverId); }
    public static void setLogLevel(int level) { log("setLogLevel", level); }
    public static void pay(String productId, int callbackId) { log("pay", productId, callbackId); }
    public static void share(String content, int callbackId) { log("share", content, callbackId); }
    public static void openUrl(String url, int callbackId) { log("openUrl", url, callbackId); }
    public static void setChannel(String channel) { log("setChannel", channel); }
    public static void showUserCenter() { log("showUserCenter"); }
    public static void setServerId(String serverId) { log("setServerId", serverId); }
    public static void bindAccount(String account, int callbackId) { log("bindAccount", account, callbackId); }
    public static void setLevel(int level) { log("setLevel", level); }
    public static void setRoleName(String roleName) { log("setRoleName", roleName); }
    public static void trackEvent(String name, String value) { log("trackEvent", name, value); }
    public static void copyText(String text) { log("copyText", text); }
    public static void showToast(String text) { log("showToast", text); }
    public static void showFloatButton() { log("showFloatButton"); }
    public static void vibrate(int milliseconds, int amplitude) { log("vibrate", milliseconds, amplitude); }
    public static void cancelNotification(int id) { log("cancelNotification", id); }
    public static void hideFloatButton() { log("hideFloatButton"); }
    public static void setUserProperty(String name, String value) { log("setUserProperty", name, value); }
    public static void queryProduct(String productId, int callbackId) { log("queryProduct", productId, callbackId); }
    public static void openCustomerService(String url) { log("openCustomerService", url); }
}
