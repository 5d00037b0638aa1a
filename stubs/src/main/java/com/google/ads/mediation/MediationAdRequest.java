// Stand-in for AdMob's legacy SDK (not served): the targeting that AdMob hands a custom event.
package com.google.ads.mediation;

import android.location.Location;

import com.google.ads.AdRequest;

import java.util.Date;
import java.util.Set;

public class MediationAdRequest {
    private final Integer mAge;
    private final Set<String> mKeywords;
    private final AdRequest.Gender mGender;
    private final Date mBirthday;
    private final Location mLocation;

    public MediationAdRequest(Integer age, Set<String> keywords, AdRequest.Gender gender, Date birthday, Location location) {
        mAge = age;
        mKeywords = keywords;
        mGender = gender;
        mBirthday = birthday;
        mLocation = location;
    }

    public Integer getAgeInYears() {
        return mAge;
    }

    public Set<String> getKeywords() {
        return mKeywords;
    }

    public AdRequest.Gender getGender() {
        return mGender;
    }

    public Date getBirthday() {
        return mBirthday;
    }

    public Location getLocation() {
        return mLocation;
    }
}
