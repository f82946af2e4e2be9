/*
 * Exercises the purchase manager against the billing service that AppStart binds; the tests
 * control that service's products, payments and buy answers. Setup lists two products. buy sends
 * the request, fires the intent sender the manager started, takes the buy screen it opened, lets
 * the store answer it, and hands the result back through onActivityResult. Replies are read per
 * response type from the engine's received list, so an index counts earlier answers of the same
 * type within one test.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.Collections;
import java.util.List;

import shared_enums.InAppPurchaseManagerEnums;

public class InAppPurchaseTest extends AppStart {

    /**
     * Each test starts with a new store, so products are listed again every time.
     */
    @Before
    public void setUp() throws Exception {
        AppStart.store.addProduct("gems_100", "100 gems", "$0.99");
        AppStart.store.addProduct("gems_500", "500 gems", "$3.99");
    }

    private void send(InAppPurchaseManagerEnums request, String payload) {
        AppStart.send("InAppPurchaseManager", request, payload);
    }

    private List<String> received(InAppPurchaseManagerEnums response) {
        return AppStart.received("InAppPurchaseManager", response);
    }

    /** Buys the product and answers the store's buy screen as the store stand-in does. */
    private void buy(String productId) throws Exception {
        // The manager answers a buy by starting an intent sender; firing it opens the store's buy
        // screen as the next started activity.
        send(InAppPurchaseManagerEnums.REQUEST_BUY_IAP_PRODUCT, productId);
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        request.send();
        Intent buyScreen = shadowOf(activity.getApplication()).getNextStartedActivity();
        Intent answer = AppStart.store.answerBuy(buyScreen);
        // Response code 0 counts as paid; any other code, or a missing one read as -1, is returned
        // as a cancelled result.
        boolean paid = answer.getIntExtra("RESPONSE_CODE", -1) == 0;
        activity.onActivityResult(request.requestCode, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
    }

    @Test
    public void productsAreListedWithTheirDetails() throws Exception {
        // Unknown ids are dropped, so asking for two ids yields one product, with the price string
        // as listed.
        send(InAppPurchaseManagerEnums.REQUEST_IAP_PRODUCTS, "[\"gems_500\", \"unknown\"]");
        JSONArray products = new JSONArray(received(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCTS_RECEIVED).get(0));
        assertEquals(1, products.length());
        assertEquals("$3.99", products.getJSONObject(0).getString("price"));
    }

    @Test
    public void buyThatTheStoreLeavesUnpaidFails() throws Exception {
        // The product was never paid for, so the buy fails with its id; nothing is owned
        // afterwards, so restore answers an empty JSON array.
        buy("gems_100");
        assertEquals(Collections.singletonList("gems_100"), received(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCT_PURCHASE_FAILED));
        send(InAppPurchaseManagerEnums.REQUEST_RESTORE_IAP_TRANSACTIONS, "");
        assertEquals("[]", received(InAppPurchaseManagerEnums.RESPONSE_IAP_TRANSACTIONS_RESTORED).get(0));

        // An id the store does not list fails at once; it is the second failure in this test,
        // hence index 1.
        send(InAppPurchaseManagerEnums.REQUEST_BUY_IAP_PRODUCT, "not_in_store");
        assertEquals("not_in_store", received(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCT_PURCHASE_FAILED).get(1));
    }

    @Test
    public void paidPurchaseIsOwnedRestoredAndConsumed() throws Exception {
        // Marking the product as paid first makes the store answer with success, reported as a
        // JSON purchase carrying productId and purchaseToken.
        AppStart.store.pay("gems_500");
        buy("gems_500");
        JSONObject purchase = new JSONObject(received(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCT_PURCHASED).get(0));
        assertEquals("gems_500", purchase.getString("productId"));

        // Buying again while the purchase is owned and not yet consumed fails with the product id.
        send(InAppPurchaseManagerEnums.REQUEST_BUY_IAP_PRODUCT, "gems_500");
        assertEquals(Collections.singletonList("gems_500"), received(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCT_PURCHASE_FAILED));

        // Restore lists the owned purchase with the same token.
        send(InAppPurchaseManagerEnums.REQUEST_RESTORE_IAP_TRANSACTIONS, "");
        JSONArray owned = new JSONArray(received(InAppPurchaseManagerEnums.RESPONSE_IAP_TRANSACTIONS_RESTORED).get(0));
        assertEquals(purchase.getString("purchaseToken"), owned.getJSONObject(0).getString("purchaseToken"));

        // Finishing with the purchase's JSON consumes it, so the next restore, the second of its
        // type, is empty.
        send(InAppPurchaseManagerEnums.REQUEST_FINISH_IAP_TRANSACTION, purchase.toString());
        send(InAppPurchaseManagerEnums.REQUEST_RESTORE_IAP_TRANSACTIONS, "");
        assertEquals("[]", received(InAppPurchaseManagerEnums.RESPONSE_IAP_TRANSACTIONS_RESTORED).get(1));
    }

    @Test
    public void withNoServiceBoundRequestsAnswerFailureOrNothingOwned() throws Exception {
        // This manager is built directly and unbound at once. It answers products and restore with
        // empty arrays, fails the buy with the id, and starts no buy screen.
        InAppPurchaseManager unbound = new InAppPurchaseManager();
        unbound.setActivity(activity);
        unbound.unbindInAppPurchaseService();
        unbound.handleMessageFromApp(InAppPurchaseManagerEnums.REQUEST_IAP_PRODUCTS.ordinal(), "[\"gems_100\"]");
        unbound.handleMessageFromApp(InAppPurchaseManagerEnums.REQUEST_BUY_IAP_PRODUCT.ordinal(), "gems_100");
        unbound.handleMessageFromApp(InAppPurchaseManagerEnums.REQUEST_RESTORE_IAP_TRANSACTIONS.ordinal(), "");
        unbound.handleMessageFromApp(InAppPurchaseManagerEnums.REQUEST_FINISH_IAP_TRANSACTION.ordinal(), "{\"purchaseToken\": \"t\"}");
        assertEquals("[]", received(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCTS_RECEIVED).get(0));
        assertEquals("gems_100", received(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCT_PURCHASE_FAILED).get(0));
        assertEquals("[]", received(InAppPurchaseManagerEnums.RESPONSE_IAP_TRANSACTIONS_RESTORED).get(0));
        assertNull(shadowOf(activity).getLastIntentSenderRequest());
    }
}
