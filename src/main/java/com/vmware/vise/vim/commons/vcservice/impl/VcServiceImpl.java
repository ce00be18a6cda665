/*
 * Connects to one VC over vmomi clients and runs its login and logout lifecycle. The constructor
 * builds the clients through initializeVmomi and reads the ServiceInstanceContent, session
 * manager, locale and endpoints, but does not log in. login() and loginBySessionTicket() share one
 * FutureTask, chosen under _lockObject, so concurrent callers wait on a single attempt; the
 * authenticate methods then set _authenticationState and publish a new VcServiceConnectionInfo.
 * getManagedObject returns stubs wrapped in a proxy that counts calls in progress in
 * _vmomiClientCounter, and logout() waits for that count before ending the session and shutting
 * the clients down. A RequestRetryCallbackImpl given to every client turns NotAuthenticated faults
 * into a re-login through the NotAuthenticatedCallback.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.vmware.sso.tokenmgmt.SsoDomainHelper;
import com.vmware.sso.tokenmgmt.SsoDomainHolder;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.TokenException;
import com.vmware.vim.binding.vim.InternalServiceInstanceContent;
import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.binding.vim.ServiceInstance;
import com.vmware.vim.binding.vim.ServiceInstanceContent;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.UserSession;
import com.vmware.vim.binding.vim.fault.InvalidLogin;
import com.vmware.vim.binding.vim.fault.InvalidName;
import com.vmware.vim.binding.vim.fault.NoPermission;
import com.vmware.vim.binding.vim.fault.NotAuthenticated;
import com.vmware.vim.binding.vim.option.OptionManager;
import com.vmware.vim.binding.vim.option.OptionValue;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.binding.vim.version.version10;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.binding.vmodl.RuntimeFault;
import com.vmware.vim.binding.vmodl.fault.NotSupported;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vim.vmomi.client.Client;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.client.common.Session;
import com.vmware.vim.vmomi.client.exception.InvalidSslCertificateException;
import com.vmware.vim.vmomi.client.exception.SslException;
import com.vmware.vim.vmomi.client.ext.AggregationInvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.InvocationContext;
import com.vmware.vim.vmomi.client.ext.InvocationInterceptor;
import com.vmware.vim.vmomi.client.ext.RequestContextProvider;
import com.vmware.vim.vmomi.client.ext.RequestRetryCallback;
import com.vmware.vim.vmomi.client.ext.ResultInterceptor;
import com.vmware.vim.vmomi.client.http.HttpClientConfiguration;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vim.vmomi.client.http.impl.AllowKnownThumbprintVerifier;
import com.vmware.vim.vmomi.client.http.impl.HttpConfigurationImpl;
import com.vmware.vim.vmomi.core.Future;
import com.vmware.vim.vmomi.core.RequestContext;
import com.vmware.vim.vmomi.core.Stub;
import com.vmware.vim.vmomi.core.exception.CertificateValidationException;
import com.vmware.vim.vmomi.core.exception.InternalException;
import com.vmware.vim.vmomi.core.soap.Unmarshaller;
import com.vmware.vim.vmomi.core.types.ManagedMethod;
import com.vmware.vim.vmomi.core.types.VmodlContext;
import com.vmware.vim.vmomi.core.types.VmodlType;
import com.vmware.vim.vmomi.core.types.VmodlTypeMap;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;
import com.vmware.vim.vmomi.core.types.impl.VmodlVersionImpl;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.OpIdUtil;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.concurrent.BlockingCounter;
import com.vmware.vise.util.concurrent.DiagnosticThreadPoolExecutor;
import com.vmware.vise.util.concurrent.SingleRunner;
import com.vmware.vise.util.concurrent.ThreadPoolManager;
import com.vmware.vise.util.concurrent.WorkerThreadFactory;
import com.vmware.vise.util.debug.TimeMonitor;
import com.vmware.vise.util.i18n.LocalizationUtil;
import com.vmware.vise.util.logging.LogUtil;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.reflection.ReflectionUtil;
import com.vmware.vise.util.security.CertificateUtil;
import com.vmware.vise.util.session.SessionUtil;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.I18nUtil;
import com.vmware.vise.vim.commons.ManagedObjectUtil;
import com.vmware.vise.vim.commons.MixedUtil;
import com.vmware.vise.vim.commons.NodeIdHolder;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VcServiceHelper;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.interceptors.VimAggregationInterceptorProvider;
import com.vmware.vise.vim.commons.security.NotAuthenticatedError;
import com.vmware.vise.vim.commons.ssl.KeystoreUtil;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.SSPIException;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcDataRetriever;
import com.vmware.vise.vim.commons.vcservice.VcDataRetrieverSupplier;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vise.vim.commons.vmomi.ClientFactory;
import com.vmware.vise.vim.commons.vmomi.DefaultVlsiClientFactory;
import com.vmware.vise.vim.commons.vmomi.SharedHttpConfigPool;
import com.vmware.vise.vim.commons.vmomi.VmomiClientHelper;
import com.vmware.vise.vim.commons.vmomi.request.DelegatingRequestContextProvider;
import com.vmware.vise.vim.commons.vmomi.request.ManagedObjectContextHandler;
import com.vmware.vise.vim.commons.vmomi.request.OpIdContextHandler;
import com.vmware.vise.vim.commons.vmomi.request.SessionManagerContextHandler;
import com.vmware.vise.vim.commons.vmomi.response.ResultInterceptorImpl;
import com.vmware.vise.vim.commons.vsphere.internal.Config;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URI;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.NoHttpResponseException;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Implementation for VcService.
 */
public class VcServiceImpl implements VcService, NodeIdHolder, SsoDomainHolder {

   /**
    * Called by RequestRetryCallbackImpl when a request fails with NotAuthenticated and the state
    * is not LOGGED_OUT. Returning true makes the vmomi layer repeat the failed request; returning
    * false, or throwing NotAuthenticatedCallbackException, lets the original fault reach the
    * caller.
    */
   public interface NotAuthenticatedCallback {
      boolean retry(VcServiceImpl vc) throws NotAuthenticatedCallbackException;
   }

   /**
    * Thrown by a NotAuthenticatedCallback to report that its recovery failed;
    * RequestRetryCallbackImpl.retry logs it with the method name, session key, moref and token
    * summary, then declines the retry.
    */
   public static class NotAuthenticatedCallbackException extends Exception {
      public NotAuthenticatedCallbackException(String message, Throwable cause) {
         super(message, cause);
      }
   }

   /**
    * Total tries of the login task, the first one included. Only failures caused by
    * NoHttpResponseException are tried again, so a login is sent at most three times, with 100 ms
    * pauses between tries.
    */
   private static final int MAX_LOGIN_ATTEMPTS = 3;
   /**
    * Package prefix checked on a managed object's binding class; getManagedObject sends types
    * under it to the vcint client and all others to the main client.
    */
   private static final String VCINT_PACKAGE_NAME = "com.vmware.vim.binding.vcint";

   private static final Log _logger = LogFactory.getLog(VcServiceImpl.class);
   private static final Log _opIdLogger = LogUtil.getOpIdLogger();
   /**
    * Key under which each invocation stores the value of _loginCounter at its start; retry()
    * compares it with the current count to see whether a login already succeeded while the call
    * was running.
    */
   private static final String KEY_LOGIN_COUNT = "vsphere.vcService.loginCount";

   /**
    * Kind of the login task in flight. processLogin refuses a caller of the other kind while
    * AUTHENTICATING, since that caller would otherwise receive the result of a login it did not
    * ask for.
    */
   private enum LoginType {
      REGULAR,
      TICKET;
   }

   /**
    * Guards _authenticationState, _connectionInfo, _loginTask, _loginType and the client
    * references. Network calls and waits on the login task are made outside it, so a slow VC
    * cannot block state readers.
    */
   private final Object _lockObject = new Object();
   /**
    * Counts vmomi calls in progress through stubs and proxies. logout waits for it to drain before
    * ending the session; when increment() returns false the code treats logout as under way and
    * refuses the call with NotAuthenticatedError.
    */
   private final BlockingCounter _vmomiClientCounter = new BlockingCounter();
   /**
    * Context string of the last logout, stored once the VC session has been ended and printed when
    * later calls are refused.
    */
   private final AtomicReference<String> _logoutRecord = new AtomicReference<>();
   private Client _vmomiClient;
   private Client _vmomiVcintClient;
   private VcServiceConnectionInfo _connectionInfo;
   /**
    * Starts NOT_AUTHENTICATED, becomes AUTHENTICATING in processLogin, then AUTHENTICATED or
    * NOT_AUTHENTICATED again in the authenticate methods, and LOGGED_OUT in logout, after which
    * processLogin throws and getManagedObject refuses.
    */
   private AuthenticationState _authenticationState = AuthenticationState.NOT_AUTHENTICATED;

   @Nonnull
   private final ClientFactory _clientFactory;

   private final LoginSpec _loginSpec;

   /**
    * Handed to every client at construction, but bound to this instance only in doLogin; until the
    * first login, retry() finds no instance and declines every fault.
    */
   private final RequestRetryCallbackImpl _retryCallback = new RequestRetryCallbackImpl();
   private final DelegatingRequestContextProvider _requestContextProvider;
   /**
    * Readable VC description shared by the result interceptor and the invocation logger;
    * initializeVmomi first sets it to the URL and id, then replaces it with the URL, guid and id
    * once the guid is known.
    */
   private final AtomicReference<String> _vcDetails = new AtomicReference<>("?");
   private final ResultInterceptorImpl _resultInterceptor = new ResultInterceptorImpl(_vcDetails);
   private final SidecarUrlService _sidecarUrlService;
   /**
    * Login attempt shared by concurrent callers; set while AUTHENTICATING and set back to null by
    * the authenticate method that finishes the attempt.
    */
   private FutureTask<VcServiceConnectionInfo> _loginTask;
   private LoginType _loginType;

   /**
    * Incremented on every successful login. Invocations record it at their start so retry() can
    * tell that a newer session already exists and skip the re-login.
    */
   private final AtomicInteger _loginCounter = new AtomicInteger(0);

   private final VmodlContext _vmodlContext;
   private final ServiceInstance _serviceInstance;
   /**
    * Holder taken from the static cache by the login spec's URL, so every live instance for the
    * same URL reads and refreshes the same ServiceInstanceContent.
    */
   private final AtomicReference<ServiceInstanceContent> _serviceInstanceContentReference;
   /**
    * Endpoint array replaced as a whole rather than edited;
    * removeServiceEndpointsRelatedToVcServices swaps in a filtered copy with compareAndSet, so
    * readers see either the old or the new array.
    */
   private final AtomicReference<ServiceEndpointEx[]> _endPointsRef;
   private final SessionManager _sessionManager;
   private final SsoDomain _ssoDomain;
   private final String _serviceUrl;
   private final String _thumbprint;
   private final String _thumbprintDigestAlgorithm;
   @Nullable private final KeyStore _trustStore;
   private final String _serviceGuid;
   private final String _serviceVersion;
   private final String _nodeId;
   private final VcSessionListenerRegistry _listenerRegistry;
   private final Class<?> _version;
   private final NotAuthenticatedCallback _notAuthenticatedCb;
   private final boolean _isSingleServerLogin;
   private final String _vcLocale;
   /**
    * Per-instance id used only in log lines and in the VC description string.
    */
   private final String _id;
   private static final AtomicInteger SERVICE_ID_GENERATOR = new AtomicInteger();

   /**
    * Memoized so each retriever gets one SingleRunner per instance, created on first use instead
    * of in the constructor, and its cached result is reused by later calls.
    */
   private final Supplier<SingleRunner<String>> _supplierOfInstanceNameRetriever;
   private final Supplier<SingleRunner<String>> _supplierOfConsentDataRetriever;

   /**
    * Optional lookup shared by all instances; the constructor uses it only when the login spec has
    * no SSO domain but does have a service guid.
    */
   private static volatile VcSsoDomainFinder _ssoDomainFinder;


   /**
    * Weak values let an entry disappear once no instance holds its AtomicReference; while any
    * instance for a URL is alive, every new instance for that URL gets the same holder.
    */
   private final static Cache<String, AtomicReference<ServiceInstanceContent>> _serviceInstanceContentCache;

   /**
    * Creates an empty holder on a cache miss; initializeVmomi fills it right after the content has
    * been retrieved.
    */
   private final static Callable<AtomicReference<ServiceInstanceContent>> _loaderForServiceInstanceContentCache;

   /**
    * Pool shared by all instances: every vmomi client runs its work on it, and the shared HTTP
    * configuration uses it once to create the dummy client.
    */
   private final static DiagnosticThreadPoolExecutor EXECUTOR;

   /**
    * Used so that {@link ConfigurationService} is assigned to {@link #EXECUTOR} only once.
    */
   private static final AtomicBoolean _alreadyAssignedConfigServiceToExecutor = new AtomicBoolean(
         false);

   /**
    * The shared HTTP configuration used for client connections to VCs.
    * Do not access directly, use {@link #getSharedHttpConfiguration()} instead.
    */
   private static volatile HttpConfiguration _httpConfiguration = null;
   /*
    * Dummy client created on the shared HTTP configuration. It is not used for anything else.
    */
   private static Client _dummyClient = null;

