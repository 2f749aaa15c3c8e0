/*
 * Holds one driver booking: the raw server JSON object, the fields parsed from it, local database
 * ids, a phase code and driver-entered overrides for price, distance and duration. A booking can
 * be built three ways: from server JSON through loadFromJson, from a BookingStore cursor row (JSON
 * column plus id, phase, override and extras-modified columns), or from a Parcel read in the same
 * order writeToParcel writes it. Static helpers and save/update/store/delete pass the object to
 * the BookingStore singleton. The loaded flag and hasLocalIds decide when setDriverLocalId and
 * setBookingPhase(…, true) store the booking on their own. The price, distance and duration
 * getters return an override whenever one is set.
 */
package com.dorsavia.android.driver.model;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.filter.BookingFilters;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.BookingStore;
import com.dorsavia.android.driver.db.CursorHelper;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import logging.AppLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Parcelable so a booking can be passed between Android components; the Parcel constructor and
 * writeToParcel share one field order.
 */
public class BookingData implements Parcelable {
    /**
     * -1 marks a booking with no database row yet; hasLocalIds requires both this and
     * driverLocalId to be zero or more before any self-store.
     */
    private long localId = -1L;
    private long driverLocalId = -1L;

    /**
     * Raw server object, kept after parsing because office data, extras and the parcel copy are
     * read from it rather than from the parsed fields.
     */
    private JSONObject bookingJson;
    private String pk;
    private String bookingKey;
    private String driverPk;
    private Date pickupDate;
    private LocationData pickupLocation;
    private LocationData dropoffLocation;
    private int passengerCount = 0;
    private int luggageCount = 0;
    private String flightNumber;

    /**
     * Raw list holding LocationData entries; loadFromJson replaces it and the Parcel constructor
     * appends to it.
     */
    private ArrayList wayPoints = new ArrayList();
    /**
     * Server values; null means unknown, and hasDuration, hasDistance and hasPrice then fall back
     * to the matching override.
     */
    private Integer durationSeconds;
    private Double distanceKm;
    private String currencyCode;
    private Double price = null;
    /**
     * Driver-entered overrides, kept in their own database columns; when non-null they replace
     * price, distanceKm and durationSeconds in the getters.
     */
    private Double overriddenPrice = null;
    private Double overriddenDistance = null;
    private Integer overriddenDuration = null;
    private String customerName;
    private String customerPhone;
    private String extraInfo;
    private PAYMENT_METHOD paymentMethod;
    private String accountName;
    private String accountPk;
    private String paymentStatus;
    private boolean paid;
    private String carType;
    /**
     * Phase code, normally set by applyStatus: for example 10 for dispatched or incoming and 100
     * for completed.
     */
    private int bookingPhase = 0;
    /**
     * Starts as an empty object so getAccessibilities has a value before any JSON or parcel is
     * read.
     */
    private BookingAccesibilitiesData accessibilities = new BookingAccesibilitiesData();
    /**
     * Mode code from setBookingModeByName: 10 for timeout-decline (also the fallback), 0 for
     * timeout-accept and 20 for auto-accept.
     */
    private int bookingMode = 10;
    /**
     * Kept within 0..120 by setTimeoutSeconds.
     */
    private int timeoutSeconds = 20;
    private boolean extrasModified = false;
    /**
     * Only set by flag(). It is not written to the parcel or read from the cursor, so it exists in
     * this instance alone.
     */
    private boolean flagged = false;
    /**
     * Defaults to true, so a booking built from JSON stores itself as soon as setDriverLocalId
     * completes both ids.
     */
    private boolean loaded = true;

    // The 'loaded' flag is cleared while the fields are being filled in, so that
    // setters don't store this booking to the database before it is complete.
    public BookingData(Cursor cursor) {
        try {
            // The JSON column is parsed while loaded is still true. loadFromJson only calls
            // setBookingPhase with updating false, so nothing is stored at this point.
            loadFromJson(new JSONObject(cursor.getString(cursor.getColumnIndex("json"))));
            loaded = false;
            setLocalId(cursor.getLong(cursor.getColumnIndex("_id")));
            setDriverLocalId(cursor.getLong(cursor.getColumnIndex("driver_id")));
            // The stored phase replaces the one loadFromJson derived from current_status, which
            // keeps any phase the app set locally.
            setBookingPhase(cursor.getInt(cursor.getColumnIndex("booking_phase")), false);
            // A NULL column becomes a null override, so an unset override stays unset instead of
            // turning into a number.
            if (cursor.isNull(cursor.getColumnIndex("overridden_price"))) {
                setOverriddenPrice(null);
            } else {
                setOverriddenPrice(cursor.getDouble(cursor.getColumnIndex("overridden_price")));
            }
            if (cursor.isNull(cursor.getColumnIndex("overridden_distance"))) {
                setOverriddenDistance(null);
            } else {
                setOverriddenDistance(cursor.getDouble(cursor.getColumnIndex("overridden_distance")));
            }
            if (cursor.isNull(cursor.getColumnIndex("overridden_duration"))) {
                setOverriddenDuration(null);
            } else {
                setOverriddenDuration(cursor.getInt(cursor.getColumnIndex("overridden_duration")));
            }
            // Stored as an integer, where 1 means the extras were changed through setExtras.
            extrasModified = cursor.getInt(cursor.getColumnIndex("extras_modified")) == 1;
            loaded = true;
        } catch (Exception e) {
            AppLog.debug("[BOOKING DATA] error in building BookingData object from the given cursor", e);
        }
    }

