// Stand-in for the store's in-app billing service interface (billing API 3), written for this app
// with only the calls the app makes. The store's service is not rebuilt here: the stand-in talks
// in-process only, so asInterface gives a service living in this process (StandInBillingService)
// and null for any other binder.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** RESPONSE_CODE, and BUY_INTENT (a PendingIntent to the store's purchase screen) when 0. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST (SKUs) and INAPP_PURCHASE_DATA_LIST (purchase JSONs). */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * Unlike a generated AIDL stub there is no onTransact, so calls from another process reach no
     * method.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