   /**
    * Static and non-final so tests can replace it; the constructor and initializeVmomi use it for
    * URL building, version detection, the 7.0.1 check and endpoint log text.
    */
   @VisibleForTesting
   static VcServiceHelper vcServiceHelper = VcServiceHelper.getInstance();

   /**
    * A logout within 3 seconds of the last completed login is logged as a quick logout, with a
    * stack trace when DEBUG is enabled.
    */
   private static final long LOGIN_LOGOUT_INTERVAL_THRESHOLD_NANOS = TimeUnit.SECONDS.toNanos(3);

   /**
    * System.nanoTime() of the last completed doLogin; 0 until one has finished. Volatile because
    * logout reads it without taking the lock.
    */
   private volatile long _loginTimeInNanos;

   static {
      // Cache of ServiceInstanceContent holders keyed by service URL, with weak values and no size
      // or time limit.
      _serviceInstanceContentCache = CacheBuilder.newBuilder().weakValues().build();

      _loaderForServiceInstanceContentCache =
         new Callable<AtomicReference<ServiceInstanceContent>>() {
            @Override
            public AtomicReference<ServiceInstanceContent> call() {
               return new AtomicReference<>();
            }
         };

      // The work queue is bounded at 512 tasks; the Config thresholds decide when queue waits,
      // slow tasks, delayed tasks and rejected tasks produce extra diagnostic log output.
      final String POOL_NAME = "vc-service-async-pool";

      ThreadFactory factory = new WorkerThreadFactory(POOL_NAME);
      BlockingQueue<Runnable> queue = new ArrayBlockingQueue<>(512);
      EXECUTOR = DiagnosticThreadPoolExecutor
            .builder(POOL_NAME, 8, 128, 1, TimeUnit.MINUTES, queue, factory)
            .queueWaitTimeThreshold(
                  Config.THREAD_POOL_WARN_QUEUE_WAIT_TIME_THRESHOLD_NANOS, TimeUnit.NANOSECONDS)
            .delayedTaskStepSizeForLoggingAdditionalDiagnostics(
                  Config.THREAD_POOL_WARN_DIAGNOSTICS_DELAYED_TASK_STEP_SIZE)
            .rejectedTaskStepSizeForLoggingAdditionalDiagnostics(
                  Config.THREAD_POOL_WARN_DIAGNOSTICS_REJECTED_TASK_STEP_SIZE)
            .executionTimeThreshold(Config.THREAD_POOL_WARN_VSI_EXECUTION_TIME_THRESHOLD_NANOS,
                  TimeUnit.NANOSECONDS)
            .slowTaskStepSizeForLoggingAdditionalDiagnostics(
                  Config.THREAD_POOL_WARN_DIAGNOSTICS_VSI_SLOW_TASK_STEP_SIZE)
            .minTimeApartForLoggingAdditionalDiagnostics(
                  Config.THREAD_POOL_WARN_DIAGNOSTICS_MIN_TIME_APART_NANOS, TimeUnit.NANOSECONDS)
            .build();
      // Idle core threads may end as well, so the pool can shrink to no threads when no VC work is
      // running.
      EXECUTOR.allowCoreThreadTimeOut(true);

      ThreadPoolManager.getInstance().register(EXECUTOR);
   }

   /**
    * Builds the HTTP configuration shared by every client not pinned to a thumbprint, once, with
    * double-checked locking on the volatile field and the class as lock; the first caller also
    * schedules the dummy client.
    */
   private static HttpConfiguration getSharedHttpConfiguration() {
      if (_httpConfiguration == null) {
         synchronized (VcServiceImpl.class) {
            if (_httpConfiguration == null) {
               _httpConfiguration = new HttpConfigurationImpl();

               _httpConfiguration.setTrustStore(KeystoreUtil.getKeyStore());
               _httpConfiguration
                     .setMaxConnections(Config.VC_VMOMI_HTTP_CONNECTION_POOL_MAX_SIZE);
               _httpConfiguration.setDefaultMaxConnectionsPerRoute(
                     Config.VC_VMOMI_HTTP_MAX_CONNECTIONS_PER_ROUTE);
               _httpConfiguration.setTimeoutMs(Config.VMOMI_HTTP_SOCKET_TIMEOUT_VC);
               _httpConfiguration
                     .setConnectTimeoutMs(Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VC);

               // Non-blocking I/O only when Config selects NON_BLOCKING_IO; any other mode gives
               // blocking I/O.
               _httpConfiguration.setNonBlockingIo(Config.VC_VMOMI_HTTP_CLIENT_IO_MODE ==
                     SharedHttpConfigPool.IoMode.NON_BLOCKING_IO);

               _logger.info("Created the shared HTTP configuration for VLSI connections to VPXD "
                     + "with the following settings:"
                     + "\n  Max connections: "
                     + _httpConfiguration.getMaxConnections()
                     + "\n  Default max connections per route: "
                     + _httpConfiguration.getDefaultMaxConnectionsPerRoute()
                     + "\n  Timeout milliseconds: "
                     + _httpConfiguration.getTimeoutMs()
                     + "\n  Connection timeout milliseconds: "
                     + _httpConfiguration.getConnectTimeoutMs()
                     + "\n  "
                     + (_httpConfiguration.getNonBlockingIo()
                           ? "Non blocking" : "Blocking") + "I/O mode");

               // Runs on the shared pool, so the thread that first needed the configuration does
               // not wait for the dummy client; a failure is only logged and leaves _dummyClient
               // null.
               EXECUTOR.execute(new Runnable() {
                  @Override
                  public void run() {
                     try {
                        HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();
                        clientConfig.setHttpConfiguration(_httpConfiguration);

                        // Binds a client to the shared configuration at a loopback URI; as the
                        // field's comment says, this client is used for nothing else.
                        _dummyClient = DefaultVlsiClientFactory.getInstance().createClient(
                              URI.create("https://127.0.0.1/"), version10.class, clientConfig);

                     } catch (Exception e) {
                        _logger.error("Error creating dummy client for the shared HTTP configuration:", e);
                     }
                  }
               });
            }
         }
      }

      return _httpConfiguration;
   }

   /**
    * Constructs vc service instance. vmomi vsphere-java-sdk is initialized for this vc. Initializes
    * various state objects using vmomi to make subsequent calls to vc. Does not login.
    *
    * @param loginSpec
    *           details of vc to connect to.
    * @param callback
    *           callback for retrying failed requests.
    * @param listenerRegistry
    *           session listener registry.
    * @param configurationService
    *           configuration service.
    * @param sslConfigProvider
    *           SSL configuration provider, used when determining the VMODL version.
    * @param clientFactory
    *           factory for creating vmomi clients.
    * @param instanceNameRetriever
    *           retriever for vc instance name
    * @param vimInterceptorsProvider
    *           provider for vim interceptors
    * @param consentDataRetriever
    *           retriever for data consent
    * @param sidecarUrlService
    *           service for computing sidecar URLs
    * @throws Exception
    *            fault on an attempt to retrieve any of the vc's properties.
    */
   protected VcServiceImpl(@Nonnull LoginSpec loginSpec,
                           @Nullable NotAuthenticatedCallback callback,
                           @Nullable VcSessionListenerRegistry listenerRegistry,
                           @Nullable ConfigurationService configurationService,
                           @Nullable SSLConfigurationProvider sslConfigProvider,
                           @Nonnull ClientFactory clientFactory,
                           @Nonnull final VcDataRetriever instanceNameRetriever,
                           @Nullable VimAggregationInterceptorProvider vimInterceptorsProvider,
                           @Nonnull final VcDataRetriever consentDataRetriever,
                           @Nonnull final SidecarUrlService sidecarUrlService)
                                 throws Exception {

      // Required dependencies fail fast here; callback, listener registry, configuration service,
      // SSL provider and interceptor provider may all be null.
      Validate.notNull(loginSpec);
      Validate.notNull(clientFactory);
      Validate.notNull(instanceNameRetriever);
      Validate.notNull(consentDataRetriever);
      Validate.notNull(sidecarUrlService);

      // The counter is shared by all instances in the JVM, so the first instance gets id 3000001,
      // the second 3000002, and so on.
      _id = String.valueOf(3_000_000 + SERVICE_ID_GENERATOR.incrementAndGet());

      _notAuthenticatedCb = callback;
      _loginSpec = loginSpec;

      // The service URL is normalized by the helper; the thumbprint and its digest algorithm are
      // kept exactly as given in the spec.
      _serviceUrl = vcServiceHelper.constructServiceUrl(_loginSpec.serviceUrl);
      _thumbprint = _loginSpec.thumbprint;
      _thumbprintDigestAlgorithm = _loginSpec.thumbprintDigestAlgorithm;
      _clientFactory = clientFactory;
      _sidecarUrlService = sidecarUrlService;

      Class<?> vmodlVersion = null;
      // The spec's version wins when present. Otherwise the helper probes the VC; an exception or
      // a null result falls back to VIM_VERSION_LTS, and the version chosen is logged as a warning
      // either way.
      if (loginSpec.vmodlVersion != null) {
         vmodlVersion = _loginSpec.vmodlVersion;
      } else {
         /*
          * The login spec should always specify the VMODL version being used,
          * but if it happens not to, let's try to be a little forgiving and try
          * to guess.
          */
         try {
            VcServiceUtil.VersionDeterminationContext context = new VcServiceUtil.VersionDeterminationContext(
                  sslConfigProvider, loginSpec.trustStore, _thumbprint, loginSpec.thumbprintDigestAlgorithm);
            vmodlVersion = vcServiceHelper.determineVmodlVersionToUse(
                  _serviceUrl, context, _sidecarUrlService, null);
         } catch (Exception e) {
            _logger.error("Failed to determine VMODL version for VC " + _serviceUrl, e);
         }
         if (vmodlVersion == null) {
            vmodlVersion = versions.VIM_VERSION_LTS;
         }
         _logger.warn("The VMODL version is not specified in the LoginSpec for VC " +
               _loginSpec.serviceUrl + " (" + _loginSpec.serviceGuid + "). Will use " +
               vmodlVersion.getName() + " with id " +
               VmomiClientHelper.getVersionIdOfVmodlVersion(vmodlVersion));
      }

      _listenerRegistry = listenerRegistry;

      // getAndSet lets only the first instance built with a non-null ConfigurationService pass it
      // to the shared pool; services given to later instances are ignored.
      if (configurationService != null
            && !_alreadyAssignedConfigServiceToExecutor.getAndSet(true)) {
         // set the ConfigurationService (only once)
         EXECUTOR.useConfigurationService(configurationService);
      }

      // Reuses the process-wide VMODL context when one exists; getContext throwing
      // IllegalStateException means none has been set up yet, so one is created for the vim
      // binding package.
      VmodlContext vmodlContext = null;
      try {
         // If there is an existing context, use it
         vmodlContext = VmodlContext.getContext();
      } catch (java.lang.IllegalStateException ex) {
         // If there is no context, then we need to get it done
         vmodlContext = VmodlContext.initContext(new String[] { "com.vmware.vim.binding.vim" });
      }

      // Each request's context is filled by an opId handler and a session manager handler built
      // from this login spec.
      _requestContextProvider = new DelegatingRequestContextProvider(new OpIdContextHandler(),
            new SessionManagerContextHandler(_loginSpec));

      // Without a provider a fresh interceptor is used; initializeVmomi adds its logging
      // interceptor to whichever aggregation interceptor it receives.
      AggregationInvocationInterceptor aggregationInterceptors;
      if (vimInterceptorsProvider == null) {
         aggregationInterceptors = new AggregationInvocationInterceptor();
      } else {
         aggregationInterceptors = vimInterceptorsProvider.getAggregationInvocationInterceptor();
      }

      InitialProperties initialProperties;

      _vmodlContext = vmodlContext;

      // SSO domain resolution: the spec's value, else the registered finder's answer by service
      // guid, else the local domain; each fallback is logged with the current stack trace to show
      // which caller left it unset.
      SsoDomain ssoDomain = loginSpec.ssoDomain;
      if (ssoDomain == null) {
         if (_ssoDomainFinder != null && loginSpec.serviceGuid != null) {
            ssoDomain = _ssoDomainFinder.findDomainByServiceGuid(loginSpec.serviceGuid).orElse(null);
         }
         if (ssoDomain != null) {
            _logger.warn("LoginSpec.ssoDomain for VC " + _serviceUrl + " is null, but it was possible"
                  + " to determine the VC's SSO domain automatically: " + ssoDomain
                  + "\n" + ExceptionUtil.getCurrentStackTrace());
         } else {
            _logger.warn("LoginSpec.ssoDomain is null. Will assume that VC " + _serviceUrl
                  + " is in the local domain\n" + ExceptionUtil.getCurrentStackTrace());
            ssoDomain = SsoDomainHelper.getLocal();
         }
      }
      _ssoDomain = ssoDomain;

      // Does all the network work of construction and may throw; in that case no instance is
      // created, and initializeVmomi has already shut down any client it made.
      initialProperties = initializeVmomi(
            _ssoDomain,
            _serviceUrl,
            loginSpec.serviceGuid,
            vmodlVersion,
            _thumbprint,
            _thumbprintDigestAlgorithm,
            loginSpec.sslTrustAnchor,
            loginSpec.trustStore,
            _retryCallback,
            _requestContextProvider,
            _resultInterceptor,
            _loginSpec.endpoints,
            _loginCounter,
            _loginSpec.locale,
            _vcDetails,
            _id,
            aggregationInterceptors,
            _loginSpec.allowThumbprintOnlyVerification);

      _vmomiClient = initialProperties._vmomiClient;
      _vmomiVcintClient = initialProperties._vmomiVcintClient;
      _serviceInstance = initialProperties._serviceInstance;
      _serviceInstanceContentReference = initialProperties._serviceInstanceContentReference;
      _sessionManager = initialProperties._sessionManager;
      _serviceGuid = initialProperties._serviceGuid;
      _serviceVersion = initialProperties._serviceVersion;
      _version = initialProperties._vmodlVersion;
      _isSingleServerLogin = loginSpec.isSingleServerLogin;
      _vcLocale = initialProperties._vcLocale;
      _trustStore = initialProperties._trustStore;

      _endPointsRef = new AtomicReference<>(initialProperties._endPoints);

      // Initial connection info: not authenticated, no user session, the error code from
      // initialization and whatever session cookie the new main client already carries.
      UserSession userSession = null;
      String errorCode = initialProperties._errorCode;
      boolean isAuthenticated = false;
      String sessionCookie = getSessionCookie(initialProperties._vmomiClient);
      _connectionInfo = new VcServiceConnectionInfo(userSession, errorCode, isAuthenticated,
            sessionCookie);


      // Memoized suppliers: the retrievers run lazily, on first use.
      _supplierOfInstanceNameRetriever =
            Suppliers.memoize(new VcDataRetrieverSupplier<>(instanceNameRetriever, this));

      _supplierOfConsentDataRetriever =
            Suppliers.memoize(new VcDataRetrieverSupplier<>(consentDataRetriever, this));

      // The node id is fixed here, from the endpoint whose instanceUuid equals the service guid;
      // later endpoint removals do not change it.
      _nodeId = findNodeIdByGuid(_serviceGuid, doGetServiceEndPoints());
   }

