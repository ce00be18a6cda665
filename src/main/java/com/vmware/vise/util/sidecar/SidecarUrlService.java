package com.vmware.vise.util.sidecar;

import java.net.URI;

/**
 * Computes the URLs through which remote servers are reached: the local sidecar proxy that
 * validates the remote server's certificate. Handed in by the host.
 */
public interface SidecarUrlService {

   /** Who vouches for the remote server's certificate. */
   enum CertificateAuthority {
      /** The certificate store of the local node. */
      VECS
   }

   boolean sidecarUrlsEnabled();

   /**
    * The returned URL leads to the local sidecar, which checks the remote certificate against the
    * given authority.
    */
   URI createSidecarUrl(URI remoteUrl, CertificateAuthority certificateAuthority);

   /**
    * As createSidecarUrl, for HTTP/2 connections.
    */
   URI createHttp2SidecarUrl(URI remoteUrl, CertificateAuthority certificateAuthority);

   /** A sidecar URL that accepts the remote server's certificate by its thumbprint. */
   URI createSidecarUrlValidatedByThumbprint(URI remoteUrl, String thumbprint);
}