    /**
     * Reads values in exactly the order writeToParcel writes them; a change on either side must be
     * made on the other as well.
     */
    BookingData(Parcel in) {
        // Cleared so the setDriverLocalId call below cannot store a half-read booking.
        loaded = false;
        setLocalId(in.readLong());
        setDriverLocalId(in.readLong());
        setBookingPhase(in.readInt(), false);

        setPk(in.readString());
        setBookingKey(in.readString());
        setDriverPk(in.readString());
        setPickupDate((Date) in.readSerializable());
        setPickupLocation((LocationData) in.readParcelable(LocationData.class.getClassLoader()));
        setDropoffLocation((LocationData) in.readParcelable(LocationData.class.getClassLoader()));
        setPassengerCount(in.readInt());
        setLuggageCount(in.readInt());
        setFlightNumber(in.readString());

        // Integer.MIN_VALUE is the marker writeToParcel writes for a null duration.
        int durationSeconds = in.readInt();
        if (durationSeconds == Integer.MIN_VALUE)
            setDurationSeconds(null);
        else
            setDurationSeconds(durationSeconds);

        // NaN is the marker for a null double, used the same way for distance, price and the
        // double overrides.
        double distanceKm = in.readDouble();
        if (Double.isNaN(distanceKm))
            setDistanceKm(null);
        else
            setDistanceKm(distanceKm);

        double price = in.readDouble();
        if (Double.isNaN(price))
            setPrice(null);
        else
            setPrice(price);

        setCurrencyCode(in.readString());
        setCustomerName(in.readString());
        setCustomerPhone(in.readString());
        setExtraInfo(in.readString());
        setPaymentStatus(in.readString());
        // The JSON name written by writeToParcel is mapped back to the enum; "other" falls through
        // to OTHER.
        setPaymentMethodByJsonName(in.readString());
        setPaid(in.readByte() == 1);
        setCarType(in.readString());
        setAccountName(in.readString());
        setAccountPk(in.readString());

        double overriddenPrice = in.readDouble();
        if (Double.isNaN(overriddenPrice))
            setOverriddenPrice(null);
        else
            setOverriddenPrice(overriddenPrice);

        double overriddenDistance = in.readDouble();
        if (Double.isNaN(overriddenDistance))
            setOverriddenDistance(null);
        else
            setOverriddenDistance(overriddenDistance);

        int overriddenDuration = in.readInt();
        if (overriddenDuration == Integer.MIN_VALUE)
            setOverriddenDuration(null);
        else
            setOverriddenDuration(overriddenDuration);

        extrasModified = in.readInt() == 1 ? true : false;
        // Restores the raw JSON only. The fields are not parsed again from it; they come from the
        // values read above.
        setBookingJsonString(in.readString());

        // Way points are appended to the list from the field initializer, which is empty at this
        // point.
        int wayPointsCount = in.readInt();
        for (int i=0; i<wayPointsCount; i++) {
            LocationData location = (LocationData) in.readParcelable(
                    LocationData.class.getClassLoader());
            wayPoints.add(location);
        }
        // Takes the parcelled object directly instead of building one from JSON as
        // setAccessibilitiesFromJson does.
        setAccessibilitiesFromParcel((BookingAccesibilitiesData)in
                .readParcelable(BookingAccesibilitiesData.class.getClassLoader()));
        setBookingMode(in.readInt());
        // Passes through setTimeoutSeconds, so the value is clamped to 0..120 again.
        setTimeoutSeconds(in.readInt());

        loaded = true;
    }

    /**
     * Leaves loaded true and both ids at -1, so no self-store happens until setLocalId and
     * setDriverLocalId supply non-negative ids.
     */
    public BookingData(JSONObject bookingJson) {
        loadFromJson(bookingJson);
    }

    /**
     * Both finders delegate to the BookingStore singleton; what comes back for a missing row is
     * decided there.
     */
    public static BookingData loadForDriver(long driverLocalId, Long bookingLocalId) {
        return BookingStore.getInstance(WebnetApplication.getInstance())
                .loadForDriver(driverLocalId, bookingLocalId);
    }

    public static BookingData loadByPk(long driverLocalId, String bookingPk) {
        return BookingStore.getInstance(WebnetApplication.getInstance())
                .loadByPk(driverLocalId, bookingPk);
    }

    /**
     * Passes a null orderBy, which leaves the row order to the store.
     */
    public static CursorHelper queryActive(long driverLocalId, int[] phases) {
        return queryBookings(driverLocalId, phases, null);
    }

    public static CursorHelper queryBookings(long driverLocalId, int[] phases, String orderBy) {
        return BookingStore.getInstance(WebnetApplication.getInstance())
                .queryBookings(driverLocalId, phases, orderBy);
    }