   /**
    * Creation goes through the builder, since the constructor is protected; only the login spec
    * and sidecar URL service are required.
    */
   public static Builder newBuilder(final LoginSpec loginSpec, @Nonnull final SidecarUrlService sidecarUrlService) {
      return new Builder(loginSpec, sidecarUrlService);
   }

   /**
    * Flag written by setAlienVc and returned by isAlienVc; this class makes no other use of it.
    */
   private boolean _isAlienVc;

   /**
    * Registers a VcSsoDomainFinder instance, to be used to figure out the SSO domain of VCs added
    * with no SSO domain information.
    *
    * @param domainFinder containing the logic to figure out the SSO domain of a VC
    */
   static void setVcSsoDomainFinder(@Nullable VcSsoDomainFinder domainFinder) {
      _ssoDomainFinder = domainFinder;
   }

   @Override
   public boolean isAlienVc() {
      return _isAlienVc;
   }

   public void setAlienVc(boolean isAlienVc) {
      _isAlienVc = isAlienVc;
   }

   @Override
   public Class<?> getVmodlVersion() {
      return _version;
   }

   @Override
   public String getVmodlVersionStringValue() {
      // Builds "urn:" + WSDL namespace + "/" + version id from the context's version map; for
      // namespace ns and id v the result is urn:ns/v. Returns null when no version class is set.
      String soapActionValue = null;
      if (_version != null) {
         VmodlVersion vmodlVersion = _vmodlContext.getVmodlVersionMap().getVersion(_version);
         soapActionValue = "urn:" + vmodlVersion.getWsdlNamespace() + "/" +
               vmodlVersion.getVersionId();
      }
      return soapActionValue;
   }

   @Override
   public String getThumbprint() {
      return _thumbprint;
   }

   @Override
   public String getThumbprintDigestAlgorithm() {
      return _thumbprintDigestAlgorithm;
   }

   @Override
   @Nullable
   public KeyStore getTrustStore() {
      return _trustStore;
   }

   @Override
   public ServiceInstance getServiceInstance() {
      return _serviceInstance;
   }

   /**
    * Reads the holder shared through the static cache, so the value may have been refreshed by
    * another instance for the same URL.
    */
   @Override
   public ServiceInstanceContent getServiceInstanceContent() {
      return _serviceInstanceContentReference.get();
   }

   /**
    * Returns a copy of the array so callers cannot change the stored one; the ServiceEndpointEx
    * elements themselves are the same objects.
    */
   @Override
   public ServiceEndpointEx[] getServiceEndPoints() {
      ServiceEndpointEx[] endPoints = doGetServiceEndPoints();
      endPoints = Arrays.copyOf(endPoints, endPoints.length);
      return endPoints;
   }

   /**
    * Do not return a defensive copy. Suitable for internal use only.
    */
   private ServiceEndpointEx[] doGetServiceEndPoints() {
      ServiceEndpointEx[] endPoints = _endPointsRef.get();
      return endPoints;
   }

   /**
    * Returns the node id of this vc, as found among its service endpoints, or null.
    */
   @Override
   @Nullable
   public String getNodeId() {
      return _nodeId;
   }

   /**
    * Scans in order and returns the node id of the first endpoint whose instanceUuid equals guid;
    * null for a null guid, a null or empty array, or no match.
    */
   @Nullable
   private static String findNodeIdByGuid(String guid, ServiceEndpointEx[] endpoints) {
      if (endpoints == null || endpoints.length == 0) {
         return null;
      }

      if (guid == null) {
         return null;
      }

      for (ServiceEndpointEx endpoint : endpoints) {
         if (guid.equals(endpoint.instanceUuid)) {
            return endpoint.getNodeId();
         }
      }

      return null;
   }

   /**
    * Removes endpoints that VcServiceRelatedEndpointPredicate matches for the given services and
    * reports whether any were removed; an empty collection returns false without reading the
    * endpoints.
    */
   boolean removeServiceEndpointsRelatedToVcServices(@Nonnull Collection<VcService> vcsToRemove) {

      Preconditions.checkArgument(vcsToRemove != null);

      if (vcsToRemove.isEmpty()) {
         return false;
      }

      boolean removed;
      boolean success;

      // Optimistic loop: filters a snapshot and publishes it with compareAndSet, starting over
      // from the new array if another thread replaced it meanwhile. For example, with [a, b, c]
      // and b matching, [a, c] is stored; with no match the loop ends without writing.
      do {

         ServiceEndpointEx[] endpoints = _endPointsRef.get();

         VcServiceRelatedEndpointPredicate predicate = new VcServiceRelatedEndpointPredicate(vcsToRemove);

         List<ServiceEndpointEx> filteredEndpointList = new ArrayList<>(Arrays.asList(endpoints));
         filteredEndpointList.removeIf(predicate);

         // Did the list of endpoints change?
         removed = filteredEndpointList.size() != endpoints.length;

         if (!removed) {

            success = true;

         } else {

            ServiceEndpointEx[] filteredEndpoints =
                  filteredEndpointList.toArray(new ServiceEndpointEx[filteredEndpointList.size()]);
            success = _endPointsRef.compareAndSet(endpoints, filteredEndpoints);

            if (success) {
               _logger.info("Removed endpoints from VC " + _serviceUrl + ". Remaining: " +
                     vcServiceHelper.getInfoAboutEndpoints(filteredEndpoints));
            }

         }

      } while (!success);

      return removed;
   }

   @Override
   public Unmarshaller getDeserializer() {
      // getOrRegister adds the version to the version map if it is missing; the context then
      // builds the createQSResponseUnmarshaller deserializer for that version.
      VmodlVersion vmodlVersion = VmodlVersionImpl.getOrRegister(_version);
      return _vmodlContext.createQSResponseUnmarshaller(vmodlVersion, null);
   }

   @Override
   public String getServiceGuid() {
      return _serviceGuid;
   }

   @Override
   public String getServiceUrl() {
      return _serviceUrl;
   }

   @Override
   public String getServiceVersion() {
      return _serviceVersion;
   }

   /**
    * The memoized SingleRunner fetches the instance name and reuses its cached result unless
    * forceRefresh is true. On ExecutionException or InterruptedException the URL's host is
    * returned instead, and if the URL cannot be parsed, the whole URL.
    */
   @Override
   public String getServiceName(boolean forceRefresh) {
      try {
         SingleRunner<String> instanceNameRetriever = _supplierOfInstanceNameRetriever.get();
         String instanceName = instanceNameRetriever.get(forceRefresh);
         return instanceName;
      } catch (ExecutionException | InterruptedException e) {
         String errorMsg = "Failed to retrieve the instance name of VC " + _serviceUrl +
               ". Will use the URL's host as instance name";
         _logger.error(errorMsg, e);
         try {
            URI uri = URI.create(_serviceUrl);
            String host = uri.getHost();
            return host;
         } catch (Exception e2) {
            // Not an ideal outcome, but at least it won't fail anywhere due to a NPE.
            _logger.error("Failed to retrieve the host name from the VC URL. Will use the " +
                  "whole URL as instance name.", e2);
            return _serviceUrl;
         }
      }
   }

   /**
    * Checks for a cached name without starting a fetch; the supplier call only creates the
    * SingleRunner if it does not exist yet.
    */
   public boolean isThereCachedServiceName() {
      SingleRunner<String> instanceNameRetriever = _supplierOfInstanceNameRetriever.get();
      boolean cached = instanceNameRetriever.isCachedResultAvailable();
      return cached;
   }

   /**
    * Uses the SingleRunner's cached value when one exists. A failed fetch is logged and gives
    * null, and ConsentDataRetriever also returns null for a missing option, so callers must accept
    * null.
    */
   @Override
   public String getConsentData() {
      try {
         SingleRunner<String> consentDataRetriever = _supplierOfConsentDataRetriever.get();
         String consentData = consentDataRetriever.get();
         return consentData;
      } catch (ExecutionException | InterruptedException e) {
         String errorMsg = "Failed to retrieve the consent data for VC " + _serviceUrl;
         _logger.error(errorMsg, e);
         return null;
      }
   }

   public boolean isThereCachedConsentData() {
      SingleRunner<String> consentDataRetriever = _supplierOfConsentDataRetriever.get();
      boolean cached = consentDataRetriever.isCachedResultAvailable();
      return cached;
   }

   /**
    * May block: while a login is running, this waits for the login task and returns its outcome.
    */
   @Override
   public VcServiceConnectionInfo getConnectionInfo() {
      VcServiceConnectionInfo connectionInfo = getCurrentConnectionInfo();
      return connectionInfo;
   }

   /**
    * Regular login: returns the current info at once if already authenticated, joins a running
    * regular login, and throws IllegalStateException after logout or while a ticket login runs.
    */
   public VcServiceConnectionInfo login() throws Exception {
      VcServiceConnectionInfo connectionInfo = doLogin(LoginType.REGULAR, null);
      return connectionInfo;
   }

   /**
    * Binds the retry callback to this instance before the first login so later NotAuthenticated
    * faults can trigger re-login. The login time below is also refreshed when processLogin simply
    * returned an existing session, and is not set when the login throws.
    */
   private VcServiceConnectionInfo doLogin(LoginType loginType, String ticket)
         throws Exception {

      _retryCallback.setVcService(this);

      VcServiceConnectionInfo connectionInfo = processLogin(loginType, ticket);

      // Update the login time in nanos so we can log a message if the user is logged out
      // very quickly after login
      _loginTimeInNanos = System.nanoTime();
      _logger.info("Successfully logged into VC " + _serviceUrl +
            " for session: " + SessionUtil.getHashedSessionId());

      return connectionInfo;
   }

   /**
    * Wraps the chosen authenticate method in a FutureTask so that one run serves every caller
    * waiting on get(); the task itself retries only failures caused by NoHttpResponseException.
    */
   private FutureTask<VcServiceConnectionInfo> createLoginTask(
         final LoginType loginType, final String ticket) {

      Callable<VcServiceConnectionInfo> task = new Callable<VcServiceConnectionInfo>() {
         @Override
         public VcServiceConnectionInfo call()
               throws Exception {

            // Trace with MAX_LOGIN_ATTEMPTS of 3: a NoHttpResponseException on attempts 1 and 2
            // sleeps 100 ms each and tries again; a failure on attempt 3 is logged as an error and
            // rethrown. Any other exception is rethrown at once. Each failed authenticate call has
            // already set the state back to NOT_AUTHENTICATED and cleared _loginTask before the
            // next try.
            int attempt = 1;
            while (true) {
               try {
                  VcServiceConnectionInfo connectionInfo = null;
                  if (loginType == LoginType.REGULAR) {
                     connectionInfo = authenticate();
                  } else if (loginType == LoginType.TICKET) {
                     connectionInfo = authenticateBySessionTicket(ticket);
                  } else {
                     throw new UnsupportedOperationException("Unsupported loginType: " + loginType);
                  }
                  // Only chooses the log message; the connection info is returned either way.
                  if (_authenticationState == AuthenticationState.AUTHENTICATED) {
                     _logger.info("logged in VC with id " + _id);
                  } else {
                     _logger.info("Failed to log in VC with id " + _id);
                  }
                  return connectionInfo;
               } catch (Exception e) {

                  StringBuilder errorMsg = new StringBuilder()
                        .append("Login attempt to VC ").append(_serviceUrl).append(" failed.");

                  if (attempt >= MAX_LOGIN_ATTEMPTS) {
                     _logger.error(errorMsg.toString(), e);
                     throw e;
                  }

                  if (ExceptionUtil.isCausedBy(e, NoHttpResponseException.class)) {
                     errorMsg.append(" Will retry.");
                     _logger.warn(errorMsg.toString(), e);

                     try {
                        // Trivial retry policy
                        Thread.sleep(100);
                        attempt++;
                     } catch (InterruptedException ie) { // Break out of the loop
                        _logger.info("Retry aborted due to interruption.");
                        // Restores the interrupt flag and rethrows the original login failure
                        // rather than the InterruptedException.
                        Thread.currentThread().interrupt();
                        throw e;
                     }
                  } else {
                     throw e;
                  }
               }
            }
         }
      };

      FutureTask<VcServiceConnectionInfo> loginTask = new FutureTask<>(task);
      return loginTask;
   }

