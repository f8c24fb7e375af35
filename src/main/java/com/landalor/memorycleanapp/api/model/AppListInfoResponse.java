package com.landalor.memorycleanapp.api.model;

import java.util.List;

public class AppListInfoResponse {
    public List<AppInfo> data;

    /**
     * True when the body holds at least one app to show.
     */
    public boolean isValid() {
        return data != null && !data.isEmpty();
    }
}
