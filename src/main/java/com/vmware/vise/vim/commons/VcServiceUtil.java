package com.vmware.vise.vim.commons;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.sso.tokenmgmt.SsoDomainHolder;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vim.binding.vim.AboutInfo;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceProtocol;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.version.internal.version7;
import com.vmware.vim.binding.vim.version.internal.version8;
import com.vmware.vim.binding.vim.version.version10;
import com.vmware.vim.binding.vim.version.version11;
import com.vmware.vim.binding.vim.version.version12;
import com.vmware.vim.binding.vim.version.version9;
import com.vmware.vim.binding.vim.version.versions;
import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vise.util.Predicate;
import com.vmware.vise.util.Version;
import com.vmware.vise.util.XMLUtil;
import com.vmware.vise.util.concurrent.DiagnosticThreadPoolExecutor;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.concurrent.ThreadPoolManager;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.net.ssl.SSLConfigurationProviderBuilder;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.ssl.SSLBuilder;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServerInfoEx;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vise.vim.commons.vsphere.internal.Config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodHandles;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.servlet.http.HttpSession;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.Validate;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Utilities for working with the VC services known to the {@link VimSessionHelper}.
 *
 * <pre>
 * ---------------------<b>WARNING</b>----------------------
 * Several of these methods execute calls on the VCs of the user and
 * may therefore take a long time.
 * -----------------------------------------------------------
 * </pre>
 *
 * @deprecated
 */
@Deprecated
public class VcServiceUtil {

   private static final Log _logger = LogFactory.getLog(MethodHandles.lookup().lookupClass());

   private static final String PRODUCT_ID_EMBEDDED_ESX = "embeddedEsx";
   private static final String PRODUCT_ID_CLASSIC_ESX = "esx";

   /*
    * Regex to check whether the serviceUrl has scheme.
    * https://tools.ietf.org/html/rfc2396#section-3.1
    * scheme = alpha *(alpha | digit | "+" | "-" | ".")
    * Note: a digit is accepted as the first character as well.
    */
   private static final Pattern URI_SCHEME_PATTERN =
      Pattern.compile("^[a-zA-Z0-9\\+\\.\\-]+://");

   /**
    * This initializer runs before the static block that registers the versions, relying on the
    * annotation lookup not needing that registration.
    */
   public static final String DEFAULT_WSDL_NAMESPACE_OF_VC_VERSIONS =
      getWsdlNamespaceOfVmodlVersion(version10.class);

   /**
    * <pre>
    * Hashes of logged error messages (message + stack trace) mapped to the time at which they
    * were last logged with a stack trace.
    *
    * If the same message and stack trace occur again within CACHED_EXCEPTIONS_TIME_LIMIT,
    * the stack trace is not logged again.
    * </pre>
    */
   private static final Map<Integer, Long> _exceptionCache = new HashMap<>();
   private static final Object _exceptionCacheLock = new Object();
   private static final Integer CACHED_EXCEPTIONS_TIME_LIMIT = 4 * 60 * 60 * 1000; // 4 hour

   public static final String VIM_NAMESPACE = "urn:vim25";
   public static final VmodlVersion VC_VERSION_5_5_PUBLIC;
   public static final VmodlVersion VC_VERSION_6_0_PUBLIC;
   public static final VmodlVersion VC_VERSION_6_5_PUBLIC;
   public static final VmodlVersion VC_VERSION_6_6_PUBLIC;

   public static final VmodlVersion VC_VERSION_5_0_INTERNAL;
   public static final VmodlVersion VC_VERSION_5_1_INTERNAL;
   public static final VmodlVersion VC_VERSION_5_5_INTERNAL;
   public static final VmodlVersion VC_VERSION_6_0_INTERNAL;
   public static final VmodlVersion VC_VERSION_6_5_INTERNAL;
   public static final VmodlVersion VC_VERSION_6_6_INTERNAL;
   public static final VmodlVersion VC_VERSION_LTS_INTERNAL;
   public static final VmodlVersion VC_VERSION_NEWEST_INTERNAL;
   public static final String VC_VERSION_NEWEST_ID_INTERNAL;

   /*
    * List of the stable VC versions that the vSphere Client knows.
    */
   private static final List<VmodlVersion> KNOWN_INTERNAL_LTS_VC_VMODL_VERSIONS;

   /*
    * List of the stable + development VC versions that the vSphere Client knows.
    */
   private static final List<VmodlVersion> KNOWN_INTERNAL_VC_VMODL_VERSIONS;

   /*
    * Development VC versions that the vSphere Client knows.
    */
   private static final List<VmodlVersion> KNOWN_INTERNAL_DEV_VC_VMODL_VERSIONS;

   private static final Version VERSION_5_5 = new Version("5.5.0");
   private static final Version VERSION_6_0 = new Version("6.0.0");

   private static final Version VERSION_6_1 = new Version("6.1.0");
   private static final Version VERSION_6_6 = new Version("6.6.0");
   private static final Version VERSION_6_6_3 = new Version("6.6.3");
   private static final Version VERSION_6_7 = new Version("6.7.0");
   private static final Version VERSION_6_7_1 = new Version("6.7.1");
   private static final Version VERSION_6_8 = new Version("6.8.0");
   private static final Version VERSION_6_8_5 = new Version("6.8.5");
   private static final Version VERSION_6_9_3 = new Version("6.9.3");
   private static final Version VERSION_7_0 = new Version("7.0");
   private static final Version VERSION_7_0_1 = new Version("7.0.1");
   private static final Version VERSION_8_0 = new Version("8.0.0");

   /**
    * When false, the GREATEST_COMMON_LTS_VERSION strategy is always used for determining the
    * VMODL version; tests may override it.
    */
   @VisibleForTesting
   static boolean IS_BUILT_ON_MAIN = false;

   static {
      VmodlVersionMap versionMap =
         VmodlVersionMap.Factory.getVmodlVersionMap();

      // make sure all public versions are known to the VMODL version map
      for (Class<?> publicVersion : versions.VIM_VERSIONS_LIST) {
         if (versionMap.getVersion(publicVersion) == null) {
            versionMap.addVersion(publicVersion);
         }
      }
      // make sure all internal versions are known to the VMODL version map
      for (Class<?> internalVersion : com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSIONS_LIST) {
         if (versionMap.getVersion(internalVersion) == null) {
            versionMap.addVersion(internalVersion);
         }
      }


      VC_VERSION_5_5_PUBLIC = VmomiClientHelper.getVmodlVersion(version9.class);
      VC_VERSION_6_0_PUBLIC = VmomiClientHelper.getVmodlVersion(version10.class);
      VC_VERSION_6_5_PUBLIC = VmomiClientHelper.getVmodlVersion(version11.class);
      VC_VERSION_6_6_PUBLIC = VmomiClientHelper.getVmodlVersion(version12.class);

      VC_VERSION_5_0_INTERNAL = VmomiClientHelper.getVmodlVersion(version7.class);
      VC_VERSION_5_1_INTERNAL = VmomiClientHelper.getVmodlVersion(version8.class);
      VC_VERSION_5_5_INTERNAL =
         VmomiClientHelper.getVmodlVersion(com.vmware.vim.binding.vim.version.internal.version9.class);
      VC_VERSION_6_0_INTERNAL =
         VmomiClientHelper.getVmodlVersion(com.vmware.vim.binding.vim.version.internal.version10.class);
      VC_VERSION_6_5_INTERNAL =
         VmomiClientHelper.getVmodlVersion(com.vmware.vim.binding.vim.version.internal.version11.class);
      VC_VERSION_6_6_INTERNAL =
         VmomiClientHelper.getVmodlVersion(com.vmware.vim.binding.vim.version.internal.version12.class);

      VC_VERSION_LTS_INTERNAL =
         VmomiClientHelper.getVmodlVersion(com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSION_LTS);
      VC_VERSION_NEWEST_INTERNAL =
         VmomiClientHelper.getVmodlVersion(com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSION_NEWEST);
      // VC_VERSION_NEWEST_ID_INTERNAL is kept as a string so that version strings can be matched
      // against it without parsing.
      VC_VERSION_NEWEST_ID_INTERNAL = VC_VERSION_NEWEST_INTERNAL.getVersionId();

      // When the newest and LTS versions are the same, no development version exists and the LTS
      // list equals the full list.
      KNOWN_INTERNAL_DEV_VC_VMODL_VERSIONS =
            VC_VERSION_NEWEST_INTERNAL.equals(VC_VERSION_LTS_INTERNAL) ?
                  Collections.<VmodlVersion> emptyList() :
                  Collections.<VmodlVersion> singletonList(VC_VERSION_NEWEST_INTERNAL);

      KNOWN_INTERNAL_LTS_VC_VMODL_VERSIONS =
            new ArrayList<>(com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSIONS_LIST
                  .size() - 1);

      KNOWN_INTERNAL_VC_VMODL_VERSIONS =
            new ArrayList<>(com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSIONS_LIST
                  .size());
      // If any internal version class isn't known to the version map, class initialization fails.
      // The loops above register every version first to prevent that.
      for (Class<?> internalVersion : com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSIONS_LIST) {

         try {
            VmodlVersion vmodlVersion = VmomiClientHelper.getVmodlVersion(internalVersion);
            KNOWN_INTERNAL_VC_VMODL_VERSIONS.add(vmodlVersion);

            if (findVmodlVersionByVersionClass(KNOWN_INTERNAL_DEV_VC_VMODL_VERSIONS,
                  internalVersion) == null) {
               /**
                * Is LTS version then
                */
               KNOWN_INTERNAL_LTS_VC_VMODL_VERSIONS.add(vmodlVersion);
            }

         } catch (IllegalArgumentException e) {
            throw new ExceptionInInitializerError("Problem while building the list of "
                  + "KNOWN_INTERNAL_VC_VMODL_VERSIONS: unrecognized version: "
                  + internalVersion.getCanonicalName());
         }
      }
   }

   @Deprecated
   @VisibleForTesting
   static void setDefaultSslConfigProvider(
         @Nullable SSLConfigurationProvider sslConfigProvider) {
      // A null value is allowed and makes getDefaultSslConfigProvider fall back to the legacy
      // provider again.
      _sslConfigProviderRef.set(sslConfigProvider);
   }

   @Deprecated
   @Nonnull
   @VisibleForTesting
   static SSLConfigurationProvider getDefaultSslConfigProvider() {
      SSLConfigurationProvider sslConfigProvider = _sslConfigProviderRef.get();
      if (sslConfigProvider == null) {
         sslConfigProvider = SSLConfigurationProviderBuilder.LEGACY_SSL_CONFIGURATION_PROVIDER;
      }
      return sslConfigProvider;
   }

