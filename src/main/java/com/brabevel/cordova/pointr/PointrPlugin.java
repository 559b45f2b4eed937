/*
 * Bridges Cordova JavaScript calls to the Pointr indoor-mapping SDK. execute reads each action's
 * arguments from the JSONArray, reports argument errors at once, and hands the real work to a
 * thread pool. Almost every task first goes through ensurePointrReady. It creates the SDK on first
 * use from the stored license key, environment and log level, starts it and asks for location and
 * Bluetooth permissions. When a site is named, it also waits until that site's data is loaded. Map
 * actions then start MapActivity on the UI thread with an intent whose action string and extras
 * choose what it shows, and getCurrentLocation blocks on a semaphore until a position arrives and
 * returns it as JSON.
 */
package com.brabevel.cordova.pointr;

import android.Manifest;
import android.content.Intent;

import com.google.gson.Gson;
import com.brabevel.cordova.pointr.core.activity.MapActivity;
import com.brabevel.cordova.pointr.core.models.Location;
import com.brabevel.core.management.DataManager;
import com.brabevel.core.management.PermissionManager;
import com.brabevel.core.management.PoiManager;
import com.brabevel.core.management.Pointr;
import com.brabevel.core.management.PositionManager;
import com.brabevel.core.management.interfaces.PointrListener;
import com.brabevel.core.management.models.Building;
import com.brabevel.core.management.models.DataType;
import com.brabevel.core.management.models.ErrorMessage;
import com.brabevel.core.management.models.Level;
import com.brabevel.core.management.models.PTRParams;
import com.brabevel.core.management.models.PointrEnvironment;
import com.brabevel.core.management.models.Site;
import com.brabevel.core.nativecore.wrappers.Plog;
import com.brabevel.core.pathfinding.PathFindingMode;
import com.brabevel.core.poi.models.Poi;
import com.brabevel.core.positioning.model.CalculatedLocation;
import com.brabevel.core.positioning.model.PositioningTypes;
import com.brabevel.core.site.SiteManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Cordova plugin whose stored credentials, log level and permission manager are shared by the
 * worker tasks it schedules; each task reports back through the CallbackContext it captured.
 */
public class PointrPlugin extends CordovaPlugin {

    /**
     * A cached pool lets each scheduled task run on its own thread. Several ensurePointrReady
     * calls and blocking waits can therefore be in progress at once without holding up execute.
     */
    ExecutorService backgroundThread = Executors.newCachedThreadPool();
    /**
     * Index into Plog.LogLevel.values(), used only when the SDK is first created. The value 2
     * picks the third constant unless "initialize" passes another number.
     */
    Integer logLevel = 2;

    /**
     * Set by ensurePermissionsAreGiven and read again in onRequestPermissionResult. A permission
     * result is handled with whatever manager that method last stored.
     */
    PermissionManager permissionManager;
    /**
     * Stored by the "initialize" action and consumed lazily by initializePointrForEnv. Until
     * "initialize" has stored an environment, initializePointrForEnv gives up on the null name.
     */
    String licenseKey;
    String environment;

    /**
     * Seconds getCurrentLocation waits for a usable position when JavaScript gives no timeout.
     */
    private final int positionWaitTimeoutInSeconds = 60;

