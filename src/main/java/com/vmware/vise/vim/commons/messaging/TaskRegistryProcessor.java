package com.vmware.vise.vim.commons.messaging;

import com.vmware.vise.core.model.monitor.ClientTaskInfo;

/**
 * Produces a partial update with all currently executing tasks.
 */
public interface TaskRegistryProcessor {

    /**
     * Returns all currently executing tasks at once, not only those that changed.
     */
    PartialUpdate<ClientTaskInfo> process();
}