   /**
    * Get VC's url. Removes the last "/sdk" portion and everything after it from the url.
    */
   public static String getServiceUrl(VcService service) {
      String url = service.getServiceUrl();
      int index = url.lastIndexOf("/sdk"); //$NON-NLS-1$
      return (index == -1) ? url : url.substring(0, index);
   }

   /**
    * Determine whether the specified service is a Cloud VC
    *
    * This check is based on the ssoDomain (which is provided as part of the Lookup Service
    * connection info).
    *
    * @param vcService must not be null and must have a non-null SSO domain
    * @return true if it is determined by {@link SsoDomainHelper} that the SSO domain is of a
    *    Cloud VC; otherwise false
    */
   public static boolean isCloudVc(@Nonnull final VcService vcService) {
      Validate.notNull(vcService);
      // Validate throws IllegalArgumentException when the service or its SSO domain is null.
      // toServerInfoEx calls this, so it fails the same way for a service without an SSO domain.
      Validate.notNull(vcService.getSsoDomain());
      return SsoDomainHelper.isCloud(vcService.getSsoDomain());
   }

   // WARNING: May take a long time
   public static ServiceEndpoint getServiceEndpoint(String serviceGuid) {
      // A null session argument is passed on to the helper, which picks the registry. A null
      // registry or group yields null rather than an exception.
      LinkedVcGroupRegistry registry =
            vimSessionHelper.getLinkedVcGroupRegistry(null);

      if (registry == null) {
         return null;
      }

      LinkedVcGroup group = registry.getLinkedGroupByServiceUuid(serviceGuid);

      if (group == null) {
         return null;
      }

      return group.getServiceEndpoint(serviceGuid, ServiceProtocol.vimApi);
   }

   private static ServiceEndpoint getServiceEndpoint(String serviceGuid,
                                                     ServiceEndpoint[] serviceEndPoints) {
      // This throws a localized runtime fault rather than returning null when no endpoint has the
      // GUID. The comparison calls equals on each endpoint's instanceUuid, so an endpoint without
      // one fails.
      for (ServiceEndpoint se : serviceEndPoints) {
         if (se.instanceUuid.equals(serviceGuid)) {
            return se;
         }
      }

      throw MixedUtil.getRuntimeFault(I18nUtil.getLocalizedString("error.serverNotFound", //$NON-NLS-1$
            serviceGuid));
   }

   // WARNING: May take a long time
   public static String getServiceName(String serviceGuid) {
      ServiceEndpoint endpoint = getServiceEndpoint(serviceGuid);
      if (endpoint != null) {
         return endpoint.instanceName;
      } else {
         return null;
      }
   }

   /**
    * This method will attempt to retrieve and cache the VC instance names for the <i>authenticated</i> VcServices
    * of the startup {@link LinkedVcGroup}s of the {@link LinkedVcGroupRegistry} passed-in.
    * The prefetched data is stored in the memory of the application (namely cached within the <i>internal</i>
    * {@link VcService} instances under {@link LinkedVcGroup}s within the {@link LinkedVcGroupRegistry}).
    * @param registry contains all {@link LinkedVcGroup}s, each of which have at least one {@link VcService}
    * @return the {@link VcService}s of the startup groups; an empty collection on timeout
    * @throws InterruptedException in case the work is interrupted with {@link Thread#interrupt()}
    */
   public static Collection<VcService> retrieveServiceNames(
         @Nonnull LinkedVcGroupRegistry registry) throws InterruptedException {
      try {
         Validate.notNull(registry);
         List<VcService> vcServices = getVcServices(registry);
         // -1 means wait without a time limit, so the TimeoutException catch below is expected to
         // be reached only if the executor utility reports one anyway.
         retrieveServiceNames(vcServices, -1, null);
         return vcServices;
      } catch (TimeoutException ex) {
         _logger.error("Timeout while retrieving VC names", ex);
         return Collections.emptyList();
      }
   }

   /**
    * This method will attempt to retrieve and cache the VC instance name for each of the <i>authenticated</i> VcServices
    * passed in. The prefetched data is stored in the memory of the application
    * (namely cached within the <i>internal</i> {@link VcServiceImpl} which is used internally in
    * {@link LinkedVcGroupRegistry}).
    *
    * @param vcServices an {@link LinkedVcGroup} can have multiple {@link VcService} instances;
    *                   name is needed of the ones passed in
    * @param timeout    the maximum time to wait; a non-positive value (e.g. -1) can be used to wait indefinitely
    * @param unit       the time unit of the timeout argument; ignored if timeout is non-positive
    * @throws InterruptedException in case the work is interrupted with {@link Thread#interrupt()}
    * @throws TimeoutException     when {@code timeout} expires
    */
   public static void retrieveServiceNames(@Nonnull Collection<? extends VcService> vcServices,
                                           long timeout, @Nullable TimeUnit unit)
         throws InterruptedException, TimeoutException {

      Validate.notNull(vcServices);

      /* In case there is cached VC Names don't run them in the thread pool */
      final List<VcService> vcServicesWithoutRetrievedNames = new ArrayList<>();
      // Only VcServiceImpl instances can report a cached name; any other VcService is always
      // fetched again.
      for (VcService vcService : vcServices) {
         if (vcService instanceof VcServiceImpl &&
               ((VcServiceImpl) vcService).isThereCachedServiceName()) {
            continue;
         }
         vcServicesWithoutRetrievedNames.add(vcService);
      }

      if (vcServicesWithoutRetrievedNames.isEmpty()) {
         return;
      }

      final boolean timeoutIsSpecified = (timeout > 0) && (unit != null);

      // A single service without a timeout is resolved on the calling thread, skipping the pool.
      // It is also resolved whether or not it is authenticated, unlike the pooled path.
      if (!timeoutIsSpecified && vcServicesWithoutRetrievedNames.size() == 1) {
         vcServicesWithoutRetrievedNames.get(0).getServiceName(false);
         return;
      }

      // Services that are not authenticated get no task, so their names stay unfetched.
      List<Runnable> tasks = new ArrayList<>(vcServices.size());
      for (final VcService vcService : vcServicesWithoutRetrievedNames) {
         if (isAuthenticated(vcService)) {
            final VcService vc = vcService;
            Runnable runnable = new Runnable() {
               @Override
               public void run() {
                  vc.getServiceName(false);
               }
            };
            tasks.add(runnable);
         }
      }

      // Throws TimeoutException when the timeout expires
      if ((timeout > 0) && (unit != null)) {
         // This check repeats timeoutIsSpecified: a timeout is used only when it is positive and a
         // unit is given.
         ExecutorUtil.executeTasks(tasks, EXECUTOR, timeout, unit);
      } else {
         ExecutorUtil.executeTasks(tasks, EXECUTOR);
      }
   }

   /**
    * Pre-fetch the consent data (SSO + LS) for the <i>STARTUP</i> VcServices
    *
    * @param registry contains all {@link LinkedVcGroup}s, each of which have at least one
    *                 {@link VcService}; some of the {@link LinkedVcGroup}s may be startup, and some may be legacy
    * @throws InterruptedException in case the work is interrupted with {@link Thread#interrupt()}
    */
   public static void prefetchConsentData(@Nonnull LinkedVcGroupRegistry registry)
         throws InterruptedException {

      Validate.notNull(registry);

      List<VcService> startupVcServices = getStartupVcServices(registry);
      List<VcService> vcServicesWithoutPrefetchedConsentData = new ArrayList<>();
      for (VcService vcService : startupVcServices) {
         if (vcService instanceof VcServiceImpl &&
               ((VcServiceImpl) vcService).isThereCachedConsentData()) {
            continue;
         }
         vcServicesWithoutPrefetchedConsentData.add(vcService);
      }

      if (vcServicesWithoutPrefetchedConsentData.isEmpty()) {
         return;
      }

      // As with names, only authenticated services get a consent-data task.
      List<Runnable> tasks = new ArrayList<>(startupVcServices.size());
      for (final VcService vcService : vcServicesWithoutPrefetchedConsentData) {
         if (isAuthenticated(vcService)) {
            final VcService vc = vcService;
            Runnable runnable = new Runnable() {
               @Override
               public void run() {
                  vc.getConsentData();
               }
            };
            tasks.add(runnable);
         }
      }

      ExecutorUtil.executeTasks(tasks, EXECUTOR);
   }

   private static List<VcService> getVcServices(@Nonnull LinkedVcGroupRegistry registry) {

      Validate.notNull(registry);

      List<VcService> vcServices = new ArrayList<>();
      for (LinkedVcGroup vcGroup : registry.getUtils().getStartupLinkedVcGroups()) {
         if (vcGroup == null) {
            continue;
         }

         for (VcService vc : vcGroup.getVcServices()) {
            if (vc == null) {
               continue;
            }
            vcServices.add(vc);
         }
      }

      return vcServices;
   }

   private static List<VcService> getStartupVcServices(@Nonnull LinkedVcGroupRegistry registry) {

      Validate.notNull(registry);

      List<VcService> startupVcServices = new ArrayList<>();
      for (LinkedVcGroup vcGroup : registry.getUtils().getStartupLinkedVcGroups()) {
         if (vcGroup == null) {
            continue;
         }

         VcService startupVcService = vcGroup.getStartUpVcService();
         if (startupVcService != null) {
            startupVcServices.add(startupVcService);
         }
      }

      return startupVcServices;
   }

   private static boolean isAuthenticated(@Nonnull VcService vcService) {
      try {
         VcServiceConnectionInfo connectionInfo = vcService.getConnectionInfo();
         // Any exception while reading the connection state counts as not authenticated.
         return connectionInfo.getConnectionState();
      } catch (Exception ex) {
         return false;
      }
   }

   public static ServiceEndpoint fetchServiceEndpoint(String serviceGuid) {

      VcService service = vimSessionHelper.getService(serviceGuid, (HttpSession) null);

      ServiceEndpoint[] serviceEndPoints = service.fetchServiceEndpoints();
      return getServiceEndpoint(serviceGuid, serviceEndPoints);
   }

   /**
    * Convenience method: check for esx host and esx based appliance
    */
   public static boolean isEsxServer(AboutInfo about) {
      if (about == null) {
         return false;
      }
      // This throws NullPointerException if productLineId is null.
      return about.productLineId.equals(PRODUCT_ID_CLASSIC_ESX) ||
             about.productLineId.equals(PRODUCT_ID_EMBEDDED_ESX);
   }

