// Stand-in for the Play Install Referrer library's client, with no store behind it: the service is
// unavailable unless a test's own call has set the referrer details the store would hold.
package com.android.installreferrer.api;

import android.content.Context;
import android.os.RemoteException;

public class InstallReferrerClient {
    public static class InstallReferrerResponse {
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int SERVICE_UNAVAILABLE = 1;
        public static final int FEATURE_NOT_SUPPORTED = 2;
        public static final int DEVELOPER_ERROR = 3;
    }

    private static ReferrerDetails storeDetails;

    private boolean connected;

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /** For tests only: the details the store then holds; null takes the store away again. */
    public static void setReferrerDetailsForTest(ReferrerDetails details) {
        storeDetails = details;
    }

    public void startConnection(InstallReferrerStateListener listener) {
        connected = storeDetails != null;
        listener.onInstallReferrerSetupFinished(connected ? InstallReferrerResponse.OK
                : InstallReferrerResponse.SERVICE_UNAVAILABLE);
    }

    public ReferrerDetails getInstallReferrer() throws RemoteException {
        // The library throws IllegalStateException when not connected; this stub throws
        // RemoteException.
        if (!connected) throw new RemoteException("not connected");
        return storeDetails;
    }

    public void endConnection() {
        connected = false;
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }
}
