/*
 * Gives callers an object through which to reach the static version, service-endpoint, login and
 * ticket helpers of VcServiceUtil. Every method forwards its arguments unchanged and returns that
 * call's result, adding no state or checks of its own. One shared instance comes from getInstance,
 * and the package-private constructor means only code in this package can make another instance or
 * a subclass. Methods declared static here still forward the same way, but they are bound at
 * compile time, so a subclass cannot replace them.
 */
package com.vmware.vise.vim.commons;

import com.vmware.sso.tokenmgmt.SsoDomainHolder;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vise.util.Predicate;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collection;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpSession;

/**
 * Contains helper methods for VC interaction
 */
public class VcServiceHelper {
   /**
    * Created eagerly when the class loads; the class declares no instance fields, so sharing this
    * one object across threads adds no mutable state.
    */
   private static final VcServiceHelper _instance = new VcServiceHelper();

   public static VcServiceHelper getInstance() {
      return _instance;
   }

   /**
    * Package-private, so outside this package getInstance is the only way to obtain an instance.
    */
   VcServiceHelper() {
   }

   public String getServiceUrl(VcService service) {
      return VcServiceUtil.getServiceUrl(service);
   }

   public boolean isCloudVc(final VcService service) {
      return VcServiceUtil.isCloudVc(service);
   }

   /**
    * getServiceEndpoint and fetchServiceEndpoint below take the same argument and return the same
    * type; any difference in how they get the endpoint lives in VcServiceUtil.
    */
   public ServiceDirectory.ServiceEndpoint getServiceEndpoint(String serviceGuid) {
      return VcServiceUtil.getServiceEndpoint(serviceGuid);
   }


   public String getServiceName(String serviceGuid) {
      return VcServiceUtil.getServiceName(serviceGuid);
   }


   /**
    * Takes the whole registry and returns a collection; the overload below instead works on a
    * given collection, returns nothing, takes a timeout with its unit and also declares
    * TimeoutException.
    */
   public Collection<VcService> retrieveServiceNames(@Nonnull LinkedVcGroupRegistry registry)
         throws InterruptedException {
      return VcServiceUtil.retrieveServiceNames(registry);
   }


   public void retrieveServiceNames(@Nonnull Collection<? extends VcService> vcServices, long timeout, @Nullable TimeUnit unit)
         throws InterruptedException, TimeoutException {
      VcServiceUtil.retrieveServiceNames(vcServices, timeout, unit);
   }


   public void prefetchConsentData(@Nonnull LinkedVcGroupRegistry registry) throws InterruptedException {
      VcServiceUtil.prefetchConsentData(registry);
   }


   public ServiceDirectory.ServiceEndpoint fetchServiceEndpoint(String serviceGuid) {
      return VcServiceUtil.fetchServiceEndpoint(serviceGuid);
   }


   public boolean isEsxServer(AboutInfo about) {
      return VcServiceUtil.isEsxServer(about);
   }


   /**
    * Both ticket methods declare a plain Exception, so callers must catch or propagate any checked
    * failure; this one identifies the caller by its HTTP session, the next one by a client ID.
    */
   public SessionManager.GenericServiceTicket acquireGenericServiceTicket(HttpSession session, String remoteURL, String serverUuid) throws Exception {
      return VcServiceUtil.acquireGenericServiceTicket(session, remoteURL, serverUuid);
   }


   public SessionManager.GenericServiceTicket acquireGenericServiceTicketByClientId(String clientId, String remoteURL, String serverUuid) throws Exception {
      return VcServiceUtil.acquireGenericServiceTicketByClientId(clientId, remoteURL, serverUuid);
   }




   @Deprecated
   public boolean isOPVcOrLaterByVersion(String serviceVersion) {
      return VcServiceUtil.isOPVcOrLaterByVersion(serviceVersion);
   }


   @Nullable
   public Class<?> determineVmodlVersionToUse(
         @Nonnull final String serviceUrl,
         @Nonnull  VcServiceUtil.VersionDeterminationContext context,
         @Nonnull final SidecarUrlService sidecarUrlService,
         @Nullable final String stringVersion) {
      return VcServiceUtil.determineVmodlVersionToUse(serviceUrl, context, sidecarUrlService, stringVersion);
   }

   /**
    * Accepts a null VIM version class and may itself return null; the result is passed through
    * from VcServiceUtil unchanged.
    */
   @Nullable
   public Class<?> determineVcintVersionByVimVersion(
         @Nullable Class<?> vimVmodlVersionClass) {
      return VcServiceUtil.determineVcintVersionByVimVersion(vimVmodlVersionClass);
   }


   @Deprecated
   public boolean isOPVcOrLater(Class<?> vmodlVersionClass) {
      return VcServiceUtil.isOPVcOrLater(vmodlVersionClass);
   }


   @Deprecated
   public boolean is60VcOrLater(String serverGuid) {
      return VcServiceUtil.is60VcOrLater(serverGuid);
   }


   @Deprecated
   public boolean is60VcOrLaterByVersion(String serviceVersion) {
      return VcServiceUtil.is60VcOrLaterByVersion(serviceVersion);
   }


   @Deprecated
   public boolean is60VcOrLater(Version serviceVersion) {
      return VcServiceUtil.is60VcOrLater(serviceVersion);
   }


