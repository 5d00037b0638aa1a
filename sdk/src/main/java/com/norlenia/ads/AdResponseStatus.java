package com.norlenia.ads;

/**
 * The outcome of one answer of the NORLENIA ad server.
 */
public enum AdResponseStatus {
    BANNER, NO_AD, ERROR
}
