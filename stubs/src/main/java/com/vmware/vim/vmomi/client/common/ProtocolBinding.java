// Stand-in for the VMOMI client library (outside code): a client's server address and session.
package com.vmware.vim.vmomi.client.common;

import java.net.URI;

public final class ProtocolBinding {

   private final URI _endpointUri;
   private volatile Session _session;

   public ProtocolBinding(URI endpointUri) {
      _endpointUri = endpointUri;
   }

   public URI getEndpointUri() {
      return _endpointUri;
   }

   public Session getSession() {
      return _session;
   }

   public void setSession(Session session) {
      _session = session;
   }
}
