package bridge;

import org.norvanex.lua.AppActivity;

public class AppActivityBridge {
    /**
     * Every method here passes its arguments unchanged to one AppActivity static method and
     * returns that result as is. No checks, conversions or threading happen in this class, so any
     * behavior, null handling or range rule comes from AppActivity.
     */
    public static String formatWithArgs(String arg0, String arg1, String arg2) {return AppActivity.bidr(arg0, arg1, arg2);}

    public static void postText(String arg0) {AppActivity.twpd(arg0);}

    public static void release() {AppActivity.hgjs();}

    public static void postInt(int arg0) {AppActivity.carl(arg0);}

    public static void postTextPair(String arg0, String arg1) {AppActivity.dtnn(arg0, arg1);}

    public static void showToast(String arg0) {AppActivity.kyvw(arg0);}

    public static String queryText() {return AppActivity.cekz();}

    public static void setSize(int arg0, int arg1) {AppActivity.reee(arg0, arg1);}

    public static int getBatteryLevel() {return AppActivity.xtke();}

    public static String queryValue() {return AppActivity.ttrz();}

    public static boolean isInstalled(String arg0) {return AppActivity.yeyh(arg0);}

    public static int getStatus() {return AppActivity.gzii();}

    public static void openUrl(String arg0, String arg1) {AppActivity.sgws(arg0, arg1);}

    public static void postIntPair(int arg0, int arg1) {AppActivity.ilag(arg0, arg1);}

    public static String getChannel() {return AppActivity.agcn();}

    public static void setCount(String arg0, int arg1) {AppActivity.xtsl(arg0, arg1);}

    public static void saveInt(String arg0, int arg1) {AppActivity.umkj(arg0, arg1);}

    public static String readText() {return AppActivity.atxi();}

    public static void postCode(int arg0) {AppActivity.xsow(arg0);}

    public static void requestPermission(String arg0) {AppActivity.vmnw(arg0);}

    public static void sendEvent(String arg0, int arg1) {AppActivity.kesm(arg0, arg1);}

    public static void refresh() {AppActivity.gwio();}

    public static void removeKey(String arg0) {AppActivity.pxlo(arg0);}

    public static void postTextWithInt(String arg0, int arg1) {AppActivity.wtcn(arg0, arg1);}

    public static void setVolume(int arg0) {AppActivity.pkqv(arg0);}

    public static void playSound(String arg0) {AppActivity.upwj(arg0);}

    public static void checkKey(String arg0) {AppActivity.zqxa(arg0);}

    /**
     * The String and int are handed over in this order; swapping them at a call site still
     * compiles only where types differ.
     */
    public static boolean hasPermission(String arg0, int arg1) {return AppActivity.fnxu(arg0, arg1);}
}