   /*
    * Obtain a connection info with the same session cookie, but without
    * the error code or user session. Suitable for resetting the connection state.
    */
   private static VcServiceConnectionInfo getResetConnectionInfo(VcServiceConnectionInfo currentInfo) {
      UserSession userSession = null;
      // "noError" replaces any stale error code so readers don't see the previous attempt's
      // failure while the new one runs; the cookie is kept.
      String errorCode = "noError";
      boolean isAuthenticated = false;
      String sessionCookie = currentInfo.getSessionCookie();
      VcServiceConnectionInfo connectionInfo = new VcServiceConnectionInfo(userSession, errorCode,
            isAuthenticated, sessionCookie);
      return connectionInfo;
   }

   /**
    * Decides under the lock whether this caller starts a login, joins one, or returns early:
    * LOGGED_OUT throws, AUTHENTICATED returns the cached info, AUTHENTICATING with the same type
    * joins the running task, and NOT_AUTHENTICATED creates and owns a new task.
    */
   private VcServiceConnectionInfo processLogin(final LoginType loginType, final String ticket)
         throws Exception {

      FutureTask<VcServiceConnectionInfo> loginTask = null;
      boolean isNewLoginAttempt = false;

      synchronized (_lockObject) {

         if (AuthenticationState.LOGGED_OUT.equals(_authenticationState)) {
            _logger.error("Already logged out");
            String errMsg = I18nUtil.getLocalizedString("vcService.cannotLogin");
            throw new IllegalStateException(errMsg);
         }

         if (AuthenticationState.AUTHENTICATED.equals(_authenticationState)) {
            return _connectionInfo;
         }

         if (AuthenticationState.AUTHENTICATING.equals(_authenticationState)) {
            // A caller asking for the other login type while one is running is refused rather than
            // handed that login's result.
            if (!loginType.equals(_loginType)) {
               String errMsg = I18nUtil.getLocalizedString("vcService.cannotLogin");
               throw new IllegalStateException(errMsg);
            }
         }

         if (AuthenticationState.NOT_AUTHENTICATED.equals(_authenticationState)) {
            transitionAuthState(AuthenticationState.AUTHENTICATING);

            // Since we're making a new login attempt, we need to invalidate the cached connection
            // info.
            _connectionInfo = getResetConnectionInfo(_connectionInfo);

            _loginTask = createLoginTask(loginType, ticket);
            _loginType = loginType;

            isNewLoginAttempt = true;
         }

         // Joining callers copy the task reference here; it stays usable after the authenticate
         // method sets the field back to null.
         loginTask = _loginTask;
      }

      // The lock should not be held while the task is getting executed.
      if (isNewLoginAttempt) {
         // Only the caller that created the task runs it, on its own thread; the others block in
         // get() below. A failure reaches every caller as an ExecutionException wrapping the login
         // exception.
         loginTask.run();
      }

      VcServiceConnectionInfo connectionInfo = loginTask.get();
      return connectionInfo;
   }

   /**
    * Tries one login method in priority order: clone ticket, then SAML token when token login is
    * supported and a provider is set, then SSPI, then user name and password. Faults map to the
    * error codes noPermission, invalidCredentials, sspiError or authnError.
    */
   private VcServiceConnectionInfo authenticate() throws Exception {

      UserSession userSession = null;
      String errorCode = "noError";
      Exception exception = null;

      try {

         if (StringUtils.isNotEmpty(_loginSpec.cloneSessionTicket)) {
            userSession = loginByCloneTicket(_loginSpec.cloneSessionTicket);
         } else if (supportsLoginByToken() && _loginSpec.tokenProvider != null) {
            userSession = loginByToken();
         } else if (StringUtils.isNotEmpty(_loginSpec.base64SspiToken)) {
            // SSPI is accepted only for single-server login; otherwise SSPIException is thrown and
            // mapped to the sspiError code below.
            if (!_loginSpec.isSingleServerLogin) {
               throw new SSPIException(_serviceUrl);
            }
            userSession = loginBySspi(_loginSpec.base64SspiToken);
         } else {
            userSession = loginByUsername();
         }

      } catch (NoPermission ex) {
         errorCode = "noPermission";
         exception = ex;
      } catch (InvalidLogin ex) {
         errorCode = "invalidCredentials";
         exception = ex;
      } catch (SSPIException ex) {
         errorCode = "sspiError";
         exception = ex;
      } catch (Exception ex) {
         errorCode = "authnError";
         exception = ex;
      }

      VcServiceConnectionInfo connectionInfo = null;

      // State, connection info and task fields change together under the lock, so readers never
      // see a finished state with a stale task.
      synchronized (_lockObject) {

         boolean isAuthenticated = false;

         if (userSession != null) {

            isAuthenticated = true;
            transitionAuthState(AuthenticationState.AUTHENTICATED);
            // The vcint client is given the main client's session, so vcint calls run as the user
            // who just logged in.
            if (_vmomiVcintClient != null && _vmomiClient != null) {
               _vmomiVcintClient.getBinding().setSession(_vmomiClient.getBinding().getSession());
            }
            // Only successful logins raise the counter that retry() compares with each
            // invocation's snapshot.
            _loginCounter.incrementAndGet();

         } else {

            transitionAuthState(AuthenticationState.NOT_AUTHENTICATED);

         }

         // It's the same regardless.
         String sessionCookie = getSessionCookie(_vmomiClient);

         connectionInfo = new VcServiceConnectionInfo(userSession, errorCode, isAuthenticated,
               sessionCookie);

         _connectionInfo = connectionInfo;
         // Credentials are removed from the spec after each attempt, success or failure; a later
         // user-name login needs them supplied again.
         _loginSpec.userName = null;
         _loginSpec.password = null;
         // Clearing the task and type lets the next login create a fresh task; callers still
         // waiting already hold a reference to this one.
         _loginTask = null;
         _loginType = null;
      }

      // Notify listeners only on success. After a failed login the clients stay up, since the
      // state is NOT_AUTHENTICATED and a retry or a later login uses them; logout shuts them down.
      if (userSession != null) {
         notifyListeners();
      } else {
         // The exception is rethrown only after the state is settled, so the FutureTask fails for
         // every waiting caller while NOT_AUTHENTICATED is already in place.
         if (exception != null) {
            throw exception;
         }
      }

      return connectionInfo;
   }

   public VcServiceConnectionInfo loginBySessionTicket(String ticket) throws Exception {

      VcServiceConnectionInfo connectionInfo = doLogin(LoginType.TICKET, ticket);
      return connectionInfo;

   }

   /**
    * Publishes its outcome like authenticate(), but uses a single login method, always reports
    * "noError" as the error code, and leaves the spec's credentials untouched.
    */
   private VcServiceConnectionInfo authenticateBySessionTicket(String ticket) throws Exception {

      UserSession userSession = null;
      Exception exception = null;
      try {
         _logger.debug("Sending loginBySessionTicket request to vc - " + _serviceUrl);
         userSession = _sessionManager.loginBySessionTicket(ticket);
         _logger.debug("loginBySessionTicket successful on vc " + _serviceUrl);
      } catch (Exception ex) {
         exception = ex;
      }

      VcServiceConnectionInfo connectionInfo = null;

      synchronized (_lockObject) {

         String errorCode = "noError";
         boolean isAuthenticated = false;

         if (userSession != null) {

            isAuthenticated = true;
            transitionAuthState(AuthenticationState.AUTHENTICATED);
            if (_vmomiVcintClient != null && _vmomiClient != null) {
               _vmomiVcintClient.getBinding().setSession(_vmomiClient.getBinding().getSession());
            }
            _loginCounter.incrementAndGet();

         } else {

            transitionAuthState(AuthenticationState.NOT_AUTHENTICATED);

         }

         // It's the same regardless.
         String sessionCookie = getSessionCookie(_vmomiClient);

         connectionInfo = new VcServiceConnectionInfo(userSession, errorCode, isAuthenticated,
               sessionCookie);

         _connectionInfo = connectionInfo;
         _loginTask = null;
         _loginType = null;
      }

      // As in authenticate(), a failed ticket login leaves the vmomi clients up.
      if (userSession != null) {
         notifyListeners();
      }
      // exception is set only when the login call threw, in which case userSession is null, so
      // listeners were not notified.
      if (exception != null) {
         throw exception;
      }

      return connectionInfo;
   }

   private UserSession loginBySspi(String base64SspiToken) throws Exception {
      _logger.debug("Sending loginBySSPI request to vc - " + _serviceUrl);
      // Passes the VC locale chosen in initializeVmomi, so messages come back in a language the VC
      // supports.
      UserSession userSession = _sessionManager.loginBySSPI(base64SspiToken, _vcLocale);
      _logger.debug("loginBySSPI successful on vc " + _serviceUrl);
      return userSession;
   }

   private UserSession loginByUsername() throws Exception {
      if (_logger.isDebugEnabled()) {
         _logger.debug("Logging into vc using username - " + _serviceUrl +
               " (" + _serviceGuid + ")");
      }

      // The converted name is written back to the spec, so getVcContext shows the converted form
      // until the spec is cleared after the attempt.
      _loginSpec.userName = formatUsername(_loginSpec.userName);
      UserSession userSession = _sessionManager.login(_loginSpec.userName, _loginSpec.password,
            _vcLocale);

      if (_logger.isDebugEnabled()) {
         _logger.debug("loginByUsername successful on vc " + _serviceUrl);
      }
      return userSession;
   }

   private String formatUsername(String userName) {
      int index = userName.indexOf("@");
      if (index == -1) {
         return userName;
      }
      _logger.debug("Username is in UPM format - " + userName);
      userName = userName.substring(index + 1) + "\\" + userName.substring(0, index);
      _logger.debug("Username is now transformed to Netbios format - " + userName);
      return userName;
   }

   /**
    * On a NotSupported fault the token login falls back: a spec with an SSPI token fails with
    * SSPIException, which authenticate maps to sspiError; otherwise the user name and password are
    * tried.
    */
   private UserSession loginByToken() throws Exception {
      try {
         if (_logger.isDebugEnabled()) {
            _logger.debug("Logging into vc using Saml token - " + _serviceUrl +
                  " (" + _serviceGuid + ")");
         }
         UserSession userSession = _sessionManager.loginByToken(_vcLocale);
         _logger.info("loginByToken successful on vc " + _serviceUrl);
         return userSession;
      } catch (NotSupported fault) {
         _logger.debug("Login by token is not supported on the vc " + _serviceUrl);

         if (StringUtils.isNotEmpty(_loginSpec.base64SspiToken)) {
            throw new SSPIException(_serviceUrl);
         }
         UserSession userSession = loginByUsername();
         return userSession;
      }
   }

   private UserSession loginByCloneTicket(String ticket) throws Exception {
      _logger.debug("Sending cloneSession request to vc - " + _serviceUrl);
      // Creates this session from a clone ticket taken from another session.
      UserSession userSession = _sessionManager.cloneSession(ticket);
      _logger.debug("cloneSession successful on vc " + _serviceUrl);
      return userSession;
   }

   /**
    * Maps the moRef's type to its binding class, picks the vcint or main client by package, and
    * returns a stub wrapped by getProxy. Returns null for a null moRef or when the chosen client
    * is null; throws NotAuthenticatedError once logged out.
    */
   @Override
   public <T extends ManagedObject> T getManagedObject(ManagedObjectReference moRef) {

      if (moRef == null) {
         return null;
      }

      VmodlTypeMap typeMap = VmodlTypeMap.Factory.getTypeMap();

      VmodlType type = typeMap.getVmodlType(moRef.getType());
      Class<T> clazz = (Class<T>) type.getTypeClass();

      Client client = null;
      boolean isVcintType = clazz != null &&
            clazz.getPackage().getName().startsWith(
                  VCINT_PACKAGE_NAME);

      // State and client are read together under the lock; the counter check below refuses calls
      // when a logout begins after the lock is released.
      synchronized (_lockObject) {

         if (AuthenticationState.LOGGED_OUT.equals(_authenticationState)) {
            _logger.error("Client is already logged out");
            throw new NotAuthenticatedError();
         }

         if (isVcintType) {
            client = _vmomiVcintClient;
         } else {
            client = _vmomiClient;
         }

      }

      if (client == null) {
         _logger.error("Vmomi client is not initialized.");
         return null;
      }

      // The permit is held only while the stub and proxy are built; each later call through the
      // proxy takes its own permit in ManagedObjectHandler.
      boolean incremented = _vmomiClientCounter.increment();
      if (!incremented) {
         _logger.info("VC logout in progress: " + _logoutRecord.get());
         throw new NotAuthenticatedError();
      }

      try {

         T result = VmomiClientHelper.createStub(client, clazz, moRef,
               VcServiceImpl.class.getClassLoader());
         result = getProxy(result);

         return result;

      } finally {
         _vmomiClientCounter.decrement();
      }

   }

