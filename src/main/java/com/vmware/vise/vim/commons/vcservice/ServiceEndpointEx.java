/*
 * Extends a service-directory endpoint with SSO domain, node id, endpoint type, host id, parsed
 * host, version and thumbprint digest algorithm, all fixed at construction. Every constructor and
 * static builder ends in the fourteen-argument constructor, which rejects a null domain or type,
 * parses the host from the url and defaults the digest algorithm. The builders shape the key,
 * instance name and protocol for VC and IS endpoints, and determineServiceEndpointType and
 * getVcGuid read those same shapes back. Equality and the cached hash rest on domain, node id,
 * type, host id and key, and setKey clears the hash.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.sso.tokenmgmt.SsoDomainHolder;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vise.util.Pair;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.NodeIdHolder;
import com.vmware.vise.vim.commons.ServiceEndpointType;

import java.net.URI;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ServiceEndpointEx
      extends ServiceDirectory.ServiceEndpoint
      implements SsoDomainHolder, NodeIdHolder {
   private static final Log _logger = LogFactory.getLog(ServiceEndpointEx.class);

   private static final long serialVersionUID = 1L;

   /**
    * Zero-length, so it has no elements to change and one instance serves all callers.
    */
   public static final ServiceEndpointEx[] EMPTY_SERVICE_ENDPOINT_EX_ARRAY = new ServiceEndpointEx[0];

   /** SSO domain, cannot be {@code null} */
   private final SsoDomain _ssoDomain;

   /** Identifier of the service node exposing this service endpoint, may be {@code null} */
   private final String _nodeId;

   /**
    * Never null, because the main constructor throws on null; hashCode calls ordinal() on it
    * without a check.
    */
   private final ServiceEndpointType _endpointType;

   /** Process/host hosting this server, may be {@code null} */
   private final String _hostId;

   /** Host part of the url if successfully parsed, otherwise null */
   private final String _host;

   /** VC version, may be {@code null}. */
   private final String _version;

   /** Defaults to SHA-1 when a non-blank thumbprint is given without an algorithm */
   private final String _sslThumbprintDigestAlgorithm;

   /**
    * Zero means not yet computed: hashCode fills it lazily and setKey clears it. A real hash of
    * zero is simply recomputed on each call.
    */
   private volatile int _cachedHashCode;

   /**
    * VC GUID of an IS endpoint, parsed from the instance name by getVcGuid on first use; null
    * until then.
    */
   private volatile String _cachedVcGuid;

   /**
    * The GUID becomes the node id and the domain comes from SsoDomainHelper.getLocal(), through
    * the deprecated thirteen-argument constructor; all other fields are null.
    */
   @Deprecated
   public ServiceEndpointEx(String lduGuid, ServiceEndpointType endpointType) {
      this(lduGuid, endpointType,
            null, null, null, null, null,
            null, null, null, null, null, null
      );
   }

   /**
    * The url is null, so URI.create fails inside the main constructor and the host stays null;
    * with no thumbprint, no algorithm default is applied.
    */
   public ServiceEndpointEx(SsoDomain ssoDomain, String nodeId, ServiceEndpointType endpointType) {
      this(ssoDomain, nodeId, endpointType,
            null, null, null, null, null,
            null, null, null, null, null, null
      );
   }

   @Deprecated
   public ServiceEndpointEx(
         String lduGuid,
         ServiceEndpointType endpointType,
         String key,
         String instanceUuid,
         String instanceName,
         Integer vcInstanceId,
         String protocol,
         String url,
         String sslThumbprint,
         String sslThumbprintDigestAlgorithm,
         String certificate) {
      // Inserts null hostId and version and goes through the deprecated thirteen-argument form,
      // which supplies the local SSO domain.
      this(lduGuid, endpointType,
            null,//hostId
            key, instanceUuid, instanceName, vcInstanceId, protocol,
            url,
            null,//version
            sslThumbprint, sslThumbprintDigestAlgorithm, certificate);
   }

   public ServiceEndpointEx(
         SsoDomain ssoDomain,
         String nodeId,
         ServiceEndpointType endpointType,
         String key,
         String instanceUuid,
         String instanceName,
         Integer vcInstanceId,
         String protocol,
         String url,
         String sslThumbprint,
         String sslThumbprintDigestAlgorithm,
         String certificate) {
      // Same as the main constructor with null hostId and version.
      this(ssoDomain, nodeId, endpointType,
            null,//hostId
            key, instanceUuid, instanceName, vcInstanceId, protocol,
            url,
            null,//version
            sslThumbprint, sslThumbprintDigestAlgorithm, certificate);
   }

   @Deprecated
   public ServiceEndpointEx(
         String nodeId,
         ServiceEndpointType endpointType,
         String hostId,
         String key,
         String instanceUuid,
         String instanceName,
         Integer vcInstanceId,
         String protocol,
         String url,
         String version,
         String sslThumbprint,
         String sslThumbprintDigestAlgorithm,
         String certificate) {
      // Same as the main constructor, with the domain from SsoDomainHelper.getLocal().
      this(SsoDomainHelper.getLocal(), nodeId, endpointType, hostId, key, instanceUuid, instanceName, vcInstanceId, protocol, url, version, sslThumbprint, sslThumbprintDigestAlgorithm, certificate);
   }

   public ServiceEndpointEx(
         SsoDomain ssoDomain,
         String nodeId,
         ServiceEndpointType endpointType,
         String hostId,
         String key,
         String instanceUuid,
         String instanceName,
         Integer vcInstanceId,
         String protocol,
         String url,
         String version,
         String sslThumbprint,
         String sslThumbprintDigestAlgorithm,
         String certificate) {
      // The base class receives the certificate interned, so endpoints with equal certificate text
      // share one String instance; null passes through.
      super(key, instanceUuid, instanceName, vcInstanceId,
            protocol, url, sslThumbprint, certificate != null ? certificate.intern() : null);

      // Domain and type are the only required arguments; node id, host id, url, version and
      // thumbprint may all be null.
      if (ssoDomain == null) {
         throw new IllegalArgumentException("ssoDomain is null");
      }
      if (endpointType == null) {
         throw new IllegalArgumentException("endpointType is null");
      }

      _ssoDomain = ssoDomain;

      _nodeId = nodeId;

      _endpointType = endpointType;

      _hostId = hostId;

      String host;

      // URI.create throws on a malformed or null url. Both cases are caught and logged as a
      // warning, and they leave the host null instead of failing construction. A url with no
      // authority also gives a null host.
      try {
         host = URI.create(url).getHost();
      } catch (Exception e) {
         _logger.warn("Failed to extract the host from url " + url, e);
         host = null;
      }

      _host = host;

      _version = version;

      // Only a non-blank thumbprint with a blank algorithm gets SHA-1; a blank thumbprint keeps
      // whatever algorithm was passed, null or blank included.
      if (StringUtils.isNotBlank(sslThumbprint)
            && StringUtils.isBlank(sslThumbprintDigestAlgorithm)) {
         sslThumbprintDigestAlgorithm = "SHA-1";// Always assume SHA-1 by default!
      }
      _sslThumbprintDigestAlgorithm = sslThumbprintDigestAlgorithm;
   }

   @Deprecated
   public static ServiceEndpointEx buildVcServiceEndpoint(
         String lduGuid,
         String vcGuid,
         String vcInstanceName,
         String url,
         String certificate) {
      // Forwards with null hostId and version; the deprecated seven-argument form then adds the
      // local domain.
      return buildVcServiceEndpoint(lduGuid, null, vcGuid, vcInstanceName, url, null, certificate);
   }

   public static ServiceEndpointEx buildVcServiceEndpoint(
         SsoDomain ssoDomain,
         String nodeId,
         String vcGuid,
         String vcInstanceName,
         String url,
         String certificate) {
      return buildVcServiceEndpoint(ssoDomain, nodeId, null, vcGuid, vcInstanceName, url, null, certificate);
   }

   @Deprecated
   public static ServiceEndpointEx buildVcServiceEndpoint(
         String lduGuid,
         String hostId,
         String vcGuid,
         String vcInstanceName,
         String url,
         String version,
         String certificate) {
      return buildVcServiceEndpoint(SsoDomainHelper.getLocal(), lduGuid, hostId, vcGuid, vcInstanceName, url, version, certificate);
   }

   public static ServiceEndpointEx buildVcServiceEndpoint(
         SsoDomain ssoDomain,
         String nodeId,
         String hostId,
         String vcGuid,
         String vcInstanceName,
         String url,
         String version,
         String certificate) {
      // No thumbprint or algorithm is given, so the full builder computes the thumbprint from the
      // certificate.
      return buildVcServiceEndpoint(ssoDomain, nodeId, hostId, vcGuid, vcInstanceName, url, version, certificate, null, null);
   }

   public static ServiceEndpointEx buildVcServiceEndpoint(
         SsoDomain ssoDomain,
         String nodeId,
         String hostId,
         String vcGuid,
         String vcInstanceName,
         String url,
         String version,
         String certificate,
         String thumbprint,
         String thumbprintDigestAlgorithm) {
      // Key is vcGuid, a slash, then the VC suffix, the shape getKeySuffix splits at the last
      // slash. The instance UUID is the vcGuid itself, which getVcGuid returns for VC endpoints;
      // vcInstanceId stays null.
      String key = vcGuid + "/" + VcServiceDirectoryUtil.VC_TYPE_SUFFIX;
      String protocol = ServiceDirectory.ServiceProtocol.vimApi.name();

      // if the thumbprint is blank, then generate the thumbprint from the certificate
      if (StringUtils.isBlank(thumbprint)) {
         // The thumbprint is computed with the given algorithm, or with SHA-1 when none is given,
         // and both come back together. A null certificate or a hashing error gives a null
         // thumbprint but still a non-blank algorithm.
         final Pair<String, String> thumbprintAndAlgorithm = tryGetCertThumbprint(certificate, thumbprintDigestAlgorithm);
         thumbprint = thumbprintAndAlgorithm.first;
         thumbprintDigestAlgorithm = thumbprintAndAlgorithm.second;
      } else if (StringUtils.isBlank(thumbprintDigestAlgorithm)) {
         thumbprintDigestAlgorithm = "SHA-1";// Assume SHA-1 by default!
      }

      ServiceEndpointEx se = new ServiceEndpointEx(ssoDomain, nodeId, ServiceEndpointType.VC, hostId, key, vcGuid,
            vcInstanceName, null, protocol, url, version, thumbprint, thumbprintDigestAlgorithm,
            certificate);

      return se;
   }

   @Deprecated
   public static ServiceEndpointEx buildInventoryServiceEndpoint(
         String lduGuid,
         String vcGuid,
         String inventoryServiceGuid,
         String url,
         String certificate) {
      return buildInventoryServiceEndpoint(lduGuid, null, vcGuid, inventoryServiceGuid, url, null, certificate);
   }

   public static ServiceEndpointEx buildInventoryServiceEndpoint(
         SsoDomain ssoDomain,
         String nodeId,
         String vcGuid,
         String inventoryServiceGuid,
         String url,
         String certificate) {
      // Forwards with null hostId and version.
      return buildInventoryServiceEndpoint(ssoDomain, nodeId, null, vcGuid, inventoryServiceGuid, url, null, certificate);
   }

   @Deprecated
   public static ServiceEndpointEx buildInventoryServiceEndpoint(
         String lduGuid,
         String hostId,
         String vcGuid,
         String inventoryServiceGuid,
         String url,
         String version,
         String certificate) {
      return buildInventoryServiceEndpoint(SsoDomainHelper.getLocal(), lduGuid, hostId, vcGuid, inventoryServiceGuid, url, version, certificate);
   }

   public static ServiceEndpointEx buildInventoryServiceEndpoint(
         SsoDomain ssoDomain,
         String nodeId,
         String hostId,
         String vcGuid,
         String inventoryServiceGuid,
         String url,
         String version,
         String certificate) {
      return buildInventoryServiceEndpoint(ssoDomain, nodeId, hostId, vcGuid, inventoryServiceGuid, url, version, certificate, null, null);
   }

   public static ServiceEndpointEx buildInventoryServiceEndpoint(
         SsoDomain ssoDomain,
         String nodeId,
         String hostId,
         String vcGuid,
         String inventoryServiceGuid,
         String url,
         String version,
         String certificate,
         String thumbprint,
         String thumbprintDigestAlgorithm) {
      // The key uses the inventory-service GUID, while the instance name is the prefix, a slash
      // and vcGuid. determineServiceEndpointType recognizes IS by that prefix, and getVcGuid
      // recovers vcGuid after the last slash. Both round-trip only when vcGuid contains no slash.
      String key = inventoryServiceGuid + "/" + VcServiceDirectoryUtil.INVENTORY_SERVICE_TYPE_SUFFIX;
      String instanceName = VcServiceDirectoryUtil.INVENTORY_SERVICE_NAME_PREFIX + "/" + vcGuid;
      String protocol = ServiceDirectory.ServiceProtocol.vimWebServices.name();

      // if the thumbprint is blank, then generate the thumbprint from the certificate
      if (StringUtils.isBlank(thumbprint)) {
         // Same thumbprint derivation as the VC builder.
         final Pair<String, String> thumbprintAndAlgorithm = tryGetCertThumbprint(certificate, thumbprintDigestAlgorithm);
         thumbprint = thumbprintAndAlgorithm.first;
         thumbprintDigestAlgorithm = thumbprintAndAlgorithm.second;
      } else if (StringUtils.isBlank(thumbprintDigestAlgorithm)) {
         thumbprintDigestAlgorithm = "SHA-1"; // Assume SHA-1 by default!
      }

      ServiceEndpointEx se = new ServiceEndpointEx(ssoDomain, nodeId, ServiceEndpointType.IS, hostId, key,
            inventoryServiceGuid, instanceName, null, protocol, url, version, thumbprint, thumbprintDigestAlgorithm,
            certificate);

      return se;
   }

   @Override
   public SsoDomain getSsoDomain() {
      return _ssoDomain;
   }

   @Override
   public String getNodeId() {
      return _nodeId;
   }

   /** @deprecated Use {@link #getNodeId()} */
   @Deprecated
   public String getLduGuid() {
      return getNodeId();
   }

   public String getHostId() {
      return _hostId;
   }

   /**
    * Null when the url could not be parsed or had no host part.
    */
   public String getHost() {
      return _host;
   }

   public String getVersion() {
      return _version;
   }

   public ServiceEndpointType getServiceEndpointType() {
      return _endpointType;
   }

   public String getSslThumbprintDigestAlgorithm() {
      return _sslThumbprintDigestAlgorithm;
   }

   /**
    * The key is part of the hash, so changing it must clear the cache. No other base setter is
    * overridden, because no other inherited field enters the hash.
    */
   @Override
   public void setKey(String key) {
      super.setKey(key);

      // Properly reset the cached hash code
      _cachedHashCode = 0;
   }

   /**
    * Returns the text after the last slash of the key: "g1/x" gives "x" and "a/b/c" gives "c". A
    * null endpoint throws IllegalArgumentException; a null key, a key with no slash such as "g1",
    * or a trailing slash such as "g1/" throws IllegalStateException.
    */
   public static String getKeySuffix(ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      if (serviceEndpoint == null) {
         throw new IllegalArgumentException("The serviceEndpoint should not be null");
      }

      String key = serviceEndpoint.getKey();
      if (key == null) {
         throw new IllegalStateException("The 'key' property in the service endpoint is null: " + serviceEndpoint.toString());
      }

      int slashPos = key.lastIndexOf('/');
      if (slashPos < 0) {
         throw new IllegalStateException("Missing slash in service endpoint key: " + key);
      }

      if (slashPos >= key.length() - 1) {
         throw new IllegalStateException("Empty suffix in service endpoint key: " + key);
      }

      String suffix = key.substring(slashPos + 1);

      return suffix;
   }

   /**
    * Returns the text before the last slash of the instance name, so "p/g1" gives "p". A name with
    * no slash gives null instead of an error, while a null name or one ending in a slash throws
    * IllegalStateException.
    */
   private static String getInstanceNamePrefix(ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      if (serviceEndpoint == null) {
         throw new IllegalArgumentException("The serviceEndpoint should not be null");
      }

      String instanceName = serviceEndpoint.getInstanceName();
      if (instanceName == null) {
         throw new IllegalStateException("The 'instanceName' property in the service endpoint is null: " + serviceEndpoint.toString());
      }

      int slashPos = instanceName.lastIndexOf('/');
      if (slashPos < 0) {
         return null;
      }

      if (slashPos >= instanceName.length() - 1) {
         throw new IllegalStateException("Empty prefix in service endpoint key: " + instanceName);
      }

      String prefix = instanceName.substring(0, slashPos);

      return prefix;
   }

   /**
    * VC endpoints answer with the instance UUID. IS endpoints take the part of the instance name
    * after the last slash, so "p/g1" gives "g1", and cache it. Any other type throws
    * UnsupportedOperationException.
    */
   public String getVcGuid() {
      if (_endpointType == ServiceEndpointType.VC) {
         return getInstanceUuid();
      } else if (_endpointType != ServiceEndpointType.IS) {
         throw new UnsupportedOperationException("VC GUID cannot be determined for endpoints of type " + _endpointType);
      }

      // The volatile is read once into a local so the check and the return see the same value.
      // Concurrent first calls may each parse and store the suffix.
      final String vcGuid = _cachedVcGuid;
      if (vcGuid != null) {
         return vcGuid;
      }

      String instanceName = getInstanceName();
      if (instanceName == null) {
         throw new IllegalStateException("The 'instanceName' property in the service endpoint is null: " + this.toString());
      }

      int slashPos = instanceName.lastIndexOf('/');
      if (slashPos < 0) {
         throw new IllegalStateException("Missing slash in service endpoint instanceName: " + instanceName);
      }

      if (slashPos >= instanceName.length() - 1) {
         throw new IllegalStateException("Empty suffix in service endpoint instanceName: " + instanceName);
      }

      String suffix = instanceName.substring(slashPos + 1);

      // Nothing in this class clears this value once it is set.
      _cachedVcGuid = suffix;

      return suffix;
   }

   /**
    * vimApi alone means VC; vimWebServices also needs the inventory-service prefix, which is parsed
    * only then.
    */
   public static ServiceEndpointType determineServiceEndpointType(ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      // A null endpoint throws NullPointerException here. A null or unrecognized protocol gives
      // UNKNOWN, as does a vimWebServices endpoint whose instance name has no slash or another
      // prefix. A null or slash-ended instance name throws from getInstanceNamePrefix.
      final String protocol = serviceEndpoint.getProtocol();
      if (ServiceDirectory.ServiceProtocol.vimApi.name().equals(protocol)) {
         return ServiceEndpointType.VC;
      } else if (ServiceDirectory.ServiceProtocol.vimWebServices.name().equals(protocol)
            && VcServiceDirectoryUtil.INVENTORY_SERVICE_NAME_PREFIX.equals(getInstanceNamePrefix(serviceEndpoint))) {
         return ServiceEndpointType.IS;
      } else {
         return ServiceEndpointType.UNKNOWN;
      }
   }

   @Deprecated
   public static ServiceEndpointEx toServiceEndpointEx(ServiceDirectory.ServiceEndpoint endpoint) {
      return toServiceEndpointEx(SsoDomainHelper.getLocal(), endpoint);
   }

   public static ServiceEndpointEx toServiceEndpointEx(SsoDomain ssoDomain, ServiceDirectory.ServiceEndpoint endpoint) {
      // Plain endpoints carry no algorithm, so SHA-1 is assumed. A ServiceEndpointEx source passes
      // its own value, which may be null; the constructor then defaults it to SHA-1 when a
      // thumbprint is present.
      String thumbprintDigestAlgorithm = "SHA-1";// Assume SHA-1

      if (endpoint instanceof ServiceEndpointEx) {
         thumbprintDigestAlgorithm = ((ServiceEndpointEx) endpoint).getSslThumbprintDigestAlgorithm();
      }

      ServiceEndpointType endpointType = determineServiceEndpointType(endpoint);

      // Node id, host id and version are not copied, so the result equals a ServiceEndpointEx
      // source only when the source's node id and host id are null and the type matches.
      ServiceEndpointEx se = new ServiceEndpointEx(ssoDomain, null/*nodeId*/, endpointType,
            endpoint.key,
            endpoint.instanceUuid,
            endpoint.instanceName,
            endpoint.vcInstanceId,
            endpoint.protocol,
            endpoint.url,
            endpoint.sslThumbprint,
            thumbprintDigestAlgorithm,
            endpoint.certificate);

      return se;
   }

   @Override
   public boolean equals(Object obj) {
      // Only domain, node id, type, host id and key decide equality; url, thumbprint, certificate
      // and instance fields are ignored. These are the same five values hashCode mixes, which
      // keeps the two consistent.
      if (obj == this) {
         return true;
      } else if (obj instanceof ServiceEndpointEx) {
         ServiceEndpointEx other = (ServiceEndpointEx) obj;
         String key = getKey();
         String otherKey = other.getKey();
         boolean result =
               Objects.equals(_ssoDomain, other._ssoDomain)
                     && Objects.equals(_nodeId, other._nodeId)
                     && _endpointType == other._endpointType
                     && Objects.equals(_hostId, other._hostId)
                     && Objects.equals(key, otherKey);

         return result;
      }

      return false;
   }

   @Override
   public int hashCode() {
      // Starts at 17, then applies 31 * h + field hash for each of the five equality fields, with
      // null counting as 0. The type adds its ordinal, so reordering the enum constants changes
      // every hash.
      int hash = _cachedHashCode;
      if (hash == 0) {
         String key = getKey();

         // Based on JDK's Objects.hash(Object...)/Arrays.hashCode(Object[]) implementation
         hash = 17;
         hash = 31 * hash + (_ssoDomain != null ? _ssoDomain.hashCode() : 0);
         hash = 31 * hash + (_nodeId != null ? _nodeId.hashCode() : 0);
         hash = 31 * hash + _endpointType.ordinal();
         hash = 31 * hash + (_hostId != null ? _hostId.hashCode() : 0);
         hash = 31 * hash + (key != null ? key.hashCode() : 0);

         // Update the cached hash code
         _cachedHashCode = hash;
      }

      return hash;
   }

   @Override
   public String toString() {
      // Prints identity and inherited endpoint fields one per line; host, version, certificate and
      // digest algorithm are left out.
      StringBuilder sb = new StringBuilder(2000);

      sb.append(this.getClass().getSimpleName()).append("\n")
            .append("   ").append("ssoDomain: ").append(this._ssoDomain).append("\n")
            .append("   ").append("nodeId: ").append(this._nodeId).append("\n")
            .append("   ").append("serviceEndpointType: ").append(this._endpointType).append("\n")
            .append("   ").append("hostId: ").append(this._hostId).append("\n")
            .append("   ").append("key: ").append(this.getKey()).append("\n")
            .append("   ").append("instanceUuid: ").append(this.getInstanceUuid()).append("\n")
            .append("   ").append("instanceName: ").append(this.getInstanceName()).append("\n")
            .append("   ").append("vcInstanceId: ").append(this.getVcInstanceId()).append("\n")
            .append("   ").append("protocol: ").append(this.getProtocol()).append("\n")
            .append("   ").append("url: ").append(this.getUrl()).append("\n")
            .append("   ").append("sslThumbprint: ").append(this.getSslThumbprint());

      String result = sb.toString();

      return result;
   }

   /**
    * Gives back the thumbprint paired with the algorithm used. The algorithm is defaulted to SHA-1
    * before hashing, so it is non-blank even when the certificate is null or hashing fails and the
    * thumbprint is null. Errors are logged, not thrown.
    */
   private static Pair<String/*thumbprint*/, String/*algorithm*/> tryGetCertThumbprint(
         String certificate,
         String sslThumbprintDigestAlgorithm) {

      String sslThumbprint;

      try {
         if (StringUtils.isBlank(sslThumbprintDigestAlgorithm)) {
            // Assume SHA-1 by default
            sslThumbprintDigestAlgorithm = "SHA-1";
         }

         sslThumbprint = (certificate == null) ? null : CertificateUtil.getThumbprint(certificate, sslThumbprintDigestAlgorithm);
      } catch (Exception e) {
         sslThumbprint = null;
         _logger.error("Error when computing vc thumbprint from certificate", e);
      }

      return new Pair<>(sslThumbprint, sslThumbprintDigestAlgorithm, true);
   }
}
