/*
 * Tests VcServiceHelper: choosing the VMODL version class for a server URL from its versions file,
 * a given version string or a thumbprint-pinned sidecar; version checks by guid, string and class;
 * building service URLs and picking endpoints; and reading server info, names, endpoints and
 * tickets of the servers in the bound session. Before each test two VcStandIn servers are started
 * and each is told of both endpoints. A group is then created from a login spec for A, logged in
 * and registered as the startup group of the bound session's registry. After each test the group
 * is logged out, the session unbound and the servers and executor stopped, in that order.
 */
package com.vmware.vise.vim.commons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.VcTestSupport.PASSWORD;
import static standin.VcTestSupport.SIDECAR_URLS;
import static standin.VcTestSupport.USER;
import static standin.VcTestSupport.bindSession;
import static standin.VcTestSupport.loginSpec;
import static standin.VcTestSupport.startVc;
import static standin.VcTestSupport.unbindSession;
import static standin.VcTestSupport.vcEndpoint;

import com.sun.net.httpserver.HttpServer;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.version.internal.version10;
import com.vmware.vim.binding.vim.version.internal.version11;
import com.vmware.vim.binding.vim.version.internal.version12;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.vim.commons.VcServiceUtil.VersionDeterminationContext;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupFactoryImpl;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.HostConfigurationService;
import standin.HostSidecarUrlService;
import standin.VcStandIn;

class VcServiceUtilTest {

   private static final VcServiceHelper HELPER = VcServiceHelper.getInstance();
   /**
    * A context with all four parts null, so no thumbprint is pinned and the version is read
    * through the plain sidecar route.
    */
   private static final VersionDeterminationContext NO_PINNING =
         new VersionDeterminationContext(null, null, null, null);

   private final ExecutorService _executor = Executors.newCachedThreadPool();
   private VcStandIn _vcA;
   private VcStandIn _vcB;
   private LinkedVcGroup _group;
   private LinkedVcGroupRegistry _registry;

   /** A startup group of A and B, logged in and registered in a bound session. */
   @BeforeEach
   void startGroup() throws Exception {
      _vcA = startVc("vc-a");
      _vcB = startVc("vc-b");
      // Both endpoints are given to both servers and copied into the spec, so either server can
      // report the whole group.
      ServiceDirectory.ServiceEndpoint[] listed =
            { vcEndpoint(_vcA, "vc-a"), vcEndpoint(_vcB, "vc-b") };
      LoginSpec spec = loginSpec(_vcA, USER, PASSWORD);
      // The spec names A's guid as its service, so A becomes the group's startup server.
      spec.serviceGuid = _vcA.getInstanceUuid();
      spec.endpoints = new ServiceEndpointEx[listed.length];
      for (int i = 0; i < listed.length; i++) {
         _vcA.endpoint(listed[i]);
         _vcB.endpoint(listed[i]);
         spec.endpoints[i] = ServiceEndpointEx.toServiceEndpointEx(listed[i]);
      }
      bindSession();
      // The factory gets the shared executor, the sidecar URLs and an empty configuration; the
      // session is bound before create and login because the group is later registered in that
      // session's registry.
      _group = new LinkedVcGroupFactoryImpl(_executor, SIDECAR_URLS,
            new HostConfigurationService(new Properties())).create(spec);
      _group.login();
      _registry = VimSessionHelper.getInstance().getLinkedVcGroupRegistry();
      // Registering the group as a startup group lets the guid lookups and retrieveServiceNames
      // reach both servers.
      _registry.getUtils().addStartupLinkedVcGroup(_group);
   }

   @AfterEach
   void stopGroup() {
      // Logout runs while the session is still bound, and the servers are closed only after it.
      _group.logout();
      unbindSession();
      _vcA.close();
      _vcB.close();
      _executor.shutdownNow();
   }

   private VcServiceImpl serviceOf(VcStandIn vc) {
      // getVcService returns the interface type; the cast reaches VcServiceImpl's checks of its
      // cached name and consent data.
      return (VcServiceImpl) _group.getVcService(vc.getInstanceUuid());
   }

