/*
 * Decides at startup whether ads may be requested and under which age mode, then reports the
 * outcome to a Listener at most once. The constructor either goes straight to the consent step for
 * a declared child, or first queries the Play age-signals service and hands success or failure to
 * an AgeSignalsCallback on the main thread. requestConsent builds consent parameters from the
 * detected and declared age modes and queues a consent update. finalizeStartup, guarded by
 * startupFinished, then chooses onAdsAllowed or onAdsBlocked from the consent state. getAgeMode
 * and getAppContentRating are static mappings from numbers to age modes and from age modes to ad
 * content ratings.
 */
package com.soldanor.compliance;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.Executor;

import unnamed.AdContentRating;
import unnamed.AgeSignalsCallback;
import unnamed.AgeSignalsException;
import unnamed.AgeSignalsFetcher;
import unnamed.AgeSignalsRequest;
import unnamed.AsyncResult;
import unnamed.AsyncResultSource;
import unnamed.AsyncResults;
import unnamed.CallbackExecutors;
import unnamed.ConsentCallback;
import unnamed.ConsentComponents;
import unnamed.ConsentInfo;
import unnamed.ConsentParams;
import unnamed.DeferredTask;
import unnamed.InstanceProvider;
import unnamed.MainThreadExecutor;
import unnamed.PlayCoreLogger;
import unnamed.PlayStoreSignatures;
import unnamed.ServiceConnector;
import unnamed.ServiceTask;

public class UserAgeAndConsentManager {
    public final Activity activity;
    public final Listener listener;
    /**
     * Null until requestConsent runs; finalizeStartup treats null as neither privacy-required nor
     * allowed to request ads.
     */
    public ConsentInfo consentInformation;
    /**
     * Set by the first finalizeStartup call, so later calls return early and the listener is
     * notified at most once.
     */
    public boolean startupFinished = false;
    /**
     * Supplied by the caller; it feeds the under-age tag in requestConsent and replaces UNKNOWN in
     * finalizeStartup.
     */
    public final AgeMode declaredAgeMode;
    
    public enum AgeMode {
        CHILD,
        TEEN_RESTRICTED,
        TEEN_NON_RESTRICTED,
        ADULT,
        UNKNOWN
    }

    /**
     * Receives the single startup outcome; privacyRequired is true when the consent status equals
     * 3.
     */
    public interface Listener {
        
        void onAdsAllowed(AgeMode ageMode, boolean privacyRequired);
        
        void onAdsBlocked(AgeMode ageMode, boolean privacyRequired, String reason);
        
    }

