/*
 * Carries three office counts, either set one by one through the setters or taken from list sizes
 * by the second constructor.
 */
package com.dorsavia.android.driver.event;

import com.dorsavia.android.driver.model.OfficeStageRequestData;

import java.util.List;

/**
 * Office counts per stage: 2 joined, 3 joining, 4 hunting.
 */
public class OfficeStageEvent {

    protected int huntingCount;
    protected int joiningCount;
    protected int joinedCount;

    /**
     * All counts stay at 0 until the setters are called.
     */
    public OfficeStageEvent() {
    }

    /**
     * Keeps only the sizes of the three lists, with a null list counting as 0: lists of 2 items,
     * null and 5 items give joined 2, joining 0 and hunting 5.
     */
    public OfficeStageEvent(OfficeStageRequestData request, List joined, List joining,
                            List hunting) {
        joinedCount = joined != null ? joined.size() : 0;
        joiningCount = joining != null ? joining.size() : 0;
        huntingCount = hunting != null ? hunting.size() : 0;
    }

    public int getHuntingCount() {
        return huntingCount;
    }

    public void setHuntingCount(int huntingCount) {
        this.huntingCount = huntingCount;
    }

    public int getJoiningCount() {
        return joiningCount;
    }

    public void setJoiningCount(int joiningCount) {
        this.joiningCount = joiningCount;
    }

    public int getJoinedCount() {
        return joinedCount;
    }

    public void setJoinedCount(int joinedCount) {
        this.joinedCount = joinedCount;
    }
}
