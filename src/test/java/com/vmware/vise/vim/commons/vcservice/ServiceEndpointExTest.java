/*
 * Checks how ServiceEndpointEx classifies and builds service endpoints, along with the small
 * helpers around them. An endpoint read from a service directory gets its type from the protocol
 * and, for web-service endpoints, from the prefix of the instance name. That instance name also
 * supplies the VC GUID. The builders key an endpoint as a GUID plus a protocol suffix and take the
 * SHA-1 thumbprint from a PEM certificate. The predicates, SimpleVcServiceDirectory and
 * AlienVcDescriptor are checked for matching, GUID lookup and argument validation.
 */
package com.vmware.vise.vim.commons.vcservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.AlienVcDescriptor;
import com.vmware.vise.vim.commons.ServiceEndpointType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class ServiceEndpointExTest {

   @Test
   void theTypeAndVcGuidComeFromTheProtocolAndTheInventoryServiceName() {
      // A vCenter without an instance name, as a service directory may list it.
      ServiceEndpointEx vc = ServiceEndpointEx.toServiceEndpointEx(new ServiceEndpoint(
            "vc-1/VIMAPI", "vc-1", null, null, "vimApi", "https://vc1/sdk", null, null));
      // For vimWebServices, the instance name splits at the slash: the prefix
      // VSPHERE-INVENTORY-SERVICE gives type IS, and the part after the slash, vc-1, is the VC
      // GUID.
      ServiceEndpointEx is = ServiceEndpointEx.toServiceEndpointEx(new ServiceEndpoint(
            "is-1/VIMWEBSVC", "is-1", "VSPHERE-INVENTORY-SERVICE/vc-1", null, "vimWebServices",
            "https://vc1:10443/invsvc", null, null));
      // Same protocol but an unrecognized prefix before the slash, so the type is UNKNOWN.
      ServiceEndpointEx other = ServiceEndpointEx.toServiceEndpointEx(new ServiceEndpoint(
            "x-1/WEB", "x-1", "OTHER/vc-1", null, "vimWebServices", "https://vc1/x", null, null));

      // A vimApi endpoint is a VC and keeps vc-1 as its GUID even without an instance name.
      assertEquals(ServiceEndpointType.VC, vc.getServiceEndpointType());
      assertEquals("vc-1", vc.getVcGuid());
      assertEquals(ServiceEndpointType.IS, is.getServiceEndpointType());
      assertEquals("vc-1", is.getVcGuid());
      assertEquals(ServiceEndpointType.UNKNOWN, other.getServiceEndpointType());
   }

   @Test
   void buildersKeyTheEndpointsAndTakeTheThumbprintFromTheCertificate() throws Exception {
      String pem;
      // The certificate is read as US-ASCII, which covers PEM text; a missing resource would give
      // a null stream and fail at readAllBytes.
      try (InputStream in = getClass().getResourceAsStream("/vc-cert.pem")) {
         pem = new String(in.readAllBytes(), StandardCharsets.US_ASCII);
      }
      ServiceEndpointEx vc = ServiceEndpointEx.buildVcServiceEndpoint(SsoDomainHelper.getLocal(),
            "node-1", "vc-1", "vc-one", "https://vc1/sdk", pem);
      ServiceEndpointEx is = ServiceEndpointEx.buildInventoryServiceEndpoint(
            SsoDomainHelper.getLocal(), "node-1", "vc-1", "is-1", "https://vc1:10443/invsvc", null);

      // VC endpoints are keyed by the VC GUID plus /VIMAPI, and inventory endpoints by their own
      // GUID plus /VIMWEBSVC, which is the same form the directory-read endpoints above carry.
      assertEquals("vc-1/VIMAPI", vc.getKey());
      assertEquals(CertificateUtil.getThumbprint(pem, "SHA-1"), vc.sslThumbprint);
      assertEquals("SHA-1", vc.getSslThumbprintDigestAlgorithm());
      assertEquals("vc1", vc.getHost());
      assertEquals("is-1/VIMWEBSVC", is.getKey());
      assertEquals(ServiceEndpointType.IS, is.getServiceEndpointType());
      assertEquals("vc-1", is.getVcGuid());
   }

   @Test
   void predicatesDirectoryAndAlienVcDescriptor() {
      ServiceEndpointEx vc = ServiceEndpointEx.buildVcServiceEndpoint(SsoDomainHelper.getLocal(),
            "node-1", "vc-1", "vc-one", "https://vc1/sdk", null);

      // URL matching succeeds when any listed URL equals the endpoint's URL; an empty list matches
      // nothing.
      assertTrue(new UrlMatchingServiceEndpointExPredicate(List.of("x", "https://vc1/sdk")).apply(vc));
      assertFalse(new UrlMatchingServiceEndpointExPredicate(List.of()).apply(vc));
      assertTrue(new HostMatchingServiceEndpointExPredicate("vc1").apply(vc));
      // Host matching is case-sensitive, so VC1 does not match vc1.
      assertFalse(new HostMatchingServiceEndpointExPredicate("VC1").apply(vc));
      // With no GUIDs given, the directory answers with the asked GUID itself; once GUIDs are
      // given, it returns them whatever GUID is asked.
      assertEquals(Set.of("vc-9"), new SimpleVcServiceDirectory().findVcGuidsByServiceGuid("vc-9"));
      assertEquals(Set.of("vc-1", "vc-2"),
            new SimpleVcServiceDirectory("vc-1", "vc-2").findVcGuidsByServiceGuid("vc-9"));

      assertEquals("https://vc1/sdk", AlienVcDescriptor.newBuilder(" vc1", null).build().getUrl());
      // A thumbprint without a digest algorithm is rejected when build is called.
      assertThrows(IllegalArgumentException.class, () -> AlienVcDescriptor.newBuilder("vc1", null)
            .thumbprintAndDigestAlgorithm("AA:BB", null).build());
   }
}
