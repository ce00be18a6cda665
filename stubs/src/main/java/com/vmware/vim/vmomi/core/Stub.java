// Stand-in for the VMOMI client library (outside code): what every stub of a managed object is.
package com.vmware.vim.vmomi.core;

public interface Stub {

   /** The request context sent with the latest call through this stub. */
   RequestContext _getRequestContext();
}
