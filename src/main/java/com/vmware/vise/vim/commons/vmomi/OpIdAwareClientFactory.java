package com.vmware.vise.vim.commons.vmomi;

import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;

import java.net.URI;

/**
 * Helpers for logging calls together with their operation ids.
 */
public final class OpIdAwareClientFactory {

   private OpIdAwareClientFactory() {
   }

   /**
    * Appends " (host:port)" of the server the call went to, when known.
    */
   public static void appendHostAndPortData(StringBuilder sb, InvocationContext context) {
      // A null context, a null binding or a binding without an endpoint URI appends nothing.
      ProtocolBinding binding = context != null ? context.getBinding() : null;
      URI uri = binding != null ? binding.getEndpointUri() : null;
      if (uri != null) {
         // getPort gives -1 when the URI has no explicit port, e.g. " (vc1:-1)".
         sb.append(" (").append(uri.getHost()).append(':').append(uri.getPort()).append(')');
      }
   }
}
