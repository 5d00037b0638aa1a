// Stand-in for AdMob's legacy SDK (not served): an ad that AdListener's events name.
package com.google.ads;

public interface Ad {
}