   /**
    * Aquires generic service ticket on the target vc. Remote url should be calculated
    * from the vc to which the request is sent. For example if a request is sent to vc1,
    * and that request has the remote url of vc2, then the request will do a
    * generic service ticket acquisition on vc1 for vc2.
    *
    * @param session The session that is mapped to a VC server which handles the request;
    *    if null, the current session is used
    * @param remoteURL The URL for which the client requested the ticket
    * @param serverUuid The uuid of the VC server on which the ticket is acquired
    *
    * @throws NotAuthenticatedError if there is no session or no client id. Could be that the
    *    user has logged out or is no longer in an authenticated state
    *
    * @return A ticket that is time limited and can be immediately used by the partner solution
    * to authenticate
    */
   public static SessionManager.GenericServiceTicket
         acquireGenericServiceTicket(HttpSession session,
                                     String remoteURL,
                                     String serverUuid) throws Exception {
      if (session == null) {
         session = SessionUtil.getHttpSession(false);
         if (session == null) {
            _logger.error("Session is null");
            throw new NotAuthenticatedError();
         }
      }

      String clientId = SessionUtil.getClientId(session);

      if (clientId == null) {
         _logger.error("cliendId is null");
         throw new NotAuthenticatedError();
      }

      return acquireGenericServiceTicketByClientId(clientId,
                                                   remoteURL,
                                                   serverUuid);
   }

   /**
    * See {@link VcServiceUtil#acquireGenericServiceTicket}
    *
    * @param clientId The client id of the session which handles the request
    * @param remoteURL The remote URL for which we want to obtain the ticket
    * @param serverUuid The uuid of the VC server on which the ticket is acquired
    *
    * @return obtained service ticket
    * @throws Exception
    */
   public static SessionManager.GenericServiceTicket acquireGenericServiceTicketByClientId(
         String clientId, String remoteURL, String serverUuid) throws Exception {
      SessionManager.HttpServiceRequestSpec requestSpec =
              new SessionManager.HttpServiceRequestSpec();
      // Only "%20" is decoded, to a space; other percent escapes stay as they are.
      requestSpec.url = remoteURL.replace("%20", " ");

      // A missing registry, group or service shows up here as a NullPointerException, since none
      // of these lookups is checked.
      LinkedVcGroupRegistry registry = vimSessionHelper.getLinkedVcGroupRegistryByClientId(clientId);
      LinkedVcGroup group = registry.getLinkedGroupByServiceUuid(serverUuid);
      VcService service = group.getVcService(serverUuid);

      ServiceInstanceContent sic = service.getServiceInstanceContent();

      SessionManager sessionManager = ManagedObjectUtil.getManagedObjectByClientId(
            sic.getSessionManager(), clientId);

      SessionManager.GenericServiceTicket ticket =  sessionManager.acquireGenericServiceTicket(requestSpec);
      return ticket;
   }

   private static boolean isMNNextVcOrLater(Version serviceVersion) {
      if (serviceVersion == null) {
         throw new IllegalArgumentException("Invalid vc service version.");
      }

      return serviceVersion.compareTo(new Version("5.1.0")) >= 0;
   }

   /**
    * @deprecated Use {@link #isOPVcOrLater(Class)}
    */
   @Deprecated
   public static boolean isOPVcOrLaterByVersion(String serviceVersion) {
      Version version = new Version(serviceVersion);
      return isOPVcOrLater(version);
   }

   /**
    * For internal use only.
    * Determines the appropriate stable VC internal vmomi version by the string version.
    *
    * @param serviceVersion the string representation of the version as reported by VC
    * @return the appropriate internal VIM VMODL version class; or <code>null</code> if a version
    *         older than 5.0.0 was specified.
    */
   @CheckForNull
   @VisibleForTesting
   static Class<?> determineInternalStableVmodlVersionByStringVersion(
      @Nonnull String serviceVersion) {
      // Validate.notNull throws IllegalArgumentException on null.
      Validate.notNull(serviceVersion, "serviceVersion shouldn't be null");

      // Handle the special VMODL version IDs or process further
      if (serviceVersion.equals(VC_VERSION_6_6_INTERNAL.getVersionId()) ||
          serviceVersion.equals(VC_VERSION_LTS_INTERNAL.getVersionId()) ||
          serviceVersion.equals(VC_VERSION_NEWEST_ID_INTERNAL)) {
         // Most probable quick case
         return com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSION_LTS;
      }

      Version version = new Version(serviceVersion);

      // take advantage of the fact that the binding use the same numbering as the releases
      if (is66VcOrLater(version)) {
         return com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSION_LTS;
      }

      if (is65VcOrLater(version)) {
         return com.vmware.vim.binding.vim.version.internal.version11.class;
      }

      if (is60VcOrLater(version)) {
         return com.vmware.vim.binding.vim.version.internal.version10.class;
      }

      if (isOPVcOrLater(version)) {
          return com.vmware.vim.binding.vim.version.internal.version9.class;
      }

      if (isMNNextVcOrLater(version)) {
          return version8.class;
      }

      // Versions below 5.0.0 fall through to null, and so does any string Version accepts but that
      // compares below all thresholds.
      if (version.compareTo(new Version("5.0.0")) >= 0) {
          return version7.class;
      }

      // please note that at this point it is unknown whether an appropriate VMODL version may be
      // determined for this version of VC
      return null;
   }

   /**
    * Determines the appropriate stable VC internal vmomi version of VC at the specified
    * <code>serviceUrl</code>, by parsing the <code>vimServiceVersions.xml</code> file that the
    * VC serves. The result is cached per service URL.
    *
    * If that fails and a string VC version is provided, the version is determined from the
    * string version instead.
    *
    * Should a VMODL version be determined from the string version but be too old for the client
    * binding then <code>null</code> will be returned.
    *
    * If for whatever reason the VC version couldn't be determined, then <code>null</code> is
    * returned.
    *
    * @param serviceUrl the base service URL
    * @param stringVersion the string version as reported by VC; may be <code>null</code>
    * @return the appropriate VMODL version class; or <code>null</code> if one couldn't be
    *         determined
    */
   @Nullable
   public static Class<?> determineVmodlVersionToUse(@Nonnull final String serviceUrl,
                                                @Nonnull final VersionDeterminationContext context,
                                                @Nonnull final SidecarUrlService sidecarUrlService,
                                                @Nullable final String stringVersion) {
      return determineVmodlVersionToUse(serviceUrl, context, sidecarUrlService, stringVersion,
                                        Config.VC_VERSION_DETERMINATION_STRATEGY,
                                        null);
   }

   /**
    * @param vimVmodlVersionClass
    * @return
    *    The VCINT VMODL version that corresponds to a given VIM VMODL version; or
    *    <code>null</code> no corresponding version may be found.
    */
   @Nullable
   public static Class<?> determineVcintVersionByVimVersion(@Nullable Class<?> vimVmodlVersionClass) {
      Class<?> vcintVersion = null;
      boolean isPublic = false;

      if (vimVmodlVersionClass != null) {
         // The index found in the public or internal VIM list is reused for the matching VCINT
         // list, which assumes both lists are ordered by the same releases. Example: index 3 in
         // the public VIM list gives element 3 of the public VCINT list.
         int versionIndex = versions.VIM_VERSIONS_LIST.indexOf(vimVmodlVersionClass);

         if (versionIndex != -1) {
            isPublic = true;
         } else {
            versionIndex = com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSIONS_LIST
                  .indexOf(vimVmodlVersionClass);
         }

         // A public index beyond the public VCINT list falls into the else branch and is then
         // looked up in the internal VCINT list with the same index.
         if (isPublic
                  && com.vmware.vim.binding.vcint.version.versions.VCINT_VERSIONS_LIST.size() > versionIndex) {
            vcintVersion = com.vmware.vim.binding.vcint.version.versions.VCINT_VERSIONS_LIST
                  .get(versionIndex);
         } else {
            if (versionIndex != -1
                     && com.vmware.vim.binding.vcint.version.internal.versions.VCINT_VERSIONS_LIST
                           .size() > versionIndex) {
               vcintVersion = com.vmware.vim.binding.vcint.version.internal.versions.VCINT_VERSIONS_LIST
                        .get(versionIndex);
            }
         }
      }

      return vcintVersion;
   }

   /**
    * Variant with an explicit version strategy and an optional callback that may provide the
    * VMODL version; package-private for tests.
    */
   @VisibleForTesting
   static @Nullable Class<?> determineVmodlVersionToUse(@Nonnull final String serviceUrl,
                                                        @Nonnull final VersionDeterminationContext context,
                                                        @Nonnull final SidecarUrlService sidecarUrlService,
                                                        @Nullable final String stringVersion,
                                                        @Nullable final VcVersionDeterminationStrategy versionStrategy,
                                                        @Nullable final VersionDeterminationCallback callback) {

      Validate.notEmpty(serviceUrl, "serviceUrl is empty");

      // Unless IS_BUILT_ON_MAIN is set, the passed strategy is ignored and
      // GREATEST_COMMON_LTS_VERSION is used. A null versionStrategy can therefore only reach
      // doDetermineVmodlVersionToUse when IS_BUILT_ON_MAIN is true, and there it throws.
      final VcVersionDeterminationStrategy strategyToUse =
            IS_BUILT_ON_MAIN ? versionStrategy : VcVersionDeterminationStrategy.GREATEST_COMMON_LTS_VERSION;

      try {
         // The cache is keyed by the service URL alone, so the context, strategy and callback of
         // later calls are ignored until the entry expires. A loader that throws caches nothing,
         // so the next call for the same URL tries again.
         Class<?> vmodlVersionClass = VC_VERSION_CACHE_BY_VC_URL.get(serviceUrl, new Callable<Class<?>>() {
            @Override
            public Class<?> call() throws Exception {

               // A non-null class from the callback is cached without any request to the VC; a
               // null result falls through to the download.
               if (callback != null) {
                  Class<?> vmodlVersionClass = callback.provideVmodlVersion(strategyToUse);
                  if (vmodlVersionClass != null) {
                     return vmodlVersionClass;
                  }
               }

               if (_logger.isDebugEnabled()) {
                  _logger.debug("Fetching the supported VC versions from VC " + serviceUrl);
               }

               Class<?> vmodlVersionClass = doDetermineVmodlVersionToUse(serviceUrl, context,
                                                                         sidecarUrlService,
                                                                         strategyToUse);

               if (_logger.isDebugEnabled()) {
                  VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
                  VmodlVersion vmodlVersion = versionMap.getVersion(vmodlVersionClass);
                  _logger.debug("Determined VMODL version " + (vmodlVersionClass != null ?
                           vmodlVersionClass.getName() : null) + (vmodlVersion != null ?
                                    " with ID '" + vmodlVersion.getVersionId() + "'" : ""));
               }

               return vmodlVersionClass;
            }
         });

         return vmodlVersionClass;
      } catch (Exception e) {
         StringBuilder errorMsgBuilder = new StringBuilder(100);
         errorMsgBuilder.append("Failed to retrieve the VC version for VC ").append(serviceUrl);
         if (stringVersion != null) {
            errorMsgBuilder.append(". Will try determine the version through the string \"")
                            .append(stringVersion)
                            .append("\"");
         }
         String errorMsg = errorMsgBuilder.toString();

         // The stack trace is logged at most once per four hours for the same message and trace,
         // unless debug logging is on; the message itself is always logged.
         if (_logger.isDebugEnabled() || shouldLogStacktrace(errorMsg, e)) {
            _logger.error(errorMsg, e);
         } else {
            _logger.error(errorMsg);
         }

         if (stringVersion == null) {
            return null;
         }

         Class<?>vmodlVersionClass = null;
         try {
            // check whether VC version is known and supported
            vmodlVersionClass = determineInternalStableVmodlVersionByStringVersion(stringVersion);
         } catch (Exception ex) {
            _logger.error("Failed to determine the VMODL version by string version: " +
                     stringVersion, ex);
         }

         if (vmodlVersionClass == null) {
            _logger.warn("Failed to determine the VMODL version of VC " + serviceUrl +
                         ") whose string version is \"" + stringVersion + "\"");

            return null;
         }

         // A version parsed from the string but older than 5.5 is rejected. This check is on top
         // of determineInternalStableVmodlVersionByStringVersion, which can still return the 5.0
         // and 5.1 classes.
         if (!isOPVcOrLater(vmodlVersionClass)) {
            _logger.warn("The VC version of VC " + serviceUrl + " is too old (" +
                         stringVersion + " / " + vmodlVersionClass.getName() +
                         ") and it's not supported");

            return null;
         }

         VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
         VmodlVersion vmodlVersion = versionMap.getVersion(vmodlVersionClass);
         _logger.info("Because the string VC version is \"" + stringVersion +
                "\", will use VMODL version " + vmodlVersionClass.getName() +
                (vmodlVersion != null ? " with ID '" + vmodlVersion.getVersionId() + "'" : "") +
                " for VC " + serviceUrl);
         return vmodlVersionClass;
      }
   }

