/*
 * Checks the driver profile screen opened from the main screen's side menu. It covers the fields
 * the screen lists and a new photo taken with the camera, which is shown at once and uploaded,
 * including when the activity is recreated while the camera is still open. The uploaded image is
 * read back from the server's picture URL and told apart by its width.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiConfig;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.net.URL;

import static com.dorsavia.android.driver.MessageTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class ProfileTest extends AppTestBase {

    @Test
    public void profileShowsTheDriverAndUploadsANewPhoto() throws Exception {
        String token = signIn().getAccessToken();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        main.findViewById(R.id.left_menu_drag_handle).performClick();
        main.findViewById(R.id.button_profile).performClick();
        runFor(300);
        View v = screen(main);
        // Each visible string follows a "|", so the fields are checked in order; the expiry day
        // may read 30 or 31.
        assertTrue(texts(v).matches("\\|Dana Driver\\|E-mail\\|driver1@example.com\\|Licence expires\\|Dec 3[01], 2030"));

        runFor(500);
        ImageView avatar = (ImageView) v.findViewById(R.id.avatar);
        avatar.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The support library keeps the fragment index in the upper 16 bits of the request code,
        // so only the low 16 bits are compared.
        assertEquals(8760, camera.requestCode & 0xffff);
        Bitmap photo = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        // The captured bitmap is shown before the upload finishes.
        assertSame(photo, ((BitmapDrawable) avatar.getDrawable()).getBitmap());

        // Picasso's drawable shows only what it loaded: the uploaded picture
        runUntil(this, () -> avatar.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));
        // The picture URL, authorized by the token, serves the last uploaded image; a width of 8
        // matches the first photo.
        URL picture = new URL(ApiConfig.getBaseUrl() + "/driver/profile/picture?access_token=" + token);
        assertEquals(8, BitmapFactory.decodeStream(picture.openStream()).getWidth());

        // the screen is recreated before the camera answers: the new photo is uploaded all the same
        avatar.performClick();
        camera = shadowOf(main).getNextStartedActivityForResult();
        // The result goes to the new activity with the old request code. A width of 10 tells this
        // upload apart from the first.
        controller.recreate();
        shadowOf(controller.get()).callOnActivityResult(camera.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(10, 6, Bitmap.Config.ARGB_8888)));
        runUntil(this, () -> BitmapFactory.decodeStream(picture.openStream()).getWidth() == 10);
    }
}
