// Stand-in for AdMob's legacy SDK (not served): extras for custom events, by label.
package com.google.ads.mediation.customevent;

import java.util.HashMap;
import java.util.Map;

public class CustomEventExtras {
    private final Map<String, Object> mExtras = new HashMap<String, Object>();

    public CustomEventExtras addExtra(String label, Object extra) {
        mExtras.put(label, extra);
        return this;
    }

    public Object getExtra(String label) {
        return mExtras.get(label);
    }
}