    /**
     * Builds the booking from the first row of the ACTIVE phase query. Extra rows only trigger a
     * warning. Returns null when the helper, its cursor or the first row is missing. Both the
     * cursor and the helper are closed before returning.
     */
    public static BookingData loadActive(long driverLocalId) {
        BookingData booking = null;
        CursorHelper cursorHelper = BookingStore.getInstance(WebnetApplication.getInstance())
                .queryBookings(driverLocalId, BookingFilters.ACTIVE);
        Cursor cursor = null;
        if (cursorHelper != null)
            cursor = cursorHelper.getCursor();
        if (cursor != null) {
            if (cursor.moveToFirst())
                booking = new BookingData(cursor);
            if (cursor.getCount() > 1)
                AppLog.warn("[BOOKING DATA] Database corrupted. Should not have more" +
                        " than one active booking.");
        }
        if (cursor != null)
            cursor.close();
        if (cursorHelper != null)
            cursorHelper.close();

        return booking;
    }

    /**
     * Returns whatever deleteBookings reports for this driver and these phases.
     */
    public static int removeByFilter(long driverLocalId, int[] phases) {
        return BookingStore.getInstance(WebnetApplication.getInstance())
                .deleteBookings(driverLocalId, phases);
    }

    /**
     * Copies only the three overrides, nulls included, so a null on the source clears the override
     * here. Nothing is stored.
     */
    public void copyFrom(BookingData bookingData)
    {
        setOverriddenDuration(bookingData.getOverriddenDuration());
        setOverriddenDistance(bookingData.getOverriddenDistance());
        setOverriddenPrice(bookingData.getOverriddenPrice());
    }

    public long getLocalId() {
        return localId;
    }

    public BookingData setLocalId(long localId) {
        this.localId = localId;
        return this;
    }

    public long getDriverLocalId() {
        return driverLocalId;
    }

    /**
     * Stores the booking right away when loaded is true and both ids are non-negative. Inside the
     * cursor and Parcel constructors loaded is false, so nothing is written there.
     */
    public BookingData setDriverLocalId(long driverLocalId) {
        AppLog.debug("[BOOKING DATA] Set driver local id "+Long.toString(driverLocalId));
        this.driverLocalId = driverLocalId;

        // Self-save/update
        if (loaded) {
            if (hasLocalIds())
                store();
        }

        return this;
    }

    /**
     * With updating false only the field changes. With true it also stores when loaded is true and
     * both ids are set. applyStatus and finish pass false.
     */
    public BookingData setBookingPhase(int bookingPhase, boolean updating) {
        AppLog.debug("[BOOKING DATA] Set booking phase "+Integer.toString(bookingPhase));
        this.bookingPhase = bookingPhase;

        // Self-update
        if (updating && loaded && hasLocalIds())
            store();

        return this;
    }

    /**
     * True only for phases 20, 30, 40, 45, 50 and 60. For example, phase 10 (dispatched) or 100
     * (completed) gives false.
     */
    public boolean canEditExtras() {
        AppLog.debug("[BOOKING DATA] can Edit extras called");
        boolean result = false;
        switch (bookingPhase) {
            case 20:
            case 30:
            case 40:
            case 45:
            case 50:
            case 60: {
                result = true;
                break;
            }
        }
        AppLog.debug("[BOOKING DATA] Can Edit Extras result :"+Boolean.toString(result));
        return result;
    }

    public int getBookingPhase() {
        AppLog.debug("[BOOKING DATA] Get Booking phase (int) :"+((Integer)bookingPhase).toString());
        return bookingPhase;
    }

    /**
     * Maps a server status string to a phase code; both passenger_on_board and drop give 40. An
     * unknown or null status is logged and the current phase is kept, which is 0 on a new object.
     * Never stores, since updating is false.
     */
    private BookingData applyStatus(String status) {
        AppLog.debug("[BOOKING DATA] set active booking phase: " + status);
        if ("dispatched".equals(status) || "incoming".equals(status)) {
            setBookingPhase(10, false);
        } else if ("confirmed".equals(status)) {
            setBookingPhase(15, false);
        } else if ("passenger_on_board".equals(status)) {
            setBookingPhase(40, false);
        } else if ("arrived_waiting".equals(status)) {
            setBookingPhase(30, false);
        } else if ("on_way_to_job".equals(status)) {
            setBookingPhase(20, false);
        } else if ("drop".equals(status)) {
            setBookingPhase(40, false);
        } else if ("completed".equals(status)) {
            setBookingPhase(100, false);
        } else if ("cancelled".equals(status)) {
            setBookingPhase(80, false);
        } else if ("rejected".equals(status)) {
            setBookingPhase(70, false);
        } else if ("failed_payment".equals(status)) {
            setBookingPhase(110, false);
        } else if ("pending".equals(status)) {
            setBookingPhase(55, false);
        } else {
            AppLog.warn("[BOOKING DATA] invalid phase given, this is not an known booking phase: "
                    + status);
        }

        return this;
    }

    public String getPk() {
        AppLog.debug("[BOOKING DATA] getPk called: "+pk);
        return pk;
    }

    public BookingData setPk(String pk) {
        AppLog.debug("[BOOKING DATA] setPk called: "+pk);
        this.pk = pk;
        return this;
    }

    public String getBookingKey() {
        AppLog.debug("[BOOKING DATA] getBookingKey called: "+bookingKey);
        return bookingKey;
    }

    public BookingData setBookingKey(String bookingKey) {
        AppLog.debug("[BOOKING DATA] setBookingKey called: "+bookingKey);
        this.bookingKey = bookingKey;
        return this;
    }

