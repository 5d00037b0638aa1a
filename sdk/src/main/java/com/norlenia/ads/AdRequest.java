/*
 * Holds optional targeting that AdStaticView turns into query parameters of each banner request.
 */
package com.norlenia.ads;

import android.location.Location;

import java.util.Date;
import java.util.List;

/**
 * Targeting sent with each banner request; a null field is not sent.
 */
public class AdRequest {
    /**
     * Sent in lower case, as gender=other for OTHER.
     */
    public enum Gender { FEMALE, MALE, OTHER }

    private Integer mAge;
    private List<String> mKeywords;
    private Gender mGender;
    /**
     * Sent as yyyyMMdd.
     */
    private Date mBirthDay;
    private Location mGps;

    /**
     * getRequest returns the same empty request on every call; its fields are filled through the
     * setters.
     */
    public static class Builder {
        private final AdRequest mRequest = new AdRequest();

        public AdRequest getRequest() {
            return mRequest;
        }
    }

    public Integer getAge() {
        return mAge;
    }

    public void setAge(Integer age) {
        mAge = age;
    }

    public List<String> getKeywords() {
        return mKeywords;
    }

    public void setKeywords(List<String> keywords) {
        mKeywords = keywords;
    }

    public Gender getGender() {
        return mGender;
    }

    public void setGender(Gender gender) {
        mGender = gender;
    }

    public Date getBirthDay() {
        return mBirthDay;
    }

    public void setBirthDay(Date birthDay) {
        mBirthDay = birthDay;
    }

    public Location getGps() {
        return mGps;
    }

    public void setGps(Location gps) {
        mGps = gps;
    }
}
