/*
 * Wraps each driver endpoint as a method that builds its JSON body with body() and passes method,
 * path, token and query pairs to call(). call() builds the URL from ApiConfig's base URL, opens an
 * HttpURLConnection, writes the body, reads the answer into an ApiResponse and never throws: a
 * failure on the way becomes status -1 with a message. Each method blocks until the answer has
 * been read. Callers share the one instance from getInstance.
 */
package com.dorsavia.android.driver.api;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.model.PingData;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The driver API: JSON over HTTP, the access token as query parameter. A 2xx answer gives status
 * 1 with the body in getData(); any other answer or an I/O error gives -1 and the body's message.
 */
public class DriverApiHelper {

    /**
     * Created lazily by the first getInstance call and kept for the life of the process.
     */
    private static DriverApiHelper instance;

    final WebnetApplication app;

    private DriverApiHelper(WebnetApplication app) {
        this.app = app;
    }

    /**
     * Synchronized so two threads cannot each create an instance. Only the app passed on the first
     * call is kept; later arguments are ignored.
     */
    public static synchronized DriverApiHelper getInstance(WebnetApplication app) {
        if (instance == null) {
            instance = new DriverApiHelper(app);
        }
        return instance;
    }

    /**
     * Sign-up, authorize and both token calls pass a null token, so their URL gets no access_token
     * parameter and ends at the bare '?'.
     */
    public ApiResponse signUp(String login, String password, String phone, String email) {
        return call("POST", "/signup", null, body("username", login, "password", password,
                "phone", phone, "email", email));
    }

    public ApiResponse authorize(String login, String password) {
        return call("POST", "/oauth/authorize", null, body("username", login, "password", password));
    }

    public ApiResponse exchangeAuthCode(String authCode) {
        return call("POST", "/oauth/token", null, body("grant_type", "authorization_code",
                "code", authCode));
    }

    /**
     * Reads the refresh token from the profile at call time; if it is null, the field is left out
     * of the body.
     */
    public ApiResponse refreshToken(DriverProfileData profile) {
        return call("POST", "/oauth/token", null, body("grant_type", "refresh_token",
                "refresh_token", profile.getRefreshToken()));
    }

    public ApiResponse getDriver(String accessToken) {
        return call("GET", "/driver", accessToken, null);
    }

    public ApiResponse getDriverSettings(String accessToken) {
        return call("GET", "/driver/settings", accessToken, null);
    }

    public ApiResponse getVehicle(String accessToken) {
        return call("GET", "/driver/vehicles", accessToken, null);
    }

    public ApiResponse activateVehicle(String accessToken, String vehiclePk) {
        // An empty body() still makes call() send "{}" as the POST body, while the GET and DELETE
        // calls pass null and send no body at all.
        return call("POST", "/driver/vehicles/" + vehiclePk + "/activate", accessToken, body());
    }

    public ApiResponse registerDevice(String accessToken) {
        // The id comes from GcmRegistration when the request is built; a null id leaves
        // registration_id out of the body.
        return call("POST", "/driver/device", accessToken, body("registration_id",
                GcmRegistration.getRegistrationId(app)));
    }

    public ApiResponse unregisterDevice(String accessToken) {
        // DELETE goes without a body, so no Content-Type header is set.
        return call("DELETE", "/driver/device", accessToken, null);
    }

    public ApiResponse login(String accessToken) {
        return call("POST", "/driver/login", accessToken, body());
    }

    public ApiResponse logout(String accessToken) {
        return call("POST", "/driver/logout", accessToken, body());
    }

    public ApiResponse setDriverStatus(String accessToken, int requestMode) {
        // The int is boxed, so the body holds a JSON number, not a string.
        return call("PUT", "/driver/status", accessToken, body("status", requestMode));
    }

    public ApiResponse sendLocation(String accessToken, String appId, int driverStatus,
                                    double latitude, double longitude) {
        // Fields are put in order app_id, driver_status, latitude, longitude. If latitude is NaN,
        // JSONObject.put throws, body() stops there, and the request goes out with only app_id and
        // driver_status.
        return call("POST", "/driver/location", accessToken, body("app_id", appId,
                "driver_status", driverStatus, "latitude", latitude, "longitude", longitude));
    }