    public String getDriverPk() {
        AppLog.debug("[BOOKING DATA] getDriverPk called: "+driverPk);
        return driverPk;
    }

    public BookingData setDriverPk(String driverPk) {
        AppLog.debug("[BOOKING DATA] setDriverPk called: "+driverPk);
        this.driverPk = driverPk;
        return this;
    }

    public BookingData setPickupDate(Date pickupDate) {
        this.pickupDate = pickupDate;
        return this;
    }

    public Date getPickupDate() {
        AppLog.debug("[BOOKING DATA] getPickupDate called ");
        return pickupDate;
    }

    /**
     * Parses an RFC 3339 timestamp with android.text.format.Time. toMillis(false) uses the parsed
     * time's own daylight-saving flag instead of ignoring it.
     */
    public BookingData parsePickupDate(String pickupDate) {
        Time time = new Time();
        time.parse3339(pickupDate);

        this.pickupDate = new Date(time.toMillis(false));
        return this;
    }

    public LocationData getPickupLocation() {
        if (pickupLocation != null)
            AppLog.debug("[BOOKING DATA] getPickupLocation called "+pickupLocation.getDescription());
        else
            AppLog.debug("[BOOKING DATA] getPickupLocation called null");
        return pickupLocation;
    }

    public BookingData setPickupLocation(LocationData location) {
        pickupLocation = location;
        return this;
    }

    public LocationData getDropoffLocation() {
        if (dropoffLocation != null)
            AppLog.debug("[BOOKING DATA] getDropoffLocation called"+dropoffLocation.getDescription());
        else
            AppLog.debug("[BOOKING DATA] getDropoffLocation called null");
        return dropoffLocation;
    }

    public BookingData setDropoffLocation(LocationData location) {
        dropoffLocation = location;
        return this;
    }

    public int getLuggageCount() {
        AppLog.debug("[BOOKING DATA] getLuggageCount called"+((Integer)luggageCount).toString());
        return luggageCount;
    }

    public BookingData setLuggageCount(int luggageCount) {
        this.luggageCount = luggageCount;
        return this;
    }

    public int getPassengerCount() {
        AppLog.debug("[BOOKING DATA] getPassengerCount called"+((Integer)passengerCount).toString());
        return passengerCount;
    }

