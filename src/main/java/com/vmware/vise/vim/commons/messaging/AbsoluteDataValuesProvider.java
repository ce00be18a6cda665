/*
 * Supplies the currently available data values as one partial update of type T.
 */
package com.vmware.vise.vim.commons.messaging;

public interface AbsoluteDataValuesProvider<T> {
    PartialUpdate<T> getAvailableDataValues();
}
