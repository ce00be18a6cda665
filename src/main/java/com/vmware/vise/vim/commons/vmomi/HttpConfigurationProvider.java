package com.vmware.vise.vim.commons.vmomi;

/**
 * Gives the HTTP configurations of clients; the kinds of lookup are in its sub-interfaces.
 */
public interface HttpConfigurationProvider {
}
