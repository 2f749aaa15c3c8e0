/*
 * Lists the payment methods a booking can carry, each paired with the string the server uses for
 * it, and gives each method a display label.
 */
package com.dorsavia.android.driver.model;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;

public enum PAYMENT_METHOD {
    OTHER("other"),
    CASH("cash"),
    ACCOUNT("account"),
    PAYPAL("paypal"),
    CARD("credit-card");

    private String mJsonName;

    PAYMENT_METHOD(String jsonName) {
        this.mJsonName = jsonName;
    }

    public String getJsonName() {
        return mJsonName;
    }

    /**
     * Overloads rather than overrides Object.equals. It compares the server name, so CARD matches
     * "credit-card", and null gives false.
     */
    public boolean equals(String jsonName) {
        if (jsonName == null)
            return false;
        return mJsonName.equals(jsonName);
    }

    /**
     * Labels come from string resources; PAYPAL uses fixed text and OTHER keeps the default label.
     */
    public String getMethodName() {
        String name = WebnetApplication.getInstance().getString(R.string.payment_method_other);
        switch(this) {
            case CASH: {
                name = WebnetApplication.getInstance().getString(R.string.payment_method_cash);
            }
            break;
            case ACCOUNT: {
                name = WebnetApplication.getInstance().getString(R.string.payment_method_account);
            }
            break;
            case CARD: {
                name = WebnetApplication.getInstance().getString(R.string.payment_method_card);
            }
            break;
            case PAYPAL: {
                name = "PayPal";
            }
            break;
        }

        return name;
    }
}