    public ApiResponse getJoinedOffices(String accessToken) {
        // Query values go through URLEncoder, so this builds base +
        // "/offices?access_token=<token>&stage=joined".
        return call("GET", "/offices", accessToken, null, "stage", "joined");
    }

    public ApiResponse searchOffices(String accessToken, String query) {
        return call("GET", "/offices/search", accessToken, null, "q", query);
    }

    public ApiResponse getOffice(String accessToken, String officeId) {
        return call("GET", "/offices/" + officeId, accessToken, null);
    }

    public ApiResponse createOfficeRequest(String accessToken, OfficeData office) {
        return call("POST", "/offices/" + office.getId() + "/request", accessToken, body());
    }

    public ApiResponse cancelOfficeRequest(String accessToken, OfficeData office) {
        return call("DELETE", "/offices/" + office.getId() + "/request", accessToken, null);
    }

    public ApiResponse acceptOfficeRequest(String accessToken, OfficeData office) {
        return call("POST", "/offices/" + office.getId() + "/accept", accessToken, body());
    }

    public ApiResponse denyOfficeRequest(String accessToken, OfficeData office) {
        return call("POST", "/offices/" + office.getId() + "/deny", accessToken, body());
    }

    public ApiResponse leaveOffice(String accessToken, OfficeData office) {
        return call("POST", "/offices/" + office.getId() + "/leave", accessToken, body());
    }

    /** statuses: the statuses asked for ("active,pending"). */
    public ApiResponse getBookings(String accessToken, String statuses) {
        // A null statuses string drops the status parameter, because call() skips query pairs
        // whose value is null.
        return call("GET", "/bookings", accessToken, null, "status", statuses);
    }

    public ApiResponse getBooking(String accessToken, String bookingPk) {
        return call("GET", "/bookings/" + bookingPk, accessToken, null);
    }

    public ApiResponse acceptBooking(String accessToken, String bookingPk, String source,
                                     int timeRemaining) {
        // source and time_remaining travel in the body; a null source is left out.
        return call("POST", "/bookings/" + bookingPk + "/accept", accessToken, body("source",
                source, "time_remaining", timeRemaining));
    }

    public ApiResponse declineBooking(String accessToken, String bookingPk, String source,
                                      int timeRemaining) {
        return call("POST", "/bookings/" + bookingPk + "/decline", accessToken, body("source",
                source, "time_remaining", timeRemaining));
    }

    public ApiResponse updateBookingPhase(String accessToken, String bookingPk, int phase,
                                          Object param) {
        // A null param is left out of the body rather than sent as JSON null, because
        // JSONObject.put with a null value removes the key.
        return call("POST", "/bookings/" + bookingPk + "/phase", accessToken, body("phase", phase,
                "param", param));
    }

    public ApiResponse updateBooking(String accessToken, BookingData booking) {
        // Any override that is null is left out. Extras are sent only when the booking reports
        // them modified; otherwise the null removes the key, so an unchanged extras list is never
        // sent.
        return call("PUT", "/bookings/" + booking.getPk(), accessToken, body(
                "overridden_price", booking.getOverriddenPrice(),
                "overridden_distance", booking.getOverriddenDistance(),
                "overridden_duration", booking.getOverriddenDuration(),
                "extras", booking.isExtrasModified() ? booking.getExtrasArray() : null));
    }

    public ApiResponse changePaymentToCash(String accessToken, String bookingPk) {
        return call("POST", "/bookings/" + bookingPk + "/payment", accessToken, body(
                "payment_method", "cash"));
    }

    public ApiResponse updatePayment(String accessToken, BookingData booking) {
        // The payment method is sent under its JSON name, together with the paid flag and the
        // payment status.
        return call("POST", "/bookings/" + booking.getPk() + "/payment", accessToken, body(
                "payment_method", booking.getPaymentMethod().getJsonName(),
                "is_paid", booking.isPaid(), "payment_status", booking.getPaymentStatus()));
    }

    public ApiResponse sendSmsIndex(String accessToken, String bookingPk, int messageId) {
        // Both SMS calls post to the same path; this one sends a predefined message_id and the
        // next sends free text as message.
        return call("POST", "/bookings/" + bookingPk + "/sms", accessToken, body("message_id",
                messageId));
    }

    public ApiResponse sendSmsMessage(String accessToken, String bookingPk, String message) {
        return call("POST", "/bookings/" + bookingPk + "/sms", accessToken, body("message",
                message));
    }

