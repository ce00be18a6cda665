package standin;

import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.ImmutableSingleDomainNonRenewingTokenProvider;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.VimSessionHelper;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupFactoryImpl;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * What the tests do in the host's place: start vCenter stand-ins and bind a user's session.
 */
public final class VcTestSupport {

   public static final String USER = "alice@corp.local";
   public static final String PASSWORD = "pw-alice";
   public static final HostSidecarUrlService SIDECAR_URLS = new HostSidecarUrlService();

   private VcTestSupport() {
   }

   /** A started stand-in of version 8.0.2 with the user alice, serving API versions 6.6 and 6.5. */
   public static VcStandIn startVc(String instanceName) throws IOException {
      return new VcStandIn(UUID.randomUUID().toString(), "8.0.2", instanceName)
            .user(USER, PASSWORD).versionIds("6.6", "6.5").start();
   }

   /** Binds a new session, with a new client id, to the thread as a request would. */
   public static MockHttpSession bindSession() {
      MockHttpSession session = new MockHttpSession();
      // A new random client id for each new session, so sessions bound one after another are told
      // apart.
      SessionUtil.setClientId(session, UUID.randomUUID().toString());
      return bindSession(session);
   }

   /** Binds the session to the thread as its user's next request would. */
   public static MockHttpSession bindSession(MockHttpSession session) {
      MockHttpServletRequest request = new MockHttpServletRequest();
      request.setSession(session);
      // This replaces any request already bound to the thread. Call unbindSession when done, or
      // later code on this thread still sees this session.
      RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
      return session;
   }

   public static void unbindSession() {
      RequestContextHolder.resetRequestAttributes();
   }

   public static LoginSpec loginSpec(VcStandIn vc, String userName, String password) {
      LoginSpec spec = new LoginSpec();
      spec.serviceUrl = vc.getUrl();
      spec.userName = userName;
      spec.password = password;
      // Always the local SSO domain, whatever the vCenter.
      spec.ssoDomain = SsoDomainHelper.getLocal();
      return spec;
   }

   /** A token of the sign-in service for the subject, good for an hour. */
   public static SamlTokenEx token(String subject, SsoDomain domain) {
      // No signing key is given, so getPrivateKey on this token is empty. 3600_000 ms is one hour
      // from now.
      return new SamlTokenEx(new HostSamlToken(subject, new Date(System.currentTimeMillis() + 3600_000)),
            domain, null);
   }

   public static ImmutableSingleDomainNonRenewingTokenProvider tokenProvider(String subject,
         SsoDomain domain) {
      return new ImmutableSingleDomainNonRenewingTokenProvider(domain, token(subject, domain));
   }

   /** The vimApi endpoint of the stand-in, as a service directory lists it. */
   public static ServiceDirectory.ServiceEndpoint vcEndpoint(VcStandIn vc, String instanceName) {
      // The key is the instance UUID plus "/VIMAPI", for example "<uuid>/VIMAPI". The
      // vcInstanceId, thumbprint and certificate are left null.
      return new ServiceDirectory.ServiceEndpoint(vc.getInstanceUuid() + "/VIMAPI",
            vc.getInstanceUuid(), instanceName, null, "vimApi", vc.getUrl(), null, null);
   }

   /** A group of the vCenter alone, logged in by alice and registered in the bound session. */
   public static LinkedVcGroup registeredGroup(VcStandIn vc, ExecutorService executor)
         throws Exception {
      // Every group made here shares the one SIDECAR_URLS instance. The configuration service gets
      // empty Properties.
      LinkedVcGroup group = new LinkedVcGroupFactoryImpl(executor, SIDECAR_URLS,
            new HostConfigurationService(new Properties())).create(loginSpec(vc, USER, PASSWORD));
      // Log in before registering. If login throws, nothing is added to the registry.
      group.login();
      VimSessionHelper.getInstance().getLinkedVcGroupRegistry().addLinkedVcGroup(group);
      return group;
   }
}
