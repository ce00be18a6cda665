package com.vmware.vise.util.net.ssl;

/**
 * The TLS settings of outgoing connections. Handed in by the host.
 */
public interface SSLConfigurationProvider {

   /** The protocol an SSLContext is made for, e.g. "TLS". */
   String getProtocol();
}
