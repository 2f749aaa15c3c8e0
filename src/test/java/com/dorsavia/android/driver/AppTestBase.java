package com.dorsavia.android.driver;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.fabe.android.driver.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.Callable;

import dispatch.DispatchServer;

/** Runs the app under Robolectric against the dispatch server stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static DispatchServer server;
    protected WebnetApplication app;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new DispatchServer();
        server.start(0);
        System.setProperty("driver.api.url", server.getBaseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUpDevice() {
        app = WebnetApplication.getInstance();
        Shadows.shadowOf(AccountManager.get(app)).addAccount(new Account("driver@example.com", "com.google"));
    }

    /** The app's singletons live in static fields: each test starts with new ones. */
    @After
    public void resetSingletons() throws Exception {
        resetStatics(new File("target/classes"), "");
        Field bus = de.greenrobot.event.EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
    }

    private void resetStatics(File dir, String pkg) throws Exception {
        for (File f : dir.listFiles()) {
            String name = f.getName();
            if (f.isDirectory()) {
                resetStatics(f, pkg + name + ".");
            } else if (name.endsWith(".class") && !name.contains("$") && pkg.startsWith("com.dorsavia")) {
                Class<?> c = Class.forName(pkg + name.substring(0, name.length() - 6), false, getClass().getClassLoader());
                for (Field field : c.getDeclaredFields()) {
                    int m = field.getModifiers();
                    if (Modifier.isStatic(m) && !Modifier.isFinal(m) && field.getType() == c) {
                        field.setAccessible(true);
                        field.set(null, null);
                    }
                }
            }
        }
    }

    /** Runs the main looper and the background tasks until the condition holds (10 s at most). */
    protected void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Lets the main looper and background tasks run for the given time. */
    protected void runFor(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** The visible texts under the view, each after a "|". */
    protected static String texts(View v) {
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return "|" + ((TextView) v).getText();
        String s = "";
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    /** The text of the latest toast, "" when none was shown. */
    protected static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? "" : ((TextView) t.getView().findViewById(R.id.toast_body)).getText().toString();
    }

    /** The next activity the app started, or null. */
    protected Intent nextStartedActivity() {
        return Shadows.shadowOf(app).getNextStartedActivity();
    }

    /** Starts the activity the intent names, as Android would. */
    @SuppressWarnings("unchecked")
    protected Activity start(Intent intent) throws Exception {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    /** Stores the seed driver's account with the fields the sign-in form stores (PIN "NONE" for none). */
    protected DriverProfileData addAccount(String pin) throws Exception {
        DriverApiHelper api = DriverApiHelper.getInstance(app);
        String code = api.authorize("driver1", "secret1").getData().getString("auth_code");
        JSONObject tokens = api.exchangeAuthCode(code).getData();
        JSONObject driver = api.getDriver(tokens.getString("access_token")).getData().getJSONObject("driver");
        DriverProfileData profile = new DriverProfileData();
        profile.setPk(driver.getString("pk"));
        profile.setUsername(driver.getString("username"));
        profile.setName(driver.getString("name"));
        profile.setEmail(driver.getString("email"));
        profile.setTrackingEntityId(driver.getString("tracking_entity_id"));
        profile.setAccessToken(tokens.getString("access_token"));
        profile.setRefreshToken(tokens.getString("refresh_token"));
        profile.setPin(pin);
        profile.save();
        return profile;
    }

    /** The splash screen's GCM registration, which signing in needs. */
    protected void registerGcm() throws Exception {
        GcmRegistration.startRegistration(app);
        waitFor(() -> GcmRegistration.getRegistrationId(app) != null);
    }

    /** Registers for pushes and logs the seed driver in through DriverStateManager, as the accounts screen does. */
    protected DriverProfileData signIn() throws Exception {
        registerGcm();
        DriverProfileData profile = addAccount("NONE");
        final DriverStateManager state = DriverStateManager.getInstance(app);
        state.doLogin(profile, BookingManager.getInstance(app));
        waitFor(() -> state.isLoggedIn());
        return state.getProfile();
    }

    /** Delivers a push of the server stand-in as the GCM broadcast the manifest's receiver takes. */
    protected void push(String type, String pk, String arg) throws Exception {
        Map<String, String> extras = server.push(type, pk, arg);
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        intent.setPackage(app.getPackageName());
        for (Map.Entry<String, String> e : extras.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        app.sendBroadcast(intent);
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }
}
