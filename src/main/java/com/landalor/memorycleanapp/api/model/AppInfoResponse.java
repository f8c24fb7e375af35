package com.landalor.memorycleanapp.api.model;

public class AppInfoResponse {
    public AppInfo data;

    /**
     * True when the body holds an app to show.
     */
    public boolean isValid() {
        return data != null;
    }
}