   @Nonnull
   private static Class<?> doDetermineVmodlVersionToUse(@Nonnull String serviceUrl,
                                                       @Nonnull final VersionDeterminationContext context,
                                                       @Nonnull final SidecarUrlService sidecarUrlService,
                                                       @Nullable final VcVersionDeterminationStrategy versionStrategy) {
      Validate.notEmpty(serviceUrl, "serviceUrl is empty");

      if (versionStrategy == null) {
         // The message reports the configured strategy, which can differ from the one actually
         // passed in.
         throw new UnsupportedOperationException("Unknown VC version strategy: " +
                  Config.VC_VERSION_DETERMINATION_STRATEGY);
      }

      switch (versionStrategy) {
         case LTS_VERSION_KNOWN_TO_CLIENT:
            return com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSION_LTS;

         case NEWEST_VERSION_KNOWN_TO_CLIENT:
            return com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSION_NEWEST;

         case GREATEST_COMMON_LTS_VERSION:
         case GREATEST_COMMON_VERSION:
         case ON_UNRECOGNIZED_VERSION__USE_LTS:
         case ON_UNRECOGNIZED_VERSION__USE_NEWEST:
            Class<?> vmodlVersion = determineVmodlVersionToUseFromVc(serviceUrl,
                     context,
                     sidecarUrlService,
                     versionStrategy);
            _logger.info("Determined the stable internal VMODL version for VC " +
                     serviceUrl + ": " + vmodlVersion.getName() +
                     " with id " + VmomiClientHelper.getVersionIdOfVmodlVersion(vmodlVersion));
            return vmodlVersion;

         default:
            throw new UnsupportedOperationException("Unknown VC version strategy: " +
                     Config.VC_VERSION_DETERMINATION_STRATEGY);
      }
   }

   /**
    * Decides whether the stack trace should be logged: only if the same message and stack trace
    * haven't been logged with a stack trace within the last CACHED_EXCEPTIONS_TIME_LIMIT.
    *
    * @param message
    * @param exception
    * @return true if there was a first time occurrence within the time limit
    */
   @VisibleForTesting
   static boolean shouldLogStacktrace(final String message, final Exception exception) {
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      PrintStream printStream = new PrintStream(outputStream);
      exception.printStackTrace(printStream);
      printStream.close();
      // The key is only the hashCode of the message plus the printed trace, so two different
      // traces with the same hash share one entry. Entries are never removed, so the map grows by
      // one entry for each distinct trace.
      Integer exceptionHash = (message + outputStream.toString()).hashCode();

      synchronized (_exceptionCacheLock) {
         Long cachedExceptionHash = _exceptionCache.get(exceptionHash);
         Long currentTime = System.currentTimeMillis();
         // Example: with the 4-hour limit of 14,400,000 ms, a trace first logged at t and seen
         // again at t + 14,399,999 is suppressed. At t + 14,400,000 it is logged again and the
         // timestamp is reset.
         if (cachedExceptionHash == null ||
             (currentTime - cachedExceptionHash) >= (CACHED_EXCEPTIONS_TIME_LIMIT)) {
            _exceptionCache.put(exceptionHash, currentTime);
            return true;
         }

         return false;
      }
   }

   private static boolean isOPVcOrLater(Version serviceVersion) {
      if (serviceVersion == null) {
         throw new IllegalArgumentException("Invalid vc service version.");
      }

      // 5.5.0 is the lowest version accepted here; the same threshold is used by the class-based
      // variant through VC_VERSION_5_5_PUBLIC.
      return serviceVersion.compareTo(VERSION_5_5) >= 0;
   }

   @Deprecated
   public static boolean isOPVcOrLater(Class<?> vmodlVersionClass) {

      VmodlVersion vmodlVersion = VmomiClientHelper.getVmodlVersion(vmodlVersionClass);
      Validate.notNull(vmodlVersion, "The vmodlVersion is null");
      boolean compatible = vmodlVersion.isCompatible(VC_VERSION_5_5_PUBLIC);
      return compatible;
   }

   @Deprecated
   public static boolean is60VcOrLater(String serverGuid) {
      Version serviceVersion = new Version(getVersion(serverGuid, false));
      return is60VcOrLater(serviceVersion);
   }

   /**
    * @deprecated Call {@link #is60VcOrLater(Class)}
    */
   @Deprecated
   public static boolean is60VcOrLaterByVersion(String serviceVersion) {
      Version version = new Version(serviceVersion);
      return is60VcOrLater(version);
   }

   @Deprecated
   public static boolean is60VcOrLater(Version serviceVersion) {
      if (serviceVersion == null) {
         throw new IllegalArgumentException("Invalid vc service version.");
      }

      return serviceVersion.compareTo(VERSION_6_0) >= 0;
   }

   @Deprecated
   public static boolean is60VcOrLater(Class<?> vmodlVersionClass) {
      VmodlVersion vmodlVersion = VmomiClientHelper.getVmodlVersion(vmodlVersionClass);
      boolean result = is60VcOrLater(vmodlVersion);
      return result;
   }

   @Deprecated
   public static boolean is60VcOrLater(VmodlVersion vmodlVersion) {

      Validate.notNull(vmodlVersion, "The vmodlVersion is null");
      boolean compatible = vmodlVersion.isCompatible(VC_VERSION_6_0_PUBLIC);
      return compatible;
   }

   /**
    * Checks if the VC is 6.5 or later by server guid.
    */
   public static boolean is65VcOrLaterByServerGuid(String serverGuid) {
      return is65VcOrLaterByServerGuid(serverGuid, false);
   }

   /**
    * Checks if the VC is 6.5 or later by server guid.
    * @param serverGuid
    * @param suppressExceptions flag whether to suppress illegal argument exception
    * when invalid VcService guid is specified.
    */
   public static boolean is65VcOrLaterByServerGuid(
         String serverGuid, boolean suppressExceptions) {

      String version = getVersion(serverGuid, suppressExceptions);
      if (version == null) {
         return false;
      }
      Version serviceVersion = new Version(version);
      return is65VcOrLater(serviceVersion);
   }

   public static boolean is663VcOrLaterByServerGuid(String serverGuid,
         boolean suppressExceptions) {

      String version = getVersion(serverGuid, suppressExceptions);
      if (version == null) {
         return false;
      }
      Version serviceVersion = new Version(version);
      return serviceVersion.compareTo(VERSION_6_6_3) >= 0;
   }

   public static boolean is67VcOrLaterByServerGuid(String serverGuid,
         boolean suppressExceptions) {

      String version = getVersion(serverGuid, suppressExceptions);
      if (version == null) {
         return false;
      }
      Version serviceVersion = new Version(version);
      return serviceVersion.compareTo(VERSION_6_7) >= 0;
   }

   public static boolean is671VcOrLaterByServerGuid(String serverGuid,
         final boolean suppressExceptions) {
      // Unlike its siblings, this check uses the version from the service's VMODL version
      // annotation first and falls back to the service version string. It throws when no version
      // is found even if the GUID is valid.
      if (StringUtils.isNotEmpty(serverGuid)) {
         Version vcVmodlVersion = getVcVersionByServerGuid(serverGuid);
         if (vcVmodlVersion != null) {
            return vcVmodlVersion.compareTo(VERSION_6_7_1) >= 0;
         }
      }

      if (suppressExceptions) {
         return false;
      }

      throw new IllegalArgumentException("Invalid guid, no matching VcService found: " +
          serverGuid);
   }


   public static boolean is68VcOrLaterByServerGuid(String serverGuid,
         boolean suppressExceptions) {

      String version = getVersion(serverGuid, suppressExceptions);
      if (version == null) {
         return false;
      }
      Version serviceVersion = new Version(version);
      return serviceVersion.compareTo(VERSION_6_8) >= 0;
   }

   public static boolean is685VcOrLaterByServerGuid(String serverGuid,
         boolean suppressExceptions) {

      String version = getVersion(serverGuid, suppressExceptions);
      if (version == null) {
         return false;
      }
      Version serviceVersion = new Version(version);
      return serviceVersion.compareTo(VERSION_6_8_5) >= 0;
   }

   public static boolean is693VcOrLaterByServerGuid(String serverGuid,
         boolean suppressExceptions) {

      String version = getVersion(serverGuid, suppressExceptions);
      if (version == null) {
         return false;
      }
      Version serviceVersion = new Version(version);
      return serviceVersion.compareTo(VERSION_6_9_3) >= 0;
   }

   public static boolean is70VcOrLaterByServerGuid(String serverGuid,
      boolean suppressExceptions) {

      String version = getVersion(serverGuid, suppressExceptions);
      if (version == null) {
         return false;
      }
      Version serviceVersion = new Version(version);
      return serviceVersion.compareTo(VERSION_7_0) >= 0;
   }

