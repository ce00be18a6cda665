/*
 * Checks VcServiceImpl against a VC started before each test with an extra user who lacks
 * permission and a set option value. build makes a service from a login spec and already connects
 * to read the server's GUID, versions and endpoints. login then opens a session by password, token
 * or clone ticket, and loginBySessionTicket by session ticket. Further tests cover the error codes
 * of refused logins, retries, stubs after login, the not-authenticated callback, logout, and the
 * operation ids and interceptors that requests pass through.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.VcTestSupport.PASSWORD;
import static standin.VcTestSupport.SIDECAR_URLS;
import static standin.VcTestSupport.USER;
import static standin.VcTestSupport.bindSession;
import static standin.VcTestSupport.loginSpec;
import static standin.VcTestSupport.startVc;
import static standin.VcTestSupport.tokenProvider;
import static standin.VcTestSupport.unbindSession;
import static standin.VcTestSupport.vcEndpoint;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.version.internal.version11;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.interceptors.impl.ApiRecordingInterceptorFactoryImpl;
import com.vmware.vise.vim.commons.interceptors.impl.VimAggregationInterceptorProviderImpl;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vise.vim.commons.vmomi.DefaultVlsiClientFactory;
import com.vmware.vise.vim.commons.vmomi.request.OpIdContextHandler;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import standin.HostConfigurationService;
import standin.VcStandIn;

class VcServiceImplTest {

   private VcStandIn _vc;

   @BeforeEach
   void startVcStandIn() throws Exception {
      // The extra user exists but has no permission, for the refusal test; the option supplies
      // what getConsentData returns after login.
      _vc = startVc("vc-one").userWithoutPermission("bob@corp.local", "pw-bob")
            .option(VcService.COLLECTION_ENABLED_KEY, "consent-given");
   }

   @AfterEach
   void stopVcStandIn() {
      _vc.close();
   }

   /**
    * Only the spec and the sidecar URLs: no listeners, client factory, callback or interceptor
    * provider.
    */
   private static VcServiceImpl build(LoginSpec spec) throws Exception {
      return VcServiceImpl.newBuilder(spec, SIDECAR_URLS).build();
   }

   private static OptionManager optionManager(VcService service) {
      // getSetting is the OptionManager reference in the service content, and getManagedObject
      // turns it into a stub bound to this service.
      return service.getManagedObject(service.getServiceInstanceContent().getSetting());
   }

   @Test
   void connectReadsTheServerAndTakesVersionAndEndpointsFromIt() throws Exception {
      String isGuid = "is-" + _vc.getInstanceUuid();
      // The inventory service is listed first, with a URL meaningful only on the VC itself.
      _vc.endpoint(new ServiceDirectory.ServiceEndpoint(isGuid + "/VIMWEBSVC", isGuid,
            "VSPHERE-INVENTORY-SERVICE/" + _vc.getInstanceUuid(), null, "vimWebServices",
            "https://localhost:10443/invsvc", null, null));
      _vc.endpoint(vcEndpoint(_vc, "vc-one"));

      // No login here: building alone has read the GUID, versions and endpoints.
      VcServiceImpl service = build(loginSpec(_vc, USER, PASSWORD));

      assertEquals(_vc.getInstanceUuid(), service.getServiceGuid());
      assertEquals("8.0.2", service.getServiceVersion());
      assertEquals("8.0.2", service.getServiceInstanceContent().getAbout().getVersion());
      // The LTS VMODL version is chosen, and its string form is urn:internalvim25/6.6.
      assertEquals(versions.VIM_VERSION_LTS, service.getVmodlVersion());
      assertEquals("urn:internalvim25/6.6", service.getVmodlVersionStringValue());
      ServiceEndpointEx[] endpoints = service.getServiceEndPoints();
      assertEquals(2, endpoints.length);
      // Endpoints keep the server's order, inventory service first.
      assertEquals(ServiceEndpointType.IS, endpoints[0].getServiceEndpointType());
      URI vcUri = URI.create(_vc.getUrl());
      assertEquals("http://127.0.0.1:" + vcUri.getPort() + "/invsvc", endpoints[0].getUrl());
      assertEquals(_vc.getUrl(), endpoints[1].getUrl());
   }

   @Test
   void connectTakesVersionAndEndpointsFromTheSpecWhenItHasThem() throws Exception {
      LoginSpec spec = loginSpec(_vc, USER, PASSWORD);
      // A VMODL version and endpoints in the spec take precedence over what the server would
      // report.
      spec.vmodlVersion = version11.class;
      spec.endpoints = new ServiceEndpointEx[] { ServiceEndpointEx.buildVcServiceEndpoint(
            SsoDomainHelper.getLocal(), "node-1", _vc.getInstanceUuid(), "vc-one", _vc.getUrl(),
            null) };
      // The server lists an endpoint too, under another name, and it must not appear.
      _vc.endpoint(vcEndpoint(_vc, "not asked"));

      VcServiceImpl service = build(spec);

      assertEquals(version11.class, service.getVmodlVersion());
      assertEquals(1, service.getServiceEndPoints().length);
      // The node id comes from the spec's endpoint.
      assertEquals("node-1", service.getNodeId());
   }

   @Test
   void connectWithoutEndpointsAnywhereBuildsTheVcEndpoint() throws Exception {
      // The server lists no endpoint and the spec has none, so one is built from the VC itself.
      VcServiceImpl service = build(loginSpec(_vc, USER, PASSWORD));

      ServiceEndpointEx[] endpoints = service.getServiceEndPoints();
      assertEquals(1, endpoints.length);
      // The built node id is node: followed by the instance UUID, and the URL is the VC's.
      assertEquals("node:" + _vc.getInstanceUuid(), endpoints[0].getNodeId());
      assertEquals(_vc.getUrl(), endpoints[0].getUrl());
   }

   @Test
   void passwordLoginSendsDomainBackslashUserInTheVcLocaleAndTellsListeners() throws Exception {
      LoginSpec spec = loginSpec(_vc, USER, PASSWORD);
      // de_DE reaches the session as de.
      spec.locale = "de_DE";
      List<String> authenticated = new ArrayList<>();
      VcSessionListenerRegistry listeners = new VcSessionListenerRegistry();
      // The listener is told the VC's GUID once, on authentication.
      listeners.addListener(authenticated::add);
      VcServiceImpl service = VcServiceImpl.newBuilder(spec, SIDECAR_URLS)
            .vcSessionListenerRegistry(listeners).build();

      VcServiceConnectionInfo info = service.login();

      assertTrue(info.getConnectionState());
      assertEquals("noError", info.getErrorCode());
      // The user name is sent with the spec's domain and a backslash in front.
      assertEquals("corp.local\\alice", info.getUserSession().userName);
      assertEquals("de", info.getUserSession().locale);
      // The returned info and the service's own info carry the same session cookie.
      assertEquals(service.getConnectionInfo().getSessionCookie(), info.getSessionCookie());
      assertNotNull(info.getSessionCookie());
      assertEquals(List.of(_vc.getInstanceUuid()), authenticated);
   }

   @Test
   void tokenLoginSignsWithTheTokenAndFallsBackToThePasswordWhereNotSupported()
         throws Exception {
      LoginSpec spec = loginSpec(_vc, null, null);
      // No password, only a token for the same user: the session's user name is the token's user
      // as given, with no domain prefix.
      spec.tokenProvider = tokenProvider(USER, spec.ssoDomain);
      assertEquals(USER, build(spec).login().getUserSession().userName);

      // With token login turned off on the server, the password in the spec is used, which the
      // domain-prefixed name shows.
      _vc.tokenLoginSupported(false);
      LoginSpec fallback = loginSpec(_vc, USER, PASSWORD);
      fallback.tokenProvider = tokenProvider(USER, fallback.ssoDomain);
      assertEquals("corp.local\\alice", build(fallback).login().getUserSession().userName);
   }

   @Test
   void ticketsLogInOnce() throws Exception {
      VcServiceImpl first = build(loginSpec(_vc, USER, PASSWORD));
      first.login();

      LoginSpec cloneSpec = loginSpec(_vc, null, null);
      // The first session's clone ticket lets a spec with no credentials log in.
      cloneSpec.cloneSessionTicket = first.acquireSessionCloneTicket();
      assertTrue(build(cloneSpec).login().getConnectionState());

      SessionManager sessionManager =
            first.getManagedObject(first.getServiceInstanceContent().getSessionManager());
      // A session ticket for the VC's VIMAPI service, taken from the first session.
      String ticket = sessionManager.acquireSessionTicket(_vc.getInstanceUuid() + "/VIMAPI");
      AtomicReference<Client> lastClient = new AtomicReference<>();
      // The client factory records each client it makes, so the last one can be checked.
      VcServiceImpl byTicket = VcServiceImpl.newBuilder(loginSpec(_vc, null, null), SIDECAR_URLS)
            .clientFactory((uri, version, config) -> {
               lastClient.set(DefaultVlsiClientFactory.getInstance().createClient(uri, version,
                     config));
               return lastClient.get();
            }).build();
      assertTrue(byTicket.loginBySessionTicket(ticket).getConnectionState());
      // The vcint client, made last, calls in the session of the ticket login.
      assertNotNull(lastClient.get().createStub(SessionManager.class,
            byTicket.getServiceInstanceContent().getSessionManager(), getClass().getClassLoader())
            .acquireCloneTicket());
      // A session ticket logs in only once: reusing it fails with ExecutionException and leaves
      // the service disconnected.
      VcServiceImpl reuser = build(loginSpec(_vc, null, null));
      assertThrows(ExecutionException.class, () -> reuser.loginBySessionTicket(ticket));
      assertFalse(reuser.getConnectionInfo().getConnectionState());
   }

   @Test
   void refusedLoginsEndInTheirErrorCodes() throws Exception {
      // A wrong password yields invalidCredentials, and a user without permission yields
      // noPermission; both make login throw ExecutionException.
      VcServiceImpl wrongPassword = build(loginSpec(_vc, USER, "wrong"));
      assertThrows(ExecutionException.class, wrongPassword::login);
      assertEquals("invalidCredentials", wrongPassword.getConnectionInfo().getErrorCode());

      VcServiceImpl noPermission = build(loginSpec(_vc, "bob@corp.local", "pw-bob"));
      assertThrows(ExecutionException.class, noPermission::login);
      assertEquals("noPermission", noPermission.getConnectionInfo().getErrorCode());
      assertFalse(noPermission.getConnectionInfo().getConnectionState());
   }

   @Test
   void aFailedTokenLoginCanBeTriedAgain() throws Exception {
      LoginSpec spec = loginSpec(_vc, null, null);
      // A token for a user the server does not know yet, so the first login fails.
      spec.tokenProvider = tokenProvider("carol@corp.local", spec.ssoDomain);
      VcServiceImpl service = build(spec);
      assertThrows(ExecutionException.class, service::login);

      // Adding the user on the server lets the same service's second login succeed, so the failed
      // attempt left it able to try again.
      _vc.user("carol@corp.local", "pw-carol");

      assertTrue(service.login().getConnectionState());
      // The option VirtualCenter.InstanceName holds vc-one, the name given when the VC started.
      assertEquals("vc-one", optionManager(service).queryView("VirtualCenter.InstanceName")[0]
            .getValue());
   }

   @Test
   void afterLoginStubsReachTheVc() throws Exception {
      // An endpoint for fetchServiceEndpoints to return.
      _vc.endpoint(vcEndpoint(_vc, "vc-one"));
      VcServiceImpl service = build(loginSpec(_vc, USER, PASSWORD));
      service.login();

      assertEquals("vc-one", optionManager(service).queryView("VirtualCenter.InstanceName")[0]
            .getValue());
      // getServiceName reports the same option value.
      assertEquals("vc-one", service.getServiceName(true));
      assertEquals("consent-given", service.getConsentData());
      assertEquals(_vc.getUrl(), service.fetchServiceEndpoints()[0].getUrl());
   }

   @Test
   void serviceNameFallsBackToTheHostWithoutTheOption() throws Exception {
      try (VcStandIn unnamed = startVc(null)) {
         VcServiceImpl service = build(loginSpec(unnamed, USER, PASSWORD));
         service.login();
         assertEquals("127.0.0.1", service.getServiceName(false));
      }
   }

   @Test
   void notAuthenticatedCallIsRetriedWhenTheCallbackLogsInAgain() throws Exception {
      LoginSpec spec = loginSpec(_vc, null, null);
      // Token login, so the callback can log in again without a password.
      spec.tokenProvider = tokenProvider(USER, spec.ssoDomain);
      AtomicInteger callbacks = new AtomicInteger();
      VcServiceImpl service = VcServiceImpl.newBuilder(spec, SIDECAR_URLS)
            .notAuthenticatedCallback(vc -> {
               callbacks.incrementAndGet();
               try {
                  return vc.login().getConnectionState();
               } catch (Exception e) {
                  throw new VcServiceImpl.NotAuthenticatedCallbackException("No login", e);
               }
            }).build();
      service.login();
      OptionManager optionManager = optionManager(service);

      // Ends the server's sessions, so the next call on the old stub meets NotAuthenticated.
      _vc.endAllSessions();

      // The stub made before the sessions ended still answers, because the call is retried after
      // the callback, which ran exactly once.
      assertEquals("vc-one", optionManager.queryView("VirtualCenter.InstanceName")[0].getValue());
      assertEquals(1, callbacks.get());
   }

   @Test
   void notAuthenticatedCallFailsWithoutACallback() throws Exception {
      VcServiceImpl service = build(loginSpec(_vc, USER, PASSWORD));
      service.login();
      OptionManager optionManager = optionManager(service);

      _vc.endAllSessions();

      // Without a callback, the server's NotAuthenticated fault reaches the caller.
      assertThrows(NotAuthenticated.class, () -> optionManager.queryView("VirtualCenter."));
   }

   @Test
   void logoutEndsTheVcSessionAndRefusesOldStubs() throws Exception {
      VcServiceImpl service = build(loginSpec(_vc, USER, PASSWORD));
      String cookie = service.login().getSessionCookie();
      OptionManager optionManager = optionManager(service);

      // After logout, old stubs and getManagedObject throw NotAuthenticatedError locally.
      service.logout();

      assertThrows(NotAuthenticatedError.class,
            () -> optionManager.queryView("VirtualCenter.InstanceName"));
      assertThrows(NotAuthenticatedError.class,
            () -> service.getManagedObject(service.getServiceInstanceContent().getSetting()));
      // A separate client reusing the old cookie shows that the server ended the session too.
      Client client = new Client(URI.create(_vc.getUrl()), versions.VIM_VERSION_LTS,
            HttpClientConfiguration.Factory.newInstance());
      client.getBinding().setSession(new Session(cookie));
      SessionManager sessionManager = client.createStub(SessionManager.class,
            service.getServiceInstanceContent().getSessionManager(), getClass().getClassLoader());
      assertThrows(NotAuthenticated.class, sessionManager::acquireCloneTicket);
   }

   @Test
   void requestsCarryOpIdsThroughTheRegisteredInterceptorsAndFaultsPassUnchanged()
         throws Exception {
      List<String> recorded = new ArrayList<>();
      // On completion of each call, records the method name, success, the Flex op id and whether
      // an operationID is present.
      InvocationInterceptor recorder = new InvocationInterceptor() {
         @Override
         public void beginInvocation(InvocationContext context) {
         }

         @Override
         public void completeInvocation(InvocationContext context, boolean success) {
            recorded.add(context.getMethod().getMethod().getName() + " " + success + " "
                  + context.getInvocationContextObject(OpIdContextHandler.FLEX_CONTEXT_OP_ID) + " "
                  + (context.getInvocationContextObject("operationID") != null));
         }
      };
      // The second factory has recording turned off, so its supplier must never be called.
      Properties recordingDisabled = new Properties();
      recordingDisabled.setProperty("codecapture.disabled", "true");
      List<InvocationInterceptor> interceptors = List.of(
            new ApiRecordingInterceptorFactoryImpl(() -> recorder,
                  new HostConfigurationService(new Properties())).getVmomiInterceptor(),
            new ApiRecordingInterceptorFactoryImpl(() -> {
               throw new AssertionError("recording is disabled");
            }, new HostConfigurationService(recordingDisabled)).getVmomiInterceptor());
      // The header on the bound request supplies the Flex op id flex-1.
      bindSession();
      ((MockHttpServletRequest) ((ServletRequestAttributes) RequestContextHolder
            .getRequestAttributes()).getRequest()).addHeader(OpIdUtil.OP_ID_HEADER, "flex-1");
      try {
         // A wrong password, so login reaches the server and fails there.
         VcServiceImpl service = VcServiceImpl.newBuilder(loginSpec(_vc, USER, "wrong"), SIDECAR_URLS)
               .vimAggregationInterceptorProvider(
                     new VimAggregationInterceptorProviderImpl(interceptors))
               .build();
         // The fault still reaches the caller as ExecutionException with invalidCredentials, with
         // the interceptors in place.
         assertThrows(ExecutionException.class, service::login);
         assertEquals("invalidCredentials", service.getConnectionInfo().getErrorCode());
      } finally {
         unbindSession();
      }

      // The first recorded call is a successful retrieveContent and the last is a failed login,
      // both with flex-1 and an operationID.
      assertEquals("retrieveContent true flex-1 true", recorded.get(0));
      assertEquals("login false flex-1 true", recorded.get(recorded.size() - 1));
   }
}
