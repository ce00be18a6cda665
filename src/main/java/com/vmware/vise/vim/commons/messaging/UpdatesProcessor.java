package com.vmware.vise.vim.commons.messaging;

import com.vmware.vim.binding.vmodl.query.PropertyCollector;
import com.vmware.vise.vim.commons.vcservice.VcService;

/**
 * Generic updates processor.
 * It declares two methods:
 * {@link UpdatesProcessor#createFilterSpec(String, VcService)}
 * and
 * {@link UpdatesProcessor#process(String, PropertyCollector.FilterUpdate)}
 *
 * The former needs to return a filter spec with the objects and their properties that should be
 * monitored and when changed should be handled using the {@link UpdatesProcessor#process(String,
 * PropertyCollector.FilterUpdate)} method.
 *
 * @param <T> type that will later be used when constructing a {@code PartialUpdate}.
 *            {@link PartialUpdate#getUpdates()}
 */
public interface UpdatesProcessor<T> {

    /**
     * Creates a filter spec with the objects and their properties monitored.
     *
     * @param vimClientId Session/Connection id under which the filter is tied and should be created
     * @param vimService  {@link VcService} instance used for getting the session information
     * @return created filter spec
     */
    PropertyCollector.FilterSpec createFilterSpec(String vimClientId, VcService vimService);

    /**
     * Consume the filter update and produce a partial update to be pushed down the stream
     *
     * @param vimClientId  the client into which context the updates are to be processed
     * @param filterUpdate {@link PropertyCollector.FilterUpdate} containing the data that changed
     * @return a partial update
     */
    PartialUpdate<T> process(String vimClientId, PropertyCollector.FilterUpdate filterUpdate);
}
