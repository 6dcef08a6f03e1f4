package com.pvr.tobservice.interfaces;

import android.os.RemoteException;

/** Stand-in for the headset vendor's ToB service callback that answers an int. */
public interface IIntCallback {
    void callback(int i) throws RemoteException;

    abstract class Stub implements IIntCallback {
    }
}
