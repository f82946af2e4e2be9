/*
 * Sells in-app products through a bound billing service and reports each outcome to the app side
 * as JSON. bindInAppPurchaseService starts an asynchronous bind, and mService stays null until
 * onServiceConnected runs, so requests made before then get empty lists or a purchase failure. A
 * purchase spans two calls: buyProduct records the product and launches the store screen, then
 * onActivityResult, matched by REQUEST_CODE_BUY, answers success or failure and clears the waiting
 * flag.
 */
package org.libsdl.app;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import shared_enums.InAppPurchaseManagerEnums;

/**
 * In-app purchases through Play's billing service (API version 3). With no service bound, every
 * request answers failure or nothing owned.
 */
public class InAppPurchaseManager extends CommunicationResponder {

    private static final String TAG = "InAppPurchaseManager";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int REQUEST_CODE_BUY = 1001;

    /**
     * Set and cleared only by the connection callbacks and by unbind; every billing call checks it
     * for null first.
     */
    private IInAppBillingService mService;
    /**
     * Records whether bindService accepted the bind, so that unbind is only attempted after a bind
     * that succeeded.
     */
    private boolean mBound;
    private boolean mWaitingForPurchase;
    /**
     * Kept so that the failure answer in onActivityResult can name the product the store screen
     * was opened for.
     */
    private String mPendingProductId;

    private final ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }
    };

    public void bindInAppPurchaseService() {
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // bindService returns at once; the service interface arrives later through mServiceConn.
        mBound = getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    public void unbindInAppPurchaseService() {
        if (mBound) {
            getActivity().unbindService(mServiceConn);
            mBound = false;
        }
        // Cleared even when no bind took place, so later requests take the not-connected path.
        mService = null;
    }

    @Override
    public boolean handleMessageFromApp(int requestType, String message) {
        // An exception skips the answer of the failing request, so the app gets nothing for it,
        // not a failure response.
        try {
            if (requestType == InAppPurchaseManagerEnums.REQUEST_IAP_PRODUCTS.ordinal()) {
                requestProducts(new JSONArray(message));
            } else if (requestType == InAppPurchaseManagerEnums.REQUEST_BUY_IAP_PRODUCT.ordinal()) {
                buyProduct(message);
            } else if (requestType == InAppPurchaseManagerEnums.REQUEST_RESTORE_IAP_TRANSACTIONS.ordinal()) {
                restorePurchases();
            } else if (requestType == InAppPurchaseManagerEnums.REQUEST_FINISH_IAP_TRANSACTION.ordinal()) {
                // The message is a purchase JSON object; only its purchaseToken is read.
                finishTransaction(new JSONObject(message).getString("purchaseToken"));
            }
        } catch (JSONException | RemoteException | IntentSender.SendIntentException e) {
            Log.e(TAG, "Request " + requestType + " failed: " + e.getMessage());
        }
        return true;
    }

    /** Answers the details of the listed product ids that the store knows, or an empty list. */
    private void requestProducts(JSONArray productIds) throws JSONException, RemoteException {
        JSONArray details = new JSONArray();
        if (mService != null) {
            ArrayList<String> skus = new ArrayList<String>();
            for (int i = 0; i < productIds.length(); i++) {
                skus.add(productIds.getString(i));
            }
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skus);
            Bundle answer = mService.getSkuDetails(API_VERSION, getActivity().getPackageName(), ITEM_TYPE_INAPP, query);
            // On a non-OK code the answer is the same empty list as when no service is bound.
            if (answer.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
                for (String detail : answer.getStringArrayList("DETAILS_LIST")) {
                    details.put(new JSONObject(detail));
                }
            }
        }
        sendMessageToApp(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCTS_RECEIVED.ordinal(), details.toString());
    }

    /** Starts the store's buy screen for result; onActivityResult answers. */
    private void buyProduct(String productId) throws RemoteException, IntentSender.SendIntentException {
        if (mService != null) {
            // The empty string is the developer payload handed to the store.
            Bundle answer = mService.getBuyIntent(API_VERSION, getActivity().getPackageName(), productId, ITEM_TYPE_INAPP, "");
            if (answer.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
                // Both fields are set before the launch, so isWaitingForActivityResult is already
                // true while the store screen shows.
                mPendingProductId = productId;
                mWaitingForPurchase = true;
                getActivity().startIntentSenderForResult(buyIntent.getIntentSender(), REQUEST_CODE_BUY, new Intent(), 0, 0, 0);
                // Returning here leaves the answer to onActivityResult; only the unbound and
                // non-OK paths answer failure at once.
                return;
            }
        }
        sendMessageToApp(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCT_PURCHASE_FAILED.ordinal(), productId);
    }

    /** Answers the purchase data of the products owned. */
    private void restorePurchases() throws JSONException, RemoteException {
        JSONArray owned = new JSONArray();
        if (mService != null) {
            // A null continuation token asks for the first page of owned items.
            Bundle answer = mService.getPurchases(API_VERSION, getActivity().getPackageName(), ITEM_TYPE_INAPP, null);
            if (answer.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
                for (String purchaseData : answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST")) {
                    owned.put(new JSONObject(purchaseData));
                }
            }
        }
        sendMessageToApp(InAppPurchaseManagerEnums.RESPONSE_IAP_TRANSACTIONS_RESTORED.ordinal(), owned.toString());
    }

    /** Consumes the purchase, so that the product can be bought again. */
    private void finishTransaction(String purchaseToken) throws RemoteException {
        if (mService != null) {
            int response = mService.consumePurchase(API_VERSION, getActivity().getPackageName(), purchaseToken);
            // The consume result is only logged; the app side gets no response for this request.
            Log.i(TAG, "consumePurchase " + purchaseToken + ": " + response);
        }
    }

    public boolean isWaitingForActivityResult() {
        return mWaitingForPurchase;
    }

    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        // Results for other request codes are ignored and leave the waiting flag as it was.
        if (requestCode != REQUEST_CODE_BUY) {
            return;
        }
        mWaitingForPurchase = false;
        if (responseCode == Activity.RESULT_OK && intent != null
                && intent.getIntExtra("RESPONSE_CODE", -1) == BILLING_RESPONSE_RESULT_OK) {
            sendMessageToApp(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCT_PURCHASED.ordinal(),
                    intent.getStringExtra("INAPP_PURCHASE_DATA"));
        } else {
            sendMessageToApp(InAppPurchaseManagerEnums.RESPONSE_IAP_PRODUCT_PURCHASE_FAILED.ordinal(), mPendingProductId);
        }
    }
}