    public ApiResponse sendMessage(String accessToken, MessageData message) {
        // Every field is read from the message; any that is null is left out of the body.
        return call("POST", "/messages", accessToken, body("type", message.getType(),
                "context_id", message.getContextId(), "reply_to", message.getReplyTo(),
                "from_login", message.getFromLogin(), "from_name", message.getFromName(),
                "body", message.getBody()));
    }

    public ApiResponse answerPing(String accessToken, PingData ping) {
        return call("POST", "/pings/" + ping.getPk() + "/answer", accessToken, body("creation",
                ping.getCreation()));
    }

    public ApiResponse acknowledgePush(String accessToken, String type, String pk, String status,
                                       String channel) {
        return call("POST", "/push/ack", accessToken, body("type", type, "pk", pk, "status",
                status, "channel", channel));
    }

    /** waypoints: "lat,lng|lat,lng|..."; the answer holds "points", each with lat and lng. */
    public ApiResponse getRoute(String accessToken, String waypoints) {
        // The whole waypoints string is URL-encoded, so "1.5,2|3,4" goes out as "1.5%2C2%7C3%2C4".
        return call("GET", "/route", accessToken, null, "waypoints", waypoints);
    }

    /**
     * Reads its arguments as key, value pairs: body("a", 1, "b") keeps only a, since the loop
     * needs both members of a pair.
     */
    private static JSONObject body(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            // The try wraps the whole loop, so the first pair that put rejects also drops every
            // pair after it.
            for (int i = 0; i + 1 < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // The failure is only logged; the partly filled object is still returned and sent.
            AppLog.warn("[DRIVER API] bad request field: " + e.getMessage());
        }
        return json;
    }

    private ApiResponse call(String method, String path, String token, JSONObject body,
                             String... query) {
        // Starts as a failure, so any exception below leaves status at -1 without extra handling.
        ApiResponse resp = new ApiResponse(-1);
        HttpURLConnection conn = null;
        try {
            // The '?' is always added and the path is appended unencoded after the base URL.
            StringBuilder url = new StringBuilder(ApiConfig.getBaseUrl()).append(path).append('?');
            if (token != null) {
                // URLEncoder turns spaces into '+' and escapes reserved characters, so tokens and
                // values cannot break the query string.
                url.append("access_token=").append(URLEncoder.encode(token, "UTF-8"));
            }
            for (int i = 0; i + 1 < query.length; i += 2) {
                // A pair with a null value is skipped entirely, and an odd trailing key is ignored
                // by the loop bound.
                if (query[i + 1] != null) {
                    url.append('&').append(query[i]).append('=')
                            .append(URLEncoder.encode(query[i + 1], "UTF-8"));
                }
            }
            conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            conn.setRequestMethod(method);
            // Only a non-null body turns on output and the JSON content type; the body is written
            // as UTF-8 bytes.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request and waits for the answer, so connection failures
            // surface here as exceptions.
            resp.httpCode = conn.getResponseCode();
            // Below 400 (2xx and 3xx) the normal stream is read; 4xx and 5xx answers come through
            // the error stream, which may be null.
            InputStream in = resp.httpCode < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            // The null check covers a missing error stream; the loop ends when read returns -1 at
            // end of stream.
            while (in != null && (n = in.read(buf)) > 0) {
                text.write(buf, 0, n);
            }
            // An empty answer becomes an empty JSONObject. A non-empty body that is not a JSON
            // object throws, so even a 200 with plain text ends as status -1.
            resp.data = text.size() > 0 ? new JSONObject(text.toString("UTF-8")) : new JSONObject();
            // Only 2xx sets success. A 3xx or error keeps -1, and the message comes from the
            // body's "message" field, or is e.g. "HTTP 404" when that field is absent.
            if (resp.httpCode / 100 == 2) {
                resp.status = 1;
            } else {
                resp.message = resp.data.optString("message", "HTTP " + resp.httpCode);
            }
        } catch (Exception e) {
            // Covers bad URLs, I/O failures and JSON parse errors alike; the message becomes the
            // exception's toString.
            AppLog.warn("[DRIVER API] " + method + " " + path + " failed: " + e);
            resp.message = e.toString();
        } finally {
            // conn is still null if building the URL failed, so disconnect runs only for a
            // connection that was opened.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return resp;
    }
}
