package com.vmware.vise.vim.commons.messaging;

/**
 * Processor that builds a partial update of the currently triggered alarms
 * @param <T> the type of object in each of the partial update items
 */
public interface AlarmIssueProcessor<T> {

    /**
     * Builds a partial update of the currently triggered alarms
     *
     * @return partial update
     */
    PartialUpdate<T> process();

}