   @Test
   void theVersionComesFromTheVersionsFileAndIsKeptPerUrl() throws Exception {
      // An id this build does not know is passed over for the next one.
      try (VcStandIn vc = new VcStandIn("guid-v", "7.0.0", "v").versionIds("9.9.9", "6.5")
            .start()) {
         String url = vc.getUrl();
         // The server lists 9.9.9 before 6.5; the id this build doesn't know is skipped and 6.5
         // maps to version11.
         assertEquals(version11.class,
               HELPER.determineVmodlVersionToUse(url, NO_PINNING, SIDECAR_URLS, null));
         // After the server is closed the same URL still gives version11, so the answer was kept
         // from the first call rather than fetched again.
         vc.close();
         assertEquals(version11.class,
               HELPER.determineVmodlVersionToUse(url, NO_PINNING, SIDECAR_URLS, null));
      }
   }

   @Test
   void withoutTheFileTheStringVersionThenTheLtsVersionIsTaken() throws Exception {
      try (VcStandIn vc = new VcStandIn("guid-old", "6.0.1", "old").user(USER, PASSWORD)
            .start()) {
         String url = vc.getUrl();
         // With no versions file the given string version decides, and 6.0.1 maps to version10.
         assertEquals(version10.class,
               HELPER.determineVmodlVersionToUse(url, NO_PINNING, SIDECAR_URLS, "6.0.1"));
         // A string too old to map, such as 5.1.0, and a null string both give null.
         assertNull(HELPER.determineVmodlVersionToUse(url, NO_PINNING, SIDECAR_URLS, "5.1.0"));
         assertNull(HELPER.determineVmodlVersionToUse(url, NO_PINNING, SIDECAR_URLS, null));
         // A service built for this server, which offers no versions file, reports VIM_VERSION_LTS
         // as its version.
         assertEquals(versions.VIM_VERSION_LTS, VcServiceImpl.newBuilder(
               loginSpec(vc, USER, PASSWORD), SIDECAR_URLS).build().getVmodlVersion());
      }
   }

