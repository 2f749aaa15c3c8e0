package com.dorsavia.android.driver;

import android.view.View;

import com.fabe.android.driver.R;

import org.junit.Test;

import static org.junit.Assert.*;

public class PushLogTest extends AppTestBase {

    /** AppSettings.isDebugEnabled() is false: the menu offers no push log. */
    @Test
    public void pushLogIsHiddenWithoutDebug() throws Exception {
        signIn();
        MainActivity main = MessageTest.openMenu(this, 0);
        assertTrue(main.findViewById(R.id.button_event_log).isShown());
        assertEquals(View.GONE, main.findViewById(R.id.button_push_log).getVisibility());
    }
}
