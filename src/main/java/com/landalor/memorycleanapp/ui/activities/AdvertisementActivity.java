/*
 * Shows one full-screen ad, either an AdMob interstitial or a Facebook native ad picked at random,
 * and reports to the backend which one appeared. onCreate first calls canShowAd, which reads
 * packages.txt (seeding it with a default list if it is absent). The ad goes ahead only when this
 * app wins among the listed packages that are installed; otherwise the activity finishes at once.
 * Placement keys come from PlacementFactory and fall back to string resources that differ on the
 * install day. A successful load posts a sticky AdShownEvent, which onAdShown consumes to send an
 * ad-view report.
 */
package com.landalor.memorycleanapp.ui.activities;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.fxfcharge.fxfclean.PlacementFactory;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.landalor.memorycleanapp.R;
import com.landalor.memorycleanapp.api.BoosterDroolRestService;
import com.landalor.memorycleanapp.api.model.BaseResponse;
import com.landalor.memorycleanapp.events.AdShownEvent;
import com.landalor.memorycleanapp.utils.DeviceDimensionsHelper;
import com.landalor.memorycleanapp.utils.DeviceInfoHelper;
import com.landalor.memorycleanapp.utils.IOUtils;
import com.landalor.memorycleanapp.utils.InstallInfo;
import com.landalor.memorycleanapp.utils.RoundedTransformation;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AdvertisementActivity extends AppCompatActivity
{

    public static final String LOG_TAG = AdvertisementActivity.class.getName();
    /**
     * These view references are bound in onCreate only after canShowAd passes, so they stay null
     * when the activity finishes early.
     */
    protected RelativeLayout facebookAdContainer;
    protected MediaView nativeAdMedia;
    protected ImageView iconImageView;
    protected TextView titleTextView;
    protected TextView descriptionTextView;
    protected TextView titleForLoadTextView;
    protected ImageButton loadImageButton;
    protected TextView socialContextTextView;
    protected ImageButton closeImageButton;

    /**
     * The type values posted in AdShownEvent and sent to the server: ADMOB from the interstitial,
     * FACEBOOK from the native ad.
     */
    public static final int ADMOB = 1;
    public static final int FACEBOOK = 2;

    /**
     * A new interstitial is created on each showAdMobInterstitial call, and its listener shows it
     * as soon as it loads.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_advertisement);

        // A package list that cannot be read or created counts as "no ad", so the activity closes
        // without loading anything.
        try
        {
            if(!canShowAd()){
                finish();
                return;
            }
        } catch (IOException e)
        {
            finish();
            return;
        }


        facebookAdContainer = findViewById(R.id.facebook_ad_container);
        nativeAdMedia = findViewById(R.id.content_media);
        iconImageView = findViewById(R.id.image_icon);
        titleTextView = findViewById(R.id.text_title);
        descriptionTextView = findViewById(R.id.text_description);
        titleForLoadTextView = findViewById(R.id.text_install);
        loadImageButton = findViewById(R.id.btn_load);
        socialContextTextView = findViewById(R.id.txt_social_context);
        // nextInt(2) yields 0 or 1, so each network gets about half of the launches. A result of 0
        // takes the AdMob branch and 1 takes the Facebook branch.
        int network = new Random().nextInt(2);
        if(network % 2 == 0)
        {
            // The native-ad container is hidden but still laid out while the interstitial covers
            // the screen.
            facebookAdContainer.setVisibility(View.INVISIBLE);
            showAdMobInterstitial();
        }
        else
        {
            facebookAdContainer.setVisibility(View.VISIBLE);

            String facebookKey = PlacementFactory.getFacebookKey(this);
            // A null or empty key from PlacementFactory means a built-in placement from the string
            // resources is used instead.
            if(TextUtils.isEmpty(facebookKey))
            {
                try
                {
                    PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                    // Both instants are formatted in the Pacific zone, so the result does not
                    // depend on the device's zone. Only the day of month is compared: an app
                    // installed on the 5th of one month and opened on the 5th of a later month
                    // still gets the install-day placement.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd");
                    sdf.setTimeZone(TimeZone.getTimeZone("US/Pacific"));
                    String currentInstallDay = sdf.format(new Date(packageInfo.firstInstallTime));
                    String currentToday = sdf.format(new Date(System.currentTimeMillis()));
                    if(currentToday.equals(currentInstallDay))
                    {
                        Log.d(LOG_TAG, "Showing 0day");
                        showFacebookNativeAd(getString(R.string.adAudience0Day));
                    }
                    else
                    {
                        Log.d(LOG_TAG, "Showing usual");
                        showFacebookNativeAd(getString(R.string.adAudienceNativeInt));
                    }
                } catch (PackageManager.NameNotFoundException e)
                {
                    // If the app's own package info cannot be found, the regular placement is
                    // used.
                    showFacebookNativeAd(getString(R.string.adAudienceNativeInt));
                }
            }
            else
            {
                showFacebookNativeAd(facebookKey);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here makes EventBus deliver any sticky AdShownEvent posted earlier, as well
        // as any posted while the activity is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Events posted while the activity is stopped stay sticky and arrive at the next onStart.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(sticky = true)
    public void onAdShown(AdShownEvent event){
        // The sticky event is removed before the report is sent, so a later registration, such as
        // after a restart, does not report the same view again.
        EventBus.getDefault().removeStickyEvent(event);
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            String formattedInstallDate = sdf.format(new Date(packageInfo.firstInstallTime));
            String formattedUpdateDate = sdf.format(new Date(packageInfo.lastUpdateTime));
            // Installs at or after the start of this fixed day are reported under the package name
            // with a "_2" suffix, and earlier ones under the bare name. The day starts at midnight
            // in the device's default zone, because this formatter sets no zone.
            long time = sdf.parse("2017-01-04").getTime();
            String packageName = packageInfo.firstInstallTime >= time ? getPackageName() + "_2" : getPackageName();
            // Both callbacks are empty, so the outcome of the report is discarded either way.
            BoosterDroolRestService.getApi().sendAdView(DeviceInfoHelper.getDeviceId(this),
                    event.type,
                    packageName,
                    formattedInstallDate,
                    formattedUpdateDate)
                    .enqueue(new Callback<BaseResponse>() {
                        @Override
                        public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {

                        }

                        @Override
                        public void onFailure(Call<BaseResponse> call, Throwable t) {

                        }
                    });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads a Facebook native ad for the given placement. On load it fills the layout, registers
     * the container for clicks, posts the FACEBOOK event and uploads the ad's title, body and
     * image URLs. On error it either closes the activity or falls back to an AdMob interstitial.
     */
    private void showFacebookNativeAd(String audiencePlacementKey) {
        final NativeAd nativeAd = new NativeAd(this, audiencePlacementKey);
        nativeAd.setAdListener(new AdListener() {
            @Override
            public void onError(Ad ad, AdError adError) {
                // Only this exact message text closes the activity. Any other error, including a
                // differently worded network error, falls back to AdMob.
                if("No network connection".equals(adError.getErrorMessage()))
                {
                    finish();
                }
                else
                {
                    showAdMobInterstitial();
                }
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Load callbacks for any ad object other than the one created here are ignored.
                if (ad != nativeAd)
                {
                    return;
                }

                String title = nativeAd.getAdTitle();
                NativeAd.Image coverImage = nativeAd.getAdCoverImage();
                NativeAd.Image icon = nativeAd.getAdIcon();
                String socialContext = nativeAd.getAdSocialContext();
                String callToAction = nativeAd.getAdCallToAction();
                String subtitle = nativeAd.getAdBody();

                if (icon != null)
                {
                    // Both Picasso (rounding corners by 8dp converted to pixels) and the SDK's
                    // downloadAndDisplayImage write into iconImageView.
                    Picasso.with(AdvertisementActivity.this).load(icon.getUrl())
                            .transform(new RoundedTransformation((int) DeviceDimensionsHelper.convertDpToPixel(8, AdvertisementActivity.this), 0))
                            .into(iconImageView);
                    NativeAd.downloadAndDisplayImage(icon, iconImageView);
                }
                nativeAdMedia.setNativeAd(nativeAd);
                titleTextView.setText(title);
                titleForLoadTextView.setText(callToAction);
                // An empty body hides the description but keeps its space (INVISIBLE), while a
                // null social context removes that view from the layout (GONE).
                if(!TextUtils.isEmpty(subtitle))
                {
                    descriptionTextView.setText(subtitle);
                }
                else
                {
                    descriptionTextView.setVisibility(View.INVISIBLE);
                }
                if(socialContext != null){
                    socialContextTextView.setText(socialContext);
                }
                else{
                    socialContextTextView.setVisibility(View.GONE);
                }
                // Registering the container lets the SDK handle clicks on the whole ad layout.
                nativeAd.registerViewForInteraction(facebookAdContainer);
                // The event is posted sticky so that onAdShown receives it even when this
                // subscriber is not registered at that moment.
                EventBus.getDefault().postSticky(new AdShownEvent(FACEBOOK));

                // A missing icon or cover image is sent as an empty string rather than null.
                BoosterDroolRestService.getApi().sendAd(
                        title,
                        subtitle,
                        icon != null ? icon.getUrl() : "",
                        coverImage != null ? coverImage.getUrl(): "",
                        AdvertisementActivity.FACEBOOK).enqueue(new Callback<BaseResponse>() {
                    @Override
                    public void onResponse(Call<BaseResponse> call, Response<BaseResponse> response) {
                    }

                    @Override
                    public void onFailure(Call<BaseResponse> call, Throwable t) {
                    }
                });
            }

            @Override
            public void onAdClicked(Ad ad) {

            }
        });

        nativeAd.loadAd();
    }


    /**
     * Picks the ad unit the same way onCreate picks the Facebook placement: the PlacementFactory
     * key if there is one, otherwise the install-day or the regular resource. It then loads the
     * interstitial. The listener shows the ad once it loads and finishes the activity when the ad
     * is closed or fails to load.
     */
    protected void showAdMobInterstitial()
    {
        mInterstitialAd = new InterstitialAd(this);
        String admobKey = PlacementFactory.getAdMobKey(this);

        if(TextUtils.isEmpty(admobKey))
        {
            try
            {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                SimpleDateFormat sdf = new SimpleDateFormat("dd");
                sdf.setTimeZone(TimeZone.getTimeZone("US/Pacific"));
                String currentInstallDay = sdf.format(new Date(packageInfo.firstInstallTime));
                String currentToday = sdf.format(new Date(System.currentTimeMillis()));
                if(currentToday.equals(currentInstallDay))
                {
                    mInterstitialAd.setAdUnitId(getString(R.string.adUnitIdIntersticial0day));
                }
                else
                {
                    mInterstitialAd.setAdUnitId(getString(R.string.adUnitIdInterstitial));
                }
            } catch (PackageManager.NameNotFoundException e)
            {
                mInterstitialAd.setAdUnitId(getString(R.string.adUnitIdInterstitial));
            }
        }
        else
        {
            mInterstitialAd.setAdUnitId(admobKey);
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequest);
        mInterstitialAd.setAdListener(new com.google.android.gms.ads.AdListener()
        {
            @Override
            public void onAdClosed()
            {
                finish();
            }

            @Override
            public void onAdLoaded() {
                // The ADMOB event is posted right after show(), and closing the interstitial later
                // finishes this activity through onAdClosed.
                mInterstitialAd.show();
                EventBus.getDefault().postSticky(new AdShownEvent(ADMOB));
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.d(LOG_TAG, "Failed to load");
                finish();
            }
        });
    }

    // True only when this app is the earliest installed of the listed packages
    boolean canShowAd() throws IOException {
        String rawPackages;
        File packagesFile = new File(getFilesDir(), "packages.txt");
        // On first run the file is created and seeded with a default list. Later runs read
        // whatever UpdatePackagesService last stored.
        if(!packagesFile.exists())
        {
            packagesFile.createNewFile();
            rawPackages = "com.fxfcharge.android\ncom.fxfcharge.batterycharger\ncom.boostmema.android\ncom.fxfcharge.fxfclean";
            IOUtils.writeFile(packagesFile, rawPackages);
        }
        else
        {
            rawPackages = IOUtils.readFile(packagesFile);
        }
        if(!TextUtils.isEmpty(rawPackages)){
            // Names are split on "\n", and any package not installed on the device is skipped, so
            // only installed packages are compared.
            String[] packages = rawPackages.split("\n");
            List<InstallInfo> installs = new ArrayList<>();
            for(String packageName: packages){
                try {
                    PackageInfo info = getPackageManager().getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    installs.add(new InstallInfo(packageName, info.firstInstallTime));
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
            if(!installs.isEmpty()){
                // The list is sorted by InstallInfo's natural order, and then only the first
                // entry's package name is compared with this app's.
                Collections.sort(installs);
                return installs.get(0).packageName.equals(getPackageName());
            }
        }
        // An empty list, a list with no installed package, or an error while reading the file all
        // lead to no ad being shown.
        return false;
    }
}
