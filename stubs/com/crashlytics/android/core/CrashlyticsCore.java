// Stand-in for the Crashlytics SDK, which no registry here serves: logs exceptions instead of reporting them.
package com.crashlytics.android.core;

import android.util.Log;

public final class CrashlyticsCore {
    private static final CrashlyticsCore INSTANCE = new CrashlyticsCore();

    private CrashlyticsCore() {}

    public static CrashlyticsCore getInstance() {
        return INSTANCE;
    }

    public void logException(Throwable throwable) {
        Log.e("CrashlyticsCore", "logException", throwable);
    }
}
