// Compile-time replacement (stubs/, see README) of the market's in-app billing interface.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IMarketBillingService {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;

    /** A local binder that is the service itself. */
    abstract class Stub extends Binder implements IMarketBillingService {
        /**
         * A binder from another process gives null here, where AIDL's asInterface wraps it in a
         * proxy.
         */
        public static IMarketBillingService asInterface(IBinder binder) {
            return binder instanceof IMarketBillingService ? (IMarketBillingService) binder : null;
        }
    }
}
