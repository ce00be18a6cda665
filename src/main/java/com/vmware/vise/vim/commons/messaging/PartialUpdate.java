/*
 * Carries a batch of changes: updated items, deleted entries, a destination string, a delta flag,
 * a change id, two timestamps and free-form metadata. Instances come only from empty() or
 * duplicate(), since the constructor is private; fields are public and also reachable through
 * accessors. isEmpty looks only at the two lists, so an update holding just metadata or a
 * destination still counts as empty.
 */
package com.vmware.vise.vim.commons.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartialUpdate<T> {

    public List<PartialUpdateItem<T>> updates = new ArrayList<>();
    public List<Object> deleted = new ArrayList<>();
    public String destination;
    /**
     * Boxed and true by default, so a fresh update is a delta unless set otherwise; as a public
     * Boolean it can also be set to null, which duplicate carries over.
     */
    public Boolean isDelta = true;
    public String changeId;
    /**
     * Both timestamps stay zero until set; they are plain longs with no unit fixed by this class.
     */
    public long timeWhenUpdateIsPushedToTheStream;
    public long timeWhenChangeIsReceived;
    public Map<String, Object> metadata = new HashMap<>();

    private PartialUpdate(){}

    public String getChangeId() {
        return changeId;
    }

    public void setChangeId(String changeId) {
        this.changeId = changeId;
    }

    public long getTimeWhenUpdateIsPushedToTheStream() {
        return timeWhenUpdateIsPushedToTheStream;
    }

    public void setTimeWhenUpdateIsPushedToTheStream(long timeWhenUpdateIsPushedToTheStream) {
        this.timeWhenUpdateIsPushedToTheStream = timeWhenUpdateIsPushedToTheStream;
    }

    public long getTimeWhenChangeIsReceived() {
        return timeWhenChangeIsReceived;
    }

    public void setTimeWhenChangeIsReceived(long timeWhenChangeIsReceived) {
        this.timeWhenChangeIsReceived = timeWhenChangeIsReceived;
    }

    public static <T> PartialUpdate<T> empty() { return new PartialUpdate<>(); }

    public boolean isEmpty() {
        // If a setter has replaced either list with null, this throws NullPointerException, and so
        // does duplicate.
        return updates.isEmpty() && deleted.isEmpty();
    }

    public List<PartialUpdateItem<T>> getUpdates() {
        return updates;
    }

    public void setUpdates(List<PartialUpdateItem<T>> updates) {
        this.updates = updates;
    }

    public List<Object> getDeleted() {
        return deleted;
    }

    public void setDeleted(List<Object> deleted) {
        this.deleted = deleted;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    /**
     * The lists and map are new containers holding the same elements, so adding or removing
     * entries does not affect the original, but changes to an item do. isDelta, changeId and both
     * timestamps are copied.
     */
    public PartialUpdate<T> duplicate() {
        PartialUpdate<T> p = new PartialUpdate<>();
        p.updates = new ArrayList<>(this.updates);
        p.deleted = new ArrayList<>(this.deleted);
        p.destination = this.destination;
        p.metadata = new HashMap<>(this.metadata);
        p.isDelta = this.isDelta;
        p.changeId = this.changeId;
        p.timeWhenUpdateIsPushedToTheStream = this.timeWhenUpdateIsPushedToTheStream;
        p.timeWhenChangeIsReceived = this.timeWhenChangeIsReceived;
        return p;
    }
}
