package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stands in for the Play store's in-app billing service interface (the AIDL-generated
 * IInAppBillingService, API version 3), with only the calls the app makes. The Stub serves binders
 * in the same process only: asInterface gives null for any other binder.
 */
public interface IInAppBillingService extends IInterface {

    abstract class Stub extends android.os.Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof IInAppBillingService ? (IInAppBillingService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /** "ITEM_ID_LIST" in skusBundle; answers "RESPONSE_CODE" and "DETAILS_LIST" (product JSON strings). */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** Answers "RESPONSE_CODE" and "BUY_INTENT" (a PendingIntent to the store's buy screen). */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** Answers "RESPONSE_CODE" and "INAPP_PURCHASE_DATA_LIST" (purchase JSON strings). */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;
}
