/*
 * Shows a list of apps fetched from a remote service, keyed by the day this app was first
 * installed, and puts a native ad at the top once one loads. When the view is created, the
 * fragment attaches an empty adapter and formats the install time as a date. It then enqueues the
 * request. A valid response hides the progress bar, makes each row open its link, fills the
 * adapter and starts the ad load with that same list. The ad listener later inserts an ad entry at
 * the front of the list, refreshes the adapter and posts a sticky event saying an ad was shown.
 */
package com.landalor.memorycleanapp.ui.fragments;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.landalor.memorycleanapp.R;
import com.landalor.memorycleanapp.api.DroolRestService;
import com.landalor.memorycleanapp.api.model.AppInfo;
import com.landalor.memorycleanapp.api.model.AppListInfoResponse;
import com.landalor.memorycleanapp.events.AdShownEvent;
import com.landalor.memorycleanapp.ui.activities.AdvertisementActivity;
import com.landalor.memorycleanapp.ui.adapters.TopAppsAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.greenrobot.eventbus.EventBus;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class TopAppsFragment extends Fragment {

    protected RecyclerView topAppsRecyclerView;
    protected ProgressBar progressBar;
    private TopAppsAdapter adapter;
    private NativeAd mNativeAd;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_top_apps, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        topAppsRecyclerView = view.findViewById(R.id.apps_list);
        progressBar = view.findViewById(R.id.progress);
        topAppsRecyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
        // The adapter is created with null data and attached before the request starts, so the
        // RecyclerView has an adapter while the list loads.
        adapter = new TopAppsAdapter(null);
        topAppsRecyclerView.setAdapter(adapter);
        PackageInfo packageInfo;
        try {
            packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
            // A fixed US locale and the US/Pacific zone map the same install instant to the same
            // calendar day on every device. For example, an install at 02:00 UTC falls on the
            // previous day here.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("US/Pacific"));
            String dateString = formatter.format(new Date(packageInfo.firstInstallTime));
            if (TextUtils.isEmpty(dateString)) {
                dateString = "";
            }
            DroolRestService.getApi().getAppsListInfo(dateString).enqueue(new Callback<AppListInfoResponse>() {
                @Override
                public void onResponse(Call<AppListInfoResponse> call, Response<AppListInfoResponse> response) {
                    progressBar.setVisibility(View.INVISIBLE);
                    final AppListInfoResponse body = response.body();
                    // Rows are shown only for a non-null body whose isValid() returns true.
                    if (body != null && body.isValid()) {
                        // The click listener builds a VIEW intent from the row's link and starts
                        // it only if some activity resolves it. Otherwise it shows a toast, so
                        // startActivity never throws ActivityNotFoundException.
                        adapter.setOnAppClickListener(new TopAppsAdapter.OnAppClickListener() {
                            @Override
                            public void onAppClick(AppInfo app) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(app.link));
                                PackageManager packageManager = getActivity().getPackageManager();
                                if (intent.resolveActivity(packageManager) != null) {
                                    startActivity(intent);
                                } else {
                                    Toast.makeText(getActivity(), "No Intent available to handle action", Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        adapter.changeData(body.data);
                        // The list object given to the adapter is the same one the ad loader later
                        // changes by inserting at index 0, so it must be a mutable list.
                        loadFacebookNativeAd(body.data);
                    }
                }

                @Override
                public void onFailure(Call<AppListInfoResponse> call, Throwable t) {
                    // The list stays empty, as for a rejected body.
                    progressBar.setVisibility(View.INVISIBLE);
                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            // If this app's own package info can't be looked up, no request is sent.
            e.printStackTrace();
        }
    }

    /**
     * The ad is created only while the fragment is attached, because getActivity() and getString()
     * need a host. Ad errors and clicks are ignored, so on failure the list simply stays without
     * an ad.
     */
    private void loadFacebookNativeAd(final List<AppInfo> oldList) {
        if (isAdded()) {
            mNativeAd = new NativeAd(getActivity(), getString(R.string.adAudienceNativeInt));
            mNativeAd.setAdListener(new AdListener() {
                @Override
                public void onError(Ad ad, AdError adError) {
                }

                @Override
                public void onAdLoaded(Ad ad) {
                    // The identity check ignores callbacks from any ad object other than the one
                    // held in mNativeAd.
                    if (ad == mNativeAd) {
                        AppInfo info = new AppInfo();
                        info.ad = mNativeAd;
                        // Inserting at index 0 makes the ad entry the first row. The entry holds
                        // only the ad and no app fields.
                        oldList.add(0, info);
                        // The fragment may have been detached while the ad loaded. In that case
                        // the adapter is not refreshed, but the event is still posted.
                        if (isAdded()) {
                            adapter.changeData(oldList);
                        }
                        // A sticky post lets subscribers that register later still receive the
                        // latest AdShownEvent.
                        EventBus.getDefault().postSticky(new AdShownEvent(AdvertisementActivity.FACEBOOK));
                    }
                }

                @Override
                public void onAdClicked(Ad ad) {

                }
            });
            mNativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
        }
    }
}
