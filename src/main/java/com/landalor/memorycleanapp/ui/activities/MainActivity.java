package com.landalor.memorycleanapp.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.landalor.memorycleanapp.R;
import com.landalor.memorycleanapp.services.UpdatePackagesService;

/**
 * The launcher: shows the booster screen above the top-apps list, refreshes the package list and
 * opens the ad screen.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        startService(new Intent(this, UpdatePackagesService.class));
        startActivity(new Intent(this, AdvertisementActivity.class));
    }
}