   public static boolean is701VcOrLaterByServerGuid(String serverGuid,
         boolean suppressExceptions) {

      String version = getVersion(serverGuid, suppressExceptions);
      if (version == null) {
         return false;
      }
      Version serviceVersion = new Version(version);
      return serviceVersion.compareTo(VERSION_7_0_1) >= 0;
   }

   public static boolean is701VcOrLater(String serviceVersion) {
      // The comparison is reversed but the meaning is the same: the result is true when
      // serviceVersion is at least 7.0.1.
      return VERSION_7_0_1.compareTo(new Version(serviceVersion)) <= 0;
   }

   public static boolean is65VcOrLaterByVersion(String serviceVersion) {
      Version version = new Version(serviceVersion);
      return is65VcOrLater(version);
   }

   public static boolean is65VcOrLater(Version serviceVersion) {
      if (serviceVersion == null) {
         throw new IllegalArgumentException("Invalid vc service version.");
      }

      // The threshold is 6.1.0, not 6.5.0, so any 6.1 and later version counts as 6.5 or later.
      return serviceVersion.compareTo(VERSION_6_1) >= 0;
   }

   /**
    * Checks if the VC is 6.6 or later by server guid.
    */
   public static boolean is66VcOrLaterByServerGuid(String serverGuid) {
      return is66VcOrLaterByServerGuid(serverGuid, false);
   }

   /**
    * Checks if the VC is 6.6 or later by server guid.
    * @param serverGuid
    * @param suppressExceptions flag whether to suppress illegal argument exception
    * when invalid VcService guid is specified.
    */
   public static boolean is66VcOrLaterByServerGuid(
         String serverGuid, boolean suppressExceptions) {

      String version = getVersion(serverGuid, suppressExceptions);
      if (version == null) {
         return false;
      }
      Version serviceVersion = new Version(version);
      return is66VcOrLater(serviceVersion);
   }

   public static boolean is66VcOrLater(Version serviceVersion) {
      if (serviceVersion == null) {
         throw new IllegalArgumentException("Invalid vc service version.");
      }

      return serviceVersion.compareTo(VERSION_6_6) >= 0;
   }

   public static boolean is80VcOrLaterByServerGuid(String serverGuid, boolean suppressExceptions) {

      String version = getVersion(serverGuid, suppressExceptions);
      if (version == null) {
         return false;
      }
      Version serviceVersion = new Version(version);
      return serviceVersion.compareTo(VERSION_8_0) >= 0;
   }

   /**
    * Determines if the two provided {@link Class}es for the VMODL version classes are of the same
    * release.
    *
    * @param vmodlVersionClass1 non-null
    * @param vmodlVersionClass2 non-null
    * @return <code>true</code> if the versions are from the same release; <code>false</code>
    *       otherwise
    */
   public static boolean areVersionsInSameRelease(@Nonnull Class<?> vmodlVersionClass1,
                                                  @Nonnull Class<?> vmodlVersionClass2) {

      // The result is also false when either class has no release version, even if both classes
      // are the same.
      VmodlVersion vmodlVersion1 = VmomiClientHelper.getVmodlVersion(vmodlVersionClass1);
      VmodlVersion releaseVmodlVersion1 = getReleaseVersion(vmodlVersion1);
      if (releaseVmodlVersion1 == null) {
         return false;
      }
      String versionId1 = releaseVmodlVersion1.getVersionId();
      if (versionId1 == null) {
         return false;
      }

      VmodlVersion vmodlVersion2 = VmomiClientHelper.getVmodlVersion(vmodlVersionClass2);
      VmodlVersion releaseVmodlVersion2 = getReleaseVersion(vmodlVersion2);

      if (releaseVmodlVersion2 == null) {
         return false;
      }

      String versionId2 = releaseVmodlVersion2.getVersionId();
      boolean eq = versionId1.equals(versionId2);
      return eq;
   }

   /**
    * Finds the first version, starting with the provided one and going breadth-first through
    * its parent versions, whose version ID parses as a VC version such as "6.6.0".
    *
    * @param vmodlVersion non-null
    * @return the found {@link VmodlVersion}; <code>null</code> if there is none
    */
   @CheckForNull
   private static VmodlVersion getReleaseVersion(@Nonnull VmodlVersion vmodlVersion) {
      Queue<VmodlVersion> versionsToCheck = null;

      // This is a breadth-first walk: parents are queued behind versions already waiting. No
      // visited set is kept, so a version reachable through two parents is checked twice.
      do {
         String versionId = vmodlVersion.getVersionId();
         if (StringUtils.isNotEmpty(versionId)) {
            try {
               // could be a complete VC version like 6.0.0
               new Version(versionId);
               return vmodlVersion;
            } catch (java.lang.NumberFormatException ex) {
               // not a VC version; check the parent versions
            }
         }

         if (versionsToCheck == null) {
            versionsToCheck = new LinkedList<>();
         }

         Set<VmodlVersion> parentVersions = vmodlVersion.getParentVersion();
         if ((parentVersions != null) && (parentVersions.size() > 0)) {
            versionsToCheck.addAll(parentVersions);
         }

         vmodlVersion = versionsToCheck.poll();
      } while (vmodlVersion != null);

      return null;
   }

   /**
    * With suppressExceptions false, an empty GUID or an unknown service throws
    * IllegalArgumentException; with true, it returns null, which the is..OrLater methods turn into
    * false.
    */
   private static String getVersion(String serverGuid, boolean suppressExceptions) {
      if (StringUtils.isNotEmpty(serverGuid)) {
         VcService vcService = vimSessionHelper.getService(serverGuid);
         if (vcService != null) {
            return vcService.getServiceVersion();
         }
      }
      if (suppressExceptions) {
         return null;
      }

      throw new IllegalArgumentException("Invalid guid, no matching VcService found: "
          + serverGuid);
   }

   /**
    * Obtains the Web Services Description Language XML namespace used for the VC APIs described in
    *  the provided <code>vmodlVersion</code>.
    *
    * @param vmodlVersion a VC version class; e.g. {@link com.vmware.vim.binding.vim.version.version11}
    * @return the WSDL namespace
    * @throws IllegalArgumentException if the version class has no or a blank @wsdlName annotation
    */
   public static String getWsdlNamespaceOfVmodlVersion(Class<?> vmodlVersion) {
      Validate.notNull(vmodlVersion, "vmodlVersion is null");

      wsdlName wsdlName = vmodlVersion.getAnnotation(wsdlName.class);
      if (wsdlName == null) {
         throw new IllegalArgumentException("The provided VIM version doesn't contain a @" +
            wsdlName.class.getSimpleName() + " annotation: " + vmodlVersion);
      }
      String sWsdlName = wsdlName.value();
      if (StringUtils.isBlank(sWsdlName)) {
         throw new IllegalArgumentException("The provided VIM version's @" +
            wsdlName.class.getSimpleName() +
            " annotation doesn't specify a version number: " + vmodlVersion);
      }

      return sWsdlName;
   }

   /**
    * Creates a {@link LoginSpec} that is based on a {@link ServerInfoEx} instance. If the
    * VMODL version is missing, it is determined and set.
    *
    * @param serverInfo non-null
    * @param sslConfigProvider
    */
   public static LoginSpec createVcLoginSpec(@Nonnull ServerInfoEx serverInfo,
         final @Nonnull SidecarUrlService sidecarUrlService,
         @Nullable SSLConfigurationProvider sslConfigProvider) {
      LoginSpec newSpec = new LoginSpec();

      newSpec.ssoDomain = serverInfo.ssoDomain;
      newSpec.nodeId = serverInfo.nodeId;
      newSpec.endpoints = serverInfo.endpoints;
      newSpec.serviceUrl = serverInfo.serviceUrl;
      newSpec.serviceGuid = serverInfo.serviceGuid;
      newSpec.thumbprint = serverInfo.thumbprint;
      newSpec.thumbprintDigestAlgorithm = serverInfo.thumbprintDigestAlgorithm;
      newSpec.sslTrustAnchor = serverInfo.sslTrustAnchor;
      newSpec.vmodlVersion = serverInfo.vmodlVersion;

      // The version is determined, possibly over the network, only when the server info lacks one.
      // The result may still be null if it couldn't be determined.
      if (serverInfo.vmodlVersion == null) {
         final VersionDeterminationContext context = new VersionDeterminationContext(
               sslConfigProvider, null, serverInfo.thumbprint, serverInfo.thumbprintDigestAlgorithm);
         newSpec.vmodlVersion = determineVmodlVersionToUse(serverInfo.serviceUrl,
                                                           context,
                                                           sidecarUrlService,
                                                           serverInfo.version);
      }

      return newSpec;
   }

   @Deprecated
   public static boolean isVc61OrLater(String serverGuid) {
      Version serviceVersion = new Version(getVersion(serverGuid, false));
      // new Version is never null, so this branch can't run; a null GUID lookup fails inside
      // getVersion instead.
      if (serviceVersion == null) {
         throw new IllegalArgumentException("Invalid version.");
      }
      return serviceVersion.compareTo(new Version("6.1.0")) >= 0;
   }

   /**
    * Creates a {@link ServerInfoEx} from the specified {@link VcService}.
    *
    * @see {@link #toServerInfoEx(VcService, ServiceEndpoint)}
    */
   public static ServerInfoEx toServerInfoEx(VcService service) throws Exception {
      String serviceGuid = service.getServiceGuid();
      ServiceEndpoint se = null;
      if (serviceGuid != null) {
         se = getServiceEndpoint(serviceGuid);
      }

      return toServerInfoEx(service, se);
   }

