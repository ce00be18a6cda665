package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;

/**
 * Creates the VMOMI clients of servers.
 */
public interface ClientFactory {

   /**
    * @param uri the server's URL
    * @param vmodlVersion the VMODL version class the client speaks
    */
   Client createClient(URI uri, Class<?> vmodlVersion, HttpClientConfiguration configuration);
}
