// Stand-in for the VMOMI client library's client (outside code). A client talks to one server
// URL at one VMODL version and makes stubs: dynamic proxies of managed-object interfaces whose
// calls go through the configured request context provider, invocation interceptor, transport
// (InProcessServers), retry callback and result interceptor.
package com.vmware.vim.vmomi.client;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.MethodFault;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.impl.RequestContextImpl;
import com.vmware.vim.vmomi.core.types.ManagedMethod;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;

public class Client {

   /** How many times one call is sent again at most when the retry callback asks for it. */
   private static final int MAX_RETRIES = 3;

   private final ProtocolBinding _binding;
   private final Class<?> _version;
   private final HttpClientConfiguration _config;
   private volatile boolean _shutdown;

   public Client(URI uri, Class<?> version, HttpClientConfiguration config) {
      _binding = new ProtocolBinding(uri);
      _version = version;
      _config = config;
   }

   public ProtocolBinding getBinding() {
      return _binding;
   }

   public void shutdown() {
      _shutdown = true;
   }

   public <T extends ManagedObject> T createStub(Class<T> type, ManagedObjectReference moRef,
         ClassLoader classLoader) {
      Object stub = Proxy.newProxyInstance(classLoader, new Class<?>[] { type, Stub.class },
            new StubHandler(moRef));
      return type.cast(stub);
   }

   /**
    * No call here goes over HTTP or TLS, so the timeouts, trust store and thumbprint verifier of
    * the HTTP settings take no part in it. A call therefore never fails with an SslException or a
    * certificate error, unlike the library's HTTPS transport.
    */
   private Object call(StubHandler stub, Method method, Object[] args) throws Exception {
      InvocationContext context =
            new InvocationContext(_binding, stub._moRef, new ManagedMethod(method));
      RequestContextProvider contextProvider = _config.getRequestContextProvider();
      InvocationInterceptor interceptor = _config.getInvocationInterceptor();
      RequestRetryCallback retryCallback = _config.getRequestRetryCallback();
      ResultInterceptor resultInterceptor = _config.getResultInterceptor();
      for (int retries = 0; ; retries++) {
         RequestContext requestContext = contextProvider != null
               ? contextProvider.getRequestContext(context) : new RequestContextImpl();
         stub._requestContext = requestContext;
         if (interceptor != null) {
            interceptor.beginInvocation(context);
         }
         Object result = null;
         Exception failure = null;
         try {
            if (_shutdown) {
               throw new IllegalStateException("The client of " + _binding.getEndpointUri()
                     + " (" + _version.getName() + ") has been shut down");
            }
            result = InProcessServers.dispatch(_binding, stub._moRef, method, args,
                  requestContext);
         } catch (Exception e) {
            failure = e;
         }
         if (interceptor != null) {
            interceptor.completeInvocation(context, failure == null);
         }
         if (failure == null) {
            return resultInterceptor != null
                  ? resultInterceptor.handleReturnVal(result, context) : result;
         }
         boolean isFault = failure instanceof MethodFault;
         if (isFault && retryCallback != null && retries < MAX_RETRIES
               && retryCallback.retry(failure, context, retries)) {
            continue;
         }
         if (resultInterceptor != null) {
            failure = isFault ? resultInterceptor.handleSoapFault(failure, context)
                  : resultInterceptor.handleException(failure, context);
         }
         throw failure;
      }
   }

   private final class StubHandler implements InvocationHandler {

      private final ManagedObjectReference _moRef;
      private volatile RequestContext _requestContext = new RequestContextImpl();

      StubHandler(ManagedObjectReference moRef) {
         _moRef = moRef;
      }

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
         switch (method.getName()) {
            case "_getRef":
               return _moRef;
            case "_getRequestContext":
               return _requestContext;
            case "equals":
               return proxy == args[0];
            case "hashCode":
               return System.identityHashCode(proxy);
            case "toString":
               return "Stub of " + _moRef + " at " + _binding.getEndpointUri();
            default:
               return call(this, method, args);
         }
      }
   }
}
