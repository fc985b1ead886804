/*
 * Drives AppActivity's store purchase flow through AppActivityBridge entry points and checks the
 * exact callback lines handed to Lua, which are read back from LuaBridge log records.
 * BillingClient and Purchase offer test hooks: seeded owned purchases and a forced query response
 * code. Each test connects, seeds the store, calls a bridge method with the product id gem_pack
 * and a callback id, and then compares the ordered "call id value" and "release id" messages.
 */
package org.norvanex.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import bridge.AppActivityBridge;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Before
    public void launch() throws Exception {
        // AppActivity's billing state is static and outlives a test: start each test unconnected.
        Field client = AppActivity.class.getDeclaredField("billingClient");
        // The field is not public, so reflection must open it before writing. Passing null as the
        // receiver is how a static field is set.
        client.setAccessible(true);
        client.set(null, null);
        // This static field is reset too, so a product id left by an earlier test cannot carry
        // into this one.
        AppActivity.pendingProductId = null;
        // The controller is not kept. Tests reach the activity through the static
        // AppActivity.instance.
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void resetStore() {
        // The forced query code is static in BillingClient. Without this reset, the ERROR set by
        // one test would make later tests' queries fail.
        BillingClient.setQueryResponseCodeForTest(BillingResponseCode.OK);
    }

    /** What Lua was handed since the last read. */
    private static List<String> lua() {
        // Runs the queued main-looper work first, so callbacks posted there have logged before the
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> logs = ShadowLog.getLogsForTag("LuaBridge").stream().map(l -> l.msg).collect(Collectors.toList());
        // Clearing makes each read return only what arrived since the previous read. The tests
        // that assert twice depend on this.
        ShadowLog.clear();
        return logs;
    }

    /**
     * Connects with a throwaway callback id, 30, and drains its lines, so each test's first read
     * holds only its own messages.
     */
    private static void connect() {
        AppActivityBridge.saveInt("gem_pack", 30);
        lua();
    }

    /**
     * Consuming a seeded purchase shows up as its removal from getOwnedPurchases, which stillOwned
     * checks.
     */
    private static Purchase owned(String token, int state) {
        Purchase purchase = new Purchase("gem_pack", token, state);
        BillingClient.addOwnedPurchaseForTest(purchase);
        return purchase;
    }

    private static boolean stillOwned(Purchase purchase) {
        return BillingClient.getOwnedPurchases().contains(purchase);
    }

    @Test
    public void initBillingConnectsOnceThenOnlyReleases() {
        // The first call connects and answers "call 3 true" then "release 3". A second call on the
        // already connected client gives only "release 7", with no call line.
        AppActivityBridge.saveInt("gem_pack", 3);
        assertEquals(Arrays.asList("call 3 true", "release 3"), lua());
        AppActivityBridge.saveInt("gem_pack", 7);
        assertEquals(Collections.singletonList("release 7"), lua());
    }

    @Test
    public void isProductPurchasedAnswersTrueWhenTheStoreAnswers() {
        connect();
        // No purchase is seeded, yet callback 5 gets true, because the query response code is
        // still its default, OK.
        AppActivityBridge.postTextWithInt("gem_pack", 5);
        assertEquals(Arrays.asList("call 5 true", "release 5"), lua());
    }

    @Test
    public void purchaseOfUnpaidProductEndsCancelled() {
        connect();
        // The purchase answer goes to the static purchaseCallbackId rather than to an argument, so
        // it must be set before the request.
        AppActivity.purchaseCallbackId = 6;
        AppActivityBridge.requestPermission("gem_pack");
        // With nothing owned and no purchase update, callback 6 receives 1 and is then released.
        assertEquals(Arrays.asList("call 6 1", "release 6"), lua());
    }

    @Test
    public void setPendingPurchaseConsumesOwnedThenBuys() {
        connect();
        Purchase bought = owned("tok-owned", Purchase.PurchaseState.PURCHASED);
        AppActivityBridge.setCount("gem_pack", 4);
        // Checked before lua() idles the looper, so the owned purchase is already consumed when
        // setCount returns.
        assertTrue(!stillOwned(bought));
        assertEquals(Arrays.asList("call 4 1", "release 4"), lua());

        // A second call with nothing left to consume answers callback 8 with the same 1.
        AppActivityBridge.setCount("gem_pack", 8);
        assertEquals(Arrays.asList("call 8 1", "release 8"), lua());
    }

    @Test
    public void onPurchasesUpdatedDeliversTokenAndConsumes() {
        connect();
        AppActivity.purchaseCallbackId = 9;
        Purchase bought = owned("tok-new", Purchase.PurchaseState.PURCHASED);
        // Calls the listener directly, as the store would. An OK result with a PURCHASED item
        // gives its token to callback 9 and consumes the purchase.
        AppActivity.instance.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK), Collections.singletonList(bought));
        assertTrue(!stillOwned(bought));
        assertEquals(Arrays.asList("call 9 tok-new", "release 9"), lua());

        Purchase left = owned("tok-left", Purchase.PurchaseState.PURCHASED);
        // ITEM_ALREADY_OWNED with a null list still consumes tok-left, so the owned purchase is
        // found without the update's list.
        AppActivity.instance.onPurchasesUpdated(new BillingResult(BillingResponseCode.ITEM_ALREADY_OWNED), null);
        assertTrue(!stillOwned(left));
    }

    @Test
    public void queryFailureAndEmptyOrUnpurchasedListsAnswerFailure() {
        connect();
        AppActivity.purchaseCallbackId = 10;
        // Every store query now answers ERROR until resetStore runs after the test.
        BillingClient.setQueryResponseCodeForTest(BillingResponseCode.ERROR);
        AppActivityBridge.postTextWithInt("gem_pack", 11);
        AppActivityBridge.requestPermission("gem_pack");
        // With queries failing, the purchased check gives false to 11 and the purchase request
        // gives 2 to 10, in call order.
        assertEquals(Arrays.asList("call 11 false", "release 11", "call 10 2", "release 10"), lua());

        BillingResult ok = new BillingResult(BillingResponseCode.OK);
        // An OK update with an empty list and one whose only purchase is PENDING each answer
        // callback 10 with 2.
        AppActivity.instance.onPurchasesUpdated(ok, Collections.<Purchase>emptyList());
        AppActivity.instance.onPurchasesUpdated(ok, Collections.singletonList(new Purchase("gem_pack", "tok-p", Purchase.PurchaseState.PENDING)));
        assertEquals(Arrays.asList("call 10 2", "release 10", "call 10 2", "release 10"), lua());
    }
}