   /**
    * Creates a {@link ServerInfoEx} from the provided {@link VcService}. If
    * <code>serviceEndpoint</code> is specified then it will be used instead of applicable values
    * from the {@link VcService} instance.
    * <p>
    * If a host is localhost, the {@link ServerInfoEx} will be constructed with
    * the serviceUrl from the specified {@link ServiceEndpoint}.
    */
   public static ServerInfoEx toServerInfoEx(@Nonnull VcService vcService,
                                             @Nullable ServiceEndpoint serviceEndpoint) {
      ServerInfoEx serverInfo = new ServerInfoEx();

      serverInfo.serviceGuid = vcService.getServiceGuid();
      serverInfo.ssoDomain = vcService.getSsoDomain();

      serverInfo.isCloud = isCloudVc(vcService);

      // The host comes from the stored service URL. It is also the display name when no endpoint
      // is given.
      String host = URI.create(vcService.getServiceUrl()).getHost();
      if (MixedUtil.isLocalhost(host) && serviceEndpoint != null) {
         serverInfo.serviceUrl = serviceEndpoint.url;
      } else {
         serverInfo.serviceUrl = vcService.getServiceUrl();
      }

      VcServiceConnectionInfo connectionInfo = vcService.getConnectionInfo();
      serverInfo.serviceInstance = vcService.getServiceInstance()._getRef();
      serverInfo.sessionCookie = connectionInfo.getSessionCookie();
      serverInfo.thumbprint = vcService.getThumbprint();
      serverInfo.thumbprintDigestAlgorithm = vcService.getThumbprintDigestAlgorithm();
      serverInfo.errorCode = connectionInfo.getErrorCode();

      // A service that is disconnected without its own error code inherits the group's error code,
      // derived from the startup service.
      if (!connectionInfo.getConnectionState() &&
          "noError".equals(connectionInfo.getErrorCode())) { //$NON-NLS-1$

         LinkedVcGroupRegistry registry = vimSessionHelper.getLinkedVcGroupRegistry();
         LinkedVcGroup group = registry.getLinkedGroupByServiceUuid(vcService.getServiceGuid());
         // Note: group may be null
         if (group != null) {
            serverInfo.errorCode = getLinkedVcGroupErrorCode(group);
         }
      }

      // Store the instance name of the VC as given by the service endpoint
      if (serviceEndpoint != null) {
         serverInfo.name = serviceEndpoint.instanceName;
      } else {
         serverInfo.name = host;
      }

      // May be null if there's no user session for the VC
      UserSession userSession = connectionInfo.getUserSession();
      if (userSession != null) {
         serverInfo.sessionKey = userSession.key;
      }

      ServiceInstanceContent sic = vcService.getServiceInstanceContent();
      if (sic != null) {
         serverInfo.content = sic;
         // Content fetched from the VC takes precedence over the cached version string.
         serverInfo.version = sic.getAbout().getVersion();
      } else {
         serverInfo.version = vcService.getServiceVersion();
      }

      return serverInfo;
   }

   private static String getLinkedVcGroupErrorCode(final LinkedVcGroup linkedVcGroup) {
      if (linkedVcGroup == null) {
         return "connectError";
      }
      /**
       * The error code of the group is taken from the startup vc service
       */
      VcService startupGroup = linkedVcGroup.getStartUpVcService();
      if (startupGroup == null) {
         return "connectError";
      }

      VcServiceConnectionInfo startupVcConnectionInfo = startupGroup.getConnectionInfo();

      String errorCode = startupVcConnectionInfo.getErrorCode();
      // A startup service with no error still yields "connectError". The callers reach this only
      // for a member service that failed without an error code.
      if (!"noError".equals(startupVcConnectionInfo.getErrorCode())) {
         /**
          * Report the error of the startup vc service
          */
         return errorCode;
      } else {
         /**
          * The startup vc service reports no error, so report a generic connect error
          */
         return "connectError";

      }
   }

   /**
    * Downloads a file from the specified VC.
    * <p>
    * Returns the content of the downloaded file as a {@link String}.
    * <p>
    * If the file was not downloaded, meaning there's no content returned - an
    * {@link IOException} will be thrown.
    *
    * @param serviceUrl the service URL of the VC
    * @param customUriPath
    * @param context
    * @return the string content of the file
    * @throws IOException when the file couldn't be downloaded or an error occurred while reading
    *       the response content
    */
   private static String downloadFileFromVc(@Nonnull String serviceUrl,
                                            @Nonnull String customUriPath,
                                            @Nonnull final VersionDeterminationContext context,
                                            @Nonnull final SidecarUrlService sidecarUrlService) throws IOException {
      final SSLConfigurationProvider sslConfigProvider = context.getSslConfigProvider();
      final KeyStore trustStore = context.getTrustStore();
      final String contextThumbprint = context.getThumbprint();
      final String thumbprintDigestAlgorithm = context.getThumbprintDigestAlgorithm();

      final URI uriOfFile;
      final URI sidecarUriOfFile;
      try {
         URI uri = new URI(serviceUrl);
         URIBuilder uriBuilder = new URIBuilder().setHost(uri.getHost());

         int port = uri.getPort();
         // getPort returns -1 when the URL has no explicit port; the port is then left unset so
         // the scheme's default applies.
         if (port >= 0) {
            uriBuilder.setPort(port);
         }

         uriBuilder.setScheme(uri.getScheme());
         // Only the host, port and scheme of serviceUrl are kept; its path, for example "/sdk", is
         // replaced by customUriPath.
         uriBuilder.setPath(customUriPath);

         uriOfFile = uriBuilder.build();

         sidecarUriOfFile = sidecarUrlService.createSidecarUrl(uriOfFile,
               SidecarUrlService.CertificateAuthority.VECS);
      } catch (URISyntaxException ex) {
         throw new IllegalArgumentException("Invalid service URL: " + serviceUrl, ex);
      }

      try {
         HttpClientBuilder builder = HttpClientBuilder.create();

         // The scheme checked is that of the sidecar URL, not of the VC URL. SSL settings are
         // applied only when the sidecar is reached over https.
         if ("https".equalsIgnoreCase(sidecarUriOfFile.getScheme())) {
            SSLBuilder sslBuilder = new SSLBuilder();

            // Fall back to the default provider when none is given
            if (sslConfigProvider != null) {
               sslBuilder.sslConfigurationProvider(sslConfigProvider);
            } else {
               sslBuilder.sslConfigurationProvider(getDefaultSslConfigProvider());
            }

            if (trustStore != null) {
               sslBuilder.addTrustStore(trustStore);
            }

            // The digest algorithm is passed only together with a thumbprint.
            // VersionDeterminationContext requires it to be non-blank when the thumbprint is
            // non-blank.
            if (contextThumbprint != null) {
               sslBuilder.thumbprint(contextThumbprint);
               sslBuilder.thumbprintAlgorithm(thumbprintDigestAlgorithm);
            }

            SSLBuilder.SSLContextAndHostnameVerifier ctxAndVerifier = sslBuilder.buildSSLContext();

            SSLContext sslContext = ctxAndVerifier.getSslContext();
            HostnameVerifier hostnameVerifier = ctxAndVerifier.getHostnameVerifier();

            builder.setSSLContext(sslContext);

            if (hostnameVerifier != null) {
               builder.setSSLHostnameVerifier(hostnameVerifier);
            }
         }

         CloseableHttpClient httpClient = builder.build();
         try {
            HttpGet httpGet = new HttpGet(sidecarUriOfFile);
            RequestConfig.Builder configBuilder = RequestConfig.custom()
                  .setConnectTimeout(Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VC)
                  .setConnectionRequestTimeout(Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VC)
                  .setSocketTimeout(Config.VMOMI_HTTP_SOCKET_TIMEOUT_VC);

            httpGet.setConfig(configBuilder.build());
            try (CloseableHttpResponse response = httpClient.execute(httpGet)) {
               HttpEntity entity = response.getEntity();
               int statusCode = response.getStatusLine().getStatusCode();

               if (statusCode == HttpStatus.SC_OK) {
                  String fileContent = EntityUtils.toString(entity);
                  // A 526 status means the sidecar couldn't validate the server certificate, and
                  // the response body carries that certificate. A retry is made only if its
                  // thumbprint equals the thumbprint from the context; a null context thumbprint
                  // depends on how areThumbprintsEqual treats null.
                  return fileContent;
               } else if (statusCode == 526) {
                  // 526: the server certificate couldn't be validated; the body carries it
                  String serverThumbprint = getThumbprintFromSslErrorResponse(entity.getContent());
                  if (CertificateUtil.areThumbprintsEqual(serverThumbprint, contextThumbprint)) {
                     // The retry goes through a sidecar URL that validates by the server's
                     // thumbprint rather than by VECS. It is made on the same client before the
                     // finally block closes it.
                     URI sidecarThumbprintUri = sidecarUrlService.createSidecarUrlValidatedByThumbprint(uriOfFile,
                           serverThumbprint);
                     // Before creating the exception we take another attempt with the thumbprint
                     HttpGet retryWithThumbprintGet = new HttpGet(sidecarThumbprintUri);
                     CloseableHttpResponse retryWithThumbprintResponse = httpClient.execute(retryWithThumbprintGet);
                     HttpEntity retryWithThumbprintEntity = retryWithThumbprintResponse.getEntity();
                     int retryStatusCode = retryWithThumbprintResponse.getStatusLine().getStatusCode();

                     if (retryStatusCode == HttpStatus.SC_OK) {
                        String fileContent = EntityUtils.toString(retryWithThumbprintEntity);
                        return fileContent;
                     } else {
                        EntityUtils.consumeQuietly(retryWithThumbprintEntity);
                        // The exception reports the first status code (526), not the status of the
                        // retry.
                        throw new IOException("statusCode=" + statusCode + ", scheme=" +
                           uriOfFile.getScheme());
                     }
                  }
               }

               EntityUtils.consumeQuietly(entity);
               throw new IOException("statusCode=" + statusCode + ", scheme=" + uriOfFile.getScheme());
            }
         } finally {
            httpClient.close();
         }
      } catch (Exception ex) {
         // Every failure, including the IOExceptions thrown above, is wrapped once more. The
         // message then carries the VC file URI rather than the sidecar URI.
         throw new IOException("Error when downloading file from " + uriOfFile, ex);
      }
   }

   private static String getThumbprintFromSslErrorResponse(InputStream response)
         throws IOException {
      if (response == null) {
         return null;
      }

      // The whole body is read, however many reads it takes to arrive.
      byte[] buffer;
      try {
         buffer = IOUtils.toByteArray(response);
      } catch (IOException ex) {
         throw ex;
      } finally {
         IOUtils.closeQuietly(response);
      }

      try {
         X509Certificate cert = CertificateUtil.decodeCertificate(
               CertificateUtil.trimCertificateMarkers(new String(buffer)));
         return CertificateUtil.getThumbprint(cert);
      } catch (Exception ex) {
         throw new IOException(ex);
      }
   }

   @Nonnull
   private static Class<?> determineVmodlVersionToUseFromVc(@Nonnull String serviceUrl,
                                                       @Nonnull VersionDeterminationContext context,
                                                       @Nonnull final SidecarUrlService sidecarUrlService,
                                                       @Nullable final VcVersionDeterminationStrategy versionStrategy) {

      final List<String> vcVersionIds = fetchSupportedVersionIdsFromVc(serviceUrl,
               context,
               sidecarUrlService);

      final Class<?> vmodlVersion = findSuitableVmodlVersion(vcVersionIds, versionStrategy);
      if (vmodlVersion == null) {
         // This is reached only for GREATEST_COMMON strategies; the ON_UNRECOGNIZED strategies
         // always return a class.
         throw new VcVersionException("The VC at URL " + serviceUrl +
                  " only supports versions " + vcVersionIds +
                  " and neither of these version is supported by the vSphere Client");
      }

      return vmodlVersion;
   }