    public UserAgeAndConsentManager(Activity activity, AgeMode declaredAgeMode, Listener listener) {
        int storeVersionCode = 0;
        this.activity = activity;
        this.declaredAgeMode = declaredAgeMode;
        this.listener = listener;

        Log.d("UserAgeAndConsentManager", "Startup started");

        // A declared child skips the age-signals lookup entirely, so the constructor returns
        // before any service work is started.
        if (declaredAgeMode.equals(AgeMode.CHILD)) {
            requestConsent(AgeMode.CHILD);
            return;
        }

        Log.d("UserAgeAndConsentManager", "Fetching age signals...");
        Context context = activity.getApplicationContext();
        AgeSignalsFetcher ageSignalsManager = new AgeSignalsFetcher(context);
        AgeSignalsRequest request = new AgeSignalsRequest(15);
        ServiceConnector connector = ageSignalsManager.connector;
        AsyncResult task;
        if (connector != null) {
            PlayCoreLogger storeLogger = PlayStoreSignatures.LOGGER;
            try {
                // Flag 64 (PackageManager.GET_SIGNATURES) makes the returned PackageInfo carry the
                // signatures that isTrusted checks; a disabled store or rejected signatures leave
                // the version at 0.
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo("com.android.vending", 64);
                ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                if (applicationInfo != null && applicationInfo.enabled
                        && PlayStoreSignatures.isTrusted(packageInfo.signatures)) {
                    storeVersionCode = packageInfo.versionCode;
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Play Store is not installed; the version stays 0
            }
            // Age signals need a trusted Play Store of at least this version
            if (storeVersionCode < 82380000) {
                PlayCoreLogger logger = AgeSignalsFetcher.LOGGER;
                Object[] args = {-6};
                if (Log.isLoggable("PlayCore", 6)) {
                    Log.e("PlayCore", PlayCoreLogger.format(logger.tag, "onError(%d)", args));
                }
                // Below the minimum version no request is sent; the task is created already failed
                // with code -6, so the failure listener still runs.
                task = AsyncResults.failed(new AgeSignalsException(-6));
            } else {
                // The request task is nested inside a second task built on the connector and
                // posted to the connector's handler; both report into one source, whose result
                // becomes the task the listeners attach to.
                AsyncResultSource source = new AsyncResultSource();
                ServiceTask requestTask = new ServiceTask(ageSignalsManager, source, source, request);
                ServiceTask bindTask = new ServiceTask(connector, source, source, requestTask);
                connector.getHandler().post(bindTask);
                task = source.result;
            }
        } else {
            // Without a connector the lookup fails at once with code -2, again as a failed task
            // rather than a thrown exception.
            PlayCoreLogger logger = AgeSignalsFetcher.LOGGER;
            Object[] args = {-2};
            if (Log.isLoggable("PlayCore", 6)) {
                Log.e("PlayCore", PlayCoreLogger.format(logger.tag, "onError(%d)", args));
            }
            task = AsyncResults.failed(new AgeSignalsException(-2));
        }

        // Success and failure go to separate AgeSignalsCallback instances bound to this manager
        // and run on the main-thread executor, so the constructor returns before either outcome is
        // known.
        AgeSignalsCallback onSuccess = new AgeSignalsCallback(this);
        MainThreadExecutor executor = CallbackExecutors.MAIN;
        task.addOnSuccessListener(executor, onSuccess);
        task.addOnFailureListener(executor, new AgeSignalsCallback(this));
    }
    
    /**
     * Checks lower bounds 18, 16 and 13 from the top down; for example 17 is below 18 but at least
     * 16, giving TEEN_NON_RESTRICTED, and any value below 13, negatives included, gives CHILD.
     */
    public static AgeMode getAgeMode(long days) {
        if (days >= 18) {
            return AgeMode.ADULT;
        } else if (days >= 16) {
            return AgeMode.TEEN_NON_RESTRICTED;
        } else if (days >= 13) {
            return AgeMode.TEEN_RESTRICTED;
        } else {
            return AgeMode.CHILD;
        }
    }

    public final void requestConsent(AgeMode ageMode) {
        // The under-age tag is set when either the detected or the declared mode is CHILD or
        // TEEN_RESTRICTED; for example detected ADULT with declared TEEN_RESTRICTED still yields
        // true.
        boolean tagFUA = (ageMode == AgeMode.CHILD
                || ageMode == AgeMode.TEEN_RESTRICTED) 
                || (declaredAgeMode == AgeMode.CHILD 
                    || declaredAgeMode == AgeMode.TEEN_RESTRICTED);
        ConsentParams builder = new ConsentParams();
        builder.tagForUnderAgeOfConsent = tagFUA;
        ConsentParams params = new ConsentParams(builder);
        Log.d("UserAgeAndConsentManager", "Requesting UMP. TFUA=" + tagFUA);
        
        // The consent info is stored in consentInformation before the update is queued so that
        // finalizeStartup can read it.
        ConsentInfo info = (ConsentInfo) ((InstanceProvider) ConsentComponents.from(activity).consentInfoProvider).get();
        consentInformation = info;
        ConsentCallback onSuccess = new ConsentCallback(this, ageMode);
        ConsentCallback onFailure = new ConsentCallback(this, ageMode);
        // Only the pending flag is set under the info's lock; the parameters and the request
        // timestamp are written after the lock is released.
        synchronized (info.lock) {
            info.requestPending = true;
        }
        info.requestParameters = params;
        ((Queue) info.stats.requestTimestamps.get()).add(System.currentTimeMillis());
        ConsentComponents components = info.components;
        // The update runs on the components' executor and reports to onSuccess or onFailure, both
        // bound to this manager and ageMode.
        DeferredTask updateTask = new DeferredTask(components, activity, params, onSuccess, onFailure, 4, false);
        ((Executor) components.executor).execute(updateTask);
        
        // Checked right after queuing, so this reads consent state the info object already holds,
        // not the result of the update just queued; if ads are already allowed startup finishes
        // now, and the startupFinished guard drops any later repeat.
        if (consentInformation.canRequestAds()) {
            finalizeStartup(ageMode, "UMP completed");
        }
    }

    public final void finalizeStartup(AgeMode ageMode, String from) {
        if (startupFinished) {
            return;
        }
        startupFinished = true;

        boolean privacyRequired = (consentInformation != null)
                && consentInformation.getStatus() == 3;
        boolean canRequestAds = (consentInformation != null)
                && consentInformation.canRequestAds();
        
        // The logged ageMode is the value before UNKNOWN is replaced below.
        Log.d("UserAgeAndConsentManager", "Finalize startup from: " + from
                               + ", canRequestAds=" + canRequestAds
                               + ", ageMode=" + ageMode
                               + ", declaredAgeMode=" + declaredAgeMode);
        
        // UNKNOWN falls back to the declared mode, so the listener gets a concrete mode unless the
        // declared mode is itself UNKNOWN.
        if (ageMode == AgeMode.UNKNOWN) {
            ageMode = declaredAgeMode;
        }
        
        if (canRequestAds) {
            listener.onAdsAllowed(ageMode, privacyRequired);
        } else {
            listener.onAdsBlocked(ageMode, privacyRequired, "UMP does not allow requesting ads");
        }
    }
    
    /**
     * ADULT and UNKNOWN both map to the MA rating, the two teen modes to T, and the only remaining
     * value, CHILD, to PG.
     */
    public static AdContentRating getAppContentRating(AgeMode ageMode) {
        if (ageMode == AgeMode.ADULT || ageMode == AgeMode.UNKNOWN) {
            return AdContentRating.MAX_AD_CONTENT_RATING_MA;
        } else if (ageMode == AgeMode.TEEN_RESTRICTED || ageMode == AgeMode.TEEN_NON_RESTRICTED) {
            return AdContentRating.MAX_AD_CONTENT_RATING_T;
        } else {
            return AdContentRating.MAX_AD_CONTENT_RATING_PG;
        }
    }
    
}
