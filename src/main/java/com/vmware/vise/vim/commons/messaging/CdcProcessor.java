package com.vmware.vise.vim.commons.messaging;

import com.vmware.vim.binding.vim.cdc.InventoryChange;

import java.util.List;

/**
 * Given inventory changes processes them into data changes and produces a partial update object
 */
public interface CdcProcessor<T> {

    /**
     * @param changes the inventory changes to process
     * @return a partial update object
     */
    PartialUpdate<T> process(List<InventoryChange> changes);
}
