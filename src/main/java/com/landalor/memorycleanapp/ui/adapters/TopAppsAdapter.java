/*
 * Feeds a RecyclerView from a list of AppInfo entries and shows each entry as an app row or an ad
 * row, depending on whether its ad field is set. getItemViewType picks the row kind,
 * onCreateViewHolder inflates the matching layout and holder, and onBindViewHolder fills it in.
 * App rows load their image with Picasso and report taps to an optional listener. Ad rows show the
 * ad's text, icon and call-to-action. changeData swaps the list and redraws every row.
 */
package com.landalor.memorycleanapp.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.landalor.memorycleanapp.R;
import com.landalor.memorycleanapp.api.model.AppInfo;
import com.squareup.picasso.Picasso;

import java.util.List;

public class TopAppsAdapter extends RecyclerView.Adapter {
    public static final int TYPE_APP = 0;
    public static final int TYPE_AD = 1;

    /**
     * Held by reference, not copied, and may be null; getItemCount then reports zero, so no row is
     * typed or bound.
     */
    private List<AppInfo> appInfoList;
    /**
     * Null until setOnAppClickListener is called; taps on app rows are ignored while it is null.
     */
    private OnAppClickListener listener;

    public TopAppsAdapter(List<AppInfo> appInfoList) {
        this.appInfoList = appInfoList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType only ever returns TYPE_AD or TYPE_APP, so the null branch is never
        // reached.
        return (viewType == TYPE_AD) ?
                new AdInfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ad, parent, false))
                : (viewType == TYPE_APP) ?
                new AppInfoViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_app_info, parent, false))
                : null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int viewType = getItemViewType(position);
        // Captured as final so the click handler reports the entry bound at this moment, not
        // whatever the holder shows later.
        final AppInfo appInfo = appInfoList.get(position);
        if (viewType == TYPE_APP) {
            AppInfoViewHolder viewHolder = (AppInfoViewHolder) holder;
            viewHolder.descriptionTextView.setText(appInfo.desc);
            viewHolder.titleTextView.setText(appInfo.title);
            Picasso.with(viewHolder.logoImageView.getContext()).load(appInfo.image).into(viewHolder.logoImageView);
            // Setting a new listener on each bind replaces the one from the holder's previous
            // position when it is recycled.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onAppClick(appInfo);
                }
            });
        }
        if (viewType == TYPE_AD) {
            AdInfoViewHolder viewHolder = (AdInfoViewHolder) holder;
            viewHolder.descriptionTextView.setText(appInfo.ad.getAdBody());
            viewHolder.titleTextView.setText(appInfo.ad.getAdTitle());
            // The icon is loaded only when the ad supplies one.
            if (appInfo.ad.getAdIcon() != null) {
                Picasso.with(viewHolder.logoImageView.getContext()).load(appInfo.ad.getAdIcon().getUrl()).into(viewHolder.logoImageView);
            }
            viewHolder.installButton.setText(appInfo.ad.getAdCallToAction());

            // Register the whole item view to listen for ad clicks.
            appInfo.ad.registerViewForInteraction(viewHolder.itemView);
        }
    }

    @Override
    public int getItemCount() {
        return (appInfoList == null) ? 0 : appInfoList.size();
    }

    @Override
    public int getItemViewType(int position) {
        AppInfo info = appInfoList.get(position);
        // An entry without an ad is an app row, so the list [app, ad, app] yields types 0, 1, 0.
        return (info.ad == null) ? TYPE_APP : TYPE_AD;
    }

    public void setOnAppClickListener(OnAppClickListener listener) {
        this.listener = listener;
    }

    /**
     * Passing null empties the list, because getItemCount treats null as zero items.
     */
    public void changeData(List<AppInfo> appInfoList) {
        this.appInfoList = appInfoList;
        notifyDataSetChanged();
    }

    public static class AppInfoViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleTextView;
        protected TextView descriptionTextView;
        protected ImageView logoImageView;

        public AppInfoViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.header);
            descriptionTextView = itemView.findViewById(R.id.details);
            logoImageView = itemView.findViewById(R.id.logo);
        }
    }

    /**
     * Uses the same header, details and logo ids as the app row, plus an install button for the
     * ad's call-to-action.
     */
    public static class AdInfoViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleTextView;
        protected TextView descriptionTextView;
        protected ImageView logoImageView;
        protected Button installButton;

        public AdInfoViewHolder(View itemView) {
            super(itemView);
            titleTextView = itemView.findViewById(R.id.header);
            descriptionTextView = itemView.findViewById(R.id.details);
            logoImageView = itemView.findViewById(R.id.logo);
            installButton = itemView.findViewById(R.id.btn_install);
        }
    }

    /**
     * Only app rows call this; ad rows never do.
     */
    public interface OnAppClickListener {
        void onAppClick(AppInfo appInfo);
    }
}