   /**
    * Moves to LOGGED_OUT under the lock and clears the connection info and main client reference;
    * only when that transition happened does it wait for calls in progress and end the VC session.
    * Both clients are shut down in every case.
    */
   public void logout() {

      long elapsedTimeSinceLogin = -1;
      long loginTimeInNanos = _loginTimeInNanos;

      // A value of 0 means no login finished, leaving elapsed at -1, which is below the threshold
      // and so is logged as a quick logout.
      if (loginTimeInNanos > 0) {
         elapsedTimeSinceLogin = System.nanoTime() - loginTimeInNanos;
      }

      String logoutRecord = getVcContext();

      // If we logged in less than 3sec ago with the same VC associated with this service,
      // then log that separately.
      if (elapsedTimeSinceLogin <= LOGIN_LOGOUT_INTERVAL_THRESHOLD_NANOS) {
         StringBuilder sb = new StringBuilder();
         sb.append("Logging out of VC very quickly after login: ").append(logoutRecord);

         if (_logger.isDebugEnabled()) {
            sb.append('\n').append(ExceptionUtil.getCurrentStackTrace());
            // Code which prints the stack trace should only be hit when logging at DEBUG; use
            // _logger.isDebugEnabled() so we don't compute this expensive string unnecessarily at
            // loglevels above DEBUG.
            _logger.debug(sb.toString());
         } else {
            // Otherwise we log at INFO and don't print the stack trace.
            _logger.info(sb.toString());
         }
      } else {
         _logger.info("Logging out of VC " + logoutRecord);
      }

      Client vmomiClient = null;
      Client vmomiVcIntClient = null;
      boolean transitionResult = false;
      TimeMonitor monitor = new TimeMonitor();
      monitor.init();

      synchronized (_lockObject) {
         // After this, getManagedObject, fetchServiceEndpoints and processLogin refuse further use
         // of this instance.
         transitionResult = transitionAuthState(AuthenticationState.LOGGED_OUT);
         vmomiClient = _vmomiClient;
         vmomiVcIntClient = _vmomiVcintClient;

         UserSession userSession = null;
         String errorCode = "noError";
         boolean isAuthenticated = false;
         String sessionCookie = null;
         _connectionInfo = new VcServiceConnectionInfo(userSession, errorCode, isAuthenticated,
               sessionCookie);
         // Only the main client reference is cleared; the vcint reference stays set, though both
         // clients are shut down below.
         _vmomiClient = null;
      }

      boolean loggedInToVc = transitionResult;
      if (loggedInToVc) {
         // Waits up to the configured timeout for counted calls before sending logout, so requests
         // still running are not cut off by the session ending.
         waitForClientTasks(vmomiClient);
         logoutVc();
         // Stored only after the session has ended, so calls refused during the wait may log an
         // earlier record or null.
         _logoutRecord.set(logoutRecord);
         monitor.logTime("VcServiceImpl logout");
      } else {
         _logger.info("VC: " + logoutRecord + ", was not authenticated. " +
               "Skipping VC logout.");
      }

      shutdownVmomiClient(vmomiClient);
      shutdownVmomiClient(vmomiVcIntClient);
   }

   @Override
   public boolean supportsLoginByToken() {
      // Token login is offered only when the spec is not a single-server login.
      boolean result = !_isSingleServerLogin;
      return result;
   }

   @Override
   public String acquireSessionCloneTicket() {
      // Calls the session manager stub directly, without the state check or call counter used by
      // getManagedObject.
      return _sessionManager.acquireCloneTicket();
   }

   /**
    * Uses the same state, client and counter gate as getManagedObject, then queries the VC's
    * service directory live; the stored endpoint array is not updated.
    */
   @Override
   public ServiceDirectory.ServiceEndpoint[] fetchServiceEndpoints() {

      Client client = null;

      synchronized (_lockObject) {

         if (AuthenticationState.LOGGED_OUT.equals(_authenticationState)) {
            _logger.error("Client is already logged out");
            throw new NotAuthenticatedError();
         }

         client = _vmomiClient;
      }

      if (client == null) {
         _logger.error("Vmomi client is not initialized.");
         return null;
      }

      boolean incremented = _vmomiClientCounter.increment();
      if (!incremented) {
         _logger.info("VC logout in progress: " + _logoutRecord.get());
         throw new NotAuthenticatedError();
      }

      try {

         ServiceDirectory.ServiceEndpoint[] serviceEndpoints =
               fetchServiceEndpoints(getSsoDomain(), _serviceInstance, client);
         return serviceEndpoints;

      } finally {
         _vmomiClientCounter.decrement();
      }

   }

   public List<ManagedObjectContextHandler> getManagedObjectContextHandlers() {
      return _requestContextProvider.getHandlers();
   }

   /**
    * A null client means there were no client calls to wait for. A timeout or error is only
    * logged, and logout continues.
    */
   private void waitForClientTasks(Client vmomiClient) {
      try {
         if (vmomiClient != null) {
            boolean successful = _vmomiClientCounter
                  .blockUntilEmpty(Config.VMOMI_VC_CLIENT_PERMIT_RELEASE_TIMEOUT_MS.toMillis(),
                        TimeUnit.MILLISECONDS);
            if (!successful) {
               _logger.warn("Timed out or interrupted while waiting for clients to release.");
            }
         }
      } catch (Exception e) {
         String message = String.format("Error waiting for clients to be released %1s.",
               _serviceUrl);
         _logger.error(message, e);
      }
   }

   private void shutdownVmomiClient(Client vmomiClient) {
      shutdownVmomiClient(vmomiClient, _serviceUrl);
   }

   /**
    * Shutdown errors are logged and swallowed so logout and cleanup always go on to the next
    * client.
    */
   private static void shutdownVmomiClient(Client vmomiClient, String serviceUrl) {
      try {
         if (vmomiClient != null) {
            vmomiClient.shutdown();
         }
      } catch (Exception e) {
         String message = String.format("Error stopping vmomi client at service url %1s.",
               serviceUrl);
         _logger.error(message, e);
      }
   }

   /**
    * NotAuthenticated means the VC session is already gone and is logged as a warning; any other
    * failure is logged and logout goes on.
    */
   private void logoutVc() {
      try {
         if (_sessionManager != null) {
            _sessionManager.logout();
         }
      } catch (NotAuthenticated e) {
         // Authentication has failed. It was already logged out.
         _logger.warn("NotAuthenticated error when logging out on session - " +
               SessionUtil.getHashedSessionId());
      } catch (Exception e) {
         String message = String.format("Error when logging out session manager for vc %1s.",
               _serviceUrl);
         _logger.error(message, e);
      }
   }

   /**
    * Builds the log text naming this VC and the current HTTP session with hashed session and
    * client ids; the user name is whatever the spec holds at that moment, null after any login
    * attempt.
    */
   private String getVcContext() {
      HttpSession session = SessionUtil.getHttpSession();
      String sessionId = SessionUtil.getHashedSessionId(session);
      String clientId = SessionUtil.getHashedClientId(session);
      String context = _serviceUrl +
            " (guid " + _serviceGuid + ", id " + _id +
            ", username " + _loginSpec.userName +
            ", sessionID " + sessionId +
            ", clientId " + clientId + ")";

      return context;
   }

   /**
    * Returns the cached info unless a login is running; then it waits on the task and, if the task
    * fails, returns what the authenticate method stored, logging NoPermission at INFO and other
    * failures as errors.
    */
   private VcServiceConnectionInfo getCurrentConnectionInfo() {

      FutureTask<VcServiceConnectionInfo> loginTask = null;

      synchronized (_lockObject) {
         if (!AuthenticationState.AUTHENTICATING.equals(_authenticationState)) {
            return _connectionInfo;
         }
         loginTask = _loginTask;
      }

      // The lock should never be held while waiting for the get().
      try {
         VcServiceConnectionInfo connectionInfo = loginTask.get();
         return connectionInfo;
      } catch (ExecutionException e) {
         if (e.getCause() instanceof NoPermission) {
            _logger.info("NoPermission error when logging in to vc - " + _serviceUrl);
         } else {
            _logger.error("Error while waiting for login: " + _serviceUrl, e);
         }
      } catch (Exception e) {
         _logger.error("Error while waiting for login: " + _serviceUrl, e);
      }

      // Read again under the lock because the failed login has already replaced _connectionInfo
      // with one carrying its error code.
      VcServiceConnectionInfo info;
      synchronized (_lockObject) {
         info = _connectionInfo;
      }
      return info;
   }

   /**
    * Reads the session id from the client's protocol binding; a null client, binding or session,
    * or any exception, gives null.
    */
   private static String getSessionCookie(Client client) {

      if (client == null) {
         return null;
      }

      try {

         ProtocolBinding binding = client.getBinding();

         if (binding == null) {
            _logger.error("Null protocol binding returned by vc client");
            return null;
         }

         Session session = binding.getSession();
         if (session == null) {
            _logger.debug("Null session returned by protocol binding");
            return null;
         }

         String sessionCookie = session.getId();
         return sessionCookie;

      } catch (Exception e) {
         _logger.error("Error in getSessionCookie", e);
         return null;
      }

   }

