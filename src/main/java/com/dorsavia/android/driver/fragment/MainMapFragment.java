/*
 * Shows the driver's position, the current booking and its routes on a Google map, and moves the
 * camera to follow the driver. Location samples arrive as Location events on the main thread. Each
 * one may re-aim the camera, which redraws every marker and line, and then checks whether the
 * stored route to pickup still fits the driver or a new DirectionsTask must be started. Setting a
 * booking redraws the overlays and, for a new booking with a dropoff, starts a BookingRouteTask.
 * Camera changes not started by moveCameraToLocation count as user gestures and switch following
 * off. EventBus registration and the BookingManager phase listener last from onResume to onPause.
 */
package com.dorsavia.android.driver.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.fabe.android.driver.R;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.dorsavia.android.driver.contract.MapInteractionListener;
import com.dorsavia.android.driver.ui.MapFragment;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.LocationEvent;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.LocationData;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.util.LocationUtils;
import logging.AppLog;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.RouteProvider;

import de.greenrobot.event.EventBus;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class MainMapFragment extends SupportMapFragment implements GoogleMap.OnMyLocationChangeListener,
        GoogleMap.OnCameraChangeListener, MapFragment {

    /**
     * Polylines added by the last redraw, kept so clearOverlays can remove them; null until the
     * first redraw and again after each clear.
     */
    private List<Polyline>                          markerPolylines;

    protected MapInteractionListener                hostListener;
    protected WeakReference hostActivityRef;
    protected GoogleMap                             map;
    protected Boolean                               ignoreNextMove = false;
    /**
     * False only between a programmatic camera move and the camera change it causes; see
     * onCameraChange.
     */
    protected Boolean                               nextCameraChangeByUser = true;
    /**
     * Set by the first camera change, which is never treated as a user gesture.
     */
    protected Boolean                               cameraMoved = false;
    protected Location                              lastLocation = null;
    /**
     * Sample before lastLocation; moveCameraToLocation takes the bearing from it to the new
     * location.
     */
    protected Location                              previousLocation = null;
    /**
     * Point the driver must move more than 10 m away from before the camera bearing is recomputed.
     */
    protected Location                              anchorLocation = null;
    /**
     * While true, each changed location sample moves the camera to the driver; a user gesture sets
     * it false.
     */
    protected boolean                               followDriver = true;
    protected RouteProvider                         routeProvider = null;
    /**
     * Key of the booking whose route task was last started, so setting the same booking again does
     * not start another.
     */
    protected String                                lastBookingId = null;
    protected BookingData                  booking = null;
    /**
     * State passed with the booking; at 20 the route to pickup is tracked and the road route is
     * drawn with the on-the-way colour and width.
     */
    protected int                                   bookingState = 0;
    protected Handler                               handler = new Handler();
    protected Boolean                               refreshPending = false;

    /**
     * Markers added by the last redraw, removed again by clearOverlays.
     */
    private List<Marker>                 markers;
    private Bitmap                                  defaultBitmap;
    private BitmapDescriptor                        defaultIcon;

    /**
     * These options are built once in onCreateView and reused by every redraw, which only changes
     * their position and title.
     */
    MarkerOptions                                   cabMarkerOptions;
    private MarkerOptions                           pickupMarkerOptions;
    private MarkerOptions                           dropoffMarkerOptions;
    private MarkerOptions                           roadPickupMarkerOptions;
    private MarkerOptions                           roadDropoffMarkerOptions;

    /**
     * Set by compareAndSet when a DirectionsTask is started, so a second one cannot start while it
     * is set; updateRouteToPickup clears it when no route is tracked.
     */
    AtomicBoolean                                   routeRequestPending = new AtomicBoolean(false);
    /**
     * Wall-clock time of the last route check that got past the throttle; 0 makes the next check
     * count as timed out.
     */
    private long                                    lastRouteRequestTime = 0;


    /**
     * Points of the route to pickup; every read and change in this class happens under routeLock,
     * and updateRouteToPickup trims points the driver has passed.
     */
    List<LatLng>                                    routeToPickupPoints = null;
    Object                                          routeLock = new Object();



    protected Runnable                              refreshRunnable = new RouteRefreshRunnable(this);
    protected BookingListener             phaseListener = new MainMapPhaseListener(this);

    @Override
    public void onMyLocationChange(Location location) {
        // Each fix from the map's own location layer is posted sticky, so the latest one stays
        // available from the bus after delivery.
        LocationEvent locationEvent = new LocationEvent(location);
        de.greenrobot.event.EventBus.getDefault().postSticky(locationEvent);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must implement MapInteractionListener and extend BaseActivity, or these casts
        // throw ClassCastException. The activity is held weakly so the fragment does not keep it
        // alive.
        hostListener = (MapInteractionListener) activity;
        hostActivityRef = new WeakReference((BaseActivity) activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bitmap cabBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_cab);
        Bitmap pickupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_pickup);
        Bitmap dropoffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_drop);
        Bitmap roadPickupBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_road_pickup);
        Bitmap roadDropoffBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_road_dropoff);
        defaultBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_marker_default);
        BitmapDescriptor cabIcon = BitmapDescriptorFactory.fromBitmap(cabBitmap);
        BitmapDescriptor pickupIcon = BitmapDescriptorFactory.fromBitmap(pickupBitmap);
        BitmapDescriptor dropoffIcon = BitmapDescriptorFactory.fromBitmap(dropoffBitmap);
        BitmapDescriptor roadPickupIcon = BitmapDescriptorFactory.fromBitmap(roadPickupBitmap);
        BitmapDescriptor roadDropoffIcon = BitmapDescriptorFactory.fromBitmap(roadDropoffBitmap);
        defaultIcon = BitmapDescriptorFactory.fromBitmap(defaultBitmap);
        // Anchor (0.5, 1) puts the bottom centre of each icon on the coordinate, so the tip of the
        // pin marks the point.
        cabMarkerOptions = new MarkerOptions().anchor(0.5f, 1).icon(cabIcon);
        pickupMarkerOptions = new MarkerOptions().anchor(0.5f, 1).icon(pickupIcon);
        dropoffMarkerOptions = new MarkerOptions().anchor(0.5f, 1).icon(dropoffIcon);
        roadPickupMarkerOptions = new MarkerOptions().anchor(0.5f, 1).icon(roadPickupIcon);
        roadDropoffMarkerOptions = new MarkerOptions().anchor(0.5f, 1).icon(roadDropoffIcon);

        // The map arrives asynchronously; while the map field is null, redrawMapOverlays and
        // clearOverlays return without touching anything.
        getMapAsync(new MapReadyCallback(this));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both registrations are undone in onPause, so location events and booking phase changes
        // reach this fragment only while it is resumed.
        EventBus.getDefault().register(this);
        BookingManager.getInstance(WebnetApplication.getInstance()).addPhaseListener(phaseListener, 1);
    }

    @Override
    public void onPause() {
        EventBus.getDefault().unregister(this);
        BookingManager.getInstance(WebnetApplication.getInstance()).removePhaseListener(phaseListener);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Markers and lines are removed from the map first; the phase listener and the shared
        // marker options are then dropped.
        clearOverlays();
        super.onDestroy();
        phaseListener = null;
        cabMarkerOptions = null;
        pickupMarkerOptions = null;
        dropoffMarkerOptions = null;
        roadPickupMarkerOptions = null;
        roadDropoffMarkerOptions = null;
    }

    @Override
    public void onCameraChange(CameraPosition newPos) {
        // The first camera change is ignored. After that, a change while nextCameraChangeByUser is
        // true counts as a user gesture: following stops and the host is told.
        // moveCameraToLocation sets the flag to false before each programmatic move, so the one
        // change after it is absorbed and the flag returns to true.
        if (cameraMoved) {
            if (nextCameraChangeByUser) {
                disableFollow();
                // The host is told about the gesture after following has been switched off.
                hostListener.onMapInteraction();
            }else {
                nextCameraChangeByUser = true;
            }
        }else {
            cameraMoved = true;
        }
    }



    /**
     * Delivered by EventBus on the main thread for each posted Location. A sample with the same
     * latitude and longitude as the last one does not move the camera but still runs the route
     * check. A null sample counts as changed, and moveCameraToLocation then falls back to the
     * sticky Location on the bus.
     */
    public void onEventMainThread(Location location) {
        boolean moveOnlyZoom = false;
        boolean locationChanged = true;
        if (location != null && lastLocation != null) {
            locationChanged = !((lastLocation.getLatitude() == location.getLatitude())
                    && (lastLocation.getLongitude() == location.getLongitude()));
        }

        // the camera keeps its bearing while the driver stays close to the anchor location
        if (anchorLocation != null) {
            if (location != null) {
                // Example: with an anchor set, a 4 m jitter keeps moveOnlyZoom true and the
                // current bearing; a 25 m move makes this sample the new anchor and lets the
                // bearing be recomputed from previousLocation.
                final double distanceKm = LocationUtils.distance(anchorLocation, location, true);
                if (distanceKm < 0.01) { // less than 10m
                    moveOnlyZoom = true;
                } else {
                    anchorLocation = location;
                    moveOnlyZoom = false;
                }
            } else {
                moveOnlyZoom = false;
            }
        } else {
            anchorLocation = location;
            moveOnlyZoom = false;
        }
        // previousLocation must be updated before the camera move, which reads it to compute the
        // bearing.
        previousLocation = lastLocation;
        lastLocation = location;
        if (followDriver && locationChanged) {
            moveCameraToLocation(lastLocation, false, false, moveOnlyZoom);
        }
        updateRouteToPickup(location);
    }

    @Override
    public void enableFollow() {
        followDriver = true;
        // Turning following on recentres on the last sample at zoom 16 with a fresh bearing.
        moveCameraToLocation(lastLocation, false, true, false);
    }

    @Override
    public void disableFollow() {
        followDriver = false;
    }

    @Override
    public BookingData getBooking() {
        return booking;
    }

    @Override
    public void setBooking(BookingData booking) {
        // A plain booking is set with state 0, which turns off tracking of the route to pickup.
        setBookingWithState(booking, 0);
    }

    @Override
    public void setBookingWithState(BookingData booking, int state) {
        this.booking = booking;
        redrawMapOverlays();
        if (this.booking != null)  {
            bookingState = state;
            // A route task starts only for a booking whose key differs from the last one and that
            // has a dropoff; setting the same booking again just redraws. With lastBookingId null,
            // equals returns false, so the first booking counts as new.
            if (!booking.getPk().equals(lastBookingId)) {
                lastBookingId = booking.getPk();
                if (booking.getDropoffLocation() != null) {
                    FormatUtils.execute(new BookingRouteTask(this, this.booking));
                }
            }
        } else {
            // Clearing the booking forgets its key, so setting that booking again later starts a
            // new route task.
            lastBookingId = null;
            bookingState = 0;
        }
    }

    @Override
    public void showPickupRoute(Boolean instant) {
        if (booking != null) {
            // Centres on the pickup at zoom 16, keeping the current bearing.
            moveCameraToLocation(booking.getPickupLocation().getLocation(), instant, true, true);
        }
    }

    @Override
    public void showDropoffRoute(Boolean instant) {
        if (booking != null && booking.getDropoffLocation() != null) {
            moveCameraToLocation(booking.getDropoffLocation().getLocation(), instant, true, true);
        }
    }

    protected void startRouteRefresh() {
        // The flag is set before the runnable is posted to handler, which runs it on the looper of
        // the thread that created this fragment.
        refreshPending = true;
        handler.post(refreshRunnable);
    }

    protected void stopRouteRefresh() {
        refreshPending = false;
    }

    protected void updateRouteToPickup(Location currentLocation) {
        boolean updateRoute = false;
        // Tracking needs a location, a booking and state 20. Otherwise the stored route is
        // emptied, the timer reset to 0 and the pending flag cleared, so the next check in state
        // 20 starts from scratch.
        boolean doNotUpdateRouteInfo = currentLocation == null || booking == null
                || bookingState != 20;
        if (doNotUpdateRouteInfo) {
            synchronized (routeLock) {
                if (routeToPickupPoints != null)
                    routeToPickupPoints.clear();
            }
            lastRouteRequestTime = 0;
            routeRequestPending.set(false);
        } else {

            long now = System.currentTimeMillis();
            // Checks are throttled: under 7.5 s since the last check nothing happens, and over 60
            // s a new route is requested whatever the result. With lastRouteRequestTime at 0 the
            // difference is the whole epoch time, so the first check after a reset always times
            // out and requests a route.
            long timeSinceLastRouteUpdate = now - lastRouteRequestTime;
            boolean isTimeoutExpired = timeSinceLastRouteUpdate > 60000L;

            if (timeSinceLastRouteUpdate < 7500L) {
                updateRoute = false;
            } else {

                // Allowed distance from the route in kilometres, about 75 m, written as the float
                // 0.075 widened to double.
                double currentDeviation = 0.07500000298023224;

                // The location accuracy widens the allowed deviation, but it
                // never goes below the default one.
                if (currentLocation.hasAccuracy()) {
                    // Accuracy is in metres, so dividing by 1000 gives kilometres. Example:
                    // accuracy 120 m gives 0.12 km, which replaces the default; 40 m gives 0.04 km
                    // and the default 0.075 stays.
                    double locationAccuracy = currentLocation.getAccuracy() / 1000.0;
                    if ((locationAccuracy != 0)
                            && (locationAccuracy > 0.07500000298023224)) {
                        currentDeviation = locationAccuracy;
                    }
                } else {
                    AppLog.debug("[MAIN MAP FRAGMENT] no accuracy available for this location sample");
                }

                LatLng currentLatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                if (!routeRequestPending.get()) {

                    List<LatLng> pointsToRemove = new ArrayList<LatLng>();
                    synchronized (routeLock) {
                        if ((routeToPickupPoints != null) && (routeToPickupPoints.size() > 0)) {
                            // With one point left, the route counts as followed while the driver
                            // is within the deviation of it.
                            if (routeToPickupPoints.size() == 1) {
                                if (LocationUtils.distanceKm(currentLatLng, routeToPickupPoints.get(0)) < currentDeviation) {
                                    updateRoute = false;
                                } else {
                                    updateRoute = true;
                                }
                            } else {
                                boolean isDriverOnRoute = true;
                                // make segments from road points
                                for (int segment = 0; segment < (routeToPickupPoints.size() - 1); segment++) {
                                    LatLng a = routeToPickupPoints.get(segment);
                                    LatLng b = routeToPickupPoints.get(segment + 1);
                                    if (!LocationUtils.isOnRoute(a, b, currentLatLng, currentDeviation)) {
                                        pointsToRemove.add(routeToPickupPoints.get(segment));
                                        isDriverOnRoute = false;
                                    } else {
                                        isDriverOnRoute = true;
                                        break;
                                    }
                                }

                                if (!isDriverOnRoute) {
                                    AppLog.debug("[MAIN MAP FRAGMENT] driver distance from the route is at least ALLOWED_DEVIANCE_ON_ROUTE_TO_PICKUP_KM");
                                    updateRoute = true;
                                } else {
                                    routeToPickupPoints.removeAll(pointsToRemove);
                                    AppLog.debug("[MAIN MAP FRAGMENT] removed " + pointsToRemove.size() + " points from the pickup route");
                                    updateRoute = false;
                                }
                            }
                        } else {
                            AppLog.debug("[MAIN MAP FRAGMENT] driver doesn't have route yet");
                            updateRoute = true;
                        }
                    }
                } else {
                    AppLog.debug("[MAIN MAP FRAGMENT] previous route request is pending");
                    // A pending request also sets updateRoute, but compareAndSet below then fails,
                    // so no second request starts.
                    updateRoute = true;
                }


                // When no new route is needed the timestamp moves forward, so the 60 s timeout
                // only fires after that long without a check getting past the throttle.
                if (!updateRoute && !isTimeoutExpired) // if doesn't need update update timestamp
                    lastRouteRequestTime = now;

                if (updateRoute || isTimeoutExpired) {
                    if (isTimeoutExpired)
                        AppLog.warn("[MAIN MAP FRAGMENT] timeout expired");

                    // The timestamp is also set when a request is made, so the next check waits at
                    // least 7.5 s.
                    lastRouteRequestTime = now;

                    if (routeRequestPending.compareAndSet(false, true)) {
                        AppLog.debug("[MAIN MAP FRAGMENT] getting new directions");
                        // Asks for directions from the driver's current position to the booking's
                        // pickup point.
                        FormatUtils.execute(new DirectionsTask(this, currentLatLng, booking.getPickupLocation().getLatLng()));
                    } else {
                        AppLog.error("[MAIN MAP FRAGMENT] Should not get here, pending condition already checked!");
                    }
                }
            }
        }
    }

    protected void redrawMapOverlays() {
        // Without an attached fragment or a map there is nothing to draw on, so the current
        // overlays are left as they are.
        if (!this.isAdded()) {
            return;
        }
        if (map == null) {
            return;
        }
        List<LatLng> routePoints = new ArrayList<LatLng>();
        List<MarkerOptions> markerOptions = new ArrayList<MarkerOptions>();
        List<PolylineOptions> polylineOptions = new ArrayList<PolylineOptions>();
        // The cab position is read from the sticky Location on the bus; the route to pickup is
        // drawn only when one exists.
        Location cabLocation = EventBus.getDefault().getStickyEvent(Location.class);

        if (booking != null) {
            // when does not have drop off we can not draw directions to it
            if (routeProvider != null) {
                routePoints = routeProvider.getRoutePoints();
            } else {
                routePoints = null;
            }
            // The road route needs a dropoff and at least two points, since its first and last
            // points become the road pickup and road dropoff markers.
            if ((routePoints != null) && (booking.getDropoffLocation() != null) && (routePoints.size() >= 2)) {

                LatLng roadPickup = routePoints.get(0);
                LatLng roadDropoff = routePoints.get(routePoints.size() - 1);
                roadPickupMarkerOptions.position(roadPickup);
                roadDropoffMarkerOptions.position(roadDropoff);
                markerOptions.add(roadPickupMarkerOptions);
                markerOptions.add(roadDropoffMarkerOptions);

                int lineColor = R.color.map_route_fg;
                int lineWidth = R.dimen.mapRouteLineWidth;


                // State 20 draws the road route with the on-the-way colour and width resources
                // instead of the defaults.
                if (bookingState == 20) {
                    lineColor = R.color.map_route_fg_on_the_way;
                    lineWidth = R.dimen.mapRouteLineWidth_OnTheWayToPassenger;
                }

                // line drawn on the road
                PolylineOptions roadLine = new PolylineOptions().
                        width(getResources().getDimensionPixelSize(lineWidth)).
                        color(getResources().getColor(lineColor));
                for (int i = 0; i < routePoints.size(); i++) {
                    roadLine.add(routePoints.get(i));
                }
                polylineOptions.add(roadLine);

                // segments from original pickup to pickup on the road
                polylineOptions.addAll(buildRouteSegments(map, booking.getPickupLocation().getLatLng(), routePoints.get(0), getResources().getColor(R.color.pickup_location)));
                // segment from dropoff on the road to the original dropoff
                polylineOptions.addAll(buildRouteSegments(map, booking.getDropoffLocation().getLatLng(), routePoints.get(routePoints.size() - 1), getResources().getColor(R.color.dropoff_location)));
            }
            if (cabLocation != null) {

                // routeLock keeps this read from overlapping with updateRouteToPickup trimming the
                // same list.
                synchronized (routeLock) {
                    if ((bookingState == 20)
                            && routeToPickupPoints != null && routeToPickupPoints.size() >= 2) {

                        PolylineOptions routeToPickupLine = new PolylineOptions().
                                width(getResources().getDimensionPixelSize(R.dimen.mapRouteToPickupLineWidth)).
                                color(getResources().getColor(R.color.map_route_to_pickup_fg));

                        for (int i = 0; i < routeToPickupPoints.size(); i++) {
                            routeToPickupLine.add(routeToPickupPoints.get(i));
                        }

                        polylineOptions.add(routeToPickupLine);
                    }
                }
            }

            // mWayPoints Markers
            for (int i = 0; i < booking.getWayPoints().size(); ++i) {

                // Pick an icon depending on the index of the waypoint.
                int resId = R.drawable.map_marker_default;
                // Waypoint indexes 0 to 8 get numbered icons 1 to 9; later ones keep the default
                // icon and carry their number in the title instead, so index 9 is titled "#10: "
                // followed by its address.
                switch (i) {
                case 0:
                    resId = R.drawable.map_marker_1;
                    break;
                case 1:
                    resId = R.drawable.map_marker_2;
                    break;
                case 2:
                    resId = R.drawable.map_marker_3;
                    break;
                case 3:
                    resId = R.drawable.map_marker_4;
                    break;
                case 4:
                    resId = R.drawable.map_marker_5;
                    break;
                case 5:
                    resId = R.drawable.map_marker_6;
                    break;
                case 6:
                    resId = R.drawable.map_marker_7;
                    break;
                case 7:
                    resId = R.drawable.map_marker_8;
                    break;
                case 8:
                    resId = R.drawable.map_marker_9;
                    break;
                default:
                    break;
                }

                LocationData wp = (LocationData) booking.getWayPoints().get(i);
                String title = wp.getAddress();
                if (i > 8) {
                    title = String.format(Locale.US, "#%d: %s", i+1, title);
                }
                BitmapDescriptor icon = defaultIcon;
                // Numbered icons are loaded on every redraw with fromResource, while the default
                // icon is the one built in onCreateView.
                if (resId != R.drawable.map_marker_default) {
                    icon = BitmapDescriptorFactory.fromResource(resId);
                }
                markerOptions.add(new MarkerOptions().
                        position(new LatLng(wp.getLatitude(), wp.getLongitude())).
                        title(title).
                        anchor(0.5f, 1).
                        icon(icon));
            }

            // pickup Marker
            LatLng pickup = new LatLng(booking.getPickupLocation().getLatitude(), booking.getPickupLocation().getLongitude());
            // The shared pickup options get the customer name as title; after adding, this same
            // instance is recognised by reference so its info window can be opened.
            pickupMarkerOptions.position(pickup).title(booking.getCustomerName());
            markerOptions.add(pickupMarkerOptions);

            // dropoff Marker
            LocationData dropoffLocation = booking.getDropoffLocation();
            if (dropoffLocation != null) {
                LatLng dropoff = new LatLng(booking.getDropoffLocation().getLatitude(), dropoffLocation.getLongitude());
                dropoffMarkerOptions.position(dropoff);
                markerOptions.add(dropoffMarkerOptions);
            }
        }

        // Old overlays are removed only after the new option lists are complete; then every option
        // is added and each resulting Marker and Polyline is kept for the next clear.
        clearOverlays();
        markers = new ArrayList<Marker>();
        markerPolylines = new ArrayList<Polyline>();
        for (MarkerOptions mo : markerOptions) {
            Marker marker = map.addMarker(mo);
            // show the info window of the pickup marker
            if (mo == pickupMarkerOptions) {
                marker.showInfoWindow();
            }
            markers.add(marker);
        }
        for (PolylineOptions po : polylineOptions) {
            markerPolylines.add(map.addPolyline(po));
        }
        markerOptions.clear();
        polylineOptions.clear();

    }

    /**
     * Draws a broken line from a to b in 2 × zoom steps, rounded down. At zoom 16 that is 32 steps,
     * each 1/32 of the way. Every piece after the first starts a quarter step late, which leaves
     * gaps between pieces. The piece count follows the zoom read at redraw time.
     */
    protected List buildRouteSegments(GoogleMap map, LatLng a, LatLng b, int color) {
        List polylineOptions = new ArrayList();
        double latDelta = b.latitude - a.latitude;
        double lngDelta = b.longitude - a.longitude;
        // The cast truncates twice the zoom: zoom 15.7 gives 31 pieces. Below zoom 0.5 this is 0,
        // the loop adds nothing and an empty list is returned.
        double zoomRatio = (int) (2 * map.getCameraPosition().zoom);
        double latStep = latDelta / zoomRatio;
        double lngStep = lngDelta / zoomRatio;
        LatLng previous = a;
        for (int i = 0; i < zoomRatio; i++) {
            LatLng s = previous;
            LatLng e = new LatLng(previous.latitude + latStep,
                    previous.longitude + lngStep);
            if (i == ((int) (zoomRatio - 1))) { // the last segment starts at the end point
                s = b;
            } else if (i > 0) { // every segment but the first is shortened at its start
                s = new LatLng(s.latitude + (latStep / 4), s.longitude + (lngStep / 4));
            }
            PolylineOptions polyline = new PolylineOptions().add(s).add(e).color(color).width(5);
            polylineOptions.add(polyline);
            // previous advances by one whole step whatever happened to s, so piece i always ends a
            // plus (i + 1) steps along.
            previous = new LatLng(previous.latitude + latStep,
                    previous.longitude + lngStep);
        }
        return polylineOptions;
    }

    private void clearOverlays() {
        if (!this.isAdded()) {
            return;
        }
        if (map != null) {
            // map.clear removes everything from the map; the tracked lists are then emptied and
            // set to null so the next redraw starts new ones.
            map.clear();
            if (markers != null) {
                for (Marker marker : markers) {
                    marker.remove();
                }
                markers.clear();
                markers = null;
            }
            if (markerPolylines != null) {
                for (Polyline polyline : markerPolylines) {
                    polyline.remove();
                }
                markerPolylines.clear();
                markerPolylines = null;
            }
        }
    }

    protected void moveCameraToLocation(Location location, boolean instant,
                                        boolean zoom, boolean keepDirection) {
        // The map is read from getMap here rather than from the map field, and nothing happens
        // while it returns null.
        GoogleMap map = getMap();
        if (map != null) {
            float direction = 0;
            CameraUpdate update = null;
            if (location == null) {
                location  = EventBus.getDefault().getStickyEvent(Location.class);
            }
            // clear old cab location and redraw mMap overlays which would rotate
            // cab
            redrawMapOverlays();
            // With neither an argument nor a sticky Location there is no target and the camera
            // stays put, though the overlays have already been redrawn.
            if (location != null) {
                // keepDirection keeps the camera's current bearing; otherwise the bearing points
                // from previousLocation to the new location, or is 0 (north up) when there is no
                // previous sample.
                if (keepDirection) {
                    direction = map.getCameraPosition().bearing;
                } else if (previousLocation != null) {
                    // initial bearing from the previous location to the current one
                    double fromLongitude = previousLocation.getLongitude();
                    double toLongitude = location.getLongitude();
                    double fromLatitude = Math.toRadians(previousLocation.getLatitude());
                    double toLatitude = Math.toRadians(location.getLatitude());
                    double deltaLongitude = Math.toRadians(toLongitude - fromLongitude);
                    double y = Math.sin(deltaLongitude) * Math.cos(toLatitude);
                    double x = Math.cos(fromLatitude) * Math.sin(toLatitude)
                            - Math.cos(deltaLongitude) * (Math.sin(fromLatitude) * Math.cos(toLatitude));
                    // atan2 gives -180 to 180 degrees. Example: moving due north gives
                    // deltaLongitude 0, y 0 and x positive, so 0; moving due east along the
                    // equator gives x 0 and y positive, so 90.
                    direction = (float) Math.toDegrees(Math.atan2(y, x));
                }
                LatLng point = new LatLng(location.getLatitude(), location.getLongitude());
                // zoom true snaps to zoom 16 and tilt 0; false keeps the current zoom and tilt and
                // changes only the target and bearing.
                if (zoom) {
                    CameraPosition position = new CameraPosition.Builder()
                            .target(point)
                            .zoom(16)
                            .bearing(direction)
                            .tilt(0)
                            .build();
                    update = CameraUpdateFactory.newCameraPosition(position);
                } else {
                    CameraPosition position = new CameraPosition.Builder()
                            .target(point)
                            .zoom(map.getCameraPosition().zoom)
                            .bearing(direction)
                            .tilt(map.getCameraPosition().tilt)
                            .build();
                    update = CameraUpdateFactory.newCameraPosition(position);
                }
                // Set just before the move, so onCameraChange treats the change it causes as
                // programmatic and keeps following on.
                nextCameraChangeByUser = false;
                if (instant) {
                    map.moveCamera(update);
                } else {
                    map.animateCamera(update);
                }
            }
        }
    }

    @Override
    public void zoomToAllMarkers(Boolean instant) {
        if (booking != null) {
            if (map != null) {
                // add marker locations into the zoom to show all
                LatLngBounds.Builder builder = new LatLngBounds.Builder();
                // The bounds cover the pickup, the dropoff when present and every waypoint; the
                // driver's position is not included.
                builder.include(new LatLng(booking.getPickupLocation().getLatitude(),
                        booking.getPickupLocation().getLongitude()));
                LocationData dropoffLocation = booking.getDropoffLocation();
                if (dropoffLocation != null) {
                    builder.include(new LatLng(dropoffLocation.getLatitude(),
                            dropoffLocation.getLongitude()));
                }
                for (int i = 0; i < booking.getWayPoints().size(); ++i) {
                    LocationData wp = (LocationData) booking.getWayPoints().get(i);
                    builder.include(new LatLng(wp.getLatitude(), wp.getLongitude()));
                }
                CameraUpdate update =
                        CameraUpdateFactory.newLatLngBounds(builder.build(),
                                getResources().getDimensionPixelSize(R.dimen.mapAllMarkersPadding));
                // Any exception from the camera call is dropped, and the camera stays where it
                // was.
                try {
                    if (instant) {
                        map.moveCamera(update);
                    } else {
                        map.animateCamera(update);
                    }
                } catch (Exception ignored) {}
            } else {
                AppLog.error("[MAIN MAP FRAGMENT] mMap is null");
            }
        } else {
            AppLog.error("[MAIN MAP FRAGMENT] mBooking is null");
        }
    }

    @Override
    public void showRouteToPickup() {
        // instant is never changed here, so this method always animates.
        boolean instant = false;
        if (booking != null) {
            synchronized (routeLock) {
                // add marker locations into the zoom to show all
                if ((routeToPickupPoints != null) && (routeToPickupPoints.size() > 1)) {

                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    // The bounds cover the pickup, the first stored route point and, when the
                    // map's location layer has a fix, the driver's own location; at least two
                    // route points are required.
                    builder.include(new LatLng(booking.getPickupLocation().getLatitude(), booking.getPickupLocation().getLongitude()));
                    builder.include(routeToPickupPoints.get(0));
                    Location location = map.getMyLocation();
                    if (location != null) {
                        builder.include(new LatLng(location.getLatitude(), location.getLongitude()));
                    }
                    CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(),
                            getResources().getDimensionPixelSize(R.dimen.mapAllMarkersPadding));
                    try {
                        if (instant) {
                            map.moveCamera(update);
                        } else {
                            map.animateCamera(update);
                        }
                    } catch (Exception ex) {
                        AppLog.debug("[MAINMAPFRAGMENT] showRouteToPickup try animate Camera", ex);
                    }
                } else {
                    AppLog.error("[MAIN MAP FRAGMENT] mRouteToPickupPointList is null or empty: " + routeToPickupPoints);
                    if (routeToPickupPoints != null) {
                        AppLog.error("[MAIN MAP FRAGMENT] mRouteToPickupPointList size: " + routeToPickupPoints.size());
                    }
                }
            }
        } else {
            AppLog.error("[MAIN MAP FRAGMENT] mBooking (" + booking + ") is null");
        }
    }

    @SuppressLint("NewApi")
    protected boolean isMapUsable() {
        // The map counts as usable only while the fragment is added, resumed and visible, and its
        // host activity still exists and is neither finishing nor destroyed.
        boolean result = true;
        if (!this.isAdded()) {
            result = false;
        } else {
            Activity weakActivity = (Activity) hostActivityRef.get();
            if (weakActivity == null) {
                result = false;
                // A cleared host reference is reported as a custom Answers event that also records
                // whether getActivity returned null.
                Answers.getInstance().logCustom(new CustomEvent("DEBUG")
                        .putCustomAttribute("msg", "(mWeakReferenceToParentActivity == null) = "
                                + (weakActivity == null) + ", (getActivity() == null) = "
                                + (getActivity() == null)));
            } else {
                // isDestroyed exists only from API 18, so on older versions only isFinishing is
                // checked.
                boolean activityIsDestroyed = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2
                        && weakActivity.isDestroyed();
                boolean activityIsFinishing = weakActivity.isFinishing();
                if (!(this.isResumed() && this.isVisible()) || activityIsFinishing || activityIsDestroyed) {
                    result = false;
                }
            }
        }
        return result;
    }

}
