/*
 * Walks the vehicles screen from the main menu against the test server. A vehicle sent without its
 * model shows placeholders in the list and in its details, while the second vehicle's details list
 * every field. A failed activation shows the server's error and keeps the button, and a retry
 * makes that vehicle the active one in both the server state and the list.
 */
package com.dorsavia.android.driver;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;

import com.fabe.android.driver.R;

import org.junit.Test;

import static com.dorsavia.android.driver.MessageTest.*;
import static org.junit.Assert.*;

public class VehicleTest extends AppTestBase {

    @Test
    public void vehicleIsShownAndActivatedAfterAFailedTry() throws Exception {
        // the server sends the first vehicle without its model
        server.getState().getJSONArray("vehicles").getJSONObject(0).remove("model");
        signIn();
        MainActivity main = openMenu(this, R.id.button_vehicles);
        ListView list = (ListView) screen(main).findViewById(R.id.list);
        // The missing model shows as "???" for both model and manufacturer, and "Active" follows
        // the first vehicle.
        assertEquals("|CAB 101|??? / ???|Active|VAN 202|Vito (2019) / Mercedes-Benz", texts(list));

        list.getChildAt(1).performClick();
        runFor(300);
        View v = screen(main);
        assertEquals("|Registration number|VAN 202|Type|Minivan|Colour|Model|Vito/2019|Manufacturer|Mercedes-Benz"
                + "|Year|2019|Description|Minivan with ramp|Max. passengers|7|Max. luggage|6|Activate", texts(v));
        // The colour row has no text; the colour is the background of its swatch.
        assertEquals(Color.BLACK, ((ColorDrawable) v.findViewById(R.id.color).getBackground()).getColor());

        String activate = "/driver/vehicles/v-2/activate";
        // A 503 on the activate path makes the request fail, and the error dialog appends the
        // server's failure text.
        server.fail(activate, 503);
        v.findViewById(R.id.button_activate).performClick();
        runFor(500);
        DialogFragment error = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("genericdialog");
        assertEquals("|Error|The vehicle could not be activated.\n\nfailure set for " + activate + "|OK",
                texts(error.getDialog().getWindow().getDecorView()));
        // The failed try leaves the Activate button on the screen.
        assertTrue(texts(v).endsWith("|Activate"));

        // Code 0 lifts the failure for the retry.
        server.fail(activate, 0);
        v.findViewById(R.id.button_activate).performClick();
        runFor(500);
        assertTrue(texts(v).startsWith("|Active|Registration number|VAN 202|"));
        assertTrue(server.getState().getJSONArray("vehicles").getJSONObject(1).getBoolean("active"));
        main.onBackPressed();
        runFor(300);
        list = (ListView) screen(main).findViewById(R.id.list);
        // "Active" now follows VAN 202 and is gone from CAB 101.
        assertEquals("|CAB 101|??? / ???|VAN 202|Vito (2019) / Mercedes-Benz|Active", texts(list));
        list.getChildAt(0).performClick();
        runFor(300);
        // In the details, the missing model shows as ??? beside the year, and the manufacturer
        // shows as dashes.
        assertTrue(texts(screen(main)).startsWith("|Registration number|CAB 101|Type|Saloon|Colour|Model|???/2016|Manufacturer|---|"));
    }
}