   /**
    * Connects in stages: chooses an HTTP configuration and sidecar URI, builds a client, retrieves
    * the ServiceInstanceContent, may switch to an HTTP/2 sidecar client, then builds the
    * guid-qualified ServiceInstance, SessionManager, locale, endpoints and an optional vcint
    * client. Any failure shuts down what was built and rethrows, with certificate problems turned
    * into CertificateValidationException.
    */
   private InitialProperties initializeVmomi(final SsoDomain ssoDomain,
                                             final String serverUrl,
                                             final String expectedServiceGuid,
                                             Class<?> version,
                                             String thumbprint,
                                             String thumbprintDigestAlgorithm,
                                             String sslTrustAnchor,
                                             KeyStore trustStore,
                                             RequestRetryCallback retryCallback,
                                             RequestContextProvider requestContextProvider,
                                             ResultInterceptor resultInterceptor,
                                             ServiceEndpointEx[] endPoints,
                                             final AtomicInteger loginCounter,
                                             final String userLocale,
                                             final AtomicReference<String> vcDetails,
                                             final String vcId,
                                             final AggregationInvocationInterceptor aggregationInterceptors,
                                             final boolean allowThumbprintOnlyVerification)
                                                   throws Exception {

      VmodlVersionMap versionMap = VmodlVersionMap.Factory.getVmodlVersionMap();
      VmodlVersion vmodlVersion = versionMap.getVersion(version);

      _logger
            .info("Initializing vmomi for VC " + serverUrl + " at VMODL version " +
                  version.getCanonicalName() +
                  (vmodlVersion != null ? " with ID '" + vmodlVersion.getVersionId() + "'" : ""));

      Client vmomiClient = null;
      Client vmomiVcintClient = null;
      ServiceInstance serviceInstance = null;
      AtomicReference<ServiceInstanceContent> serviceInstanceContentReference = null;
      SessionManager sessionManager = null;
      String serviceGuid = null;
      String serviceVersion = null;
      String errorCode = "noError";
      HttpConfiguration httpConfiguration;
      Class<?> vmodlVersionClass;
      URI sidecarUri;
      String vcLocale;

      try {
         URI originalUri = URI.create(serverUrl);
         // Thumbprint-only verification with a non-blank thumbprint gets a private configuration
         // trusting exactly that thumbprint and a sidecar URL validated by it; every other case
         // uses the shared configuration and a VECS-signed sidecar URL.
         if (allowThumbprintOnlyVerification && !StringUtils.isBlank(thumbprint)) {
            // If we are using thumbprint verification, then we do not use the shared HTTP configuration
            httpConfiguration = new HttpConfigurationImpl();

            httpConfiguration.setTrustStore(KeystoreUtil.getKeyStore());
            httpConfiguration.setMaxConnections(Config.VC_VMOMI_HTTP_CONNECTION_POOL_MAX_SIZE);
            httpConfiguration.setDefaultMaxConnectionsPerRoute(
                  Config.VC_VMOMI_HTTP_MAX_CONNECTIONS_PER_ROUTE);
            httpConfiguration.setTimeoutMs(Config.VMOMI_HTTP_SOCKET_TIMEOUT_VC);
            httpConfiguration.setConnectTimeoutMs(Config.VMOMI_HTTP_SOCKET_CONNECTION_TIMEOUT_VC);

            // Set the ThumbprintVerifier so that the known thumbprint and thumbprintDigestAlgorithm
            // are trusted for this VC Service.
            httpConfiguration.setThumbprintVerifier(
                  new AllowKnownThumbprintVerifier(new String[] {thumbprint}, thumbprintDigestAlgorithm));

            // Create a sidecar URL validated by the known thumbprint.
            sidecarUri = _sidecarUrlService.createSidecarUrlValidatedByThumbprint(originalUri, thumbprint);
         } else {
            // Otherwise use the shared HttpConfiguration
            httpConfiguration = getSharedHttpConfiguration();

            // Create the VECS-signed sidecar URL to access the remote serverUrl
            sidecarUri = _sidecarUrlService.createSidecarUrl(
                  originalUri, SidecarUrlService.CertificateAuthority.VECS);
         }

         // This one client configuration, carrying the shared pool, retry callback, context
         // provider, result interceptor and interceptors, is reused for every client created
         // below.
         HttpClientConfiguration clientConfig = HttpClientConfiguration.Factory.newInstance();

         clientConfig.setExecutor(EXECUTOR);
         clientConfig.setHttpConfiguration(httpConfiguration);
         clientConfig.setRequestRetryCallback(retryCallback);
         clientConfig.setRequestContextProvider(requestContextProvider);
         clientConfig.setResultInterceptor(resultInterceptor);
         clientConfig.setInvocationInterceptor(aggregationInterceptors);

         vcDetails.set(serverUrl + " (id=" + vcId + ")");

         // The added interceptor records the login count and the start time when a call begins and
         // the end time when it completes, storing them in the invocation context.
         aggregationInterceptors.addInvocationInterceptor(new InvocationInterceptor() {

            @Override
            public void beginInvocation(InvocationContext invocationContext) {

               // Snapshot read by RequestRetryCallbackImpl.retry when this call fails with
               // NotAuthenticated.
               int loginCount = loginCounter.get();
               invocationContext.putInvocationContextObject(KEY_LOGIN_COUNT, loginCount);

               // store off the system nanotime at invocation start. This will be used to compute
               // the time the invocation took.
               putSystemNanoTimeIntoInvocationContext(invocationContext, MixedUtil.ATTR_NAME_INVOCATION_START);

               logInvocation(invocationContext);
            }

            @Override
            public void completeInvocation(InvocationContext invocationContext,
                                           boolean completionStatus) {

               // store off the end time
               putSystemNanoTimeIntoInvocationContext(invocationContext, MixedUtil.ATTR_NAME_INVOCATION_END);
            }

            private void putSystemNanoTimeIntoInvocationContext(
                  @Nonnull InvocationContext invocationContext,
                  @Nonnull String key) {
               assert key != null;
               long nanoTime = System.nanoTime();
               invocationContext.putInvocationContextObject(key, nanoTime);
            }

            private Object getOpId(InvocationContext invocationContext) {
               return invocationContext.getInvocationContextObject("operationID");

            }

            // The level comes from OpIdUtil for this method: OFF skips building the message, TRACE
            // logs at trace, anything else at debug.
            private void logInvocation(InvocationContext invocationContext) {

               // Skip logging when the opId logger is off for this method
               Method method = invocationContext.getMethod().getMethod();
               LogUtil.LogLevel logLevel = OpIdUtil.determineLogLevelFor(_opIdLogger, method);
               if (logLevel == LogUtil.LogLevel.OFF) {
                  return;
               }

               Object opId = getOpId(invocationContext);
               StringBuilder msg = new StringBuilder(200);

               String vcDesc = vcDetails.get();
               String methodSignature = ReflectionUtil.getBasicSignatureInfo(method);
               msg.append("Invoking method '").append(methodSignature)
                     .append("' for ").append(vcDesc)
                     .append(" for opId '").append(opId)
                     .append("'  (").append(getClass().getName()).append(')');

               // Log at TRACE when that level was determined, otherwise at DEBUG.
               if (logLevel == LogUtil.LogLevel.TRACE) {
                  _opIdLogger.trace(msg);
               } else {
                  _opIdLogger.debug(msg);
               }
            }

         });

         vmodlVersionClass = version;

         // The first client uses the sidecar URI chosen above; it may be replaced once the VC's
         // version is known.
         vmomiClient = _clientFactory.createClient(sidecarUri, vmodlVersionClass, clientConfig);

         ClassLoader vcServiceImplClassLoader = VcServiceImpl.class.getClassLoader();
         final String type = "ServiceInstance";
         final String value = "ServiceInstance";
         // The first ServiceInstance reference carries no server guid, because the guid is what
         // retrieveContent is about to report.
         ManagedObjectReference moRef = new ManagedObjectReference(type, value, null);

         serviceInstance = VmomiClientHelper.createStub(vmomiClient, ServiceInstance.class, moRef,
               vcServiceImplClassLoader);

         ServiceInstanceContent serviceInstanceContent = serviceInstance.retrieveContent();

         if (serviceInstanceContent == null) {
            throw new IllegalStateException("Null serviceInstanceContent returned for VC at " +
                  serverUrl);
         }

         // All instances with this spec URL get the same holder, so setting it also refreshes the
         // content seen by other live instances for that URL.
         serviceInstanceContentReference =
               _serviceInstanceContentCache.get(_loginSpec.serviceUrl,
                     _loaderForServiceInstanceContentCache);

         // Save the retrieved service instance content into the cache
         serviceInstanceContentReference.set(serviceInstanceContent);

         serviceVersion = serviceInstanceContent.getAbout().getVersion();

         // The HTTP/2 switch needs all three conditions: no thumbprint-only verification, a VC at
         // 7.0.1 or later according to the helper, and sidecar URLs enabled. The replacement
         // client then serves every later stub and the vcint client.
         if (!allowThumbprintOnlyVerification
               && vcServiceHelper.is701VcOrLater(serviceVersion)
               && _sidecarUrlService.sidecarUrlsEnabled()) {
            // VC is 7.0.1 or later, so switch to the HTTP/2 sidecar URL.
            _logger.info("VC is version " + serviceVersion + ". Will use Http2 sidecar urls.");

            sidecarUri = _sidecarUrlService.createHttp2SidecarUrl(originalUri,
                  SidecarUrlService.CertificateAuthority.VECS);

            // Shutdown VlsiClient based on the VECS-signed sidecar URL
            shutdownVmomiClient(vmomiClient);

            vmomiClient = _clientFactory.createClient(sidecarUri, vmodlVersionClass, clientConfig);
            // The new vmomiClient is used from here on out in this method.
         }

         serviceGuid = serviceInstanceContent.getAbout().getInstanceUuid();

         // A guid mismatch is only logged; the guid reported by the VC is used from here on.
         if (expectedServiceGuid != null && !expectedServiceGuid.equals(serviceGuid)) {
            _logger.warn("The expected GUID was '" + expectedServiceGuid + "' but the actual GUID "
                  + "is '" + serviceGuid + "'");
         }

         vcDetails.set(serverUrl + " (guid=" + serviceGuid + ", id=" + vcId + ")");

         // Rebuilt with the guid as server guid and on the current client, since the first stub
         // may belong to the client shut down above.
         moRef = new ManagedObjectReference(type, value, serviceGuid);
         serviceInstance = VmomiClientHelper.createStub(vmomiClient, ServiceInstance.class, moRef,
               vcServiceImplClassLoader);

         ManagedObjectReference moRefSessionManager = serviceInstanceContent.getSessionManager();
         sessionManager = VmomiClientHelper.createStub(vmomiClient, SessionManager.class,
               moRefSessionManager, vcServiceImplClassLoader);

         String[] vcLocales = sessionManager.getMessageLocaleList();
         // Picks a locale the VC supports for the user's request, falling back to "en"; the chosen
         // locale is passed to every later login call.
         vcLocale = LocalizationUtil.selectSuitableSupportedLocale(userLocale, vcLocales, "en");

         if (!vcLocale.equals(userLocale)) {
            _logger.warn("VC " + serverUrl + " doesn't support the requested locale \"" + userLocale
                  + "\". Will use \"" + vcLocale + "\" instead.");
         }

         // Endpoints from the spec are completed with what the VC reports; the result is then
         // copied so the spec's array is not shared with this instance.
         endPoints = adjustEndpointsForVC60OrLater(ssoDomain, endPoints, serviceGuid, serviceInstance,
               serverUrl, serviceVersion, sslTrustAnchor, thumbprint, thumbprintDigestAlgorithm,
               vmomiClient);

         if (endPoints != null) {
            endPoints = Arrays.copyOf(endPoints, endPoints.length);
         } else {
            endPoints = ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY;
         }

         // A vcint client exists only when the helper maps this VIM version to a vcint version; it
         // shares the sidecar URI and client configuration of the main client.
         Class<?> vcintVersion = vcServiceHelper.determineVcintVersionByVimVersion(vmodlVersionClass);
         if (vcintVersion != null) {
            vmomiVcintClient = _clientFactory.createClient(sidecarUri, vcintVersion, clientConfig);
            _logger.info(String
                  .format(
                        "Initializing vmomi for VC %s and namespace vcint at VMODL version %s with ID '%s'",
                        serverUrl, vcintVersion.getCanonicalName(),
                        vmodlVersion.getVersionId()));
         }

      } catch (Exception ex) {

         // Clients are shut down before the exception leaves, since the constructor never receives
         // a reference to store or close them.
         if (vmomiClient != null) {
            shutdownVmomiClient(vmomiClient);
         }
         if (vmomiVcintClient != null) {
            shutdownVmomiClient(vmomiVcintClient);
         }

         // InvalidSslCertificateException becomes a CertificateValidationException holding the
         // server's certificate and its thumbprint, with a localized message.
         if (ex instanceof InvalidSslCertificateException) {
            InvalidSslCertificateException certEx = (InvalidSslCertificateException) ex;
            X509Certificate cert = CertificateUtil.decodeCertificate(
                  CertificateUtil.trimCertificateMarkers(certEx.getContent()));
            String certThumbprint = CertificateUtil.getThumbprint(cert);

            CertificateValidationException errorForBrowser = new CertificateValidationException(
                  I18nUtil.getLocalizedString("vcService.invalidSslCert"),
                  new X509Certificate[] { cert }, certThumbprint, false, null);

            errorCode = "sslError";
            throw errorForBrowser;
         } else if (ex instanceof UndeclaredThrowableException) {
            UndeclaredThrowableException e = (UndeclaredThrowableException) ex;
            if (e.getUndeclaredThrowable() instanceof CertificateValidationException) {
               errorCode = "sslError";
               throw (Exception) e.getUndeclaredThrowable();
            }
         } else if ((ex instanceof SslException || ex instanceof InternalException) &&
               ex.getCause() instanceof CertificateValidationException) {
            errorCode = "sslError";
            throw (Exception) ex.getCause();
         }

         errorCode = "connectError";
         throw ex;
      }

      _logger.info("Vmomi initialization successful for VC " + serverUrl + " (" + serviceGuid +
            "), locale=" + vcLocale);

      InitialProperties initialProperties = new InitialProperties();
      initialProperties._vmomiClient = vmomiClient;
      initialProperties._vmomiVcintClient = vmomiVcintClient;
      initialProperties._serviceInstance = serviceInstance;
      initialProperties._serviceInstanceContentReference = serviceInstanceContentReference;
      initialProperties._endPoints = endPoints;
      initialProperties._sessionManager = sessionManager;
      initialProperties._serviceGuid = serviceGuid;
      initialProperties._serviceVersion = serviceVersion;
      initialProperties._errorCode = errorCode;
      initialProperties._vcLocale = vcLocale;
      initialProperties._vmodlVersion = vmodlVersionClass;
      // The trust store reported is the one on whichever configuration was used, private or
      // shared.
      initialProperties._trustStore = httpConfiguration.getTrustStore();

      return initialProperties;
   }

   /**
    * See if there's a "missing" endpoint in the endpoints the VC reports and add it to the current
    * set of endpoints.
    *
    * @param ssoDomain
    *       SSO domain to associate with any service endpoint found.
    *
    * @param originalEndpoints
    *    gotten from login
    */
   private static ServiceEndpointEx[] adjustEndpointsForVC60OrLater(
         SsoDomain ssoDomain,
         ServiceEndpointEx[] originalEndpoints,
         String serviceGuid,
         ServiceInstance serviceInstance,
         String serverUrl,
         String serviceVersion,
         String sslTrustAnchor,
         String thumbprint,
         String thumbprintDigestAlgorithm,
         Client client) {

      // When the spec's endpoints already include this VC's guid, the VC is not queried at all.
      if (containsGuid(originalEndpoints, serviceGuid)) {
         return originalEndpoints;
      }

      // Asks the VC for its endpoints and keeps only those with a guid absent from the spec's
      // list, so no duplicates are added.
      ServiceEndpointEx[] vcEndpoints = fetchServiceEndpoints(ssoDomain, serviceInstance, client);

      List<ServiceEndpointEx> additionalEndpoints = new ArrayList<ServiceEndpointEx>(10);
      for (ServiceEndpointEx vcEndpoint : vcEndpoints) {
         String vcEndpointGuid = vcEndpoint.getInstanceUuid();
         if (vcEndpointGuid != null &&
               !containsGuid(originalEndpoints, vcEndpointGuid)) {
            additionalEndpoints.add(vcEndpoint);
         }
      }

      if (additionalEndpoints.isEmpty()) {
         // When nothing new was found and the spec had no endpoints, a VC endpoint is built from
         // the connection details with node id "node:" + guid, so for guid g the node id is node:g
         // and the result is never empty.
         if (originalEndpoints == null || originalEndpoints.length <= 0) {
            // Neither the VC nor the login reported any endpoint, so build one for this VC.
            ServiceEndpointEx vcEndpoint = ServiceEndpointEx.buildVcServiceEndpoint(
                  ssoDomain, "node:" + serviceGuid, null, serviceGuid, null,
                  serverUrl, serviceVersion, sslTrustAnchor,
                  thumbprint, thumbprintDigestAlgorithm);
            additionalEndpoints = Collections.singletonList(vcEndpoint);
         } else {
            return originalEndpoints;
         }
      }

      String endpointsInfo = vcServiceHelper.getInfoAboutEndpoints(additionalEndpoints);
      _logger.warn("Found additional endpoints reported by VC " + serverUrl + ": " +
            endpointsInfo);

      // New endpoints come first, then the spec's; for example spec [x] and VC [y, x] give [y, x].
      if (originalEndpoints == null || originalEndpoints.length == 0) {
         return additionalEndpoints.toArray(ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY);
      }

      additionalEndpoints.addAll(Arrays.asList(originalEndpoints));
      ServiceEndpointEx[] mergedEndpoints = additionalEndpoints
            .toArray(ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY);
      return mergedEndpoints;

   }

