/*
 * Runs a booster screen: a tap on the clean button or the wave view starts two AsyncTasks in the
 * same handler. One drives the wave percentage, the rocket and the falling icon animations on a
 * timer. The other clears caches, kills background processes and measures available memory. The
 * timer task holds the shared fakeAsyncTaskRunning flag true while it runs, and the infinite
 * rocket and icon animators check it on each repeat to stop themselves. The clean task stores its
 * results in fields and posts them to the stats views on the main thread, a promo card is filled
 * from a REST call keyed by the install date, and the finish button restores the start state.
 */
package com.landalor.memorycleanapp.ui.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import cn.fanrunqi.waveprogress.WaveProgressView;

import com.bumptech.glide.Glide;
import com.landalor.memorycleanapp.R;
import com.landalor.memorycleanapp.api.DroolRestService;
import com.landalor.memorycleanapp.api.model.AppInfoResponse;
import com.landalor.memorycleanapp.utils.DeviceDimensionsHelper;
import com.squareup.picasso.Picasso;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BoosterFragment extends Fragment {
    public static final String LOG_TAG = BoosterFragment.class.getName();
    /**
     * Set true in FakeProgressAsyncTask.onPreExecute and false in its onPostExecute; the repeat
     * listeners of the rocket bobbing and icon rain poll it to end their infinite animators.
     */
    private boolean fakeAsyncTaskRunning;
    private ViewGroup statsViewGroup;
    private Button cleanButton;
    private Button finishButton;
    private ImageView rocketImageView;
    private WaveProgressView waveProgressView;
    private TextView headerTextView;
    private TextView descriptionTextView;
    private ImageView logoImageView;

    private TextView processesTextView;
    private TextView cacheTextView;
    private TextView ramTextView;
    /**
     * Gets a click listener only after a valid promo response; until then tapping it does nothing.
     */
    private ViewGroup promoteViewGroup;

    /**
     * Shown only while the progress task runs, naming one shuffled process per progress step.
     */
    private TextView currentProcessTextView;
    private TextView promoTextView;

    /**
     * Compares against powers of 1024 to pick the unit, then divides by that power; precision sets
     * the decimals for KB and MB only, while GB always shows two. For example 1536 with precision
     * 1 gives "1.5 KB", and 500 gives "500 B". Negative input takes the byte branch. String.format
     * uses the default locale here, so the decimal mark may be a comma.
     */
    public static String formatMemSize(long memsize, int precision) {
        String size = "";
        String fmt = "%." + precision + "f";
        if (memsize < 1024) {
            size = String.valueOf(memsize);
            size = size + " B";
        } else if (memsize < 1024 * 1024) {
            size = String.format(fmt, memsize / 1024.0f);
            size = size + " KB";
        } else if (memsize < 1024 * 1024 * 1024) {
            size = String.format(fmt, memsize / (1024.0f * 1024));
            size = size + " MB";
        } else {
            size = String.format("%.2f", memsize / (1024.0f * 1024 * 1024));
            size = size + " GB";
        }
        return size;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_booster, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        waveProgressView = view.findViewById(R.id.wave);
        waveProgressView.setWaveColor("#16a085");
        rocketImageView = view.findViewById(R.id.rocket);
        cleanButton = view.findViewById(R.id.clean);
        statsViewGroup = view.findViewById(R.id.stats);
        finishButton = view.findViewById(R.id.finish);
        headerTextView = view.findViewById(R.id.header);
        descriptionTextView = view.findViewById(R.id.details);
        logoImageView = view.findViewById(R.id.logo);
        processesTextView = view.findViewById(R.id.processes);
        ramTextView = view.findViewById(R.id.ram);
        cacheTextView = view.findViewById(R.id.cache);
        promoteViewGroup = view.findViewById(R.id.promote);
        currentProcessTextView = view.findViewById(R.id.current_process);
        promoTextView = view.findViewById(R.id.text_promo);
        // The promo text shows in the idle state; onPreExecute hides it and the finish button
        // shows it again.
        promoTextView.setText(getString(R.string.boost_promo));

        // Both tasks start together; onPreExecute runs inside execute() on the main thread and
        // turns off clicks on both this button and the wave, so a second tap cannot start another
        // pair mid-run.
        cleanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FakeProgressAsyncTask().execute();
                new CleanAsyncTask().execute();
            }
        });


        waveProgressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new FakeProgressAsyncTask().execute();
                new CleanAsyncTask().execute();
            }
        });

        // Returns the screen to its idle state after a run: stats hidden, clean button and promo
        // text shown.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshPromo();
                statsViewGroup.setVisibility(View.GONE);
                cleanButton.setVisibility(View.VISIBLE);
                promoTextView.setVisibility(View.VISIBLE);

                // Undoes the translations left by the slide animations so the rocket and wave come
                // back into place; the wave is then cleared to zero with an empty label.
                rocketImageView.setTranslationX(0);
                rocketImageView.setTranslationY(0);
                waveProgressView.setTranslationX(0);
                waveProgressView.setCurrent(0, "");
                waveProgressView.requestLayout();

            }
        });

        refreshPromo();
    }

    /**
     * Reads this app's first install time, sends it as a date string to getAppInfo, and fills the
     * promo card from the reply. It runs on view creation and again on each finish tap.
     */
    private void refreshPromo() {
        try {
            // The package is this app's own, so NameNotFoundException is only caught and printed
            // below.
            PackageInfo packageInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_PERMISSIONS);
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            // Formatting in a fixed zone gives the same date string whatever the device's time
            // zone is.
            sdf.setTimeZone(TimeZone.getTimeZone("US/Pacific"));
            String appInstallationDate = sdf.format(new Date(packageInfo.firstInstallTime));

            if (TextUtils.isEmpty(appInstallationDate)) {
                appInstallationDate = "";
            }

            DroolRestService.getApi().getAppInfo(appInstallationDate).enqueue(new Callback<AppInfoResponse>() {
                @Override
                public void onResponse(Call<AppInfoResponse> call, Response<AppInfoResponse> response) {
                    // The reply can arrive after the fragment is detached, when getActivity() is
                    // null and the views are stale.
                    if (isAdded()) {
                        final AppInfoResponse body = response.body();
                        // A null or invalid body leaves the header, description, logo and click
                        // target from before unchanged.
                        if (body != null && body.isValid()) {
                            headerTextView.setText(body.data.title);
                            descriptionTextView.setText(body.data.desc);
                            Glide.with(getActivity()).load(body.data.image).into(logoImageView);

                             // Replaces any earlier listener, so a tap opens the link of the
                             // latest valid reply.
                             promoteViewGroup.setOnClickListener(new View.OnClickListener() {
                                 @Override
                                 public void onClick(View v) {
                                     startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(body.data.link)));
                                 }
                             });
                        }
                    }
                }

                @Override
                public void onFailure(Call<AppInfoResponse> call, Throwable t) {

                }
            });
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bobs the rocket from its current Y down 24dp and back, 400 ms each way, repeating without
     * end. It is built after slideRocketUp ends, so it bobs around the raised position.
     */
    private Animator rocketUpDown() {
        ObjectAnimator animUpDown = ObjectAnimator.ofFloat(rocketImageView, View.TRANSLATION_Y, rocketImageView.getTranslationY(), rocketImageView.getTranslationY() + DeviceDimensionsHelper.convertDpToPixel(24, getActivity()));
        animUpDown.setDuration(400);
        animUpDown.setRepeatMode(ObjectAnimator.REVERSE);
        animUpDown.setRepeatCount(ObjectAnimator.INFINITE);
        animUpDown.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationRepeat(Animator animator) {
                super.onAnimationRepeat(animator);
                // The flag is only checked at a repeat, so the bobbing stops at the next turn
                // after the progress task ends, within about 400 ms.
                if (!fakeAsyncTaskRunning) {
                    animator.end();
                }
            }
        });
        animUpDown.setInterpolator(new AccelerateDecelerateInterpolator());
        return animUpDown;
    }

    /**
     * Raises the rocket 180dp from its current Y in 600 ms; onPreExecute chains rocketUpDown to
     * its end.
     */
    private Animator slideRocketUp() {
        ObjectAnimator animUp = ObjectAnimator.ofFloat(rocketImageView, View.TRANSLATION_Y, rocketImageView.getTranslationY(), rocketImageView.getTranslationY() - DeviceDimensionsHelper.convertDpToPixel(180, getActivity()));
        animUp.setDuration(600);
        return animUp;
    }

    /**
     * Moves the rocket right by a full display width in 600 ms, taking it off screen; the finish
     * button resets X to 0.
     */
    private Animator slideRocketRight() {
        ObjectAnimator animRight = ObjectAnimator.ofFloat(rocketImageView, View.TRANSLATION_X, rocketImageView.getTranslationX(), rocketImageView.getTranslationX() + DeviceDimensionsHelper.getDisplayWidth(getActivity()));
        animRight.setDuration(600);
        return animRight;
    }

    /**
     * Same slide as the rocket, applied to the wave view so both leave together in onPostExecute.
     */
    private Animator slideProgressRight() {
        ObjectAnimator animRight = ObjectAnimator.ofFloat(waveProgressView, View.TRANSLATION_X, waveProgressView.getTranslationX(), waveProgressView.getTranslationX() + DeviceDimensionsHelper.getDisplayWidth(getActivity()));
        animRight.setDuration(600);
        return animRight;
    }

    /**
     * Makes one icon fall: it moves left by the display width and down by the display height
     * together, restarting from the top each time and speeding up along the way. The set's
     * duration is applied to both child animators.
     */
    private AnimatorSet iconRain(final ImageView imageView, int duration) {
        final AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator translationX = ObjectAnimator.ofFloat(imageView, View.TRANSLATION_X, imageView.getTranslationX(), imageView.getTranslationX() - DeviceDimensionsHelper.getDisplayWidth(getActivity()));
        ObjectAnimator translationY = ObjectAnimator.ofFloat(imageView, View.TRANSLATION_Y, imageView.getTranslationY(), imageView.getTranslationY() + DeviceDimensionsHelper.getDisplayHeight(getActivity()));
        translationX.setRepeatCount(ObjectAnimator.INFINITE);
        translationY.setRepeatCount(ObjectAnimator.INFINITE);
        translationX.setRepeatMode(ObjectAnimator.RESTART);
        translationY.setRepeatMode(ObjectAnimator.RESTART);
        animatorSet.playTogether(translationX, translationY);
        animatorSet.setDuration(duration);
        animatorSet.setInterpolator(new AccelerateInterpolator());


        return animatorSet;
    }

    @DrawableRes
    public static int getDrawableByName(Context context, String name) {
        Resources resources = context.getResources();
        return resources.getIdentifier(name, "drawable",
                context.getPackageName());
    }


    /**
     * Written by CleanAsyncTask on its background thread and read by the runnable it posts to the
     * main thread.
     */
    private int processesKilled;
    private int cacheFreed;
    private int ramFreed;
    /**
     * Bytes from ActivityManager.MemoryInfo.availMem, before and after the process kills.
     */
    private long beforeMemory;
    private long afterMemory;


    /**
     * Drives the wave from 0 upward on a timer and runs the rocket and icon animations meanwhile;
     * its progress does not follow the work of CleanAsyncTask.
     */
    private class FakeProgressAsyncTask extends AsyncTask<Void, Integer, Void> {
        int progress;
        Random random = new Random();
        List<String> processes;
        int i = 0;
        /**
         * Kept so onPostExecute can remove every icon view it added to the root layout.
         */
        private ImageView[] imagesViewArray;

        /**
         * Shows the new percentage and steps to the next process name in the shuffled list.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            if (isAdded()) {
                waveProgressView.setCurrent(progress[0], progress[0] + "%");
                // Pre-increment skips index 0 and stops updating the name once the list runs out;
                // with 5 names only indices 1 to 4 are ever shown.
                if (processes.size() > ++i) {
                    currentProcessTextView.setText(getString(R.string.text_checking_process, processes.get(i)));
                }
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            String[] processesStrings = getResources().getStringArray(R.array.processes);
            processes = new ArrayList<>(Arrays.asList(processesStrings));
            // Shuffling makes the order of the names differ on each run.
            Collections.shuffle(processes);
            cleanButton.setClickable(false);
            waveProgressView.setClickable(false);
            waveProgressView.setMaxProgress(100);
            currentProcessTextView.setVisibility(View.VISIBLE);
            promoTextView.setVisibility(View.GONE);
            // Set before any animator starts, so the first repeat check of each animator already
            // sees it true.
            fakeAsyncTaskRunning = true;

            Animator animator = slideRocketUp();
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Detached, getActivity() is null and rocketUpDown cannot size its move.
                    if (isAdded()) {
                        rocketUpDown().start();
                    }
                }
            });

            animator.start();

            String[] iconsFiles = getResources().getStringArray(R.array.icon_names);


            // One slot per icon name; j tracks the next slot to fill.
            imagesViewArray = new ImageView[iconsFiles.length];
            int j = 0;
            Random random = new Random();
            for (String iconFile : iconsFiles) {
                final ImageView imageView = new ImageView(getActivity());
                imagesViewArray[j] = imageView;
                j++;
                // Each icon is a 48dp square.
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) DeviceDimensionsHelper.convertDpToPixel(48, getActivity()), (int) DeviceDimensionsHelper.convertDpToPixel(48, getActivity()));
                // A negative top margin places the icon just above the top edge, so its fall
                // starts off screen.
                params.topMargin = (int) -DeviceDimensionsHelper.convertDpToPixel(48, getActivity());
                // Right margin is random in [-200dp, 200dp); at a density of 2 that is
                // nextInt(800) - 400, or -400 to 399 px, so icons spread on both sides of the
                // right edge.
                params.rightMargin = random.nextInt((int) DeviceDimensionsHelper.convertDpToPixel(400, getActivity())) - (int) DeviceDimensionsHelper.convertDpToPixel(200, getActivity());
                params.gravity = Gravity.RIGHT;
                imageView.setLayoutParams(params);

                // The layout root must be a FrameLayout or this cast throws; the FrameLayout
                // params above depend on it too.
                final FrameLayout frameLayout = (FrameLayout) getView();
                frameLayout.addView(imageView);

                // The animation starts only after the image has loaded, so an icon that fails to
                // load never falls.
                Picasso.with(getActivity()).load(getDrawableByName(getActivity(), iconFile)).fit().into(imageView, new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // The load can end after the fragment is detached, when getActivity() is
                        // null.
                        if (!isAdded()) {
                            return;
                        }
                        // Each icon falls for 600 to 1399 ms per pass and starts after a delay of
                        // 0 to 3999 ms, so the rain is staggered.
                        final AnimatorSet iconRain = iconRain(imageView, random.nextInt(800) + 600);
                        iconRain.setStartDelay(random.nextInt(4000));
                        AnimatorListenerAdapter stopOnRepeat = new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationRepeat(Animator animation) {
                                // When detached, only this child is cancelled; the flag check
                                // below cancels the whole set once the run ends.
                                if (!isAdded()) {
                                    animation.cancel();
                                }
                                if (!fakeAsyncTaskRunning) {
                                    iconRain.cancel();
                                }
                            }
                        };
                        // The set itself never repeats; its two infinite animators do, so they
                        // get the listener.
                        for (Animator fall : iconRain.getChildAnimations()) {
                            fall.addListener(stopOnRepeat);
                        }
                        iconRain.start();
                    }

                    @Override
                    public void onError() {
                        Log.d(LOG_TAG, "error loaded");
                    }
                });
            }

        }

        @Override
        protected Void doInBackground(Void... voids) {

            while (progress <= 100) {
                try {
                    TimeUnit.MILLISECONDS.sleep(100);
                    // nextInt(1) always returns 0, so each step is exactly 2.
                    progress += random.nextInt(1) + 2;
                    publishProgress(progress);
                } catch (InterruptedException e) {
                    Log.e(LOG_TAG, e.toString());
                    e.printStackTrace();
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Cleared before the isAdded check so the infinite animators stop at their next repeat
            // even if the fragment was detached.
            fakeAsyncTaskRunning = false;
            if (isAdded()) {
                cleanButton.setClickable(true);
                waveProgressView.setClickable(true);
                waveProgressView.setCurrent(100, getString(R.string.text_finished));
                currentProcessTextView.setVisibility(View.INVISIBLE);
                AnimatorSet animatorSet = new AnimatorSet();
                animatorSet.playTogether(
                        slideProgressRight(),
                        slideRocketRight()
                );
                animatorSet.start();
                // A listener added after start() still gets the end, since the set ends on a later
                // frame.
                animatorSet.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        cleanButton.setVisibility(View.GONE);
                        statsViewGroup.setVisibility(View.VISIBLE);
                    }
                });
                // The icon views leave the layout here; their running sets cancel themselves at
                // the next repeat, when they see the flag false.
                FrameLayout frameLayout = (FrameLayout) getView();
                for (ImageView imageView : imagesViewArray) {
                    imageView.clearAnimation();
                    frameLayout.removeView(imageView);
                }
                imagesViewArray = null;
            }
        }


    }

    /**
     * Frees app caches through PackageManager, kills background processes, and stores a random
     * cache figure, the process count change and the gain in available RAM for display.
     */
    private class CleanAsyncTask extends AsyncTask<Void, Integer, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {

            // Stops early if the fragment is already detached, since getActivity() would be null
            // below.
            if (!isAdded()) {
                return false;
            }

            final String pkgName = getActivity().getPackageName();
            PackageManager pManager = getActivity().getPackageManager();
            Method[] methods = pManager.getClass().getMethods();
            final int methodCount = methods.length;
            SharedPreferences pref = getActivity().getSharedPreferences("CACHE", Context.MODE_PRIVATE);
            // Time of the previous clean in ms, 0 on the first run, so that run counts as a full
            // day.
            final long lastclean_datetime = pref.getLong("date_last", 0);//last clean date
            long clean_datetimediff = System.currentTimeMillis() - lastclean_datetime;
            long now = System.currentTimeMillis();
            SharedPreferences.Editor editor = pref.edit();
            editor.putLong("date_last", now);
            // The new stamp is written before the figure is computed, so the next run measures
            // from now; commit() writes synchronously, which is fine off the main thread.
            editor.commit();
            if (clean_datetimediff > DateUtils.DAY_IN_MILLIS) {
                clean_datetimediff = DateUtils.DAY_IN_MILLIS;//max possible delta
            }
            // Example with a full day: 86,400 s divided by 360 gives 240, so max_cache is 86,400 ×
            // 240 = 20,736,000.
            int clean_time_sec = (int) (clean_datetimediff / 1000);
            final int minutes_delta = clean_time_sec / 360;
            int max_cache;
            Random random = new Random();
            if (minutes_delta > 0) {
                max_cache = clean_time_sec * minutes_delta;
            } else {
                max_cache = clean_time_sec;
            }

            // The range runs from the base value to 15 times it; for a full day that is 20,736,000
            // to 311,040,000, shown as about 19.8 MB to 296.6 MB.
            int min_cache = max_cache;
            max_cache = max_cache * 15;
            // Under 360 s since the last clean, the base is just the seconds; 100 s gives a value
            // from 100 to 1,500. A gap of 0 s gives nextInt(1), so the value is 0.
            final int cache_value = random.nextInt(max_cache - min_cache + 1) + min_cache;


            // Invoke PackageManager's freeStorage(long, IntentSender) by reflection, asking for all
            // the space there is, so the system clears the apps' caches. Any exception from invoke
            // is caught and printed.
            for (int m = 0; m < methodCount; m++) {
                Method mthd = methods[m];
                final String name = mthd.getName();
                if (name.equals("freeStorage") && mthd.getParameterTypes().length == 2) {
                    try {
                        mthd.invoke(pManager, Long.MAX_VALUE, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }


            // Reads available memory before the kills so the gain can be computed after them.
            ActivityManager am = (ActivityManager) getActivity().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(memoryInfo);
            beforeMemory = memoryInfo.availMem;
            final List<ActivityManager.RunningAppProcessInfo> procList = am.getRunningAppProcesses();
            int before = procList.size();

            for (int i = 0; i < procList.size(); i++) {
                ActivityManager.RunningAppProcessInfo appProcInfo = procList.get(i);
                final int importance = appProcInfo.importance;
                final int pid = appProcInfo.pid;
                final String processName = appProcInfo.processName;
                // Skips this app's own process and the listed core system processes; every other
                // running process is killed.
                if (!processName.equals(pkgName) && !processName.equals("android") && !processName.equals("com.android.bluetooth") &&
                        !processName.equals("android.process.acore") && !processName.equals("system")&& !processName.equals("com.android.phone") && !processName.equals("com.android.systemui")  && !processName.equals("com.android.launcher")  ) {
                    Log.v("manager", "task " + processName + " pid: " + pid + " has importance: " + importance + " WILL KILL");
                    for (int j = 0;
                         j < 3; j++) {
                        // The same package is asked to be killed three times in a row.
                        am.killBackgroundProcesses(procList.get(i).processName);
                    }
                }
            }

            int after = am.getRunningAppProcesses().size();
            // The change in the size of the running list, which counts processes that appeared or
            // left for any reason, not only those killed here.
            processesKilled = (before - after);
            cacheFreed = cache_value;


            am.getMemoryInfo(memoryInfo);
            afterMemory = memoryInfo.availMem;
            // Only a rise in available memory counts; a drop is shown as 0 bytes.
            if (afterMemory > beforeMemory) {
                ramFreed = (int) (afterMemory - beforeMemory);
            } else {
                ramFreed = 0;
            }

            // The views can only be touched on the main thread, so the results are posted to its
            // looper.
            final Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment can be detached by the time this runs, when getString would
                    // throw.
                    if (!isAdded()) {
                        return;
                    }
                    // The shown stats are the fields computed above.
                    cacheTextView.setText(getString(R.string.stats_free_cache, formatMemSize(cacheFreed, 1)));
                    processesTextView.setText(getString(R.string.stats_processes_killed, processesKilled));
                    ramTextView.setText(getString(R.string.stats_ram_free, formatMemSize(ramFreed, 1)));

                }
            });

            return true;

        }
    }


}