   @Nonnull
   private static List<String> fetchSupportedVersionIdsFromVc(@Nonnull String serviceUrl,
                                             @Nonnull final VersionDeterminationContext context,
                                             @Nonnull final SidecarUrlService sidecarUrlService) throws VcVersionException {
      try {
         final String vimServiceVersionsXml = downloadFileFromVc(serviceUrl,
               "/sdk/vimServiceVersions.xml", context, sidecarUrlService);
         final List<String> versions =
               extractSupportedVersionIdsFromVimServiceVersionsXml(vimServiceVersionsXml);

         return versions;
      } catch (Exception e) {
         // Download, parse and XML-structure failures all become one VcVersionException, which the
         // cache loader passes on to trigger the string-version fallback.
         throw new VcVersionException("Failed to retrieve the supported versions for VC " +
                  serviceUrl, e);
      }
   }

   /**
    * Reads the provided vimServiceVersions.xml string and looks for the 'version' and
    * 'priorVersions' nodes under the vim (namespace urn:vim25) and returns a list of the VC version
    * Ids.
    *
    * @param vimServiceVersionsXml the XML content; may be <code>null</code> or empty
    * @return a non-null <code>List</code> of non-blank version ID Strings; empty if the XML is
    *       <code>null</code> or empty
    * @throws VcVersionException
    */
   @Nonnull
   private static List<String> extractSupportedVersionIdsFromVimServiceVersionsXml(
                                    @Nullable String vimServiceVersionsXml) {

      // An empty list here makes findSuitableVmodlVersion throw IllegalStateException. That
      // exception is wrapped into a VcVersionException by fetchSupportedVersionIdsFromVc's caller
      // chain.
      if (StringUtils.isEmpty(vimServiceVersionsXml)) {
         return Collections.emptyList();
      }

      final Document doc = XMLUtil.parseXml(vimServiceVersionsXml);
      if (doc == null) {
         throw new VcVersionException("Failed to parse the vimServiceVersions XML");
      }

      Node namespaceNode;
      try {
         namespaceNode =
               (Node)XPATH_EXPR_FIND_VIM_NAMESPACE.evaluate(doc, XPathConstants.NODE);
      } catch (Exception e) {
         throw new VcVersionException("Failed to locate the 'urn:vim25' namespace node", e);
      }

      if (namespaceNode == null) {
         throw new VcVersionException("Couldn't find a 'namespace' node for namespace 'urn:vim25'");
      }

      Element versionNode = XMLUtil.getChildTag(namespaceNode, "version");
      if (versionNode == null) {
         throw new VcVersionException("Couldn't find a 'version' node in namespace 'urn:vim25'");
      }

      final List<String> vimServiceVersions = new ArrayList<String>(10);

      // The current version is added first and the prior versions follow in document order.
      // findSuitableVmodlVersion returns the first match, so this order decides which version
      // wins.
      String versionId = extractVersionIdStringFromVersionNode(versionNode);
      vimServiceVersions.add(versionId);

      // A missing priorVersions element is an error, but an empty one is accepted and leaves only
      // the current version.
      Element priorVersionsNode = XMLUtil.getChildTag(namespaceNode, "priorVersions");
      if (priorVersionsNode == null) {
         throw new VcVersionException("Couldn't find a 'priorVersions' node in namespace " +
                  "'urn:vim25'");
      }

      List<Element> priorVersions = XMLUtil.getChildTags(priorVersionsNode, "version");
      for (int i = 0, total = priorVersions.size(); i < total; i++) {
         versionNode = priorVersions.get(i);
         try {
            String version = extractVersionIdStringFromVersionNode(versionNode);
            vimServiceVersions.add(version);
         } catch (VcVersionException e) {
            throw new VcVersionException("Failed to extract a prior version", e);
         }
      }

      return vimServiceVersions;
   }

   private static String extractVersionIdStringFromVersionNode(Node versionNode) {
      final String version = versionNode.getTextContent();
      if (StringUtils.isBlank(version)) {
         throw new VcVersionException("A null or whitespace-only version detected");
      }

      return version;
   }

   /**
    * Iterates the provided at-least-one-element list of <code>vcVersionIds</code> versions to find
    * the VMODL version for which the given version ID.
    *
    * @param vcVersionIds at least one version ID
    *
    * @return the appropriate VMODL version class if determined; <code>null</code> if no mapping
    *       is known and the {@link VcVersionDeterminationStrategy} doesn't indicate a fallback
    *       version
    */
   @CheckForNull
   private static Class<?> findSuitableVmodlVersion(@Nonnull List<String> vcVersionIds,
         @Nonnull VcVersionDeterminationStrategy versionStrategy) {

      // This is only checked with assertions enabled. doDetermineVmodlVersionToUse passes exactly
      // these four strategies.
      assert (versionStrategy == VcVersionDeterminationStrategy.GREATEST_COMMON_VERSION ||
         versionStrategy == VcVersionDeterminationStrategy.GREATEST_COMMON_LTS_VERSION ||
         versionStrategy == VcVersionDeterminationStrategy.ON_UNRECOGNIZED_VERSION__USE_NEWEST ||
         versionStrategy == VcVersionDeterminationStrategy.ON_UNRECOGNIZED_VERSION__USE_LTS);

      // The caller always passes at least the current version ID unless the XML was empty.
      if (vcVersionIds.isEmpty()) {
         throw new IllegalStateException("vcVersionIds is empty");
      }

      for (String vcVersionId : vcVersionIds) {
         VmodlVersion vcVmodlVersion;
         if (versionStrategy == VcVersionDeterminationStrategy.GREATEST_COMMON_VERSION) {
            vcVmodlVersion = findVmodlVersionByVersionId(KNOWN_INTERNAL_VC_VMODL_VERSIONS,
                     vcVersionId);
         } else {
            // strategies using only LTS versions
            vcVmodlVersion = findVmodlVersionByVersionId(KNOWN_INTERNAL_LTS_VC_VMODL_VERSIONS,
                     vcVersionId);
         }

         if (vcVmodlVersion != null) {
            return vcVmodlVersion.getVersionClass();
         }
         // Under GREATEST_COMMON_VERSION, and for IDs that are known development versions, an
         // unmatched ID is skipped silently so older prior versions still get a chance. Only IDs
         // unknown to the client reach the mismatch handling below.
         if (versionStrategy == VcVersionDeterminationStrategy.GREATEST_COMMON_VERSION ||
               findVmodlVersionByVersionId(KNOWN_INTERNAL_DEV_VC_VMODL_VERSIONS,
                     vcVersionId) != null) {
            // Return null version further below when appropriate
            continue;
         }

         _logger.error("VMODL mismatch detected. Version ID " + vcVersionId + " is unknown");

         final VmodlVersion versionToReturn;
         switch (versionStrategy) {
            case ON_UNRECOGNIZED_VERSION__USE_LTS:
               versionToReturn = VC_VERSION_LTS_INTERNAL;
               break;

            case ON_UNRECOGNIZED_VERSION__USE_NEWEST:
               versionToReturn = VC_VERSION_NEWEST_INTERNAL;
               break;

            default:
               versionToReturn = null;
               break;
         }

         // ON_UNRECOGNIZED strategies return their fallback at the first unknown ID. Any later
         // prior version the client would know is therefore not considered.
         if (versionToReturn != null) {
            _logger.warn("Version ID '" + vcVersionId + "' is unrecognized. Returning version: " +
                     versionToReturn);
            return versionToReturn.getVersionClass();
         }
      }

      // This point is reached by the ON_UNRECOGNIZED strategies only when every ID was a known
      // development version not in the searched list.
      switch (versionStrategy) {
         case ON_UNRECOGNIZED_VERSION__USE_LTS:
            // Not found a version that the client could make use of: fall back to LTS
            return com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSION_LTS;

         case ON_UNRECOGNIZED_VERSION__USE_NEWEST:
            // Not found a version that the client could make use of: fall back to the newest
            return com.vmware.vim.binding.vim.version.internal.versions.VIM_VERSION_NEWEST;

         default:
            // Return null, when needed
            break;
      }

      // Not found a version that the client could make use of: that's fine
      return null;
   }

   /**
    * Searches for a <code>VmodlVersion</code> with the given <code>versionId</code> in the provided
    * list
    *
    * @param vmodlVersions
    * @param versionId
    * @return the matching version; <code>null</code> if none
    */
   @Nullable
   private static VmodlVersion findVmodlVersionByVersionId(
                            final @Nonnull List<VmodlVersion> vmodlVersions,
                            final @Nonnull String versionId) {
      for (int i = 0, total = vmodlVersions.size(); i < total; i++) {
         VmodlVersion vmodlVersion = vmodlVersions.get(i);
         if (vmodlVersion.getVersionId().equals(versionId)) {
            return vmodlVersion;
         }
      }

      return null;
   }

   /**
    * Searches for a <code>VmodlVersion</code> with the given <code>versionClass</code> in the
    * provided list
    *
    * @param vmodlVersions
    * @param versionClass
    * @return the matching version; <code>null</code> if none
    */
   @Nullable
   private static VmodlVersion findVmodlVersionByVersionClass(
                            final @Nonnull List<VmodlVersion> vmodlVersions,
                            final @Nonnull Class<?> versionClass) {
      for (int i = 0, total = vmodlVersions.size(); i < total; i++) {
         VmodlVersion vmodlVersion = vmodlVersions.get(i);
         if (vmodlVersion.getVersionClass().equals(versionClass)) {
            return vmodlVersion;
         }
      }

      return null;
   }

   public static String getInfoAboutEndpoints(ServiceEndpointEx[] endpoints) {
      final StringBuilder sb = new StringBuilder(300);
      for (ServiceEndpointEx se : endpoints) {
         appendInfoAboutVcEndpoint(sb, se);
      }
      return sb.toString();
   }

   public static String getInfoAboutEndpoints(Collection<? extends ServiceEndpointEx> endpoints) {
      final StringBuilder sb = new StringBuilder(300);
      for (ServiceEndpointEx se : endpoints) {
         appendInfoAboutVcEndpoint(sb, se);
      }
      return sb.toString();
   }

