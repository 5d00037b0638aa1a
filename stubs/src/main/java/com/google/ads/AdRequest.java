// Stand-in for AdMob's legacy SDK (not served): a request that carries network extras.
package com.google.ads;

import java.util.HashMap;
import java.util.Map;

public class AdRequest {
    public enum ErrorCode { INVALID_REQUEST, NO_FILL, NETWORK_ERROR, INTERNAL_ERROR }

    public enum Gender { UNKNOWN, MALE, FEMALE }

    private final Map<Class<?>, Object> mExtras = new HashMap<Class<?>, Object>();

    public <T> T getNetworkExtras(Class<T> type) {
        return type.cast(mExtras.get(type));
    }

    public AdRequest setNetworkExtras(Object extras) {
        mExtras.put(extras.getClass(), extras);
        return this;
    }
}
