/*
 * Binder that hands a bound client the CoreService instance it was created with.
 */
package com.dorsavia.android.driver.service;

import android.os.Binder;

public class CoreServiceBinder extends Binder {

    final CoreService service;

    CoreServiceBinder(CoreService service) {
        this.service = service;
    }
}
