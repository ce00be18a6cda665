// Stand-in for the VMOMI client library's HTTP transport (outside code): the servers running in
// this JVM, by host and port. A call is handed to the server registered for the host and port of
// the client's URL, with the session cookie and the request context; the server may answer with
// a new cookie. No server behind a URL fails as a refused connection would.
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.exception.InternalException;

import java.lang.reflect.Method;
import java.net.ConnectException;
import java.net.URI;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

public final class InProcessServers {

   /** A server that answers calls on its managed objects. */
   public interface Server {
      /**
       * @param sessionCookie the caller's session cookie, which the server may replace
       * @throws Exception the fault of the call
       */
      Object invoke(ManagedObjectReference moRef, Method method, Object[] args,
            RequestContext requestContext, AtomicReference<String> sessionCookie)
            throws Exception;
   }

   private static final Map<String, Server> SERVERS = new ConcurrentHashMap<>();

   private InProcessServers() {
   }

   public static void register(String host, int port, Server server) {
      SERVERS.put(host + ":" + port, server);
   }

   public static void unregister(String host, int port) {
      SERVERS.remove(host + ":" + port);
   }

   static Object dispatch(ProtocolBinding binding, ManagedObjectReference moRef, Method method,
         Object[] args, RequestContext requestContext) throws Exception {
      URI uri = binding.getEndpointUri();
      int port = uri.getPort() != -1 ? uri.getPort() : "https".equals(uri.getScheme()) ? 443 : 80;
      Server server = SERVERS.get(uri.getHost() + ":" + port);
      if (server == null) {
         throw new InternalException("Connect to " + uri + " failed",
               new ConnectException("Connection refused: " + uri));
      }
      Session session = binding.getSession();
      String cookie = session != null ? session.getId() : null;
      AtomicReference<String> sessionCookie = new AtomicReference<>(cookie);
      try {
         return server.invoke(moRef, method, args, requestContext, sessionCookie);
      } finally {
         if (!Objects.equals(cookie, sessionCookie.get())) {
            binding.setSession(new Session(sessionCookie.get()));
         }
      }
   }
}
