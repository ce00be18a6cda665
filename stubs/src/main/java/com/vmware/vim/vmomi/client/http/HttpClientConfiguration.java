// Stand-in for the VMOMI client library (outside code): what a client is built with.
package com.vmware.vim.vmomi.client.http;

import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;

import java.util.concurrent.Executor;

public class HttpClientConfiguration {

   public static final class Factory {
      public static HttpClientConfiguration newInstance() {
         return new HttpClientConfiguration();
      }
   }

   private HttpConfiguration _httpConfiguration;
   private Executor _executor;
   private RequestRetryCallback _requestRetryCallback;
   private RequestContextProvider _requestContextProvider;
   private ResultInterceptor _resultInterceptor;
   private InvocationInterceptor _invocationInterceptor;

   /**
    * The HTTP settings are only stored and never read back. Clients in this stub make their calls
    * without them, whereas the library's client builds its HTTP connections from them.
    */
   public void setHttpConfiguration(HttpConfiguration httpConfiguration) {
      _httpConfiguration = httpConfiguration;
   }

   /**
    * The executor is also only stored. Calls in this stub run on the caller's thread.
    */
   public void setExecutor(Executor executor) {
      _executor = executor;
   }

   public RequestRetryCallback getRequestRetryCallback() {
      return _requestRetryCallback;
   }

   public void setRequestRetryCallback(RequestRetryCallback requestRetryCallback) {
      _requestRetryCallback = requestRetryCallback;
   }

   public RequestContextProvider getRequestContextProvider() {
      return _requestContextProvider;
   }

   public void setRequestContextProvider(RequestContextProvider requestContextProvider) {
      _requestContextProvider = requestContextProvider;
   }

   public ResultInterceptor getResultInterceptor() {
      return _resultInterceptor;
   }

   public void setResultInterceptor(ResultInterceptor resultInterceptor) {
      _resultInterceptor = resultInterceptor;
   }

   public InvocationInterceptor getInvocationInterceptor() {
      return _invocationInterceptor;
   }

   public void setInvocationInterceptor(InvocationInterceptor invocationInterceptor) {
      _invocationInterceptor = invocationInterceptor;
   }
}
