/*
 * Declares the two form-encoded POST reports sent to the app's server and hands out a Retrofit
 * proxy for them. getApi builds the proxy over DroolRestService.retrofit(), so each call reads the
 * base URL system property as it stands then and shares that class's HTTP client. Nothing is sent
 * until the returned Call is executed or enqueued.
 */
package com.landalor.memorycleanapp.api;

import com.landalor.memorycleanapp.api.model.BaseResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The app's server, for the ad reports: each ad view and each native ad that was shown.
 */
public class BoosterDroolRestService {

    public interface Api {
        @FormUrlEncoded
        @POST("ad_view")
        Call<BaseResponse> sendAdView(@Field("device_id") String deviceId, @Field("type") int type,
                                      @Field("package_name") String packageName,
                                      @Field("install_date") String installDate,
                                      @Field("update_date") String updateDate);

        /**
         * Carries the native ad's texts and image URLs; the tests expect empty strings here when
         * the ad has no images.
         */
        @FormUrlEncoded
        @POST("ad")
        Call<BaseResponse> sendAd(@Field("title") String title, @Field("body") String body,
                                  @Field("icon_url") String iconUrl, @Field("cover_url") String coverUrl,
                                  @Field("type") int type);
    }

    public static Api getApi() {
        return DroolRestService.retrofit().create(Api.class);
    }
}