    /**
     * Dispatches one JavaScript action. Arguments are read here, synchronously, so a missing
     * argument is reported through callbackContext.error before any pool thread is used. Cordova
     * treats a false return as an unknown action; true means the action was accepted, even when an
     * error was already sent.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {

        switch (action) {

            // Only stores the credentials; the SDK itself is created later, on the first task that
            // goes through ensurePointrReady.
            case "initialize":
                try {
                    // Both the license key and the environment name are required; if either index
                    // is absent, the action fails with the JSON exception's message.
                    licenseKey = args.getString(0);
                    environment = args.getString(1);
                } catch (JSONException e) {
                    Plog.e("PointrPlugin ->  Critical error! Parameters for initializing Pointr not given properly.");
                    callbackContext.error("PointrPlugin ->  Critical error! Could not initialize Pointr Exception: " + e.getMessage());
                    return true;
                }

                // The log level is optional. When it is absent, logLevel keeps whatever value it
                // already had, which is 2 before any earlier initialize.
                try {
                    logLevel = args.getInt(2);
                } catch (JSONException e) {
                    Plog.w("PointrPlugin -> Log level not given for initializing Pointr. It will default to VERBOSE");
                }

                // Success is reported as soon as the values are stored. An unknown environment
                // name or out-of-range log level only surfaces later, as a failure from
                // ensurePointrReady.
                callbackContext.success();
                break;
            // Resolves once the SDK reaches RUNNING; no site data is loaded.
            case "start":
                backgroundThread.execute(() -> startPointr(callbackContext));
                break;
            case "stop":
                // The callbackContext is not passed on, so nothing is sent back to JavaScript for
                // this action.
                backgroundThread.execute(this::stopPointr);
                break;
            // Shows the map without naming a site, so only SDK startup is awaited before
            // MapActivity opens.
            case "showMap":
                backgroundThread.execute(() -> showMap(callbackContext));
                break;
            // The braces give each case its own scope, so the final locals captured by the lambdas
            // don't clash with same-named locals in other cases.
            case "showBuilding": {
                final String siteId;
                final String buildingId;
                try {
                    siteId = args.getString(0);
                    buildingId = args.getString(1);
                } catch (JSONException e) {
                    Plog.e("PointrPlugin ->  Could not retrieve the arguments for showing building");
                    callbackContext.error(e.getMessage());
                    return true;
                }

                // The identifiers are final because the lambda runs later on a pool thread.
                backgroundThread.execute(() -> showMapForBuilding(siteId, buildingId, callbackContext));
                break;
            }
            case "showSite": {
                final String siteId;
                try {
                    siteId = args.getString(0);
                } catch (JSONException e) {
                    Plog.e("PointrPlugin ->  Could not retrieve site external identifier. Cannot show site");
                    callbackContext.error(e.getMessage());
                    return true;
                }
                backgroundThread.execute(() -> showMapForSite(siteId, callbackContext));
                break;
            }
            // The level index travels with the site and building identifiers to MapActivity once
            // that site's data is ready.
            case "showLevel": {
                final String siteId;
                final String buildingId;
                final int levelIndex;
                try {
                    siteId = args.getString(0);
                    buildingId = args.getString(1);
                    // org.json's getInt also accepts a numeric string such as "3"; a non-numeric
                    // value throws and ends the action with an error.
                    levelIndex = args.getInt(2);
                } catch (JSONException e) {
                    Plog.e("PointrPlugin ->  Could not retrieve building and level index. Cannot show level");
                    callbackContext.error(e.getMessage());
                    return true;
                }
                backgroundThread.execute(() -> showMapForLevel(siteId, buildingId, levelIndex, callbackContext));
                break;
            }

            case "showPoiDetails": {
                final String siteId;
                final String poiId;
                try {
                    siteId = args.getString(0);
                    poiId = args.getString(1);
                } catch (JSONException e) {
                    Plog.e("PointrPlugin ->  Could not retrieve the arguments for showing Poi details");
                    callbackContext.error("PointrPlugin ->  Could not retrieve the arguments for showing Poi details");
                    return true;
                }
                backgroundThread.execute(() -> showPoiDetails(siteId, poiId, callbackContext));
                break;
            }

            // Both arguments are optional. A missing POI type skips the nearest-POI lookup, and a
            // missing timeout falls back to positionWaitTimeoutInSeconds.
            case "getCurrentLocation": {
                String poi = null;
                Integer timeout = null;
                try {
                    poi = args.getString(0);
                } catch (JSONException e) {
                    // it's ok no poi was sent
                }

                try {
                    // getInt throws for an absent index or a non-numeric value, which leaves
                    // timeout null.
                    timeout = args.getInt(1);
                } catch (JSONException e) {
                    // it's ok no timeout was sent
                }
                // Copies into finals so the lambda can capture them; poi and timeout are
                // reassigned inside the try blocks and are not effectively final.
                final String poiName = poi;
                final Integer timeoutInSeconds = timeout;
                backgroundThread.execute(() -> getCurrentLocation(callbackContext, poiName, timeoutInSeconds));
                break;
            }

            case "showPathfindingToPoi": {
                final String siteId;
                final String poiId;
                try {
                    siteId = args.getString(0);
                    poiId = args.getString(1);
                } catch (JSONException e) {
                    Plog.e("PointrPlugin ->  Could not retrieve the arguments for starting path to Poi");
                    callbackContext.error("PointrPlugin ->  Could not retrieve the arguments for pathfinding poi details");
                    return true;
                }
                backgroundThread.execute(() -> showPathfindingToPoi(siteId, poiId, callbackContext));
                break;
            }

            // All three strings are required. The site identifier decides which site's data is
            // loaded before the route between the two POIs is shown.
            case "showPathfindingBetweenPois": {
                final String siteExternalIdentifier;
                final String sourcePoiInternalIdentifier;
                final String destinationPoiInternalIdentifier;
                try {
                    siteExternalIdentifier = args.getString(0);
                    sourcePoiInternalIdentifier = args.getString(1);
                    destinationPoiInternalIdentifier = args.getString(2);
                } catch (JSONException e) {
                    Plog.e("PointrPlugin ->  Could not retrieve siteExternalIdentifier, sourcePoiInternalIdentifier, destinationPoiInternalIdentifier information.");
                    callbackContext.error(e.getMessage());
                    return true;
                }
                backgroundThread.execute(() -> showPathBetweenPois(siteExternalIdentifier, sourcePoiInternalIdentifier, destinationPoiInternalIdentifier, callbackContext));
                break;
            }
            // The location arrives as a JSON string and is parsed only later, on the worker
            // thread, by showPathfindingToLocation.
            case "showPathfindingToLocation": {
                final String locationJsonString;
                try {
                    locationJsonString = args.getString(0);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    return true;
                }

                if (locationJsonString != null) {
                    backgroundThread.execute(() -> showPathfindingToLocation(locationJsonString, callbackContext));
                } else {
                    Plog.w("PointrPlugin ->  Location json is not passed. Cannot take user to location.");
                    callbackContext.error("PointrPlugin ->  Location json is not passed");
                    return true;
                }
                break;
            }
            // Runs directly from execute without ensurePointrReady. It only posts an intent to
            // MapActivity on the UI thread, and nothing is sent back on callbackContext.
            case "clearPath":
                clearPath();
                break;
            // Each identifier is read in its own try block; either failure ends the action with
            // the JSON exception message.
            case "highlightPoi": {
                final String siteExternalIdentifier;
                final String poiExternalIdentifier;
                try {
                    siteExternalIdentifier = args.getString(0);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    return true;
                }

                try {
                    poiExternalIdentifier = args.getString(1);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    return true;
                }

                if (poiExternalIdentifier != null && siteExternalIdentifier != null) {
                    Plog.v("PointrPlugin ->  Poi id retrieved: " + poiExternalIdentifier);
                    Plog.v("PointrPlugin ->  Site id retrieved: " + siteExternalIdentifier);
                    backgroundThread.execute(() -> highlightPoi(siteExternalIdentifier, poiExternalIdentifier, callbackContext));
                } else {
                    Plog.w("PointrPlugin ->  Could not get parameters needed for zooming in to Poi.Please provide a valid poi id and site external identifier.");
                    callbackContext.error("PointrPlugin ->  Wrong parameters for building id and poi id");
                    return true;
                }
                break;
            }
            // Sets a static flag on MapActivity's companion object directly from execute, without
            // starting Pointr or sending a success.
            case "shouldHideRouteSummaryView":
                try {
                    boolean hide = args.getBoolean(0);
                    MapActivity.Companion.setRouteSummaryHidden(hide);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    return true;
                }
                break;
            // The raw number is mapped to a PathFindingMode only after Pointr is running; see
            // setPathfindingMode.
            case "setPathfindingMode":
                final int pathfindingMode;
                try {
                    pathfindingMode = args.getInt(0);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    return true;
                }
                backgroundThread.execute(() -> setPathfindingMode(pathfindingMode));
                break;
            // Resolves once the named site's data is ready, taking the same path as the site-bound
            // map actions but opening no activity.
            case "loadDataForSite": {
                final String site;
                try {
                    site = args.getString(0);
                } catch (JSONException e) {
                    callbackContext.error(e.getMessage());
                    return true;
                }
                backgroundThread.execute(() -> loadDataForSite(site, callbackContext));
                break;
            }
            // Any action name not listed above lands here.
            default:
                return false;
        }
        return true;
    }

    private void loadDataForSite(String siteId, CallbackContext callbackContext) {

        // requiresSite is true, so success means the site was found and its content reported
        // ready, not just that the SDK is running.
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                callbackContext.success();
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, true, siteId);
    }

    /**
     * Mapping example: 1 gives EASY and 2 gives ACCESSIBLE, while 0 or any other value such as 7
     * gives NORMAL. The failure callback is empty, so if Pointr cannot start, the mode is not
     * applied and nothing is reported.
     */
    private void setPathfindingMode(final Integer pathfindingMode) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                Pointr.getPointr().getPathManager().setCurrentMode(
                        (pathfindingMode == 0) ? PathFindingMode.NORMAL :
                                (pathfindingMode == 1) ? PathFindingMode.EASY :
                                        (pathfindingMode == 2) ? PathFindingMode.ACCESSIBLE : PathFindingMode.NORMAL);
            }

            @Override
            public void onPointrFailed(String reason) {
            }
        }, false, "");
    }

    /**
     * Asks MapActivity to clear its path by starting it with ACTION_CLEAR_PATH from the UI thread.
     */
    private void clearPath() {
        cordova.getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(cordova.getContext(), MapActivity.class);
            intent.setAction("ACTION_CLEAR_PATH");
            cordova.getActivity().startActivity(intent);
        });
    }

    /**
     * requiresSite is true, so both POI identifiers reach MapActivity only after the site's data
     * is ready.
     */
    private void showPathBetweenPois(final String siteExternalIdentifier,
                                     final String sourcePoiInternalIdentifier,
                                     final String destinationPoiInternalIdentifier,
                                     CallbackContext callbackContext) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {

                cordova.getActivity().runOnUiThread(() -> {
                    Intent intent = new Intent(cordova.getContext(), MapActivity.class);
                    intent.setAction("ACTION_SHOW_ROUTE_FROM_TO");
                    intent.putExtra("site_id_extra_data", siteExternalIdentifier);
                    intent.putExtra("source_poi_extra_data", sourcePoiInternalIdentifier);
                    intent.putExtra("destination_poi_extra_data", destinationPoiInternalIdentifier);
                    cordova.getActivity().startActivity(intent);
                });

                // Success does not wait for MapActivity to appear; it follows right after the
                // start is posted to the UI thread.
                callbackContext.success();
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, true, siteExternalIdentifier);
    }

    /**
     * Builds PTRParams from the stored values and hands them to Pointr.with. When the name or
     * index can't be resolved, it logs and returns without calling Pointr.with, so the caller's
     * second getPointr check is what reports the failure.
     */
    private void initializePointrForEnv(String env, String licenseKey, Integer logLevel) {
        PointrEnvironment environment;
        Plog.LogLevel level;
        try {
            // Upper-casing makes the environment name match case-insensitively. A name matching no
            // constant throws IllegalArgumentException, and a null name throws
            // NullPointerException; both are caught below.
            environment = PointrEnvironment.valueOf(env.toUpperCase());
            // The log level is a position in the enum's declaration order, so 0 picks the first
            // constant. A negative or too-large number throws ArrayIndexOutOfBoundsException,
            // which the IndexOutOfBoundsException catch covers.
            level = Plog.LogLevel.values()[logLevel];
        } catch (IllegalArgumentException | IndexOutOfBoundsException | NullPointerException e) {
            Plog.e("PointrPlugin ->  Critical Error!! Pointr is not initialized");
            return;
        }
        PTRParams params = new PTRParams();
        params.setLicenseKey(licenseKey);
        params.setEnvironment(environment);
        params.setLogLevel(level);
        // The Cordova activity is the context handed to the SDK.
        Pointr.with(cordova.getActivity(), params);
    }

    /**
     * Gate for SDK tasks. It makes sure the SDK exists and is RUNNING and asks for permissions,
     * then either reports ready or, when requiresSite is true, hands off to
     * ensureDataManagementIsComplete for the named site. Only FAILED_REGISTRATION and
     * FAILED_VALIDATION end the wait with a failure.
     */
    private void ensurePointrReady(PointrReadyCallback pointrReadyCallback, Boolean requiresSite, String siteExternalIdentifier) {
        Pointr pointr = Pointr.getPointr();
        // The SDK is created lazily from the values stored by "initialize"; the second null check
        // catches initializePointrForEnv giving up.
        if (pointr == null) {
            initializePointrForEnv(environment, licenseKey, logLevel);
            pointr = Pointr.getPointr();
            if (pointr == null) {
                Plog.e("PointrPlugin ->  Critical Error!! Pointr could not be initialized.");
                pointrReadyCallback.onPointrFailed("PointrPlugin ->  Critical Error!! Pointr could not be initialized.");
                return;
            }
        }

        // ##############
        // Warning!
        // This has to be a "final" object
        // because "pointr" is reassigned above and
        // cannot be captured by the listener.
        // ##############
        final Pointr pointrSafe = pointr;
        // The listener removes itself on RUNNING or on either failure state. Any other state
        // change leaves it registered and waiting, with no timeout.
        PointrListener listener = new PointrListener() {
            @Override
            public void onStateUpdated(Pointr.State state) {
                // Permissions are requested before readiness is reported, but the request is
                // asynchronous and does not wait for the user's answer.
                if (state == Pointr.State.RUNNING) {
                    ensurePermissionsAreGiven();
                    pointrSafe.removeListener(this);
                    // requiresSite decides whether readiness also waits for the site's data.
                    if (requiresSite) {
                        ensureDataManagementIsComplete(pointrReadyCallback, siteExternalIdentifier);
                    } else {
                        pointrReadyCallback.onPointrReady();
                    }

                } else if (state == Pointr.State.FAILED_REGISTRATION || state == Pointr.State.FAILED_VALIDATION) {
                    pointrSafe.removeListener(this);
                    pointrReadyCallback.onPointrFailed("PointrPlugin ->  Critical!! Pointr could not be started. All subsequent calls to " +
                            "Pointr methods will fail. Reason: " + state.name());
                }
            }
        };

        // The listener is registered before the state is read, so a change to RUNNING after the
        // check below is still caught by it.
        pointrSafe.addListener(listener);
        // When the SDK is already running, the listener is removed at once and its steps are done
        // here directly; start() is not called again.
        if (pointrSafe.getState() == Pointr.State.RUNNING) {
            ensurePermissionsAreGiven();
            pointrSafe.removeListener(listener);
            if (requiresSite) {
                ensureDataManagementIsComplete(pointrReadyCallback, siteExternalIdentifier);
            } else {
                pointrReadyCallback.onPointrReady();
            }
        } else {
            // When the SDK is not running yet, start() is requested and the outcome arrives
            // through the listener.
            pointrSafe.start();
        }
    }

    /**
     * Asks for location first. Bluetooth is requested here only when location is already granted;
     * otherwise onRequestPermissionResult asks for it after the location answer. Request codes 1
     * and 2 tell the two requests apart.
     */
    private void ensurePermissionsAreGiven() {
        permissionManager = Pointr.getPointr().getPermissionManager();
        if (!permissionManager.getHasLocationPermissionWhileInUse()) {
            cordova.requestPermissions(this, 1, new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
        } else if (!permissionManager.getHasBluetoothPermission()) {
            cordova.requestPermissions(this, 2, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
        }
    }

    /**
     * Chains the second permission request. After the location result (code 1), Bluetooth is
     * requested if it is still missing, while a code 2 result only reaches the log below.
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (requestCode == 1) {
            // Uses the PermissionManager stored by ensurePermissionsAreGiven, which is also what
            // issued request 1.
            if (!permissionManager.getHasBluetoothPermission()) {
                cordova.requestPermissions(this, 2, new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN});
            }
        }

        Plog.v("PointrPlugin ->  All permission requests has been resulted");
    }

    /**
     * Resolves a site by its external identifier, waiting for the site list if it is not known
     * yet. It then loads the site's data and reports ready once the DataManager says the content
     * is ready or fully loaded online. The site wait blocks the calling thread.
     */
    private void ensureDataManagementIsComplete(PointrReadyCallback pointrReadyCallback, String siteId) {
        Pointr pointr = Pointr.getPointr();
        DataManager dataManager = pointr.getDataManager();
        SiteManager siteManager = pointr.getSiteManager();
        // A null here means the site list doesn't contain this identifier yet, which triggers the
        // wait below.
        Site site = siteManager.getSite(siteId);

        // The semaphore starts with one permit. Taking it first makes the later tryAcquire block
        // until the site listener releases a permit or the time runs out.
        Semaphore semaphore = new Semaphore(1);

        // Any SiteManager event releases a permit. An event that arrives before the acquire below
        // adds a second permit, so tryAcquire then returns without waiting.
        SiteManager.Listener listener = semaphore::release;

        siteManager.addListener(listener);

        if (site == null) {

            // Wait up to 4 seconds for the site manager to report the sites
            try {
                semaphore.acquire();
                // Whether an event came or the wait ran out, the code goes on to look the site up
                // again.
                semaphore.tryAcquire(4, TimeUnit.SECONDS);
                semaphore.release();
            } catch (InterruptedException e) {

            }
            site = siteManager.getSite(siteId);

        }
        // The site listener is removed on both paths, whether the site was found at once or after
        // waiting.
        siteManager.removeListener(listener);

        if (site != null) {

            final Site requestedSite = site;

            // Listens for this site's load outcome; hasSameInternalIdentifier filters out events
            // for other sites. Each reporting path removes the listener before calling back, so
            // later events do not call back through it again.
            DataManager.Listener dataListener = new DataManager.Listener() {
                @Override
                public void onDataManagerStartDataManagementForSite(Site site, boolean isOnline) {
                    Plog.v("PointrPlugin -> onDataManagerStartDataManagementForSite: " + site.getTitle());
                }

                @Override
                public void onDataManagerBeginProcessingDataForSite(Site site, DataType dataType, boolean isOnline) {
                    Plog.v("PointrPlugin -> onDataManagerBeginProcessingDataForSite - data: " + (dataType != null ? dataType.name() : ""));
                }

                @Override
                public void onDataManagerEndProcessingDataForSite(Site site, DataType dataType, boolean isOnline, boolean success, List<ErrorMessage> errors) {
                    Plog.v("PointrPlugin -> onDataManagerEndProcessingDataForSite - data: " + (dataType != null ? dataType.name() : ""));
                }

                @Override
                public void onDataManagerCompleteAllForSite(Site site, boolean isOnline, boolean success, List<ErrorMessage> errors) {
                    Plog.v("PointrPlugin -> onDataManagerCompleteAllForSite site:" + site.getTitle() + " - isOnline: " + isOnline + " - isSuccess: " + success);
                    if (site.hasSameInternalIdentifier(requestedSite)) {
                        // Only online outcomes decide. An offline completion, successful or not,
                        // is just logged, and the listener keeps waiting for an online result or
                        // onDataManagerReadyForSite.
                        if (isOnline && success) {
                            if (dataManager != null) {
                                dataManager.removeListener(this);
                            }
                            pointrReadyCallback.onPointrReady();
                        } else if (isOnline && !success) {
                            if (dataManager != null) {
                                dataManager.removeListener(this);
                            }

                            // Arrays.toString joins the errors into one bracketed, comma-separated
                            // string built from each ErrorMessage's toString; a null list gives an
                            // empty reason.
                            String reason = "";
                            if (errors != null) {
                                reason = Arrays.toString(errors.toArray());
                            }
                            pointrReadyCallback.onPointrFailed(reason);
                        }
                    }
                }

                @Override
                public void onDataManagerReadyForSite(Site site) {
                    Plog.v("PointrPlugin -> onDataManagerReadyForSite");
                    // Readiness for the requested site counts as success even without an online
                    // completion.
                    if (site.hasSameInternalIdentifier(requestedSite)) {
                        if (dataManager != null) {
                            dataManager.removeListener(this);
                        }
                        pointrReadyCallback.onPointrReady();
                    }
                }
            };

            // Loading is started before the listener is added, and readiness is checked right
            // after. Content that is already loaded (for which no event may come) still reaches
            // onPointrReady through the isSiteContentReady check below.
            dataManager.loadDataForSite(site);
            dataManager.addListener(dataListener);
            if (dataManager.isSiteContentReady(site)) {
                Plog.w("PointrPlugin -> onSiteContentReady for: " + site.getTitle());
                // Removing the listener before reporting keeps a later ready or complete event
                // from reporting success a second time.
                dataManager.removeListener(dataListener);
                pointrReadyCallback.onPointrReady();
            }
        } else {
            Plog.w("PointrPlugin -> Could not load the sites, so cannot load data");
            pointrReadyCallback.onPointrFailed("Could not load the sites");
        }
    }

    /**
     * Used by "start": waits only for the SDK to reach RUNNING, with no site.
     */
    private void startPointr(final CallbackContext callbackContext) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                callbackContext.success();
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, false, "");
    }

    private void stopPointr() {
        Pointr pointr = Pointr.getPointr();
        // Before any start there is no SDK to stop.
        if (pointr != null) pointr.stop();
    }

    /**
     * The site's data is loaded before MapActivity opens on the POI's details.
     */
    private void showPoiDetails(final String siteExternalIdentifier, final String poiId, final CallbackContext callbackContext) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                openPointrMapActivityWithPoiDetails(siteExternalIdentifier, poiId);
                callbackContext.success();
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, true, siteExternalIdentifier);
    }

    /**
     * The POI goes in the same destination extra that the route-to-POI intent uses; only the
     * action string tells MapActivity to show details.
     */
    private void openPointrMapActivityWithPoiDetails(String siteExternalIdentifier, String poiInternalIdentifier) {
        cordova.getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(cordova.getContext(), MapActivity.class);
            intent.setAction("ACTION_SHOW_POI_DETAILS");
            intent.putExtra("site_id_extra_data", siteExternalIdentifier);
            intent.putExtra("destination_poi_extra_data", poiInternalIdentifier);
            cordova.getActivity().startActivity(intent);
        });
    }

    /**
     * Follows the same steps as showPoiDetails, but the intent asks for a route to the POI instead
     * of its details.
     */
    private void showPathfindingToPoi(String siteExternalIdentifier, String poiInternalIdentifier, CallbackContext callbackContext) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                openPointrMapActivityWithPathfindingToPoi(siteExternalIdentifier, poiInternalIdentifier);
                callbackContext.success();
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, true, siteExternalIdentifier);
    }

    /**
     * Shares both extras with the POI details intent; only the action string differs.
     */
    private void openPointrMapActivityWithPathfindingToPoi(String siteExternalIdentifier, String poiInternalIdentifier) {
        cordova.getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(cordova.getContext(), MapActivity.class);
            intent.setAction("ACTION_SHOW_ROUTE_TO_POI");
            intent.putExtra("site_id_extra_data", siteExternalIdentifier);
            intent.putExtra("destination_poi_extra_data", poiInternalIdentifier);
            cordova.getActivity().startActivity(intent);
        });
    }

    /**
     * MapActivity opens on the whole site once that site's data is ready.
     */
    private void showMapForSite(final String siteExtId, final CallbackContext callbackContext) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                cordova.getActivity().runOnUiThread(() -> {
                    Intent intent = new Intent(cordova.getContext(), MapActivity.class);
                    intent.setAction("ACTION_SHOW_SITE");
                    intent.putExtra("site_id_extra_data", siteExtId);
                    cordova.getActivity().startActivity(intent);
                });
                callbackContext.success();
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, true, siteExtId);
    }

    /**
     * The site identifier selects which data is loaded, and the building identifier goes in its
     * own extra.
     */
    private void showMapForBuilding(String siteExternalIdentifier, final String buildingExternalIdentifier, final CallbackContext callbackContext) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                cordova.getActivity().runOnUiThread(() -> {
                    Intent intent = new Intent(cordova.getContext(), MapActivity.class);
                    intent.setAction("ACTION_SHOW_BUILDING");

                    intent.putExtra("site_id_extra_data", siteExternalIdentifier);
                    intent.putExtra("building_id_extra_data", buildingExternalIdentifier);
                    cordova.getActivity().startActivity(intent);
                });
                callbackContext.success();
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, true, siteExternalIdentifier);
    }

    /**
     * Adds the level index to the building extras; it is the number JavaScript passed to
     * "showLevel".
     */
    private void showMapForLevel(String siteExternalIdentifier, final String buildingExternalIdentifier, final Integer levelIdentifier, final CallbackContext callbackContext) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                cordova.getActivity().runOnUiThread(() -> {
                    Intent intent = new Intent(cordova.getContext(), MapActivity.class);
                    intent.setAction("ACTION_SHOW_LEVEL");

                    intent.putExtra("site_id_extra_data", siteExternalIdentifier);
                    intent.putExtra("building_id_extra_data", buildingExternalIdentifier);
                    intent.putExtra("level_id_extra_data", levelIdentifier);
                    cordova.getActivity().startActivity(intent);
                });
                callbackContext.success();
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, true, siteExternalIdentifier);
    }

    /**
     * Returns the user's position as JSON, optionally with the first POI of a given type. It
     * ensures the SDK runs (no site needed) and waits for a position if none is usable. Only when
     * a type is given does it load the position's site data for the POI lookup. The wait blocks
     * whichever thread runs onPointrReady.
     */
    private void getCurrentLocation(CallbackContext callbackContext, final String typeOfClosestPoi, final Integer timeoutInSeconds) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                Pointr pointr = Pointr.getPointr();

                PositionManager positionManager = pointr.getPositionManager();
                CalculatedLocation currentCalculatedLocation = positionManager.getCurrentCalculatedLocation();

                // A position is usable here only if it exists and is both valid and geo-valid;
                // otherwise the code waits for a new one.
                if (currentCalculatedLocation == null || !currentCalculatedLocation.isValid() || !currentCalculatedLocation.isGeoValid()) {

                    boolean positionIsAvailable = false;
                    // Uses the same one-permit pattern as the site wait: the permit is taken
                    // first, so tryAcquire blocks until the listener releases one or the timeout
                    // passes.
                    Semaphore positionSemaphore = new Semaphore(1);

                    // Only location updates matter. The other events are ignored, so a lost
                    // position lets the wait run until the timeout.
                    PositionManager.Listener positionListener = new PositionManager.Listener() {
                        @Override
                        public void onPositionManagerCalculatedLocation(CalculatedLocation calculatedLocation) {
                            // This accepts a location that is valid or geo-valid. That is looser
                            // than the check before this wait, which requires both.
                            if (calculatedLocation.isValid() || calculatedLocation.isGeoValid()) {
                                positionSemaphore.release();
                            }
                        }

                        @Override
                        public void onPositionManagerPositionIsLost() {

                        }

                        @Override
                        public void onPositionManagerPositionIsFading() {

                        }

                        @Override
                        public void onPositionManagerPositioningServiceStateChangedTo(PositioningTypes.PositioningServiceState positioningServiceState) {

                        }

                        @Override
                        public void onPositionManagerDetectedPositionLevelChange(Level level) {

                        }
                    };
                    positionManager.addListener(positionListener);

                    try {
                        positionSemaphore.acquire();
                        // Example: a timeout of 10 from JavaScript waits at most 10 seconds, and
                        // with none given the wait is 60.
                        int timeout = (timeoutInSeconds != null) ? timeoutInSeconds.intValue() : positionWaitTimeoutInSeconds;
                        Plog.i("PointrPlugin -> Position not available yet. Will wait for position manager to heat for: " + timeout + " seconds.");
                        // tryAcquire returns true only when a permit arrives in time. An interrupt
                        // leaves positionIsAvailable false, which is reported as an invalid
                        // location.
                        positionIsAvailable = positionSemaphore.tryAcquire(timeout, TimeUnit.SECONDS);
                    } catch (InterruptedException e) {
                    }
                    // The listener is removed whatever the outcome, before the error or the
                    // re-read below.
                    positionManager.removeListener(positionListener);
                    positionSemaphore.release();

                    if (!positionIsAvailable) {
                        Plog.w("PointrPlugin ->  Current location is not valid. Cannot return location.");
                        callbackContext.error("PointrPlugin ->  Current user location is not valid. Cannot return location.");
                        return;
                    }

                    // The position is read again from the manager rather than taken from the
                    // listener's argument, so at this point it may be only valid or only
                    // geo-valid.
                    currentCalculatedLocation = positionManager.getCurrentCalculatedLocation();
                }

                // The nearest-POI lookup runs only for a valid position; a geo-valid but not valid
                // one is returned without POI fields.
                if (currentCalculatedLocation.isValid()) {
                    if (typeOfClosestPoi != null) {
                        final CalculatedLocation finalLocation = currentCalculatedLocation;
                        // Loads the data of the site the position is in before querying its POIs;
                        // a failure reason goes straight to JavaScript.
                        ensureDataManagementIsComplete(new PointrReadyCallback() {
                            @Override
                            public void onPointrReady() {
                                PoiManager poiManager = pointr.getPoiManager();
                                List<String> types = new ArrayList<>();
                                types.add(typeOfClosestPoi);
                                // Asks for POIs of the one requested type in the position's site.
                                // The first entry, if any, is reported as the closest, and an
                                // empty list leaves the name and identifier as empty strings.
                                List<Poi> poiList = poiManager.getPois(finalLocation.getSite(), types, true).getPoiList();
                                String closestPoiName = "";
                                String closestPoiInternalIdentifier = "";
                                if (!poiList.isEmpty()) {
                                    Poi closestPoi = poiList.get(0);
                                    closestPoiName = closestPoi.getName();
                                    closestPoiInternalIdentifier = closestPoi.getId();
                                }
                                sendLocationJsonToIonic(closestPoiName, closestPoiInternalIdentifier, finalLocation, callbackContext);
                            }

                            @Override
                            public void onPointrFailed(String reason) {
                                callbackContext.error(reason);
                            }
                        }, currentCalculatedLocation.getSite().getExternalIdentifier());
                    } else {
                        sendLocationJsonToIonic("",
                                "", currentCalculatedLocation, callbackContext);
                    }
                } else {
                    sendLocationJsonToIonic("",
                            "", currentCalculatedLocation, callbackContext);
                }
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, false, "");
    }

    /**
     * Packs the position into the plugin's Location model and returns it to JavaScript as a Gson
     * JSON string. A missing building or site becomes an empty identifier.
     */
    private void sendLocationJsonToIonic(String poiName, String poiIdentifier, CalculatedLocation currentLocation, CallbackContext callbackContext) {
        Building building = currentLocation.getBuilding();
        String buildingIdentifier = (building != null) ? building.getExternalIdentifier() : "";

        Site site = currentLocation.getSite();
        String siteIdentifier = (site != null) ? site.getExternalIdentifier() : "";

        Level level = currentLocation.getLevel();
        // When the position has no level, -9999 is sent as the level index.
        int levelIndex = (level != null) ? level.getIndex() : -9999;

        Location location = new Location(currentLocation.getLat(),
                currentLocation.getLon(),
                levelIndex,
                buildingIdentifier,
                siteIdentifier,
                poiIdentifier,
                poiName);

        Gson gson = new Gson();
        String locationJson = gson.toJson(location);
        Plog.v("PointrPlugin -> Sending location back: " + locationJson);
        callbackContext.success(locationJson);
    }

    /**
     * Routes to a location given as JSON. The site and building identifiers must be non-empty.
     * With no POI identifier, it routes to the coordinates (ACTION_SHOW_ROUTE_TO_CAR) after SDK
     * startup only; with one, it routes to that POI after the site's data is loaded.
     */
    private void showPathfindingToLocation(String locationJsonString, final CallbackContext callbackContext) {
        Gson gson = new Gson();
        // Gson yields null for an empty string, which ends in the "Could not get Location" error
        // at the bottom.
        final Location location = gson.fromJson(locationJsonString, Location.class);
        if (location != null) {
            if (location.getSiteExternalIdentifier().isEmpty()) {
                callbackContext.error("PointrPlugin -> Could not get site for location");
                return;
            }

            if (location.getBuildingExternalIdentifier().isEmpty()) {
                callbackContext.error("PointrPlugin -> Could not get building for location");
                return;
            }

            if (location.getPoiInternalIdentifier().isEmpty()) {
                // No site data is awaited on this path, and MapActivity receives the JSON string
                // exactly as JavaScript sent it.
                ensurePointrReady(new PointrReadyCallback() {
                    @Override
                    public void onPointrReady() {
                        cordova.getActivity().runOnUiThread(() -> {

                            Intent intent = new Intent(cordova.getContext(), MapActivity.class);

                            intent.setAction("ACTION_SHOW_ROUTE_TO_CAR");
                            intent.putExtra("location_extra_data", locationJsonString);
                            cordova.getActivity().startActivity(intent);
                        });

                        callbackContext.success();
                    }

                    @Override
                    public void onPointrFailed(String reason) {
                        callbackContext.error(reason);
                    }
                }, false, "");
            } else {
                // The site named in the JSON is loaded first; then MapActivity routes to the POI
                // within it.
                ensurePointrReady(new PointrReadyCallback() {
                    @Override
                    public void onPointrReady() {

                        cordova.getActivity().runOnUiThread(() -> {

                            Intent intent = new Intent(cordova.getContext(), MapActivity.class);

                            if (!location.getPoiInternalIdentifier().isEmpty()) {
                                intent.setAction("ACTION_SHOW_ROUTE_TO_POI");

                                intent.putExtra("destination_poi_extra_data", location.getPoiInternalIdentifier());
                                intent.putExtra("site_id_extra_data", location.getSiteExternalIdentifier());
                            } else {
                                intent.setAction("ACTION_SHOW_ROUTE_TO_CAR");
                                intent.putExtra("location_extra_data", locationJsonString);
                            }

                            cordova.getActivity().startActivity(intent);
                        });
                        callbackContext.success();
                    }

                    @Override
                    public void onPointrFailed(String reason) {
                        callbackContext.error(reason);
                    }
                }, true, location.getSiteExternalIdentifier());
            }
        } else {
            callbackContext.error("PointrPlugin ->  Could not get Location");
        }
    }

    /**
     * Highlights one POI after its site's data is ready. The POI goes under poi_id_extra_data, not
     * the destination extra used by the route intents.
     */
    private void highlightPoi(String siteExternalIdentifier, String poiInternalIdentifier, CallbackContext callbackContext) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                cordova.getActivity().runOnUiThread(() -> {
                    Intent intent = new Intent(cordova.getContext(), MapActivity.class);

                    intent.setAction("ACTION_HIGHLIGHT_POI");
                    intent.putExtra("site_id_extra_data", siteExternalIdentifier);
                    intent.putExtra("poi_id_extra_data", poiInternalIdentifier);

                    cordova.getActivity().startActivity(intent);
                });
                callbackContext.success();
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, true, siteExternalIdentifier);
    }

    /**
     * Opens the general map once the SDK runs; no site data is awaited.
     */
    private void showMap(final CallbackContext callbackContext) {
        ensurePointrReady(new PointrReadyCallback() {
            @Override
            public void onPointrReady() {
                // The intent is built on the background thread and started on the UI thread. If
                // Pointr fails to start, nothing is shown and the reason is reported.
                Intent intent = new Intent(cordova.getContext(), MapActivity.class);
                intent.setAction("ACTION_SHOW_MAP");
                cordova.getActivity().runOnUiThread(() -> cordova.getActivity().startActivity(intent));
                callbackContext.success();
            }

            @Override
            public void onPointrFailed(String reason) {
                callbackContext.error(reason);
            }
        }, false, "");
    }

    /**
     * Outcome of a readiness check. ensurePointrReady and ensureDataManagementIsComplete report
     * through these two methods, and callers map them onto callbackContext.success or error.
     */
    interface PointrReadyCallback {

        /**
         * Called once the SDK is RUNNING and, when a site was required, that site's data is ready.
         */
        void onPointrReady();

        /**
         * Receives a readable reason, such as the failed state name or the joined data-loading
         * errors.
         */
        void onPointrFailed(String reason);
    }
}
