package com.pvr.tobservice.interfaces;

import android.os.RemoteException;

/** Stand-in for the headset vendor's ToB service callback that answers a boolean. */
public interface IBoolCallback {
    void callBack(boolean b) throws RemoteException;

    abstract class Stub implements IBoolCallback {
    }
}