   /**
    * @return true if endpoints contains an endpoint for a service with instance guid guid.
    */
   private static boolean containsGuid(ServiceEndpointEx[] endpoints, String guid) {
      if (endpoints == null || guid == null) {
         return false;
      }

      for (ServiceEndpointEx endpoint : endpoints) {
         if (guid.equals(endpoint.getInstanceUuid())) {
            return true;
         }
      }

      return false;
   }

   /**
    * Called after a successful login, outside the lock; registered listeners receive this VC's
    * service guid.
    */
   private void notifyListeners() {
      if (_listenerRegistry == null) {
         return;
      }
      _listenerRegistry.notifyListeners(_serviceGuid);
   }

   /*
    * Transitions the authentication state to the passed value, if the state transition
    * seems OK, given the current state. Returns a boolean indicating whether
    * the transition was performed.
    */
   private boolean transitionAuthState(AuthenticationState newState) {
      // Whether a move is allowed is decided by AuthenticationState.isTransitionOk; every caller
      // in this class holds _lockObject.
      boolean isOkToTransition = AuthenticationState.isTransitionOk(_authenticationState, newState);
      if (isOkToTransition) {
         AuthenticationState prevState = _authenticationState;
         _authenticationState = newState;
         if (_logger.isDebugEnabled()) {
            _logger.debug("VC " + getServiceUrl() + " transitioned from authentication state " +
                  prevState + " to state " + newState);
         }
         return true;
      }
      return false;
   }

   /*
    * Transitions the authentication state to the passed value, if current state is
    * the expected state, and if the state transition seems OK, given the current state.
    * Returns a boolean indicating whether the transition was performed.
    */
   private boolean transitionAuthStateIfStateIs(AuthenticationState newState,
                                                AuthenticationState expectedCurrentState) {
      // Used by retry() to drop from AUTHENTICATED to NOT_AUTHENTICATED only when no other thread
      // changed the state, so a following login takes the NOT_AUTHENTICATED path in processLogin.
      if (!expectedCurrentState.equals(_authenticationState)) {
         return false;
      }
      boolean transitionSuccessful = transitionAuthState(newState);
      return transitionSuccessful;
   }

   /*
    * Queries the VC's service directory for its service endpoints.
    */
   private static ServiceEndpointEx[] fetchServiceEndpoints(SsoDomain ssoDomain, ServiceInstance serviceInstance, Client vmomiClient) {

      ServiceInstance instance = serviceInstance;
      if (instance == null) {
         return ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY;
      }

      InternalServiceInstanceContent internalContent = instance.retrieveInternalContent();
      ManagedObjectReference sdRef = internalContent.getServiceDirectory();
      if (sdRef == null) {
         return ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY;
      }

      ServiceDirectory serviceDirectory = VmomiClientHelper.createStub(vmomiClient,
            ServiceDirectory.class, sdRef, VcServiceImpl.class.getClassLoader());
      if (serviceDirectory == null) {
         return ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY;
      }

      ServiceDirectory.ServiceEndpoint[] endpoints = serviceDirectory.queryServiceEndpointList();

      if (endpoints == null || endpoints.length == 0) {
         return ServiceEndpointEx.EMPTY_SERVICE_ENDPOINT_EX_ARRAY;
      }

      int numEndpoints = endpoints.length;
      ServiceEndpointEx[] result = new ServiceEndpointEx[numEndpoints];
      for (int i = 0; i < numEndpoints; i++) {
         ServiceEndpointEx se = ServiceEndpointEx.toServiceEndpointEx(ssoDomain, endpoints[i]);
         result[i] = se;
      }

      toNonLocalUrls(result);
      return result;
   }

   /*
    * Replaces 'localhost' in the URLs of IS endpoints with the scheme, host and port of the
    * corresponding VC endpoint.
    */
   private static void toNonLocalUrls(@Nonnull ServiceEndpointEx[] endpoints) {

      int total = endpoints.length;
      for (int i = 0; i < total; i++) {

         ServiceEndpointEx ep = endpoints[i];

         if (ep.getServiceEndpointType() != ServiceEndpointType.IS) {
            continue;
         }

         try {

            URI invSvcUri = URI.create(ep.getUrl());

            if (!"localhost".equals(invSvcUri.getHost())) {
               continue;
            }

            String vcGuid = ep.getVcGuid();

            String vcUrl = findVcUrlByVcGuid(endpoints, vcGuid);
            if (vcUrl == null) {
               _logger.warn("Can't convert local URL to non-local URL for an IS endpoint, " +
                     "because there's no corresponding VC endpoin. " + ep);
               continue;
            }

            URI vcUri = URI.create(vcUrl);

            String nonLocalUrl = UriComponentsBuilder.
                  fromUri(invSvcUri).
                  scheme(vcUri.getScheme()).
                  host(vcUri.getHost()).
                  port(vcUri.getPort()).
                  build().toString();

            endpoints[i] = ServiceEndpointEx.buildInventoryServiceEndpoint(
                  ep.getSsoDomain(), ep.getNodeId(), ep.getHostId(), vcGuid,
                  ep.getInstanceUuid(), nonLocalUrl, ep.getVersion(),
                  ep.getCertificate(), ep.getSslThumbprint(), ep.getSslThumbprintDigestAlgorithm());

         } catch (Exception e) {
            _logger.error("Failed to convert to non-local URL. Endpoint: " + ep, e);
         }

      }
   }

   @Nullable
   private static String findVcUrlByVcGuid(@Nonnull ServiceEndpointEx[] endpoints,
                                           @Nullable String vcGuid) {
      // Returns the URL of the first VC-type endpoint with the given vcGuid, or null when none
      // matches.
      for (ServiceEndpointEx ep : endpoints) {
         if (ep.getServiceEndpointType() == ServiceEndpointType.VC &&
               ep.getVcGuid().equals(vcGuid)) {
            return ep.getUrl();
         }
      }

      return null;
   }


   @Override
   public SsoDomain getSsoDomain() {
      return _ssoDomain;
   }

   LoginSpec getLoginSpec() {
      return _loginSpec;
   }

   @Override
   public String toString() {
      return _serviceUrl + " (" + _serviceGuid + ")";
   }

   /**
    * Decides retries for every client of one instance; doLogin binds it to that instance, and
    * before the first login it declines every fault.
    */
   @VisibleForTesting
   static class RequestRetryCallbackImpl implements RequestRetryCallback {

      private volatile VcServiceImpl _vcService;

      @VisibleForTesting void setVcService(VcServiceImpl vcService) {
         _vcService = vcService;
      }

      /*
       * Invoked when a vmodl request fails with an exception, to decide whether the request
       * should be retried. Returning false lets the exception propagate to the caller.
       * Only NotAuthenticated faults are retried, after the NotAuthenticatedCallback
       * has had a chance to log in again.
       */
      @Override
      public boolean retry(Exception fault, InvocationContext context, int count) {

         if (_logger.isDebugEnabled()) {
            ManagedMethod method = context.getMethod();
            String methodName = method != null ? method.getName() : "???";
            _logger.debug("Will determine whether to retry managed method " + methodName +
                  " for moref " + context.getMoRef() + ". The failure was " +
                  fault.getClass().getName() + ": " + fault.getMessage());
         }

         if (!(fault instanceof NotAuthenticated)) {
            _logger.debug("Will not retry because of the failure type");
            return false;
         }

         VcServiceImpl vcService = _vcService;
         if (vcService == null) {
            return false;
         }

         if (vcService._notAuthenticatedCb == null) {
            return false;
         }

         String sessionKeyBeforeRelogin = getSessionKeyLogStringSafely(vcService, null);

         // A missing count becomes Integer.MAX_VALUE so the shortcut never fires. Example:
         // recorded 2 and current 3 retries at once; recorded 3 and current 3 goes on to the
         // re-login path.
         Integer invContextObject = (Integer) context.getInvocationContextObject(KEY_LOGIN_COUNT);
         int loginCountBeforeInvocation = invContextObject != null ?
               invContextObject.intValue() : Integer.MAX_VALUE;

         synchronized (vcService._lockObject) {

            int currentLoginCount = _vcService._loginCounter.get();

            // This means that a login attempt succeeded while this invocation was
            // under progress. In this scenario, we do not have to make an attempt at
            // re-login. We simply have to retry this method.
            if (currentLoginCount > loginCountBeforeInvocation) {
               return true;
            }

            AuthenticationState authState = vcService._authenticationState;
            if (_logger.isDebugEnabled()) {
               _logger.debug("The VC " + _vcService._serviceUrl + " authentication state is " +
                     authState);
            }

            // Once logged out, no re-login is attempted and the fault reaches the caller.
            if (AuthenticationState.LOGGED_OUT.equals(authState)) {
               return false;
            }

            // Only AUTHENTICATED drops to NOT_AUTHENTICATED; if another thread already started a
            // login, the state is left as it is.
            vcService.transitionAuthStateIfStateIs(AuthenticationState.NOT_AUTHENTICATED,
                  AuthenticationState.AUTHENTICATED);

            if (_logger.isDebugEnabled()) {
               _logger.debug("After the transition, the VC authentication state is: " +
                     vcService._authenticationState);
            }
         }

         try {

            // The callback runs without holding _lockObject, so it may call login methods that
            // take the lock themselves.
            boolean shouldRetry = vcService._notAuthenticatedCb.retry(vcService);
            if (_logger.isDebugEnabled()) {
               _logger.debug("The NotAuthenticatedCallback returned: " + shouldRetry);
            }
            return shouldRetry;

         } catch (NotAuthenticatedCallbackException exception) {

            _logger.error(
                  String.format(
                     "The NotAuthenticatedCallback retry did not succeed, methodName = %s,\n"
                        + "--> vcServiceUrl = %s,\n"
                        + "--> sessionKey = %s,\n"
                        + "--> moref = %s,\n"
                        + "--> tokenInfo = %s,\n"
                        + "--> reasonForRetry = %s\n",
                     getMethodNameLogStringSafely(context),
                     vcService._serviceUrl,
                     getSessionKeyLogStringSafely(vcService, sessionKeyBeforeRelogin),
                     context.getMoRef(),
                     getTokenInfoLogStringSafely(_vcService._loginSpec),
                     fault.getClass().getName() + ":" + fault.getMessage()),
                  exception);

         }

         return false;
      }

      private String getMethodNameLogStringSafely(InvocationContext context) {
         ManagedMethod method = context.getMethod();
         return (method != null ? method.getName() : null);
      }

      /**
       * Falls back to the given default when no user session is known; retry captures the key
       * before the callback so the log can show the session that failed.
       */
      private String getSessionKeyLogStringSafely(VcServiceImpl vcService, String defaultValue) {

         VcServiceConnectionInfo connInfo = vcService._connectionInfo;

         if (connInfo == null || connInfo.getUserSession() == null) {
            return defaultValue;
         }

         return connInfo.getUserSession().getKey();

      }

      /**
       * Summarizes the SAML token as subject;expirationTime=UTC time in the pattern below, or N/A
       * without an expiration; null without provider, domain or token, and the message of a
       * TokenException instead.
       */
      private String getTokenInfoLogStringSafely(LoginSpec loginSpec) {
         if (loginSpec == null
               || loginSpec.tokenProvider == null
               || loginSpec.ssoDomain == null) {
            return null;
         }

         // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
         SimpleDateFormat formatter =
               new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
         formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
         try {
            SamlTokenEx tokenEx =
                  loginSpec.tokenProvider.getSamlToken(loginSpec.ssoDomain);
            if (tokenEx == null) {
               return null;
            }
            SamlToken token = tokenEx.getToken();
            return String.format("%s;expirationTime=%s",
                  token.getSubjectNameId(),
                  token.getExpirationTime() != null
                        ? formatter.format(token.getExpirationTime())
                        : "N/A");
         } catch (TokenException e) {
            return e.getMessage();
         }
      }

   }

