package com.vmware.vise.vim.commons.messaging;

import com.vmware.vim.binding.vim.cdc.AlarmChange;

import java.util.Collection;

/**
 * Given a set of alarm change and the connection id this class can build pushable data in a
 * {@link PartialUpdate} object
 * @param <T> the type of object in each of the partial update items
 */
public interface AlarmChangeProcessor<T> {

    /**
     * @param alarmChangeSet the alarms that have changed
     * @param connectionId the associated connection id
     * @return a {@link PartialUpdate}
     */
    PartialUpdate<T> process(Collection<AlarmChange> alarmChangeSet, String connectionId);
}