   @Deprecated
   public boolean is60VcOrLater(Class<?> vmodlVersionClass) {
      return VcServiceUtil.is60VcOrLater(vmodlVersionClass);
   }


   @Deprecated
   public boolean is60VcOrLater(VmodlVersion vmodlVersion) {
      return VcServiceUtil.is60VcOrLater(vmodlVersion);
   }


   /**
    * For 6.5 and 6.6 there is a one-argument form next to the two-argument one; it passes no
    * suppressExceptions flag, leaving that handling to the matching one-argument VcServiceUtil
    * method.
    */
   public boolean is65VcOrLaterByServerGuid(String serverGuid) {
      return VcServiceUtil.is65VcOrLaterByServerGuid(serverGuid);
   }


   public boolean is65VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is65VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   public boolean is663VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is663VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   /**
    * Static, unlike most neighbouring checks, so it is called on the class and cannot be replaced
    * by overriding the instance returned from getInstance.
    */
   public static boolean is67VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is67VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   public boolean is671VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is671VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   public boolean is68VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is68VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   public boolean is685VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is685VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   public boolean is693VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is693VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   public boolean is70VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is70VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   public boolean is701VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is701VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   public boolean is701VcOrLater(String serviceVersion) {
      return VcServiceUtil.is701VcOrLater(serviceVersion);
   }


   /**
    * Also static; it checks a version string, while is65VcOrLater below takes a parsed Version
    * object.
    */
   public static boolean is65VcOrLaterByVersion(String serviceVersion) {
      return VcServiceUtil.is65VcOrLaterByVersion(serviceVersion);
   }


   public boolean is65VcOrLater(Version serviceVersion) {
      return VcServiceUtil.is65VcOrLater(serviceVersion);
   }


   public boolean is66VcOrLaterByServerGuid(String serverGuid) {
      return VcServiceUtil.is66VcOrLaterByServerGuid(serverGuid);
   }


   public boolean is66VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is66VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   public boolean is66VcOrLater(Version serviceVersion) {
      return VcServiceUtil.is66VcOrLater(serviceVersion);
   }


   public boolean is80VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {
      return VcServiceUtil.is80VcOrLaterByServerGuid(serverGuid, suppressExceptions);
   }


   /**
    * Both classes must be non-null; the comparison itself happens in VcServiceUtil.
    */
   public boolean areVersionsInSameRelease(
         @Nonnull Class<?> vmodlVersionClass1, @Nonnull Class<?> vmodlVersionClass2) {
      return VcServiceUtil.areVersionsInSameRelease(vmodlVersionClass1, vmodlVersionClass2);
   }


   public String getWsdlNamespaceOfVmodlVersion(Class<?> vmodlVersion) {
      return VcServiceUtil.getWsdlNamespaceOfVmodlVersion(vmodlVersion);
   }


   /**
    * serverInfo and sidecarUrlService are required and sslConfigProvider may be null; the spec is
    * built entirely by VcServiceUtil.
    */
   public LoginSpec createVcLoginSpec(
         @Nonnull ServerInfoEx serverInfo,
         @Nonnull final SidecarUrlService sidecarUrlService,
         @Nullable SSLConfigurationProvider sslConfigProvider) {
      return VcServiceUtil.createVcLoginSpec(serverInfo, sidecarUrlService, sslConfigProvider);
   }


   @Deprecated
   public boolean isVc61OrLater(String serverGuid) {
      return VcServiceUtil.isVc61OrLater(serverGuid);
   }


   /**
    * Declares Exception, whereas the two-argument overload below declares none and accepts a null
    * endpoint.
    */
   public ServerInfoEx toServerInfoEx(VcService service) throws Exception {
      return VcServiceUtil.toServerInfoEx(service);
   }


   public ServerInfoEx toServerInfoEx(@Nonnull VcService vcService, @Nullable ServiceDirectory.ServiceEndpoint serviceEndpoint) {
      return VcServiceUtil.toServerInfoEx(vcService, serviceEndpoint);
   }


   /**
    * This array overload is an instance method, while the Collection overload below is static;
    * each forwards to the matching VcServiceUtil overload.
    */
   public String getInfoAboutEndpoints(ServiceEndpointEx[] endpoints) {
      return VcServiceUtil.getInfoAboutEndpoints(endpoints);
   }


   public static String getInfoAboutEndpoints(Collection<? extends ServiceEndpointEx> endpoints) {
      return VcServiceUtil.getInfoAboutEndpoints(endpoints);
   }


   @CheckForNull
   public static <T extends SsoDomainHolder&NodeIdHolder> T findMostSuitableInstance(@Nullable Collection<T> instances,
         @Nullable String preferredNodeId,
         @Nullable SsoDomain preferredSsoDomain,
         @Nullable Predicate<T> suitabilityChecker) {
      return VcServiceUtil.findMostSuitableInstance(instances,
            preferredNodeId, preferredSsoDomain, suitabilityChecker);
   }


   /**
    * Forwards the given URL string unchanged to VcServiceUtil and returns its result.
    */
   public String constructServiceUrl(String serviceUrl) {
      return VcServiceUtil.constructServiceUrl(serviceUrl);
   }
}
