// The start of the library, doing the host's part only: the web client's server (a Spring
// container, not rebuilt) creates the library's services, and each user request runs with the
// user's HTTP session bound to its thread. Run it as the README says.
package standin;

import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.vim.commons.AlienVcDescriptor;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.security.AuthData;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.VcListService;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.impl.LinkedVcGroupFactoryImpl;
import com.vmware.vise.vim.commons.vcservice.impl.VcListServiceImpl;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;

import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

public final class Example {

   private static final String USER = "administrator@example.local";
   private static final String PASSWORD = "Secret-1";

   public static void main(String[] args) throws Exception {
      // The library logs to SLF4J; the host's logging setup keeps this run to the printed lines.
      ((ch.qos.logback.classic.Logger) org.slf4j.LoggerFactory.getLogger(
            org.slf4j.Logger.ROOT_LOGGER_NAME)).setLevel(ch.qos.logback.classic.Level.OFF);

      ExecutorService executor = Executors.newCachedThreadPool();
      HostSidecarUrlService sidecarUrlService = new HostSidecarUrlService();
      try (VcStandIn vc = new VcStandIn(UUID.randomUUID().toString(), "8.0.2", "vc-standin-01")
            .user(USER, PASSWORD).versionIds("6.6", "6.5", "6.0").start()) {

         // What the container does: create the services.
         VcListService vcListService = new VcListServiceImpl(new LinkedVcGroupFactoryImpl(
               executor, sidecarUrlService, new HostConfigurationService(new Properties())));

         // What each request does: bind the user's session, with its client id, to the thread.
         MockHttpSession session = new MockHttpSession();
         MockHttpServletRequest request = new MockHttpServletRequest();
         request.setSession(session);
         SessionUtil.setClientId(session, "client-1");
         // This binds the attributes once for the whole run and resets them only at the end.
         // Spring's request handling binds and resets them around each request.
         RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));

         AlienVcDescriptor descriptor = AlienVcDescriptor.newBuilder(vc.getUrl(),
               new AuthData(null, null, USER, PASSWORD)).build();
         VcService added = vcListService.addAlienVc(descriptor);
         System.out.println("Added vCenter: " + added.getServiceUrl() + ", GUID "
               + added.getServiceGuid());
         System.out.println("The user's vCenters: " + vcListService.currentUserVcsList());
         System.out.println("Instance name: " + added.getServiceName(true));

         ServiceInstance serviceInstance = ManagedObjectUtil.getManagedObject(
               new ManagedObjectReference("ServiceInstance", "ServiceInstance",
                     added.getServiceGuid()));
         System.out.println("Version read through getManagedObject: "
               + serviceInstance.retrieveContent().getAbout().getVersion());

         LoginSpec wrongPassword = new LoginSpec();
         wrongPassword.serviceUrl = vc.getUrl();
         wrongPassword.userName = USER;
         wrongPassword.password = "wrong";
         VcServiceImpl refused = VcServiceImpl.newBuilder(wrongPassword, sidecarUrlService).build();
         try {
            refused.login();
         } catch (Exception e) {
            System.out.println("Login with a wrong password: "
                  + refused.getConnectionInfo().getErrorCode());
         } finally {
            refused.logout();
         }

         vcListService.removeAlienVc(descriptor);
         System.out.println("The user's vCenters after the removal: "
               + vcListService.currentUserVcsList());
      } finally {
         RequestContextHolder.resetRequestAttributes();
         executor.shutdown();
      }
   }

   private Example() {
   }
}
