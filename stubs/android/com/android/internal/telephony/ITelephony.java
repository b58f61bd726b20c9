// Compile-time replacement (stubs/, see README) of the phone's internal telephony interface, with the
// three calls that SDK 35's own interface no longer has. On a phone the system's class is used.
package com.android.internal.telephony;

import android.os.RemoteException;

public interface ITelephony {
    void answerRingingCall() throws RemoteException;

    boolean endCall() throws RemoteException;

    void silenceRinger() throws RemoteException;
}
