// Stand-in for the store's billing service (Play's, a billing service not rebuilt here). It keeps a
// catalogue and the purchases owned, and answers unpaid: a buy succeeds only for a product that a
// test's own call to pay() has paid for.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class StoreBillingService extends IInAppBillingService.Stub {
    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;
    public static final int RESULT_ITEM_UNAVAILABLE = 4;
    public static final int RESULT_ITEM_ALREADY_OWNED = 7;
    public static final int RESULT_ITEM_NOT_OWNED = 8;

    private final Context mContext;
    private final Map<String, JSONObject> mProducts = new LinkedHashMap<String, JSONObject>();
    private final Set<String> mPaid = new HashSet<String>();
    private final Map<String, JSONObject> mOwned = new LinkedHashMap<String, JSONObject>();

    public StoreBillingService(Context context) {
        mContext = context;
    }

    public void addProduct(String sku, String title, String price) throws JSONException {
        mProducts.put(sku, new JSONObject().put("productId", sku).put("type", "inapp")
                .put("title", title).put("price", price));
    }

    /** A test's own call: the next buy of the product is paid. */
    public void pay(String sku) {
        mPaid.add(sku);
    }

    /** What the store's buy screen answers for the buy intent it was started with. */
    public Intent answerBuy(Intent buyScreen) throws JSONException {
        String sku = buyScreen.getStringExtra("sku");
        Intent result = new Intent();
        if (!mPaid.remove(sku)) {
            return result.putExtra("RESPONSE_CODE", RESULT_USER_CANCELED);
        }
        JSONObject purchase = new JSONObject().put("orderId", UUID.randomUUID().toString())
                .put("packageName", mContext.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
                .put("developerPayload", buyScreen.getStringExtra("developerPayload"))
                .put("purchaseToken", UUID.randomUUID().toString());
        mOwned.put(purchase.getString("purchaseToken"), purchase);
        // Unlike Play's billing service, no INAPP_DATA_SIGNATURE extra accompanies the purchase
        // data.
        return result.putExtra("RESPONSE_CODE", RESULT_OK)
                .putExtra("INAPP_PURCHASE_DATA", purchase.toString());
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        ArrayList<String> details = new ArrayList<String>();
        // The type argument is ignored, so every request searches one catalogue, and SKUs not in
        // it are left out silently.
        for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
            if (mProducts.containsKey(sku)) {
                details.add(mProducts.get(sku).toString());
            }
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (!mProducts.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_UNAVAILABLE);
        } else if (ownedSkus().contains(sku)) {
            answer.putInt("RESPONSE_CODE", RESULT_ITEM_ALREADY_OWNED);
        } else {
            Intent buyScreen = new Intent("com.android.vending.billing.PURCHASE")
                    .putExtra("sku", sku).putExtra("developerPayload", developerPayload);
            answer.putInt("RESPONSE_CODE", RESULT_OK);
            answer.putParcelable("BUY_INTENT",
                    PendingIntent.getActivity(mContext, 0, buyScreen, PendingIntent.FLAG_IMMUTABLE));
        }
        return answer;
    }

    @Override
    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        ArrayList<String> data = new ArrayList<String>();
        for (JSONObject purchase : mOwned.values()) {
            data.add(purchase.toString());
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_OK);
        // type and continuationToken are ignored: every owned purchase comes in one page, and no
        // INAPP_DATA_SIGNATURE_LIST is added, unlike Play's service.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", ownedSkus());
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        return answer;
    }

    @Override
    public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        return mOwned.remove(purchaseToken) != null ? RESULT_OK : RESULT_ITEM_NOT_OWNED;
    }

    private ArrayList<String> ownedSkus() {
        ArrayList<String> skus = new ArrayList<String>();
        for (JSONObject purchase : mOwned.values()) {
            skus.add(purchase.optString("productId"));
        }
        return skus;
    }
}
