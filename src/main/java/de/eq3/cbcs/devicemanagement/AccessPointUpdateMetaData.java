package de.eq3.cbcs.devicemanagement;

/**
 * Bookkeeping of a firmware update of an access point: whether one was requested and when.
 */
public class AccessPointUpdateMetaData {

    private boolean updateRequested = false;
    private long updateRequestTimestamp = 0;

    public boolean isUpdateRequested() {
        return updateRequested;
    }

    /** marks the update as requested now (true) or as finished (false) */
    public void setUpdateRequested(boolean updateRequested) {
        this.updateRequested = updateRequested;
        this.updateRequestTimestamp = updateRequested ? System.currentTimeMillis() : 0;
    }

    /** when the update was requested, 0 if none is */
    public long getUpdateRequestTimestamp() {
        return updateRequestTimestamp;
    }
}
