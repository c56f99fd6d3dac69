// Stand-in for Firebase Analytics (the only served version, 21.3.0, lacks the consent types the code uses): it
// records each event and consent it receives, in order, so that a run can print them (see received()).
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class FirebaseAnalytics {
    public enum ConsentType { ANALYTICS_STORAGE, AD_STORAGE, AD_USER_DATA, AD_PERSONALIZATION }

    public enum ConsentStatus { GRANTED, DENIED }

    private static final FirebaseAnalytics INSTANCE = new FirebaseAnalytics();
    private static final List<String> RECEIVED = new ArrayList<>();
    private final Map<ConsentType, ConsentStatus> consent = new TreeMap<>();

    private FirebaseAnalytics() {}

    public static FirebaseAnalytics getInstance(Context context) {
        return INSTANCE;
    }

    public void logEvent(String name, Bundle params) {
        Map<String, Object> values = new TreeMap<>();
        if (params != null) for (String key : params.keySet()) values.put(key, params.get(key));
        record("logEvent " + name + " " + values);
    }

    public void setConsent(Map<ConsentType, ConsentStatus> consentSettings) {
        consent.putAll(consentSettings);
        record("setConsent " + new TreeMap<>(consentSettings));
    }

    /** The consent last set for each type. */
    public Map<ConsentType, ConsentStatus> getConsent() {
        return new TreeMap<>(consent);
    }

    /** What the stand-in has received so far, oldest first. */
    public static synchronized List<String> received() {
        return new ArrayList<>(RECEIVED);
    }

    private static synchronized void record(String entry) {
        RECEIVED.add(entry);
    }
}
