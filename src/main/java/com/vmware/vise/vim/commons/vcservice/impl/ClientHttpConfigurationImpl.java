/*
 * Client HTTP configuration that inherits everything from HttpConfigurationImpl; its single
 * override passes the millisecond timeout unchanged to the superclass.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;

/**
 * Implements HTTP configuration for the client
 *
 */
public class ClientHttpConfigurationImpl extends HttpConfigurationImpl implements HttpConfiguration {
   
   @Override
   public void setTimeoutMs(int ms) {
      super.setTimeoutMs(ms);
   }
}
