package com.landalor.memorycleanapp.api;

import com.landalor.memorycleanapp.api.model.AppInfoResponse;
import com.landalor.memorycleanapp.api.model.AppListInfoResponse;
import com.landalor.memorycleanapp.api.model.PackagesResponse;

import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Query;

/**
 * The app's server: the package list, the promo of an install day and the top-apps list.
 */
public class DroolRestService {

    /**
     * The server's base URL is read from this system property on every getApi() call.
     */
    public static final String BASE_URL_PROPERTY = "memorycleanapp.baseUrl";
    public static final String DEFAULT_BASE_URL = "http://localhost:8080/";

    // One client, so that every call shares its connection pool and threads.
    private static final OkHttpClient CLIENT = new OkHttpClient();

    public interface Api {
        @GET("packages")
        Call<PackagesResponse> getAllPackages();

        @GET("app_info")
        Call<AppInfoResponse> getAppInfo(@Query("install_date") String installDate);

        @GET("apps_list_info")
        Call<AppListInfoResponse> getAppsListInfo(@Query("install_date") String installDate);
    }

    static Retrofit retrofit() {
        return new Retrofit.Builder()
                .baseUrl(System.getProperty(BASE_URL_PROPERTY, DEFAULT_BASE_URL))
                .client(CLIENT)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static Api getApi() {
        return retrofit().create(Api.class);
    }
}
