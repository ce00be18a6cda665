/*
 * Takes a partial update of any item type and publishes it, returning nothing.
 */
package com.vmware.vise.vim.commons.messaging;

public interface MutationOperationUpdatePublisher {

    void publish(PartialUpdate<?> partialUpdate);
}