    public BookingData setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
        return this;
    }

    public String getFlightNumber() {
        AppLog.debug("[BOOKING DATA] getFlightNumber called"+flightNumber);
        return flightNumber;
    }

    public BookingData setFlightNumber(String flightNumber) {
        this.flightNumber = flightNumber;
        return this;
    }

    /**
     * Returns the field itself, so callers' changes to the list also reach writeToParcel.
     */
    public ArrayList getWayPoints() {
        return wayPoints;
    }

    /**
     * True when either the server duration or an override exists; getDurationSeconds prefers the
     * override.
     */
    public boolean hasDuration() {
        return durationSeconds != null || overriddenDuration != null;
    }

    /**
     * Returns the override when set, otherwise the server value, which may be null. The log line
     * prints only the server value.
     */
    public Integer getDurationSeconds() {
        AppLog.debug("[BOOKING DATA] getDurationSeconds called "+((durationSeconds!=null)?durationSeconds.toString():0));
        Integer duration = durationSeconds;
        if (hasOverriddenDuration())
            duration = getOverriddenDuration();
        return duration;
    }

    private BookingData setDurationSeconds(Integer durationSeconds) {
        this.durationSeconds = durationSeconds;
        return this;
    }

    public boolean hasDistance() {
        return distanceKm != null || overriddenDistance != null;
    }

    /**
     * Same override rule as duration. For example, a server value of 8.4 km with an override of
     * 9.0 returns 9.0.
     */
    public Double getDistanceKm() {
        AppLog.debug("[BOOKING DATA] getDistanceKm called "+(distanceKm!=null?distanceKm.toString():0));

        Double distance = distanceKm;
        if (hasOverriddenDistance())
            distance = getOverriddenDistance();
        return distance;
    }

    private BookingData setDistanceKm(Double distanceKm) {
        this.distanceKm = distanceKm;
        return this;
    }

    /**
     * Converts the effective kilometres to miles; returns null when neither distance nor override
     * exists. For example, 10 km gives about 6.21.
     */
    public Double getDistanceMiles() {
        AppLog.debug("[BOOKING DATA] getDistanceMiles called ");
        return !hasDistance() ? null : getDistanceKm() * 0.6213709712028503;
    }

    public String getCustomerName() {
        AppLog.debug("[BOOKING DATA] getCustomerName called "+customerName);
        return customerName;
    }

    public BookingData setCustomerName(String customerName) {
        this.customerName = customerName;
        return this;
    }

    public String getCustomerPhone() {
        AppLog.debug("[BOOKING DATA] getCustomerPhone called "+customerPhone);
        return customerPhone;
    }

    public BookingData setCustomerPhone(String customerPhone) {
        this.customerPhone = customerPhone;
        return this;
    }

    /**
     * An empty string counts as no phone.
     */
    public boolean hasCustomerPhone() {
        return customerPhone != null && !customerPhone.equals("");
    }

    public String getExtraInfo() {
        AppLog.debug("[BOOKING DATA] getExtraInfo called "+extraInfo);
        return extraInfo;
    }

    public BookingData setExtraInfo(String extraInfo) {
        this.extraInfo = extraInfo;
        return this;
    }

    public BookingData setPaid(boolean isPaid) {
        this.paid = isPaid;
        return this;
    }

    public boolean isPaid() {
        return this.paid;
    }

    public String getPaymentStatus() {
        AppLog.debug("[BOOKING DATA] getPaymentStatus called "+paymentStatus);
        return paymentStatus;
    }

    public BookingData setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
        return this;
    }

    /**
     * Matches the JSON name exactly; null, unknown or "other" all give OTHER, so paymentMethod is
     * never null after this call.
     */
    public BookingData setPaymentMethodByJsonName(String paymentMethod) {
        PAYMENT_METHOD payment = PAYMENT_METHOD.OTHER;
        if (PAYMENT_METHOD.ACCOUNT.getJsonName().equals(paymentMethod)) {
            payment = PAYMENT_METHOD.ACCOUNT;
        } else if (PAYMENT_METHOD.CARD.getJsonName().equals(paymentMethod)) {
            payment = PAYMENT_METHOD.CARD;
        } else if (PAYMENT_METHOD.CASH.getJsonName().equals(paymentMethod)) {
            payment = PAYMENT_METHOD.CASH;
        } else if (PAYMENT_METHOD.PAYPAL.getJsonName().equals(paymentMethod)) {
            payment = PAYMENT_METHOD.PAYPAL;
        }
        setPaymentMethod(payment);

        return this;
    }

    public PAYMENT_METHOD getPaymentMethod() {
        AppLog.debug("[BOOKING DATA] getPaymentMethod called "+(
                paymentMethod!=null?paymentMethod.toString():"Unknown"));
        return paymentMethod;
    }

    public BookingData setPaymentMethod(PAYMENT_METHOD paymentMethod) {
        this.paymentMethod = paymentMethod;
        return this;
    }

    public String getAccountName() {
        AppLog.debug("[BOOKING DATA] getAccountName called "+accountName);
        return accountName;
    }

    public BookingData setAccountName(String accountName) {
        this.accountName = accountName;
        return this;
    }

    public String getCarType() {
        AppLog.debug("[BOOKING DATA] getCarTyoe called "+carType);
        return carType;
    }

    public BookingData setCarType(String carType) {
        this.carType = carType;
        return this;
    }

    public String getAccountPk() {
        AppLog.debug("[BOOKING DATA] getAccountPk called "+accountPk);
        return accountPk;
    }

    public BookingData setAccountPk(String accountPk) {
        this.accountPk = accountPk;
        return this;
    }

    /**
     * Always replaces the current object with one built from the given JSON, which in loadFromJson
     * is whatever the accessibilities lookup returned.
     */
    public BookingData setAccessibilitiesFromJson(JSONObject accessibilitiesJson) {
        accessibilities = new BookingAccesibilitiesData(accessibilitiesJson);
        return this;
    }

    public BookingAccesibilitiesData getAccessibilities() {
        return accessibilities;
    }

    public BookingData setAccessibilitiesFromParcel(BookingAccesibilitiesData accessibilities) {
        this.accessibilities = accessibilities;
        return this;
    }

    /**
     * Office data is read on demand from the raw JSON. getOfficePk and getOfficeName return null
     * when there is no bookingJson or office object, and optString returns an empty string for a
     * missing key.
     */
    private JSONObject getOfficeJson() {
        return (bookingJson != null) ? bookingJson.optJSONObject("office") : null;
    }

    public String getOfficePk() {
        JSONObject officeJson = getOfficeJson();
        return (officeJson != null) ? officeJson.optString("pk") : null;
    }

    public String getOfficeName() {
        JSONObject officeJson = getOfficeJson();
        return officeJson != null ? officeJson.optString("name") : null;
    }

    /**
     * Unknown or null names fall back to 10, the same code as timeout-decline.
     */
    public BookingData setBookingModeByName(String bookingMode) {
        int newBookingMode = 10;
        if ("timeout-decline".equals(bookingMode)) {
            newBookingMode = 10;
        } else if ("timeout-accept".equals(bookingMode)) {
            newBookingMode = 0;
        } else if ("auto-accept".equals(bookingMode)) {
            newBookingMode = 20;
        }
        AppLog.debug("[BOOKING DATA] newbookingmode: "+bookingMode+" code:"
                +((Integer)newBookingMode).toString());
        setBookingMode(newBookingMode);
        return this;
    }

    public int getBookingMode() {
        return bookingMode;
    }

    public BookingData setBookingMode(int bookingMode) {
        this.bookingMode = bookingMode;
        return this;
    }

    public int getTimeoutSeconds() {
        return timeoutSeconds;
    }

    /**
     * Clamps into 0..120: for example, -5 becomes 0 and 300 becomes 120.
     */
    public BookingData setTimeoutSeconds(int timeoutSeconds) {
        // Edge-case protection
        if (timeoutSeconds < 0)
            timeoutSeconds = 0;
        else if (timeoutSeconds > 120)
            timeoutSeconds = 120;

        this.timeoutSeconds = timeoutSeconds;
        return this;
    }

    public boolean isExtrasModified() {
        return extrasModified;
    }

    /**
     * Reads the extras array straight from the raw JSON. A missing key or a non-array value is
     * logged and gives null.
     */
    public JSONArray getExtrasArray() {
        JSONArray array = null;

        try {
            array = bookingJson.getJSONArray("extras");
        } catch (JSONException e) {
            AppLog.error("[BOOKING DATA] no extras in the booking object, or parsing error, booking = "+bookingKey);
        }
        return array;
    }

    /**
     * Returns null when there is no extras array, otherwise one ExtraData per entry that parses,
     * each given this booking's pk. Entries that fail to parse are skipped with a warning.
     */
    public ArrayList getExtras() {
        ArrayList list = null;
        JSONArray array = getExtrasArray();
        if (array != null) {
            list = new ArrayList();
            ExtraData extra = null;

            for (int i=0; i<array.length(); ++i) {
                try {
                    extra = new ExtraData(pk, array.getJSONObject(i));
                    list.add(extra);
                } catch (JSONException e) {
                    AppLog.warn("[BOOKING DATA] error in parsing booking extras");
                }
            }
        }

        return list;
    }

    /**
     * Rebuilds the extras array from the given ExtraData list and puts it into the raw JSON, which
     * the parcel and getExtras read. Extras whose toJson fails are left out. A null list changes
     * nothing. extrasModified becomes true only after the put succeeds, and nothing is stored
     * here.
     */
    public BookingData setExtras(ArrayList modifiedExtras) {
        JSONArray array = new JSONArray();
        if (modifiedExtras != null) {
            for (ExtraData extra : (ArrayList<ExtraData>) modifiedExtras) {
                try {
                    array.put(extra.toJson());
                } catch (JSONException e) {
                    AppLog.info("[BOOKING DATA] failed in appending extra"
                            +", extraPk = "+extra.getPk()
                            +", booking = "+bookingKey);
                }
            }
            try {
                bookingJson.put("extras", array);
                extrasModified = true;
            } catch (JSONException e) {
                AppLog.info("[BOOKING DATA] cannot replace original extras, booking = "+bookingKey);
            }
        }
        return this;
    }

    /**
     * Writes the array under extras without touching extrasModified; a null array leaves the JSON
     * as it is.
     */
    private BookingData setExtrasArray(JSONArray array) {
        if (array != null) {
            try {
                bookingJson.put("extras", array);
            } catch (JSONException e) {
                AppLog.info("[BOOKING DATA] cannot replace original extras, booking = "+bookingKey);
            }
        }
        return this;
    }

    public boolean isFlagged() {
        return flagged;
    }

    public void flag() {
        flagged = true;
    }

    public boolean hasOverriddenPrice() {
        return overriddenPrice != null;
    }

    public Double getOverriddenPrice() {
        return overriddenPrice;
    }

    public void setOverriddenPrice(Double price) {
        this.overriddenPrice = price;
    }

    public boolean hasOverriddenDistance() {
        return overriddenDistance != null;
    }

    public Double getOverriddenDistance() {
        return overriddenDistance;
    }

    public void setOverriddenDistance(Double distance) {
        this.overriddenDistance = distance;
    }

    public boolean hasOverriddenDuration() {
        return overriddenDuration != null;
    }

    public Integer getOverriddenDuration() {
        return overriddenDuration;
    }

    public void setOverriddenDuration(Integer duration) {
        this.overriddenDuration = duration;
    }

    public boolean hasPrice() {
        return price != null || overriddenPrice != null;
    }

    /**
     * Returns the override when set, otherwise the server price. For example, a price of 25.0 with
     * an override of 30.0 gives 30.0.
     */
    public Double getPrice() {
        AppLog.debug("[BOOKING DATA] getPrice called "+(price!=null?price.toString():0));
        Double realPrice = price;
        if (hasOverriddenPrice())
            realPrice = getOverriddenPrice();
        return realPrice;
    }

    public BookingData setPrice(Double price) {
        this.price = price;
        return this;
    }

    public String getCurrencyCode() {
        AppLog.debug("[BOOKING DATA] getCurrencyCode called "+currencyCode);
        return currencyCode;
    }

    private BookingData setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
        return this;
    }

    /**
     * Uses the default locale when none is given, and shows --- when neither a price nor an
     * override exists.
     */
    public String formatPrice(Locale locale) {
        return hasPrice() ? FormatUtils.formatPrice(
                locale == null ? Locale.getDefault() : locale,
                getPrice(), currencyCode) : "---";
    }

    /**
     * Formats the effective distance with two decimals and the localized unit label. For example,
     * 10 km prints 10.00 with the km unit, or 6.21 with the miles unit when km is false. The
     * locale decides the decimal separator.
     */
    public String formatDistance(Locale locale, boolean km) {
        String formattedDistance = "---";
        if (hasDistance()) {
            Double distance = getDistanceKm();
            Locale localeToUse = locale == null ? Locale.getDefault() : locale;
            if (km) {
                formattedDistance = String.format(localeToUse, "%.2f %s", distance, WebnetApplication.getInstance().getString(
                        R.string.units_distance_km));
            } else {
                distance = distance * 0.6213709712028503;
                formattedDistance = String.format(localeToUse, "%.2f %s", distance, WebnetApplication.getInstance().getString(
                        R.string.units_distance_miles));
            }
        }

        return formattedDistance;
    }

    /**
     * Rounds to the nearest minute, with half a minute rounding up. Example: 3599 s gives 0 h and
     * 59 min with 59 s left over, which rounds to 60 min and carries into 1 h 0 min. Locale.US
     * keeps the digits ASCII whatever the device locale.
     */
    public String formatDuration() {
        String formattedDuration = "---";
        if (hasDuration()) {
            int seconds = getDurationSeconds();
            int hours = seconds / 3600;
            int minutes = (seconds - hours * 3600) / 60;
            if (seconds - hours * 3600 - minutes * 60 >= 30)
                minutes += 1;
            if (minutes == 60) {
                hours += 1;
                minutes = 0;
            }
            String hourUnitFormat = WebnetApplication.getInstance().getString(R.string.units_hour);
            String minuteUnitFormat = WebnetApplication.getInstance().getString(R.string.units_minutes);
            formattedDuration = String.format(Locale.US, "%d%s %d%s", hours, hourUnitFormat, minutes, minuteUnitFormat);
        }

        return formattedDuration;
    }

    /**
     * Keeps the given JSON object itself and fills the parsed fields from it. Missing optional
     * parts such as account, dropoff_location and param leave the current values in place, which
     * on a new object are the field defaults, such as mode 10 and timeout 20.
     */
    private BookingData loadFromJson(JSONObject bookingJson) {
        setBookingJson(bookingJson);

        setDriverPk(JsonUtils.getString(bookingJson, "driver_pk"));
        setBookingKey(JsonUtils.getString(bookingJson, "booking_key"));
        setPk(JsonUtils.getString(bookingJson, "pk"));
        setExtraInfo(JsonUtils.getString(bookingJson, "extra_instructions"));

        // Some payloads carry only status. When it is dispatched, current_status is added to the
        // JSON so applyStatus below sees it and sets phase 10.
        if (!bookingJson.has("current_status")) {
            try {
                if (bookingJson.has("status") &&
                        "dispatched".equals(bookingJson.getString("status"))) {
                    bookingJson.put("current_status", "dispatched");
                    setBookingJson(bookingJson);
                    AppLog.info("[BOOKING DATA] Workaround applied for 'current_status'");
                }
            } catch (JSONException e) {
                AppLog.warn("[BOOKING DATA] Workaround for 'current_status' injection failed");
            }
        }

        // The phase comes from current_status; for a cursor row, the stored phase overwrites it
        // afterwards.
        applyStatus(JsonUtils.getString(bookingJson, "current_status"));
        setDistanceKm(JsonUtils.getValue(JsonUtils.getJSONObject(bookingJson,
                "distance"), "km", (Double) null));

        JSONObject accountJson = JsonUtils.getJSONObject(bookingJson,
                "account");
        if (accountJson != null) {
            setAccountName(JsonUtils.getString(accountJson, "name"));
            setAccountPk(JsonUtils.getString(accountJson, "pk"));
        }
        // The pickup_time string goes through parsePickupDate, so it must be RFC 3339 text.
        parsePickupDate(JsonUtils.getString(
                bookingJson, "pickup_time"));
        setPaid(JsonUtils.getValue(bookingJson, "is_paid", false));
        setLuggageCount(JsonUtils.getValue(
                bookingJson, "luggage", 0));
        setPaymentMethodByJsonName(JsonUtils.getString(
                bookingJson, "payment_method"));
        setPaymentStatus(JsonUtils.getString(
                bookingJson, "payment_status"));
        setCustomerName(JsonUtils.getString(
                bookingJson, "customer_name"));
        setCustomerPhone(JsonUtils.getString(
                bookingJson, "customer_phone"));

        // Dropoff location is optional
        JSONObject dropoffLocationJson = JsonUtils.getJSONObject(
                bookingJson, "dropoff_location");
        if (dropoffLocationJson != null)
            setDropoffLocation(new LocationData(dropoffLocationJson));

        setExtrasArray(JsonUtils.getJsonArray(bookingJson, "extras"));

        setFlightNumber(JsonUtils.getString(bookingJson, "flight_number"));

        // An explicit JSON null clears the price.
        if ( bookingJson.has("price")) {
            if(bookingJson.isNull("price"))
                setPrice(null);
            else
                setPrice(JsonUtils.getValue(bookingJson,
                        "price", (Double)null));
        }

        // total_price is applied after price, so when both keys are present total_price wins.
        if (bookingJson.has("total_price")) {
            setPrice(JsonUtils.getValue(bookingJson, "total_price", (Double) null));
        }

        setCurrencyCode(JsonUtils.getValue(bookingJson,
                "currency", (String) null));
        setDurationSeconds(JsonUtils.getValue(JsonUtils.getJSONObject(bookingJson,
                "duration"), "seconds", (Integer)null));

        // Unlike dropoff, a pickup LocationData is always built, from whatever the pickup_location
        // lookup returned.
        setPickupLocation(new LocationData(JsonUtils.getJSONObject(
                bookingJson, "pickup_location")));
        setPassengerCount(JsonUtils.getValue(
                bookingJson, "passengers", 0));

        setAccessibilitiesFromJson(JsonUtils.getJSONObject(
                bookingJson, "accessibilities"));

        JSONObject paramJsonObject = JsonUtils.getJSONObject(bookingJson,
                "param");
        if (paramJsonObject != null) {
            setBookingModeByName(JsonUtils.getValue(paramJsonObject, "mode",
                    "timeout-decline"));
            setTimeoutSeconds(JsonUtils.getValue(paramJsonObject, "timeout", 20));
        }
        // Uses a fresh list so reloading never appends to old way points. An entry that fails to
        // build is logged and skipped.
        wayPoints = new ArrayList();
        JSONArray pointsJsonArray = JsonUtils.getJsonArray(
                bookingJson, "way_points");
        for (int i=0; i<pointsJsonArray.length(); ++i) {
            try {
                LocationData wayPoint = new LocationData(pointsJsonArray.getJSONObject(i));
                wayPoints.add(wayPoint);
            } catch (Exception e) {
                AppLog.debug("[BOOKING DATA] Set bookingData ", e);
            }
        }
        return this;
    }

    /**
     * On unparsable text the error is logged and bookingJson keeps its previous value.
     */
    public BookingData setBookingJsonString(String bookingJsonString) {
        try {
            bookingJson = new JSONObject(bookingJsonString);
        } catch (Exception e) {
            AppLog.debug("[BOOKING DATA] wasn't able to create the booking object from the given string"
                    , e);
        }
        return this;
    }

    public JSONObject getBookingJson() {
        return bookingJson;
    }

    public BookingData setBookingJson(JSONObject bookingJson) {
        this.bookingJson = bookingJson;
        return this;
    }

    /**
     * save, update, store and delete all pass this object to the BookingStore singleton; update
     * also passes driverLocalId.
     */
    public long save() {
        return BookingStore.getInstance(WebnetApplication.getInstance()).save(this);
    }

    public boolean update() {
        return BookingStore.getInstance(WebnetApplication.getInstance())
                .update(getDriverLocalId(), this);
    }

    /**
     * Both ids default to -1, so a booking built from JSON has no local ids until both setters
     * give values of zero or more.
     */
    public boolean hasLocalIds() {
        return localId >= 0 && driverLocalId >= 0;
    }

    public boolean store() {
        return BookingStore.getInstance(WebnetApplication.getInstance()).store(this);
    }

    public boolean delete() {
        return BookingStore.getInstance(WebnetApplication.getInstance()).delete(this);
    }

    /**
     * Stores the booking as completed (phase 100); false when it has no stored row.
     */
    public boolean finish() {
        // Sets the phase without a store of its own, so the store below runs once.
        setBookingPhase(100, false);
        return store();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android requires this public static CREATOR field to rebuild the object from a Parcel.
     */
    public static final Parcelable.Creator CREATOR = new BookingDataCreator();

    @Override
    public void writeToParcel(Parcel out, int flag) {
        AppLog.debug("[BOOKING DATA] write to parcel called");
        out.writeLong(getLocalId());
        out.writeLong(getDriverLocalId());
        out.writeInt(getBookingPhase());

        out.writeString(getPk());
        out.writeString(getBookingKey());
        out.writeString(getDriverPk());
        out.writeSerializable(getPickupDate());
        out.writeParcelable(getPickupLocation(), 0);
        out.writeParcelable(getDropoffLocation(), 0);
        out.writeInt(getPassengerCount());
        out.writeInt(getLuggageCount());
        out.writeString(getFlightNumber());
        // Nullable numbers are written from the raw fields, not through the getters, because
        // getDurationSeconds, getDistanceKm and getPrice would substitute an override. A null
        // becomes Integer.MIN_VALUE for ints or NaN for doubles.
        if (durationSeconds != null)
            out.writeInt(durationSeconds);
        else
            out.writeInt(Integer.MIN_VALUE);
        if (distanceKm != null)
            out.writeDouble(distanceKm);
        else
            out.writeDouble(Double.NaN);
        if (price != null)
            out.writeDouble(price);
        else
            out.writeDouble(Double.NaN);
        out.writeString(getCurrencyCode());
        out.writeString(getCustomerName());
        out.writeString(getCustomerPhone());
        out.writeString(getExtraInfo());
        out.writeString(getPaymentStatus());
        // Written as the JSON name so the reader can map it back with setPaymentMethodByJsonName.
        out.writeString(getPaymentMethod().getJsonName());
        out.writeByte( (byte) (isPaid() ? 1 : 0));
        out.writeString(getCarType());
        out.writeString(getAccountName());
        out.writeString(getAccountPk());

        if (overriddenPrice != null)
            out.writeDouble(overriddenPrice);
        else
            out.writeDouble(Double.NaN);
        if (overriddenDistance != null)
            out.writeDouble(overriddenDistance);
        else
            out.writeDouble(Double.NaN);
        if (overriddenDuration != null)
            out.writeInt(overriddenDuration);
        else
            out.writeInt(Integer.MIN_VALUE);

        out.writeInt(extrasModified ? 1 : 0);
        // The raw JSON travels as a string and is restored with setBookingJsonString.
        out.writeString(getBookingJson().toString());

        // The count goes first so the reader knows how many way point parcelables follow.
        out.writeInt(wayPoints.size());
        for (LocationData wayPoint : (ArrayList<LocationData>) wayPoints) {
            out.writeParcelable(wayPoint, 0);
        }

        // Passes the incoming flags on, unlike the other parcelables, which are written with 0.
        out.writeParcelable(accessibilities, flag);
        out.writeInt(getBookingMode());
        out.writeInt(getTimeoutSeconds());
        AppLog.debug("[BOOKING DATA] writeToParcel done");
    }
}
