package com.dorsavia.android.driver.model;

/**
 * The server's change of the driver's stage in an office (push "office-stage").
 */
public class OfficeStageRequestData {

    private String officePk;
    private String driverPk;
    private String driverStage;

    public OfficeStageRequestData setOfficePk(String officePk) {
        this.officePk = officePk;
        return this;
    }

    public OfficeStageRequestData setDriverPk(String driverPk) {
        this.driverPk = driverPk;
        return this;
    }

    public OfficeStageRequestData setDriverStage(String driverStage) {
        this.driverStage = driverStage;
        return this;
    }

    public String getOfficeId() {
        return officePk;
    }

    /**
     * The stage as an office status: 2 "joined", 3 "joining", 4 "hunting", otherwise 1 (none).
     */
    public int getStage() {
        if ("joined".equals(driverStage)) {
            return 2;
        } else if ("joining".equals(driverStage)) {
            return 3;
        } else if ("hunting".equals(driverStage)) {
            return 4;
        }
        return 1;
    }
}
