/*
 * Downloads the package list from the remote API and stores it as newline-separated names in
 * packages.txt under the app's files directory, replacing the previous list. An I/O error or an
 * unsuccessful HTTP response returns early and leaves the stored list as it was.
 */
package com.landalor.memorycleanapp.services;

import android.app.IntentService;
import android.content.Intent;

import com.landalor.memorycleanapp.api.DroolRestService;
import com.landalor.memorycleanapp.api.model.PackagesResponse;
import com.landalor.memorycleanapp.utils.IOUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import retrofit2.Response;

public class UpdatePackagesService extends IntentService {

    public UpdatePackagesService(){
        super("UpdatePackagesService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Response<PackagesResponse> response;
        try {
            // The call runs synchronously, which works here because onHandleIntent runs on the
            // IntentService worker thread, not the main thread.
            response = DroolRestService.getApi().getAllPackages().execute();
            if(!response.isSuccessful()){
                return;
            }
        } catch (IOException e) {
            return;
        }

        PackagesResponse body = response.body();
        try {
            writeToFile(body.packages);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void writeToFile(List<String> packages) throws IOException {
        StringBuilder builder = new StringBuilder();
        // For ["a", "b"] the builder holds "a\nb\n". The trim below turns it into "a\nb", the
        // one-name-per-line format that canShowAd splits on newlines.
        for(String packageName: packages){
            builder.append(packageName + "\n");
        }
        // Drop the trailing newline, if any
        String raw = builder.length() > 0 ? builder.toString().substring(0, builder.length() - 1) : "";
        File packagesFile = new File(getFilesDir(), "packages.txt");
        packagesFile.getParentFile().mkdirs();
        // Written beside it first, so a failed write leaves the old list in place.
        File newFile = new File(getFilesDir(), "packages.txt.new");
        IOUtils.writeFile(newFile, raw);
        newFile.renameTo(packagesFile);
    }
}
