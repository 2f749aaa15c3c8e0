package com.dorsavia.android.driver.event;

import com.dorsavia.android.driver.model.OfficeData;

/**
 * Posted when an office was synced. A null office means the driver is no longer in its fleet.
 */
public class OfficeUpdatedEvent {

    protected String officePk;
    protected OfficeData updatedOffice;

    public OfficeUpdatedEvent(String officePk, OfficeData updatedOffice) {
        this.officePk = officePk;
        this.updatedOffice = updatedOffice;
    }

    public String getOfficePk() {
        return officePk;
    }

    public OfficeData getUpdatedOffice() {
        return updatedOffice;
    }

    public boolean hasUpdatedOffice() {
        return updatedOffice != null;
    }
}