   /**
    * Gets the most suitable instance from the collection passed-in. The first preferred - by Node ID. If not found -
    * by SSO domain. If neither is found - the first suitable instance.
    *
    * @param preferredNodeId the Node ID to match; can be <code>null</code>
    * @param preferredSsoDomain the SSO domain to match; can be <code>null</code>
    * @param instances the candidates; can be <code>null</code>
    * @param suitabilityChecker if <code>true</code> is returned for an instance then it is considered for usage;
    *       if it's <code>null</code> then everything passed-in is considered for usage
    * @return the most suitable instance; <code>null</code> if there is none
    */
   @CheckForNull
   public static <T extends SsoDomainHolder & NodeIdHolder> T findMostSuitableInstance(
      final @Nullable Collection<T> instances, final @Nullable String preferredNodeId,
      final @Nullable SsoDomain preferredSsoDomain,
      final @Nullable Predicate<T> suitabilityChecker) {

      if (instances == null) {
         return null;
      }

      T eligibleInstanceFromLocalNode = null;
      T eligibleInstanceFromLocalDomain = null;
      T firstEligibleInstanceFromList = null;

      for (T instance : instances) {

         // A null checker makes every instance eligible.
         final boolean eligible = (suitabilityChecker == null) || suitabilityChecker.evaluate(instance);
         if (!eligible) {
            continue;
         }

         // A node match wins immediately and ends the loop; instances after it are never examined.
         if ((preferredNodeId != null) && preferredNodeId.equals(instance.getNodeId())) {
            eligibleInstanceFromLocalNode = instance;
            // We only consider the first occurrence.
            break;
         }

         final SsoDomain instanceDomain = instance.getSsoDomain();

         // Only the first domain match is kept, so later matches can't replace it.
         if (eligibleInstanceFromLocalDomain == null && preferredSsoDomain != null) {
            if (preferredSsoDomain.equals(instanceDomain)) {
               eligibleInstanceFromLocalDomain = instance;
            }
         }

         if (firstEligibleInstanceFromList == null) {
            firstEligibleInstanceFromList = instance;

            // With no node or domain preference, the first eligible instance is final, so the loop
            // stops early.
            if ((preferredNodeId == null) && (preferredSsoDomain == null)) {
               // We only consider the first occurrence.
               break;
            }
         }
      }

      if (eligibleInstanceFromLocalNode != null) {
         return eligibleInstanceFromLocalNode;
      }

      if (eligibleInstanceFromLocalDomain != null) {
         return eligibleInstanceFromLocalDomain;
      }

      return firstEligibleInstanceFromList;
   }

   /*
    * Ensure the serviceUrl has a scheme (https by default) and is appended with "sdk"
    * when it has no path
    */
   public static String constructServiceUrl(String serviceUrl) {

      serviceUrl = serviceUrl.trim();

      if (!URI_SCHEME_PATTERN.matcher(serviceUrl).find()) {
         serviceUrl = "https://" + serviceUrl;
      }

      // URI.create throws IllegalArgumentException for a string that isn't a valid URI, for
      // example one with spaces inside.
      final URI serviceUri = URI.create(serviceUrl);
      String path = serviceUri.getPath();
      if (path == null || path.isEmpty()) {
          serviceUrl = serviceUrl + "/sdk";
      } else if (path.equals("/")) {
          serviceUrl = serviceUrl + "sdk";
      }

      return serviceUrl;
   }

   private static void appendInfoAboutVcEndpoint(StringBuilder sb, ServiceEndpointEx se) {
      if (se.getServiceEndpointType() != ServiceEndpointType.VC) {
         return;
      }

      if (sb.length() > 0) {
         sb.append(',');
      }

      sb.append(se.getUrl())
         .append("(").append(se.getVcGuid()) //$NON-NLS-1$
         .append(',').append(se.getSsoDomain())
         .append(')');
   }

   private static Version getVcVersionByServerGuid(String serverGuid) {
      Version vcVersion = null;
      VcService vcService = vimSessionHelper.getService(serverGuid);
      if (vcService != null && vcService.getVmodlVersion() != null) {
         // This throws NullPointerException when the VMODL version class has no @versionId
         // annotation. A non-numeric annotation value falls back to the service version string.
         String vmodlVersionStr =
                  vcService.getVmodlVersion().getAnnotation(versionId.class).value();
         String serviceVersionStr = vcService.getServiceVersion();
         if (vmodlVersionStr != null) {
            try {
               vcVersion = new Version(vmodlVersionStr);
            } catch (Exception e) {
               if (serviceVersionStr != null) {
                  vcVersion = new Version(serviceVersionStr);
               }
            }

         } else {
            if (serviceVersionStr != null) {
               vcVersion = new Version(serviceVersionStr);
            }
         }
      }
      return vcVersion;
   }

   @VisibleForTesting
   static void invalidateVcVersionCache() {
      // This clears every cached URL, so the next call for each VC downloads its versions again.
      VC_VERSION_CACHE_BY_VC_URL.invalidateAll();
   }

   /**
    * Source of VC services; replaceable in tests.
    */
   @VisibleForTesting
   static VimSessionHelper vimSessionHelper = VimSessionHelper.getInstance();

   /*
    * The SSL configuration provider used when downloading files from VC and no provider is given
    * in the context; when unset, the legacy provider is used.
    */
   private static final AtomicReference<SSLConfigurationProvider> _sslConfigProviderRef =
         new AtomicReference<SSLConfigurationProvider>(null);

   /**
    * The VMODL version determined for each VC service URL, kept for
    * Config.VC_VERSION_CACHE_EXPIRATION_IN_MILLIS after it was determined.
    */
   private static final Cache<String, Class<?>> VC_VERSION_CACHE_BY_VC_URL = CacheBuilder.newBuilder()
         .expireAfterWrite(Config.VC_VERSION_CACHE_EXPIRATION_IN_MILLIS, TimeUnit.MILLISECONDS).build();

   /**
    * Locates the urn:vim25 namespace node in the VC's vimServiceVersions.xml
    */
   private static final XPathExpression XPATH_EXPR_FIND_VIM_NAMESPACE;

   static {
      XPathFactory xpf = XPathFactory.newInstance();
      XPath xpath = xpf.newXPath();

      // This matches a namespace element whose name child is "urn:vim25" directly under the root
      // "namespaces" element.
      String expression = "/namespaces/namespace[name='" + VIM_NAMESPACE + "']";

      try {
         // compile shouldn't change so compiling it ones
         XPATH_EXPR_FIND_VIM_NAMESPACE = xpath.compile(expression);
      } catch (XPathExpressionException e) {
         _logger.error("Failed to compile XPath expression: " + expression, e);
         throw new ExceptionInInitializerError(e);
      }
   }

   private static final DiagnosticThreadPoolExecutor EXECUTOR;

   static {
      String POOL_NAME = VcServiceUtil.class.getSimpleName();
      ThreadFactory factory = new WorkerThreadFactory(POOL_NAME);

      final BlockingQueue<Runnable> queue;
      // A queue size of 0 selects a SynchronousQueue, which holds no tasks: each task needs a free
      // thread or a new one below the maximum pool size, otherwise it is rejected.
      if (Config.VC_SERVICE_UTIL_THREAD_POOL_QUEUE_SIZE == 0) {
         queue = new SynchronousQueue<Runnable>();
      } else {
         queue = new ArrayBlockingQueue<Runnable>(Config.VC_SERVICE_UTIL_THREAD_POOL_QUEUE_SIZE);
      }

      // Core size 0 and a one-minute keep-alive mean no threads are kept while the pool is idle.
      // Threads are created up to VC_SERVICE_UTIL_THREAD_POOL_MAX_SIZE.
      EXECUTOR = DiagnosticThreadPoolExecutor.builder(POOL_NAME,
            0, Config.VC_SERVICE_UTIL_THREAD_POOL_MAX_SIZE, 1, TimeUnit.MINUTES,
            queue, factory)
            .queueWaitTimeThreshold(Config.THREAD_POOL_WARN_QUEUE_WAIT_TIME_THRESHOLD_NANOS,
                  TimeUnit.NANOSECONDS)
            .delayedTaskStepSizeForLoggingAdditionalDiagnostics(Config.THREAD_POOL_WARN_DIAGNOSTICS_DELAYED_TASK_STEP_SIZE)
            .rejectedTaskStepSizeForLoggingAdditionalDiagnostics(Config.THREAD_POOL_WARN_DIAGNOSTICS_REJECTED_TASK_STEP_SIZE)
            .executionTimeThreshold(Config.THREAD_POOL_WARN_VSU_EXECUTION_TIME_THRESHOLD_NANOS,
                  TimeUnit.NANOSECONDS)
            .slowTaskStepSizeForLoggingAdditionalDiagnostics(Config.THREAD_POOL_WARN_DIAGNOSTICS_VSU_SLOW_TASK_STEP_SIZE)
            .minTimeApartForLoggingAdditionalDiagnostics(Config.THREAD_POOL_WARN_DIAGNOSTICS_MIN_TIME_APART_NANOS,
                  TimeUnit.NANOSECONDS)
            .build();
      ThreadPoolManager.getInstance().register(EXECUTOR);
   }

   /**
    * Callback that may provide the VMODL version to use for the given strategy.
    */
   @VisibleForTesting
   interface VersionDeterminationCallback {
      @Nullable
      Class<?> provideVmodlVersion(VcVersionDeterminationStrategy versionStrategy)
            throws Exception;
   }

   /**
    * Convenience holder of the security-related context used by the
    * VC version determination algorithm: {@link SSLConfigurationProvider},
    * {@link KeyStore} or certificate thumbprint (and its algorithm). If no
    * {@link SSLConfigurationProvider} is given, the default one is used.
    */
   public static class VersionDeterminationContext {
      @Nullable
      private final SSLConfigurationProvider _sslConfigProvider;
      @Nullable
      private final KeyStore _trustStore;
      @Nullable
      private final String _thumbprint;
      @Nullable
      private final String _thumbprintDigestAlgorithm;

      public VersionDeterminationContext(@Nullable SSLConfigurationProvider sslConfigProvider,
                                         @Nullable KeyStore trustStore,
                                         @Nullable String thumbprint,
                                         @Nullable String thumbprintDigestAlgorithm) {
         // A thumbprint without a digest algorithm is rejected with IllegalArgumentException; a
         // blank thumbprint needs no algorithm.
         Validate.isTrue(
               StringUtils.isBlank(thumbprint) || StringUtils.isNotBlank(thumbprintDigestAlgorithm),
               "When the thumbprint is not blank, then thumbprintDigestAlgorithm must not be blank either");

         _sslConfigProvider = sslConfigProvider;
         _trustStore = trustStore;
         _thumbprint = thumbprint;
         _thumbprintDigestAlgorithm = thumbprintDigestAlgorithm;
      }

      @Nullable
      public SSLConfigurationProvider getSslConfigProvider() {
         return _sslConfigProvider;
      }

      @Nullable
      public KeyStore getTrustStore() {
         return _trustStore;
      }

      @Nullable
      public String getThumbprint() {
         return _thumbprint;
      }

      @Nullable
      public String getThumbprintDigestAlgorithm() {
         return _thumbprintDigestAlgorithm;
      }
   }
}
