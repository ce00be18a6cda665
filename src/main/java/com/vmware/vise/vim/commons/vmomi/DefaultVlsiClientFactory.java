package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;

import java.net.URI;

/**
 * Creates the client library's own clients; used when no other factory is handed in.
 */
public final class DefaultVlsiClientFactory implements ClientFactory {

   /**
    * Created eagerly; the class holds no other state, so one instance serves every caller.
    */
   private static final DefaultVlsiClientFactory _instance = new DefaultVlsiClientFactory();

   private DefaultVlsiClientFactory() {
   }

   public static DefaultVlsiClientFactory getInstance() {
      return _instance;
   }

   @Override
   public Client createClient(URI uri, Class<?> vmodlVersion,
         HttpClientConfiguration configuration) {
      // Each call builds a new client; nothing is cached or shared between calls.
      return new Client(uri, vmodlVersion, configuration);
   }
}
