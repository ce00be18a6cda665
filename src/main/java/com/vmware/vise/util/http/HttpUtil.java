package com.vmware.vise.util.http;

import java.net.URI;

/**
 * HTTP helpers.
 */
public final class HttpUtil {

   private HttpUtil() {
   }

   /**
    * @return the port of the URI, or the default port of its scheme when it names none; -1 when
    *         the scheme has no default
    */
   public static int getPort(URI uri) {
      // URI gives -1 when it names no port.
      if (uri.getPort() != -1) {
         return uri.getPort();
      }
      // The scheme is compared ignoring case; a null scheme, as in a relative URI, gives -1.
      if ("https".equalsIgnoreCase(uri.getScheme())) {
         return 443;
      }
      if ("http".equalsIgnoreCase(uri.getScheme())) {
         return 80;
      }
      return -1;
   }
}
