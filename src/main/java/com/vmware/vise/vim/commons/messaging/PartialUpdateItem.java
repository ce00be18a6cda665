/*
 * Wraps one changed value with its source object, a delta flag, the names of changed properties
 * and per-item metadata. Items are built only through of, which marks a full value, or deltaOf,
 * which marks a delta; both start with an empty mutable property list and metadata map.
 */
package com.vmware.vise.vim.commons.messaging;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PartialUpdateItem<T> {

    public Object source;
    public T data;
    public boolean isDelta;
    public List<String> deltaProperties;
    public Map<String, Object> metadata;

    public static <T> PartialUpdateItem<T> of(T data, Object source) {
        return new PartialUpdateItem<>(data, source, false);
    }

    public static <T> PartialUpdateItem<T> deltaOf(T data, Object source) {
        return new PartialUpdateItem<>(data, source, true);
    }

    private PartialUpdateItem(T data, Object source, boolean isDelta) {
        this.data = data;
        this.source = source;
        this.isDelta = isDelta;
        // Fresh containers let assignMetadata and additions to deltaProperties work at once, as
        // long as no setter has replaced them with null.
        this.deltaProperties = new ArrayList<>();
        this.metadata = new HashMap<>();
    }

    /**
     * Assigning the same key twice keeps the later value, as with any Map put.
     */
    public void assignMetadata(String key, Object value) {
        this.metadata.put(key, value);
    }

    public Object getSource() {
        return source;
    }

    public void setSource(Object source) {
        this.source = source;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public void setIsDelta(boolean delta) {
        isDelta = delta;
    }

    public boolean getIsDelta() {
        return isDelta;
    }

    public List<String> getDeltaProperties() {
        return deltaProperties;
    }

    public void setDeltaProperties(List<String> deltaProperties) {
        this.deltaProperties = deltaProperties;
    }

    public Map<String, Object> getMetadata() {
        return metadata;
    }

    public void setMetadata(Map<String, Object> metadata) {
        this.metadata = metadata;
    }
}
