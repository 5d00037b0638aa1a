/*
 * Demo activity that listens itself for AdMob's, NORLENIA's and MoPub's custom event banner
 * events. onCreate fills a list of 20 rows, floats the AdMob ad over row 3 and starts it, then
 * loads a MoPub banner by feeding one configured adapter's local extras to a second, unconfigured
 * adapter. Each event is printed, and each final AdMob or MoPub answer, loaded or failed, adds one
 * to mAnswers, which Main polls until it reaches two.
 */
package com.norlenia.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.mopub.mobileads.CustomEventBanner.CustomEventBannerListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.norlenia.ads.AdResponseStatus;
import com.norlenia.ads.AdStaticView;
import com.norlenia.ads.Dimension;
import com.norlenia.ads.mediation.admob.AdMobFloatingLayout;
import com.norlenia.ads.mediation.mopub.AdMopubMadAdapter;

import java.util.HashMap;

/**
 * Floats an AdMob ad over a list and asks MoPub for a banner, with the space ids of the intent's
 * extras "admob" and "mopub", and prints what it hears.
 */
public class MainActivity extends Activity implements AdListener, AdStaticView.AdListener, CustomEventBannerListener {
    /** How many of the two networks have answered */
    int mAnswers;
    private AdMobFloatingLayout mLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "main" layout is found by name and must have an AdMobFloatingLayout at its root
        // holding a ListView with id android.R.id.list.
        mLayout = (AdMobFloatingLayout) getLayoutInflater().inflate(getResources().getIdentifier("main", "layout", getPackageName()), null);
        setContentView(mLayout);
        ListView list = (ListView) mLayout.findViewById(android.R.id.list);
        String[] rows = new String[20];
        for (int i = 0; i < rows.length; i++)
            rows[i] = "Row " + i;
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rows));
        // Null when the intent has no "admob" extra.
        mLayout.setSpaceId(getIntent().getStringExtra("admob"));
        mLayout.setAdmobListener(this);
        mLayout.setListener(this);
        // Floats the ad over row 3 of the list.
        mLayout.setupAd(list, 3, false);
        mLayout.showBanners();

        // MoPub's part: its ad server picks the custom event and hands it the local extras
        AdMopubMadAdapter mopub = new AdMopubMadAdapter(this, new Dimension(320, 50), getIntent().getStringExtra("mopub"), true);
        // The MoPub banner's NORLENIA events come to this activity too, so they print like the
        // AdMob ones.
        mopub.setListener(this);
        // The no-arg adapter acts as the custom event; it gets its setup only through the local
        // extras, with no server extras.
        new AdMopubMadAdapter().loadBanner(this, this, mopub.getLocalExtra(), new HashMap<String, String>());
    }

    private void print(String event) {
        System.out.println(event);
    }

    /**
     * Prints the state of each direct Button child of the layout, the floating button.
     */
    private void printButton() {
        for (int i = 0; i < mLayout.getChildCount(); i++) {
            if (mLayout.getChildAt(i) instanceof Button)
                print("Floating button " + (mLayout.getChildAt(i).getVisibility() == View.VISIBLE ? "shows" : "is hidden"));
        }
    }

    /**
     * Either AdMob outcome counts as one answer.
     */
    @Override
    public void onReceiveAd(Ad ad) {
        print("AdMob: onReceiveAd");
        printButton();
        mAnswers++;
    }

    @Override
    public void onFailedToReceiveAd(Ad ad, AdRequest.ErrorCode errorCode) {
        print("AdMob: onFailedToReceiveAd " + errorCode);
        printButton();
        mAnswers++;
    }

    @Override
    public void onPresentScreen(Ad ad) {
        print("AdMob: onPresentScreen");
    }

    @Override
    public void onDismissScreen(Ad ad) {
        print("AdMob: onDismissScreen");
    }

    /**
     * AdMob's onLeaveApplication takes the Ad while MoPub's below takes none, so both overloads
     * live side by side.
     */
    @Override
    public void onLeaveApplication(Ad ad) {
        print("AdMob: onLeaveApplication");
    }

    @Override
    public void onReady() {
        print("NORLENIA: onReady");
    }

    @Override
    public void onResize() {
        print("NORLENIA: onResize");
    }

    @Override
    public void onExpand() {
        print("NORLENIA: onExpand");
    }

    @Override
    public void onResizeClose() {
        print("NORLENIA: onResizeClose");
    }

    @Override
    public void onExpandClose() {
        print("NORLENIA: onExpandClose");
    }

    @Override
    public void onClick() {
        print("NORLENIA: onClick");
    }

    @Override
    public void onGetResponse(AdResponseStatus status) {
        print("NORLENIA: onGetResponse " + status);
    }

    /**
     * Either MoPub outcome counts as one answer.
     */
    @Override
    public void onBannerLoaded(View bannerView) {
        print("MoPub: onBannerLoaded");
        mAnswers++;
    }

    @Override
    public void onBannerFailed(MoPubErrorCode errorCode) {
        print("MoPub: onBannerFailed " + errorCode.name());
        mAnswers++;
    }

    @Override
    public void onBannerExpanded() {
        print("MoPub: onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed() {
        print("MoPub: onBannerCollapsed");
    }

    @Override
    public void onBannerClicked() {
        print("MoPub: onBannerClicked");
    }

    @Override
    public void onBannerImpression() {
        print("MoPub: onBannerImpression");
    }

    @Override
    public void onLeaveApplication() {
        print("MoPub: onLeaveApplication");
    }
}
