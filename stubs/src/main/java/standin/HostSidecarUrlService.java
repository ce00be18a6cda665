// Stand-in for the host's sidecar URL service (the web client's server hands it in): sidecar
// URLs are off, so every URL passes unchanged.
package standin;

import com.vmware.vise.util.sidecar.SidecarUrlService;

import java.net.URI;

public class HostSidecarUrlService implements SidecarUrlService {

   @Override
   public boolean sidecarUrlsEnabled() {
      return false;
   }

   @Override
   public URI createSidecarUrl(URI remoteUrl, CertificateAuthority certificateAuthority) {
      return remoteUrl;
   }

   @Override
   public URI createHttp2SidecarUrl(URI remoteUrl, CertificateAuthority certificateAuthority) {
      return remoteUrl;
   }

   @Override
   public URI createSidecarUrlValidatedByThumbprint(URI remoteUrl, String thumbprint) {
      return remoteUrl;
   }
}