   @Test
   void a526AnswerIsRetriedByThumbprintOnlyWhenTheThumbprintIsTheExpectedOne()
         throws Exception {
      byte[] pem;
      try (InputStream in = getClass().getResourceAsStream("/vc-cert.pem")) {
         pem = in.readAllBytes();
      }
      // The expected thumbprint is the SHA-1 thumbprint of the same PEM the sidecar sends, so the
      // pinned value can match the certificate it returns.
      String thumbprint = CertificateUtil.getThumbprint(new String(pem,
            StandardCharsets.US_ASCII), "SHA-1");
      List<String> pinned = new ArrayList<>();
      HttpServer sidecar = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      // The sidecar can't validate the VC's certificate and answers with it, in two pieces.
      sidecar.createContext("/vecs", exchange -> {
         // Length 0 makes the body chunked, and writing the PEM in two parts with a flush between
         // means the reader must join the pieces before parsing the certificate.
         exchange.sendResponseHeaders(526, 0);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(pem, 0, 200);
            out.flush();
            out.write(pem, 200, pem.length - 200);
         }
      });
      sidecar.createContext("/thumbprint", exchange -> {
         // This answer lists only 6.5, which maps to version11.
         byte[] body = ("<namespaces><namespace><name>urn:vim25</name><version>6.5</version>"
               + "<priorVersions/></namespace></namespaces>").getBytes(StandardCharsets.UTF_8);
         exchange.sendResponseHeaders(200, body.length);
         try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
         }
      });
      sidecar.start();
      // The sidecar is bound to port 0, so its real port is read back from the address after
      // start.
      URI sidecarUri = URI.create("http://127.0.0.1:" + sidecar.getAddress().getPort());
      HostSidecarUrlService sidecarUrls = new HostSidecarUrlService() {
         @Override
         public URI createSidecarUrl(URI remoteUrl, CertificateAuthority certificateAuthority) {
            // The first sidecar URL always leads to /vecs, which answers 526; only a retry by
            // thumbprint reaches /thumbprint.
            return sidecarUri.resolve("/vecs");
         }

         @Override
         public URI createSidecarUrlValidatedByThumbprint(URI remoteUrl, String serverThumbprint) {
            // Each thumbprint the helper retries with is recorded, so the test can check both how
            // many retries ran and with what value.
            pinned.add(serverThumbprint);
            return sidecarUri.resolve("/thumbprint");
         }
      };
      try {
         // The context pins the lower-case form of the thumbprint; it still matches the
         // certificate from the 526 answer, so the helper retries through the thumbprint URL.
         assertEquals(version11.class, HELPER.determineVmodlVersionToUse(
               "https://vc-pinned.example/sdk", new VersionDeterminationContext(null, null,
                     thumbprint.toLowerCase(), "SHA-1"), sidecarUrls, null));
         // The retry carried the thumbprint in the case CertificateUtil produced, not the
         // lower-case form given in the context.
         assertEquals(List.of(thumbprint), pinned);
         // A pinned thumbprint that doesn't match the certificate gives null, and no retry is
         // made, as the count staying at one shows.
         assertNull(HELPER.determineVmodlVersionToUse("https://vc-other.example/sdk",
               new VersionDeterminationContext(null, null, "00:11", "SHA-1"), sidecarUrls, null));
         assertEquals(1, pinned.size());
      } finally {
         sidecar.stop(0);
      }
   }

   @Test
   void versionChecks() {
      String guid = _vcA.getInstanceUuid();
      assertTrue(HELPER.is65VcOrLaterByServerGuid(guid));
      assertTrue(HELPER.is66VcOrLaterByServerGuid(guid, false));
      assertTrue(HELPER.is80VcOrLaterByServerGuid(guid, false));
      assertFalse(HELPER.is671VcOrLaterByServerGuid(guid, false));
      // For a guid no session server knows, the boolean decides: true makes the check return
      // false, false makes it throw IllegalArgumentException.
      assertFalse(HELPER.is70VcOrLaterByServerGuid("unknown", true));
      assertThrows(IllegalArgumentException.class,
            () -> HELPER.is70VcOrLaterByServerGuid("unknown", false));
      assertTrue(VcServiceHelper.is65VcOrLaterByVersion("6.1.0"));
      assertFalse(VcServiceHelper.is65VcOrLaterByVersion("6.0.9"));
      assertTrue(HELPER.is701VcOrLater("7.0.1"));
      assertFalse(HELPER.isOPVcOrLater(com.vmware.vim.binding.vim.version.internal.version8.class));
      assertTrue(HELPER.isOPVcOrLater(com.vmware.vim.binding.vim.version.version9.class));
      // The internal and public version12 classes count as one release, while version11 and
      // version12 do not.
      assertTrue(HELPER.areVersionsInSameRelease(version12.class,
            com.vmware.vim.binding.vim.version.version12.class));
      assertFalse(HELPER.areVersionsInSameRelease(version11.class, version12.class));
      // The vcint class follows whether the vim class is public or internal; version10 has no
      // vcint counterpart and gives null.
      assertEquals(com.vmware.vim.binding.vcint.version.version1.class,
            HELPER.determineVcintVersionByVimVersion(
                  com.vmware.vim.binding.vim.version.version12.class));
      assertEquals(com.vmware.vim.binding.vcint.version.internal.version1.class,
            HELPER.determineVcintVersionByVimVersion(version12.class));
      assertNull(HELPER.determineVcintVersionByVimVersion(version10.class));
   }

   @Test
   void urlsAndEndpoints() {
      // Blanks are trimmed, https is added when no scheme is given, and /sdk is appended when
      // there is no path or only a slash; a path such as /api is kept.
      assertEquals("https://vc1/sdk", HELPER.constructServiceUrl(" vc1 "));
      assertEquals("http://vc1:8080/sdk", HELPER.constructServiceUrl("http://vc1:8080/"));
      assertEquals("https://vc1/api", HELPER.constructServiceUrl("https://vc1/api"));
      // getServiceUrl gives the server's address without the /sdk path.
      assertEquals("http://127.0.0.1:" + _vcA.getPort(), HELPER.getServiceUrl(serviceOf(_vcA)));

      ServiceEndpointEx[] endpoints = _group.getServiceEndPoints();
      // Each endpoint is written as url(guid,domain info) and the entries are joined by commas;
      // the local SSO domain shows as local (local, LOCAL).
      assertEquals(_vcA.getUrl() + "(" + _vcA.getInstanceUuid() + ",local (local, LOCAL))," + _vcB.getUrl()
            + "(" + _vcB.getInstanceUuid() + ",local (local, LOCAL))",
            HELPER.getInfoAboutEndpoints(endpoints));

      SsoDomain other = new SsoDomain("other", "other.local", "REMOTE");
      ServiceEndpointEx first = endpoint(SsoDomainHelper.getLocal(), "n1");
      ServiceEndpointEx inDomain = endpoint(other, "n2");
      ServiceEndpointEx onNode = endpoint(other, "n3");
      List<ServiceEndpointEx> all = List.of(first, inDomain, onNode);
      // Preference runs node match first, then the first endpoint in the asked domain, and with
      // neither given the first endpoint; the filter removes candidates before this choice.
      assertSame(onNode, VcServiceHelper.findMostSuitableInstance(all, "n3", other, null));
      assertSame(inDomain, VcServiceHelper.findMostSuitableInstance(all, "n9", other, null));
      assertSame(first, VcServiceHelper.findMostSuitableInstance(all, null, null, null));
      // With first filtered out, inDomain is the first endpoint left.
      assertSame(inDomain, VcServiceHelper.findMostSuitableInstance(all, null, null,
            e -> e != first));
   }

   private static ServiceEndpointEx endpoint(SsoDomain domain, String nodeId) {
      // Guid, name and URL are all derived from the node id, so the test endpoints differ only by
      // domain and node.
      return ServiceEndpointEx.buildVcServiceEndpoint(domain, nodeId, "guid-" + nodeId, nodeId,
            "https://" + nodeId + "/sdk", null);
   }

   @Test
   void serverInfoAndLoginSpecFromARegisteredVc() throws Exception {
      // The info is read from B's logged-in service, so name, version and session key come from
      // that server.
      ServerInfoEx info = HELPER.toServerInfoEx(serviceOf(_vcB));

      assertEquals(_vcB.getInstanceUuid(), info.serviceGuid);
      assertEquals("vc-b", info.name);
      assertEquals(_vcB.getUrl(), info.serviceUrl);
      assertEquals("8.0.2", info.version);
      assertEquals("noError", info.errorCode);
      assertEquals(serviceOf(_vcB).getConnectionInfo().getUserSession().key, info.sessionKey);
      assertFalse(info.isCloud);

      // Clearing the version makes createVcLoginSpec choose one itself, and for this server it
      // falls back to VIM_VERSION_LTS.
      info.vmodlVersion = null;
      LoginSpec spec = HELPER.createVcLoginSpec(info, SIDECAR_URLS, null);
      assertEquals(_vcB.getUrl(), spec.serviceUrl);
      assertEquals(_vcB.getInstanceUuid(), spec.serviceGuid);
      assertEquals(versions.VIM_VERSION_LTS, spec.vmodlVersion);
   }

   @Test
   void servicesOfTheSessionAreFoundAndAskedByGuid() throws Exception {
      String guid = _vcB.getInstanceUuid();
      // getServiceEndpoint and fetchServiceEndpoint both find B by guid through the bound
      // session's registered group.
      assertEquals(_vcB.getUrl(), HELPER.getServiceEndpoint(guid).url);
      assertEquals("vc-b", HELPER.getServiceName(guid));
      // An unknown guid gives a null name rather than an exception.
      assertNull(HELPER.getServiceName("unknown"));
      assertEquals(_vcB.getUrl(), HELPER.fetchServiceEndpoint(guid).url);
      // The ticket is asked for a remote URL with an escaped space; only a non-null id is checked.
      assertNotNull(HELPER.acquireGenericServiceTicket(null, "https://remote/a%20b", guid).id);
   }

   @Test
   void namesAndConsentDataOfTheStartupVcsAreFetchedAhead() throws Exception {
      // A name is not cached before the names are fetched.
      assertFalse(serviceOf(_vcA).isThereCachedServiceName());

      // retrieveServiceNames asks every server of the registered groups, two here, and leaves each
      // name cached on its service, as checked below.
      assertEquals(2, HELPER.retrieveServiceNames(_registry).size());
      // prefetchConsentData fills the consent cache checked at the end.
      HELPER.prefetchConsentData(_registry);

      assertTrue(serviceOf(_vcA).isThereCachedServiceName());
      assertTrue(serviceOf(_vcB).isThereCachedServiceName());
      assertTrue(serviceOf(_vcA).isThereCachedConsentData());
   }
}