   /**
    * Carries initializeVmomi's results back to the constructor, which assigns the final fields
    * from it.
    */
   private static class InitialProperties {
      Client _vmomiClient;
      Client _vmomiVcintClient;
      ServiceInstance _serviceInstance;
      AtomicReference<ServiceInstanceContent> _serviceInstanceContentReference;
      ServiceEndpointEx[] _endPoints;
      SessionManager _sessionManager;
      String _serviceGuid;
      String _serviceVersion;
      String _errorCode;
      String _vcLocale;
      Class<?> _vmodlVersion;
      KeyStore _trustStore;
   }

   /**
    * Handler behind getProxy: takes a counter permit per call and releases it when the call
    * returns for synchronous calls, or when the vmomi Future passed in completes for asynchronous
    * ones.
    */
   private class ManagedObjectHandler<T extends ManagedObject> implements InvocationHandler {

      private final T _managedObject;

      ManagedObjectHandler(T managedObject) {
         _managedObject = managedObject;
      }

      @SuppressWarnings("unchecked")
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

         boolean incremented = _vmomiClientCounter.increment();
         if (!incremented) {
            _logger.info("Already logged out of VC: " + _logoutRecord.get());
            throw new NotAuthenticatedError();
         }

         boolean isSynchronousCall = true;

         // A call counts as asynchronous when its last argument is a vmomi Future; that future is
         // swapped for a FutureWrapper that releases the permit on completion.
         if (args != null && args.length > 0) {

            int argsLength = args.length;
            Object lastArg = args[argsLength - 1];

            if (lastArg instanceof com.vmware.vim.vmomi.core.Future<?>) {

               isSynchronousCall = false;
               Future<Object> originalFuture = (com.vmware.vim.vmomi.core.Future<Object>) lastArg;
               FutureWrapper<Object> wrapper =
                     new FutureWrapper<>(originalFuture, _vmomiClientCounter, _managedObject,
                           method);

               // Copy the arguments before replacing the future with the wrapper.
               args = Arrays.copyOf(args, argsLength);
               args[argsLength - 1] = wrapper;

            }

         }

         try {

            // Reflective call on the real stub; an InvocationTargetException is unwrapped so
            // callers see the VC fault itself rather than the reflection wrapper.
            Object returnVal = method.invoke(_managedObject, args);
            return returnVal;

         } catch (Exception e) {

            // Unwrap the fault from the InvocationTargetException.
            Throwable realException = e;
            if (e instanceof InvocationTargetException) {
               realException = e.getCause();
            }
            throw realException;

         } finally {

            // For asynchronous calls the FutureWrapper releases the permit instead.
            if (isSynchronousCall) {
               _vmomiClientCounter.decrement();
            }
         }



      }

   }

   /**
    * Delegates every Future method to the original and releases the counter permit once, on the
    * first of set, set(), setException or a successful cancel.
    */
   private class FutureWrapper<T> implements Future<T> {

      private final Future<T> _originalFuture;
      private final BlockingCounter _counter;
      private final AtomicBoolean _counterDecremented = new AtomicBoolean(false);
      private final ManagedObject _managedObject;
      private final Method _method;

      public FutureWrapper(Future<T> originalFuture, BlockingCounter counter,
            ManagedObject managedObject, Method method) {

         Validate.notNull(originalFuture);
         Validate.notNull(counter);
         Validate.notNull(managedObject);

         _originalFuture = originalFuture;
         _counter = counter;
         _method = method;
         _managedObject = managedObject;
      }

      private void decrementCounter() {
         // This gating is here to prevent accidentally decrement twice
         // when the user cancelling the future while the underlying vlsi
         // invocation supplies a result via this.set
         boolean success = _counterDecremented.compareAndSet(false, true);
         if (success) {
            _counter.decrement();
         }
      }

      @Override
      public boolean cancel(boolean mayInterruptIfRunning) {

         // Logs the cancellation with the opId from the stub's request context before delegating.
         String opId = getOpIdFromRequestContext();
         _opIdLogger.warn("Canceling invocation of method " + _method + "' for " +
               VcServiceImpl.this.getVcContext() + " for opId " + opId);

         // The permit is released only when the original future reports a successful cancel; the
         // flag in decrementCounter keeps it to one release if set also runs.
         boolean cancelled = _originalFuture.cancel(mayInterruptIfRunning);
         if (cancelled) {
            decrementCounter();
         }

         return cancelled;
      }

      @Override
      public boolean isCancelled() {
         return _originalFuture.isCancelled();
      }

      @Override
      public boolean isDone() {
         return _originalFuture.isDone();
      }

      @Override
      public T get() throws InterruptedException, ExecutionException {
         return _originalFuture.get();
      }

      @Override
      public T get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException,
            TimeoutException {
         return _originalFuture.get(timeout, unit);
      }

      @Override
      public void set(T result) {
         // Releases in finally so the permit is freed even if the original future's set throws.
         try {
            _originalFuture.set(result);
         } finally {
            decrementCounter();
         }
      }

      @Override
      public void set() {
         try {
            _originalFuture.set();
         } finally {
            decrementCounter();
         }
      }

      @Override
      public void setException(Exception e) {
         try {
            _originalFuture.setException(e);
         } finally {
            decrementCounter();
         }
      }

      @Nullable
      private String getOpIdFromRequestContext() {

         // The wrapped object is the raw stub from createStub, not the proxy, which the cast to
         // Stub relies on.
         Stub stub = (Stub) _managedObject;
         RequestContext reqContext = stub._getRequestContext();
         String opId = (String) reqContext.get("operationID");
         return opId;

      }

   }

   /**
    * Will return a proxy that tracks the number of invocations in progress. If the last argument of
    * an invoked method is a <code>Future</code>, the invocation is considered complete when the
    * future is completed (set with a value, set with an exception, or cancelled). Otherwise, the
    * return of the <code>invoke</code> method is treated as completion of the task.
    */
   private <T extends ManagedObject> T getProxy(T managedObject) {

      Validate.notNull(managedObject);

      @SuppressWarnings("unchecked")
      ManagedObjectHandler<T> handler = new ManagedObjectHandler<T>(managedObject);

      // The proxy implements only the binding interface for the moRef's type and is defined in the
      // stub's own class loader.
      ClassLoader classLoader = managedObject.getClass().getClassLoader();
      Class<?> type =
            ManagedObjectUtil.getType(managedObject._getRef());

      @SuppressWarnings("unchecked")
      T proxy =
            (T) Proxy.newProxyInstance(classLoader, new Class[] { type }, handler);

      return proxy;
   }

   /**
    * Goes through getManagedObject, so option manager calls are counted and refused after logout
    * like any other call.
    */
   private static OptionManager getOptionManager(VcService vcService) {
      ManagedObjectReference vcSettingsId = vcService.getServiceInstanceContent().getSetting();
      OptionManager optionManager = vcService.getManagedObject(vcSettingsId);
      return optionManager;
   }

   /**
    * Default name source: queries the VirtualCenter.InstanceName setting and expects one value;
    * with several it picks the one with that key, and otherwise throws IllegalStateException.
    */
   private static class InstanceNameRetriever implements VcDataRetriever<String> {

      /**
       * Holder class for the singleton instance
       * Java guarantees no initialization until a static member is referenced in user code
       * Initialization is guaranteed to be synchronized
       */
      private static class InstanceHolder {
         private static final InstanceNameRetriever INSTANCE = new InstanceNameRetriever();
      }
      private static InstanceNameRetriever getInstance() {
         return InstanceHolder.INSTANCE;
      }

      @Override
      public String retrieve(@Nonnull VcService vcService) throws Exception {

         Validate.notNull(vcService);

         try {
            OptionManager optionManager = getOptionManager(vcService);

            OptionValue[] optionValues = optionManager.queryView("VirtualCenter.InstanceName");
            if (optionValues.length == 1) {
               return (String) optionValues[0].getValue();
            }

            if (optionValues.length > 1) {
               // A view is not supposed to return more than the requested value, but...
               for (OptionValue optionValue : optionValues) {
                  String optionKey = optionValue.getKey();
                  if ("VirtualCenter.InstanceName".equals(optionKey)) {
                     return (String) optionValue.getValue();
                  }
               }
            }

            throw new IllegalStateException(OptionManager.class.getSimpleName() +
                  " didn't return a setting by the name '" +
                  "VirtualCenter.InstanceName" + "'");

         } catch (Exception e) {
            _logger.error("Failed to fetch the instance name for VC " + vcService.getServiceUrl(), e);
            throw e;
         }

      }
   }

   /**
    * Default consent source: returns the first value of VirtualCenter.DataCollector.ConsentData,
    * or null when the option name is invalid, the VC raises a RuntimeFault, or no value comes
    * back.
    */
   private static class ConsentDataRetriever implements VcDataRetriever<String> {

      private final static ConsentDataRetriever INSTANCE = new ConsentDataRetriever();

      private static ConsentDataRetriever getInstance() {
         return INSTANCE;
      }

      @Override
      public String retrieve(@Nonnull VcService vcService) throws Exception {

         Validate.notNull(vcService);

         try {
            OptionManager optionManager = getOptionManager(vcService);
            OptionValue[] result;
            try {
               result = optionManager
                     .queryView("VirtualCenter.DataCollector.ConsentData");
            } catch (InvalidName e) {
               _logger.error("Wrong option name. There is no option called "
                     + "VirtualCenter.DataCollector.ConsentData");
               return null;
            } catch (RuntimeFault e) {
               _logger.error("Could not retrieve information for setting "
                     + "VirtualCenter.DataCollector.ConsentData");
               return null;
            }
            String firstResult = (result.length > 0) ? (String) result[0].getValue() : null;
            return firstResult;
         } catch (Exception e) {
            _logger.error("Failed to fetch the data consent for VC "
                  + vcService.getServiceUrl(), e);
            throw e;
         }
      }
   }

   /**
    * A builder for {@link VcServiceImpl}
    */
   @NotThreadSafe
   public static class Builder {

      private final LoginSpec _loginSpec;

      private final SidecarUrlService _sidecarUrlService;

      /**
       * Optional collaborators; unset ones stay null and are passed on as null, except the client
       * factory and both retrievers, which build() fills with defaults.
       */
      private NotAuthenticatedCallback _notAuthenticatedCallback;

      private VcSessionListenerRegistry _listenerRegistry;

      private ConfigurationService _configurationService;

      private SSLConfigurationProvider _sslConfigProvider;

      private ClientFactory _clientFactory;

      private VcDataRetriever _instanceNameRetriever;

      private VimAggregationInterceptorProvider _vimAggregationInterceptorProvider;

      private VcDataRetriever _consentDataRetriever;

      /**
       * Create a new Builder with the required parameters (loginSpec and sidecarUrlService)
       */
      public Builder(@Nonnull LoginSpec loginSpec, @Nonnull SidecarUrlService sidecarUrlService) {
         Validate.notNull(loginSpec);
         Validate.notNull(sidecarUrlService);
         _loginSpec = loginSpec;
         _sidecarUrlService = sidecarUrlService;
      }

      public Builder notAuthenticatedCallback(NotAuthenticatedCallback callback) {
         _notAuthenticatedCallback = callback;
         return this;
      }

      public Builder vcSessionListenerRegistry(VcSessionListenerRegistry registry) {
         _listenerRegistry = registry;
         return this;
      }

      public Builder configurationService(ConfigurationService configService) {
         _configurationService = configService;
         return this;
      }

      public Builder sslConfigurationProvider(SSLConfigurationProvider provider) {
         _sslConfigProvider = provider;
         return this;
      }

      public Builder vimAggregationInterceptorProvider(VimAggregationInterceptorProvider provider) {
         _vimAggregationInterceptorProvider = provider;
         return this;
      }

      /**
       * Test hooks; outside tests build() supplies the default factory and retrievers.
       */
      @VisibleForTesting
      Builder clientFactory(ClientFactory factory) {
         _clientFactory = factory;
         return this;
      }


      @VisibleForTesting
      Builder instanceNameRetriever(VcDataRetriever retriever) {
         _instanceNameRetriever = retriever;
         return this;
      }

      @VisibleForTesting
      Builder consentDataRetriever(VcDataRetriever consentDataRetriever) {
         _consentDataRetriever = consentDataRetriever;
         return this;
      }

      /**
       * Create a VcServiceImpl instance with this builder's parameters, using default
       * implementations for the dependencies that were not set.
       */
      public VcServiceImpl build() throws Exception {
         /*
          * For testability the dependency injection is not coming exclusively
          * from the set... methods
          */
         if (_instanceNameRetriever == null) {
            // Defaults are stored into the builder itself, so a second build() reuses them; each
            // build creates a new instance.
            _instanceNameRetriever = InstanceNameRetriever.getInstance();
         }

         if (_clientFactory == null) {
            _clientFactory = DefaultVlsiClientFactory.getInstance();
         }

         if (_consentDataRetriever == null) {
            _consentDataRetriever = ConsentDataRetriever.getInstance();
         }

         // The constructor connects to the VC and may throw; the returned instance is not logged
         // in yet.
         VcServiceImpl vc = new VcServiceImpl(
               _loginSpec,
               _notAuthenticatedCallback,
               _listenerRegistry,
               _configurationService,
               _sslConfigProvider,
               _clientFactory,
               _instanceNameRetriever,
               _vimAggregationInterceptorProvider,
               _consentDataRetriever,
               _sidecarUrlService);

         return vc;
      }

   }
}
