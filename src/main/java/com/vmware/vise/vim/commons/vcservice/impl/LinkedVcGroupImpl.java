/*
 * Connects to a group of linked VCs from one login spec and keeps them together. The constructor
 * runs one creation task per VC in parallel on the given executor, drops ignored, failed and
 * incompatible VCs, and picks a startup VC whose login spec and endpoints the group adopts.
 * login() logs the startup VC in and logs peers in directly or with session tickets acquired from
 * it, under a lock that guards the authentication state. getManagedObject routes each reference by
 * server GUID, creating unknown VCs on first use through a registry of futures, and a shared
 * callback logs services in again when they lose authentication.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vim.binding.vim.ServiceDirectory.ServiceEndpoint;
import com.vmware.vim.binding.vim.ServiceDirectory.ServiceProtocol;
import com.vmware.vim.binding.vim.SessionManager;
import com.vmware.vim.binding.vim.version.internal.version10;
import com.vmware.vim.binding.vim.version.internal.versions;
import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vise.util.ExceptionUtil;
import com.vmware.vise.util.PropertyUtil;
import com.vmware.vise.util.annotations.VisibleForTesting;
import com.vmware.vise.util.client.configuration.ConfigurationService;
import com.vmware.vise.util.concurrent.ExecutorUtil;
import com.vmware.vise.util.concurrent.ExecutorUtil.TaskResult;
import com.vmware.vise.util.net.ssl.SSLConfigurationProvider;
import com.vmware.vise.util.sidecar.SidecarUrlService;
import com.vmware.vise.vim.commons.I18nUtil;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VcServiceHelper;
import com.vmware.vise.vim.commons.VcServiceUtil.VersionDeterminationContext;
import com.vmware.vise.vim.commons.VcSessionListener;
import com.vmware.vise.vim.commons.interceptors.VimAggregationInterceptorProvider;
import com.vmware.vise.vim.commons.vcservice.CompatibilityException;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.PeerVcConnectionError;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityChecker;
import com.vmware.vise.vim.commons.vcservice.VcServiceCompatibilityResult;
import com.vmware.vise.vim.commons.vcservice.VcServiceConnectionInfo;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl.NotAuthenticatedCallback;
import com.vmware.vise.vim.commons.vcservice.impl.VcServiceImpl.NotAuthenticatedCallbackException;
import com.vmware.vise.vim.commons.vmomi.ClientFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.CheckForNull;
import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Default implementation of LinkedVcGroup
 */
public class LinkedVcGroupImpl implements LinkedVcGroup {
   // Error message returned when the requested VMODL version URI is disabled on the server
   private static final String VMODL_VERSION_ERROR = "Disabled version URI";

   /**
    * Runs every parallel batch here: VC creation, login, ticket login and logout. It is supplied
    * by the caller, and it also runs the nested ticket-login batch started from inside a login
    * task.
    */
   private final ExecutorService     _executor;
   /**
    * Holds the startup VC's endpoint array, set once in the constructor; readers take a snapshot
    * with get(), and getServiceEndPoints hands out a copy of the array whose elements are shared.
    */
   private final AtomicReference<ServiceEndpointEx[]> _serviceEndPointsRef;
   /**
    * Set in the constructor to the startup VC's own login spec, or to the caller's spec when no
    * startup VC was chosen; peer login specs copy their credentials from it.
    */
   private final LoginSpec           _loginSpec;
   /**
    * One callback instance is given to every VcServiceImpl the group builds; the constructor fills
    * in its login spec, endpoints and registry only after all initial VCs exist.
    */
   private final NotAuthenticatedCallbackImpl _notAuthenticatedCb;
   // save vcs in a map with serviceGuid as the key for fast access
   private final VcRegistry          _vcRegistry;
   /**
    * Passed to every VC service the group builds; addVcSessionListener and removeVcSessionListener
    * change this one registry.
    */
   private final VcSessionListenerRegistry _vcSessionListenerRegistry;
   /**
    * These five collaborators are handed unchanged to each VC service built here; the
    * configuration service also supplies the login timeout, and the SSL provider and sidecar
    * service also feed VMODL version detection in createLoginSpec.
    */
   private final ConfigurationService _configurationService;
   private final SSLConfigurationProvider _sslConfigurationProvider;
   private final ClientFactory _clientFactory;
   private final VimAggregationInterceptorProvider _vimInterceptorsProvider;
   private final SidecarUrlService _sidecarUrlService;

   /**
    * Name of the configuration property holding the timeout, in milliseconds, that each parallel
    * batch of VC creation, login and ticket login is given.
    */
   private static final String LINKED_VC_GROUP_LOGIN_TIMEOUT_PROP_NAME =
      "LinkedVcGroup.login.timeout";
   /**
    * Passed to PropertyUtil as the default: 120000 ms is two minutes.
    */
   private static final long LINKED_VC_GROUP_LOGIN_TIMEOUT_DEFAULT_VALUE = 120000; // milliseconds

   /**
    * Static, so every group in the JVM shares it; it picks the startup VC when GUID matching fails
    * and determines VMODL versions in createLoginSpec.
    */
   @VisibleForTesting
   static VcServiceHelper vcServiceHelper = VcServiceHelper.getInstance();

   /**
    * Written only while _authLock is held, and volatile so getManagedObject can read it without
    * the lock; any value other than AUTHENTICATED makes getManagedObject return null.
    */
   private volatile AuthenticationState _authState = AuthenticationState.NOT_AUTHENTICATED;
   /**
    * Serializes login and logout and is held for their whole run, including the parallel waits, so
    * a logout issued during a login waits for it.
    */
   private final Lock _authLock = new ReentrantLock();

   // incompatible vcs
   private final List<VcServiceCompatibilityResult> _incompatibleVcs;

   // Logger
   private static final Log _logger = LogFactory.getLog(LinkedVcGroupImpl.class);

   /**
    * Counts misses in getVcService, incremented only while debug logging is on; it decides which
    * misses get the detailed log entry.
    */
   private final AtomicInteger _missingVcServiceCounter = new AtomicInteger(0);

   /**
    * Create a linked vCenter Server instance group. Connects in parallel to the VC
    * described by the login spec and to every VC endpoint listed in it, creating a
    * VcService instance for each VC.
    *
    * @param loginSpec           the login information required for login to this VC group.
    *
    * @param vcCompatibilityChecker optional component to verify VC compatibility. When a VC is
    *                            not compatible it is logged out and excluded from the linked
    *                            VC group.
    * 
    * @param configurationService configuration provider.
    * 
    * @param sslConfigurationProvider Optional SSL configuration provider
    * 
    * @param vimInterceptorsProvider Optional vim client interceptors provider
    * 
    * @param endpointsToIgnore an optional collection of endpoints of VCs that should not be added
    *                          to the linked VC group.
    *                          
    * @param executor to use for asynchronous tasks. 
    * @param sidecarUrlService the sidecar URL service
    */
   public LinkedVcGroupImpl(
         @Nonnull LoginSpec loginSpec,
         @Nullable VcServiceCompatibilityChecker vcCompatibilityChecker,
         @Nonnull ConfigurationService configurationService,
         @Nullable SSLConfigurationProvider sslConfigurationProvider,
         @Nullable VimAggregationInterceptorProvider vimInterceptorsProvider,
         @Nullable ClientFactory clientFactory,
         @Nullable Collection<? extends ServiceEndpointEx> endpointsToIgnore,
         @Nonnull ExecutorService executor,
         @Nonnull SidecarUrlService sidecarUrlService)
            throws Exception {
      // Only these four arguments are required; a null one is rejected before any connection is
      // attempted, while the nullable collaborators are passed on as given.
      Validate.notNull(loginSpec);
      Validate.notNull(configurationService);
      Validate.notNull(executor);
      Validate.notNull(sidecarUrlService);
      
      _executor = executor;

      // Filled by connectToAllVcs with each successful, compatible VC under the GUID the VC itself
      // reports, then wrapped by VcRegistry as the group's fixed set of initial VCs.
      Map<String, VcServiceImpl> initialServiceByServiceGuid =
         new HashMap<String, VcServiceImpl>();
      _vcSessionListenerRegistry = new VcSessionListenerRegistry();
      _configurationService = configurationService;
      _sslConfigurationProvider = sslConfigurationProvider;
      _vimInterceptorsProvider = vimInterceptorsProvider;
      _sidecarUrlService = sidecarUrlService;

      final LoginSpec initialLoginSpec = loginSpec;
      // The callback must exist before the services are built, since each one receives it; its
      // other fields are set further down, once the startup VC is known.
      _notAuthenticatedCb = new NotAuthenticatedCallbackImpl(loginSpec);
      _clientFactory = clientFactory;
      // Connecting can itself throw, for example a CompatibilityException when every VC that
      // answered was incompatible.
      VcServicesCreationResult vcServicesResult = connectToAllVcs(endpointsToIgnore, loginSpec, _notAuthenticatedCb,
         _vcSessionListenerRegistry, vcCompatibilityChecker, initialServiceByServiceGuid);
      
      final List<VcServiceImpl> vcServices = vcServicesResult.getSuccessfulVcs();
      // With no usable VC, the first recorded failure is thrown as is; the IllegalStateException
      // covers the case where nothing failed with an exception, such as every VC being ignored or
      // reporting an error code other than noError.
      if (vcServices.isEmpty()) {
         if (vcServicesResult.getFailedVcs().isEmpty()) {
            throw new IllegalStateException("Connection to all VCs failed");
         }

         throw vcServicesResult.getFailedVcs().get(0).error;
      }
      
      // The startup VC is chosen in three steps: the VC whose GUID equals the spec's serviceGuid;
      // else, among several, the helper's pick by node ID and SSO domain; else the first
      // successful VC. For example, if the requested VC failed and two peers succeeded with no
      // helper match, the first peer in task order becomes the startup VC.
      VcServiceImpl startupVcService = null;
      final String originalStartupGuid = loginSpec.serviceGuid;
      for (VcServiceImpl vc : vcServices) {
         if (vc.getServiceGuid().equals(originalStartupGuid)) {
            startupVcService = vc;
            break;
         }
      }
      
      if (startupVcService == null) {
         if (vcServices.size() > 1) {
            startupVcService = vcServiceHelper.findMostSuitableInstance(vcServices, loginSpec.nodeId,
                  loginSpec.ssoDomain, null);
            if (startupVcService == null) {
               _logger.warn("Failed to find most suitable instance among VCs " + vcServices + " for nodeId "
                     + loginSpec.nodeId + " and domain " + loginSpec.ssoDomain);
            }
         }
         
         if (startupVcService == null && !vcServices.isEmpty()) {
            startupVcService = vcServices.get(0);
         }
      }

      // Built before the startup VC is known and given it right below.
      _vcRegistry = new VcRegistry(initialServiceByServiceGuid);
      ServiceEndpointEx[] startupVcServiceEndpoints;
      if (startupVcService != null) {
         // The group adopts the startup VC's login spec and endpoint list, and the callback gets
         // the same values so that its logins use them.
         _loginSpec = startupVcService.getLoginSpec();
         _notAuthenticatedCb._loginSpec = _loginSpec;
         _vcRegistry.setStartupVcService(startupVcService);
         startupVcServiceEndpoints = startupVcService.getServiceEndPoints();
         _notAuthenticatedCb._serviceEndPoints = startupVcServiceEndpoints;
      } else {
      	_loginSpec = initialLoginSpec;
         startupVcServiceEndpoints = new ServiceEndpointEx[0];
      }
      // With no startup VC the group holds an empty array, so every endpoint lookup finds nothing.
      _serviceEndPointsRef = new AtomicReference<ServiceEndpointEx[]>(startupVcServiceEndpoints);
      
      // Assigned last; until then any retry through the callback returns false.
      _notAuthenticatedCb._vcRegistry = _vcRegistry;

      // Either an unmodifiable list of incompatible results or an empty list, never null.
      _incompatibleVcs = vcServicesResult.getIncompatibleVcs();

      _logger.info("Created a linked VC group: " + vcServices + "\nStartup VC: " + startupVcService);
   }

   @Override
   public void login() throws Exception {
      _authLock.lock();
      try {
         // A call that the state rules do not allow to move to AUTHENTICATING only logs a warning
         // and returns without error.
         if (!AuthenticationState.isTransitionOk(_authState, AuthenticationState.AUTHENTICATING)) {
            _logger.warn("invoked login more than once");
            return;
         }
         
         // From here until the whole login succeeds, getManagedObject sees a state other than
         // AUTHENTICATED and returns null.
         _authState = AuthenticationState.AUTHENTICATING;

         // log in to the first VC server
         final VcServiceImpl startupVcService = _vcRegistry.getStartupVcService();
         // Without a startup VC there is nothing to log in through, so login fails with a
         // localized message and the state goes back to NOT_AUTHENTICATED.
         if (startupVcService == null) {
            throw new IllegalStateException(I18nUtil.getLocalizedString("linkedVcGroup.notInitialized"));
         }
         
         // Only the VCs created by the constructor are logged in here; VCs added later by
         // getManagedObject are logged in as they are created.
         final Collection<VcServiceImpl> initialVcServices = _vcRegistry.getInitialVcServices();
         final List<VcServiceImpl> vcServicesForNormalLogin = new ArrayList<VcServiceImpl>();
         final List<VcServiceImpl> vcServicesForTicketLogin = new ArrayList<VcServiceImpl>();

         // The startup VC goes first in the normal-login list, so its task result sits at position
         // 0, which determineLoginException relies on when it matches list positions to result
         // positions.
         vcServicesForNormalLogin.add(startupVcService);
         for (VcServiceImpl vc : initialVcServices) {
            if (vc == startupVcService) {
               // already added this vc
               continue;
            }
            
            // A peer is logged in by ticket when neither VC supports token login and the VC in the
            // second argument position is connected, or whenever the spec carries a clone session
            // ticket. The arguments go in as (startup, peer), so that connection check is made on
            // the peer as it stands now.
            if (shouldLoginByTicket(startupVcService, vc, _loginSpec)) {
               vcServicesForTicketLogin.add(vc);
            } else {
               vcServicesForNormalLogin.add(vc);
            }
         }

         // Blocks until the normal logins, and the ticket logins started by the startup VC's task,
         // finish or time out.
         final List<TaskResult<VcService>> taskResults =
            loginToAllVcs(startupVcService, initialVcServices,
                  vcServicesForNormalLogin, vcServicesForTicketLogin);

         // Success needs at least one connected initial VC. If the startup VC is not connected,
         // the first connected VC found becomes the startup VC, so callback retries and later peer
         // logins acquire tickets through it.
         boolean atleastOneLoggedInService =
            Boolean.TRUE.equals(startupVcService.getConnectionInfo().getConnectionState());
         
         if (!atleastOneLoggedInService) {
            for (VcService vcService : initialVcServices) {
               final VcServiceConnectionInfo connectionInfo = vcService.getConnectionInfo();
               if(!connectionInfo.getConnectionState()) {
                  // connection is in bad state
                  continue;
               }
   
               // set the successfully connected VC service (that could be used for logging in to non-peer VCs)
               _vcRegistry.setStartupVcService((VcServiceImpl)vcService);
               atleastOneLoggedInService = true;
               break;
            }
         }

         if (!atleastOneLoggedInService) {

            // With no connected VC, the error reported is the startup VC's own failure if it has
            // one, else any other failure.
            Exception loginException = determineLoginException(vcServicesForNormalLogin, startupVcService,
                  taskResults);
            throw loginException;
         }

         // Reached once any VC is connected; failures of single VCs appear only in the log.
         _authState = AuthenticationState.AUTHENTICATED;
      } catch (Exception e) {
         // An aborted login goes back to the initial state, so login can be tried again.
         _authState = AuthenticationState.NOT_AUTHENTICATED;
         // The exception reaches the caller after the state reset and after finally has released
         // the lock.
         throw e;
      }
      finally {
         _authLock.unlock();
      }
   }

   /**
    * Read on every call, so a changed property applies to the next batch.
    */
   private long getLinkedVcGroupLoginTimeout() {
      return PropertyUtil.getLongProperty(_configurationService,
         LINKED_VC_GROUP_LOGIN_TIMEOUT_PROP_NAME,
         LINKED_VC_GROUP_LOGIN_TIMEOUT_DEFAULT_VALUE);
   }
   
   /**
    * Builds one task per normal-login VC and runs them together. The startup VC's task starts the
    * ticket-login batch once its own login returns and then waits for it, so no ticket is
    * requested before that login, and if that login throws no ticket login is tried. Both batches'
    * results come back as one list, normal results first.
    */
   private List<TaskResult<VcService>> loginToAllVcs(final VcServiceImpl startupVcService,
         final Collection<VcServiceImpl> initialVcServices,
         final List<VcServiceImpl> vcServicesForNormalLogin,
         final List<VcServiceImpl> vcServicesForTicketLogin)
            throws IllegalArgumentException, RejectedExecutionException, InterruptedException,
            TimeoutException {
      
      final List<Callable<VcService>> loginTasks = new ArrayList<Callable<VcService>>(vcServicesForNormalLogin.size());
      
      final List<TaskResult<VcService>> emptyTaskResults = Collections.emptyList();
      // Carries the ticket-login results out of the startup task's thread; it starts as an empty
      // list, which stands for no ticket logins at all.
      final AtomicReference<List<TaskResult<VcService>>> ticketLoginResultsRef =
         new AtomicReference<List<TaskResult<VcService>>>(emptyTaskResults);

      for (final VcServiceImpl vc : vcServicesForNormalLogin) {
         final Callable<VcService> loginTask = new Callable<VcService>() {
            @Override
            public VcService call() throws Exception {
               vc.login();
               // The endpoint snapshot is taken once and shared by all ticket tasks, which use it
               // to find each peer's service key.
               if (vc == startupVcService && !vcServicesForTicketLogin.isEmpty()) {
                  // login to the other VCs by session ticket acquired from the startup VC
                  final ServiceEndpointEx[] endpoints = _serviceEndPointsRef.get();
                  final List<Callable<VcService>> ticketLoginTasks =
                     new ArrayList<Callable<VcService>>(vcServicesForTicketLogin.size());
                  for (final VcServiceImpl ticketVc : vcServicesForTicketLogin) {
                     final Callable<VcService> ticketLoginTask = new Callable<VcService>() {
                        @Override
                        public VcService call() throws Exception {
                           loginToPeerServiceByTicket(ticketVc, vc, endpoints);
                           return ticketVc;
                        }
                     };
                     ticketLoginTasks.add(ticketLoginTask);
                  }
                  // A failing ticket batch is only logged, so the startup VC's own task still
                  // succeeds; failures of single ticket logins stay inside the results as
                  // exceptions.
                  try {
                     // The ticket batch gets its own full timeout, counted from when it starts.
                     final List<TaskResult<VcService>> results = ExecutorUtil.executeTasks(ticketLoginTasks, _executor,
                        getLinkedVcGroupLoginTimeout(), TimeUnit.MILLISECONDS, true, true, true);
                     ticketLoginResultsRef.set(results);
                  } catch (Exception e) {
                     _logger.error("Execution of the ticket login tasks failed", e);
                  }
               }
               return vc;
            }
         };
         loginTasks.add(loginTask);
      }
      
      try {
         // determineLoginException reads these results by each VC's position in
         // vcServicesForNormalLogin, so the result order is taken to follow the task order.
         List<TaskResult<VcService>> taskResults =
            ExecutorUtil.executeTasks(loginTasks, _executor,
               getLinkedVcGroupLoginTimeout(),
               TimeUnit.MILLISECONDS, true, true, true);
         
         final StringBuilder sb = new StringBuilder(200);
         if (!taskResults.isEmpty()) {
            sb.append("VC Login results:\n").append(buildDescriptionForLoginTaskResults(taskResults));
         }
         
         final List<TaskResult<VcService>> ticketLoginResults = ticketLoginResultsRef.get();
         if (!ticketLoginResults.isEmpty()) {
            // Ticket results are appended after the normal ones, so the positions of the normal
            // results do not shift.
            taskResults.addAll(ticketLoginResults);
            sb.append("\nTicket login results:").append(buildDescriptionForLoginTaskResults(ticketLoginResults));
         }
         
         _logger.info(sb.toString());
         
         return taskResults;
      } catch (Exception e) {
         _logger.error("Execution of the login tasks failed", e);
         // Rethrown to login, which resets the authentication state.
         throw e;
      }      
   }
   
   /**
    * Chooses the exception to throw when no VC connected: the startup VC's exception, found at its
    * position in vcServices; else the first exception in any result; else an IllegalStateException
    * naming the startup VC's URL. For example, with results [no exception, exception X] and the
    * startup VC at position 0, the first step gives null and X is chosen.
    */
   private Exception determineLoginException(List<? extends VcService> vcServices,
         VcService startupVcService, List<TaskResult<VcService>> vcServiceLoginResults) {
      Exception loginException = null;
      int total = vcServices.size();
      for (int i = 0; i < total; i++) {
         VcService vc = vcServices.get(i);
         if (vc == startupVcService) {
            loginException = vcServiceLoginResults.get(i).getException();
            break;
         }
      }

      // try without worrying about startup VC. Any exception will do
      if (loginException == null) {
         for (TaskResult<?> taskResult : vcServiceLoginResults) {
            loginException = taskResult.getException();
            if (loginException != null) {
               break;
            }
         }
      }

      if (loginException == null) {
         loginException = new IllegalStateException("Unknown login failure to linked VC group: " +
               startupVcService.getServiceUrl());
      }

      // Try to unwrap any ExecutionException exception to show the actual problem to the caller
      Throwable realError = ExceptionUtil.unwrap(loginException);
      // The unwrapped cause replaces the exception only when it is itself an Exception; an Error
      // cause leaves the wrapper in place.
      if (realError instanceof Exception) {
         loginException = (Exception)realError;
      }
      return loginException;
   }

   /**
    * Splits results into successful and failed VCs for the log. Example: [success A, failure with
    * null result] gives "Successful VCs: [A]\nFailed VCs: []", because a failure creates the
    * failed list even with no VC to add; an empty list gives an empty string.
    */
   private static String buildDescriptionForLoginTaskResults(
         List<TaskResult<VcService>> results) {
      List<VcService> successfulVcs = null;
      List<VcService> failedVcs = null;
      for (TaskResult<VcService> result : results) {
         final VcService vc = result.getResult();
         final Exception exception = result.getException();
         if (exception == null) {
            if (successfulVcs == null) {
               successfulVcs = new ArrayList<VcService>();
            }
            successfulVcs.add(vc);
         } else {
            if (failedVcs == null) {
               failedVcs = new ArrayList<VcService>();
            }
            if (vc != null) {
               failedVcs.add(vc);
            }
         }
      }

      final StringBuilder sb = new StringBuilder(200);
      if (successfulVcs != null) {
         sb.append("Successful VCs: ").append(successfulVcs);
      }

      if (failedVcs != null) {
         if (successfulVcs != null) {
            sb.append('\n');
         }
         sb.append("Failed VCs: ").append(failedVcs);
      }

      return sb.toString();
   }
   
   /**
    * Asks whichever VC is the startup VC now, which login may have replaced with another connected
    * VC.
    */
   @Override
   public boolean supportsLoginByToken() {
      VcServiceImpl startUpVcService = _vcRegistry.getStartupVcService();
      boolean supportsLoginByToken = startUpVcService.supportsLoginByToken();
      return supportsLoginByToken;
   }

   /**
    * Stops the registry first so that a concurrent getManagedObject can no longer add a VC, then
    * logs out every initial and dynamic VC in parallel.
    */
   @Override
   public void logout() {
      _authLock.lock();
      try {
         // Set first so that getManagedObject returns null from here on.
         _authState = AuthenticationState.LOGGED_OUT;
         _vcRegistry.shutdown();
         
         // Collecting the dynamic VCs waits for any creation still running.
         final List<VcServiceImpl> vcServices = _vcRegistry.getVcServices();
         if (vcServices.isEmpty()) {
            return;
         }
         
         final List<Runnable> logoutTasks = new ArrayList<Runnable>(vcServices.size());
         for (final VcServiceImpl vcService : vcServices) {
            Runnable logoutTask = new Runnable() {
               @Override
               public void run() {
                  // Each logout failure is caught and logged inside its own task.
                  try {
                     vcService.logout();
                  } catch (Exception e) {
                     _logger.error("Failed to logout", e);
                  }
               }
               
               @Override
               public String toString() {
                  return LinkedVcGroupImpl.class.getSimpleName() + ":vcService.logout";
               }
            };
            logoutTasks.add(logoutTask);
         }
         
         // Waits at most 30 seconds; a timeout or other failure of the batch is logged and the
         // logout carries on without throwing.
         try {
            // Give some time to the VC logout tasks to complete.
            final int halfOfJvmLogoutTimeout = 30;
            ExecutorUtil.executeTasks(logoutTasks, _executor,
                  halfOfJvmLogoutTimeout, TimeUnit.SECONDS);
         } catch (TimeoutException e) {
            _logger.error("Timed out while waiting for VC logout tasks to complete. " +
                  "Will proceed with the rest of the logout.", e);
         } catch (Exception e) {
            _logger.error("Failure occurred in the VC logout tasks." +
                  "Will proceed with the rest of the logout.", e);
         }
      } finally {
         _authLock.unlock();
      }
   }

   @Override
   public Collection<VcService> getVcServices() {
     return doGetVcServices();
   }

   /**
    * Returns the VC services whose connection is established and reports no error.
    */
   private Collection<VcService> doGetVcServices() {
     ArrayList<VcService> activeVcServices = new ArrayList<VcService>();

     List<VcServiceImpl> vcServices = _vcRegistry.getVcServices();
     for (VcService service : vcServices) {
       VcServiceConnectionInfo connectionInfo = service.getConnectionInfo();

       // A VC counts only if its error code is "noError" and it reports being connected; the list
       // is rebuilt on each call and includes VCs added by getManagedObject.
       if ("noError".equals(connectionInfo.getErrorCode())
         && service.getConnectionInfo().getConnectionState()) {
         activeVcServices.add(service);
       }
     }

     return activeVcServices;
   }

   /**
    * Never creates a VC; an unknown GUID, or a dynamic VC whose creation failed, gives null.
    */
   @Override
   public VcService getVcService(String serviceGuid) {
      final VcService service = _vcRegistry.getVcService(serviceGuid);
      if (service == null && _logger.isDebugEnabled()) {
         StringBuilder sb = new StringBuilder(200);
         sb.append("getVcService returned null for: ").append(serviceGuid);
         // The counter starts at 0, so misses 1, 21, 41 and so on log the group's VCs and the
         // current stack trace, while the misses in between log only the GUID.
         final int missingVcServiceCount = _missingVcServiceCounter.getAndIncrement();
         if (missingVcServiceCount % 20 == 0) {
            sb.append("\nVCs in group: ");
            List<VcServiceImpl> vcServices = _vcRegistry.getVcServices();
            appendInfoAboutVCs(sb, vcServices);
            sb.append('\n').append(ExceptionUtil.getCurrentStackTrace());
         }
         
         _logger.debug(sb.toString());
      }
      return service;
   }

   /**
    * Writes each VC as url(guid), separated by bare commas; an empty collection adds nothing.
    */
   private static void appendInfoAboutVCs(StringBuilder sb, Collection<? extends VcService> vcServices) {
      boolean processedAtLeastOne = false;
      for (VcService vcService : vcServices) {
         if (processedAtLeastOne) {
            sb.append(',');
         }
         processedAtLeastOne = true;
         sb.append(vcService.getServiceUrl()).append('(')
         .append(vcService.getServiceGuid()).append(')');
      }
   }

   @Override
   public VcService getStartUpVcService() {
      VcService service = _vcRegistry.getStartupVcService();
      return service;
   }

   @Override
   public ServiceEndpointEx[] getServiceEndPoints() {
      ServiceEndpointEx[] endpoints = _serviceEndPointsRef.get();
      // Only the array is copied: callers can reorder or replace entries without affecting the
      // group, but the endpoint objects are shared.
      endpoints = Arrays.copyOf(endpoints, endpoints.length);
      return endpoints;
   }

   @Override
   public ServiceEndpointEx getServiceEndpoint(String serviceUuid, ServiceProtocol protocol) {
      // Returns the first endpoint whose instance UUID equals serviceUuid and whose protocol
      // string equals the enum constant's name, or null if none matches.
      ServiceEndpointEx[] endpoints = _serviceEndPointsRef.get();
      for (ServiceEndpointEx se : endpoints) {
         if (se.instanceUuid.equals(serviceUuid) &&
               se.protocol.equals(protocol.name())) {
            return se;
         }
      }

      return null;
   }

   /**
    * Same lookup by endpoint type; getManagedObject uses it to accept only GUIDs that belong to a
    * VC endpoint.
    */
   private ServiceEndpoint getServiceEndpoint(String serviceUuid, ServiceEndpointType endpointType) {
      ServiceEndpointEx[] endpoints = _serviceEndPointsRef.get();
      for (ServiceEndpointEx se : endpoints) {
         if (se.instanceUuid.equals(serviceUuid)
            && se.getServiceEndpointType() == endpointType) {
            return se;
         }
      }
      return null;
   }

   @Override
   @Nonnull
   public Collection<VcServiceCompatibilityResult> getIncompatibleVcs() {
      // Set once in the constructor: unmodifiable or empty.
      return _incompatibleVcs;
   }
   
   /**
    * Finds the VC owning the reference by its server GUID and delegates the lookup to it. A GUID
    * not yet in the registry is accepted only when the endpoint list has a VC endpoint for it;
    * that VC is then created and logged in once, even under concurrent calls. A disconnected VC is
    * logged in again before the lookup.
    */
   @Override
   public ManagedObject getManagedObject(ManagedObjectReference mor)
         throws Exception {
      // Input is checked before the authentication state, so a bad reference fails even when the
      // group is not logged in.
      if (mor == null || StringUtils.isEmpty(mor.getValue())) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString("error.invalidMoref"));
      }
      
      // Not logged in, or still logging in, gives null rather than an exception.
      if (_authState != AuthenticationState.AUTHENTICATED) {
         _logger.warn("Linked vc group not logged in");
         return null;
      }

      VcServiceImpl startUpVcService = _vcRegistry.getStartupVcService();

      if (StringUtils.isEmpty(mor.getServerGuid())) {
         throw new IllegalArgumentException(I18nUtil.getLocalizedString("error.invalidMoref"));
      }

      // If the _vcRegistry contains the VC of the moRef use it,
      // otherwise create a new VcService instance to connect to that VC.
      String morGuid = mor.getServerGuid();
      VcServiceImpl service = _vcRegistry.getVcService(morGuid);
      // container hasn't been populated with objects from this server yet
      if (service == null && morGuid != null) {
         final ServiceEndpoint endPoint = getServiceEndpoint(morGuid, ServiceEndpointType.VC);
         if (endPoint != null) {
            ServiceEndpointEx[] endpoints = _serviceEndPointsRef.get();
            Callable<VcServiceImpl> c =
               getInitializeVcTask(
                  startUpVcService,
                  endpoints,
                  endPoint,
                  _loginSpec,
                  _notAuthenticatedCb,
                  _vcSessionListenerRegistry);
            // The FutureTask lets addVcService share one creation: the first caller for a GUID
            // stores its task and runs it in its own thread, and later callers receive that stored
            // task instead of their own, which is never run.
            FutureTask<VcServiceImpl> ft = new FutureTask<VcServiceImpl>(c);
            ft = _vcRegistry.addVcService(morGuid, ft);
            // A null here means logout has shut the registry.
            if (ft == null) {
               _logger.warn("Linked vc group already logged out. Can't create new Vc");
               return null;
            }
            // Wait for the creation and login of the VC; the returned task may
            // have been registered and run by another thread.
            service = ft.get();
            // The creation task logs and swallows its own exceptions, so a failed creation shows
            // up as a null result. That null stays stored under the GUID, so later calls for it
            // receive the same null and throw again without a new attempt.
            if (service == null) {
               throw new PeerVcConnectionError(endPoint.getUrl(), null);
            }

            final String logMsg = "Added VC " + service.getServiceUrl() + " (" + service.getServiceGuid() + ")";
            // At debug level the message also carries the caller's stack trace.
            if (_logger.isDebugEnabled()) {
               _logger.debug(logMsg + "\n" + ExceptionUtil.getCurrentStackTrace());
            } else {
               _logger.info(logMsg);
            }
         }
      }

      // A GUID without a VC endpoint has no service.
      if (service == null) {
         return null;
      }
      VcServiceConnectionInfo connectionInfo = service.getConnectionInfo();
      // A VC can be present but not connected, for example when its creation task built it but its
      // first login failed; it is logged in again before use, by ticket through the startup VC
      // when the rules allow, and exceptions from that login reach the caller.
      if (!connectionInfo.getConnectionState()) {
         ServiceEndpointEx[] endpoints = _serviceEndPointsRef.get();
         loginToPeerService(service, startUpVcService, _loginSpec, endpoints);
      }

      ManagedObject result = service.getManagedObject(mor);

      return result;
   }

   @Override
   public void addVcSessionListener(VcSessionListener listener) {
      Validate.notNull(listener);
      _vcSessionListenerRegistry.addListener(listener);
   }
   
   @Override
   public boolean removeVcSessionListener(VcSessionListener listener) {
      Validate.notNull(listener);
      return _vcSessionListenerRegistry.removeListener(listener);
   }

   /**
    * Public entry point that builds a VC service with no client factory; it shares
    * doCreateVcService's retry on a disabled version URI.
    */
   public static VcServiceImpl createVcService(LoginSpec spec,
         NotAuthenticatedCallback notAuthenticatedCallback,
         VcSessionListenerRegistry vcSessionListenerRegistry,
         @Nullable ConfigurationService configurationService,
         @Nullable SSLConfigurationProvider sslConfigProvider,
         @Nullable VimAggregationInterceptorProvider vimInterceptorsProvider,
         @Nonnull SidecarUrlService sidecarUrlService
         )
            throws Exception {
      return doCreateVcService(spec, notAuthenticatedCallback, vcSessionListenerRegistry, configurationService,
            sslConfigProvider, vimInterceptorsProvider, null, sidecarUrlService);
   }

   /**
    * Builds the service from the spec. A RuntimeException whose message contains "Disabled version
    * URI" triggers one more build with VMODL version 1.0; any other exception, and any exception
    * from the second build, reaches the caller.
    */
   private static VcServiceImpl doCreateVcService(LoginSpec spec,
         VcServiceImpl.NotAuthenticatedCallback notAuthenticatedCallback,
         VcSessionListenerRegistry vcSessionListenerRegistry,
         @Nullable ConfigurationService configurationService,
         @Nullable SSLConfigurationProvider sslConfigProvider,
         @Nullable VimAggregationInterceptorProvider vimInterceptorsProvider,
         @Nullable ClientFactory clientFactory,
         @Nonnull SidecarUrlService sidecarUrlService
      )
      throws Exception {
      VcServiceImpl vcService = null;
      try {
         vcService = VcServiceImpl.newBuilder(spec, sidecarUrlService)
                          .notAuthenticatedCallback(notAuthenticatedCallback)
                          .vcSessionListenerRegistry(vcSessionListenerRegistry)
                          .configurationService(configurationService)
                          .sslConfigurationProvider(sslConfigProvider)
                          .clientFactory(clientFactory)
                          .vimAggregationInterceptorProvider(vimInterceptorsProvider)
            .build();
      } catch (RuntimeException ex) {
         // The retry writes version10 into the caller's spec object itself, so the caller sees the
         // changed vmodlVersion afterwards.
         String errorMessage = ex.getMessage();
         // This exception is very specific and thus it's safe (and simple) to look for a substring
         // of the error message to determine its exception "category"
         if (StringUtils.isNotEmpty(errorMessage) &&
             errorMessage.contains(VMODL_VERSION_ERROR)) {
            // Retry with VIM version 1.0 when the requested version URI is disabled.
            spec.vmodlVersion = version10.class;

            vcService = VcServiceImpl.newBuilder(spec, sidecarUrlService)
                             .notAuthenticatedCallback(notAuthenticatedCallback)
                             .vcSessionListenerRegistry(vcSessionListenerRegistry)
                             .configurationService(configurationService)
                             .sslConfigurationProvider(sslConfigProvider)
                             .clientFactory(clientFactory)
                             .vimAggregationInterceptorProvider(vimInterceptorsProvider)
                             .build();
         } else {
            // rethrow the exception if it's not the one that we care about
            throw ex;
         }
      }

      return vcService;
   }

   /** Initialize vc service instances with complete list of service endpoints
    *  of the linked vc group */
   private Callable<VcServiceImpl> getInitializeVcTask(
      final VcServiceImpl startUpVcService,
      final ServiceEndpointEx[] serviceEndPoints,
      final ServiceEndpoint endPoint,
      final LoginSpec loginSpec,
      final NotAuthenticatedCallbackImpl notAuthenticatedCb,
      final VcSessionListenerRegistry vcSessionListenerRegistry) {

      // These asserts take effect only when assertions are enabled.
      assert startUpVcService != null;
      assert serviceEndPoints != null;
      assert endPoint != null;
      assert loginSpec != null;
      assert notAuthenticatedCb != null;
      assert vcSessionListenerRegistry != null;

      Callable<VcServiceImpl> task = new Callable<VcServiceImpl>() {

         @Override
         public VcServiceImpl call() {
            // Any exception, from creation or from the first login, is logged and swallowed: the
            // task returns null if creation failed, or a built but unconnected service if only the
            // login failed.
            VcServiceImpl service = null;
            try {
               service =
                  createPeerService(loginSpec, (ServiceEndpointEx)endPoint, serviceEndPoints, notAuthenticatedCb, vcSessionListenerRegistry);
               loginToPeerService(service, startUpVcService, loginSpec, serviceEndPoints);
            } catch (Exception e) {
               _logger.error("Failed to connect to peer vCenter server"
                  + " - " + endPoint.url, e);
            }
            return service;
         }

         @Override
         public String toString() {
            // The name shows the startup VC's URL, not the URL of the VC being created.
            return "InitializeVcTask:" + startUpVcService.getServiceUrl();
         }
      };
      return task;
   }

   /**
    * Chooses between a ticket login through the startup VC and the peer's own login by
    * shouldLoginByTicket, and returns the resulting connection info.
    */
   private static VcServiceConnectionInfo loginToPeerService(final VcServiceImpl peerService,
         VcServiceImpl startUpVcService, final LoginSpec loginSpec, ServiceEndpointEx[] serviceEndPoints)
            throws Exception {

      VcServiceConnectionInfo connectionInfo;
      if (shouldLoginByTicket(peerService, startUpVcService, loginSpec)) {
         connectionInfo = loginToPeerServiceByTicket(peerService, startUpVcService, serviceEndPoints);
      } else {
         connectionInfo = peerService.login();
      }

      return connectionInfo;
   }

   private static boolean shouldLoginByTicket(final VcServiceImpl peerService,
         VcServiceImpl startUpVcService, final LoginSpec loginSpec) {
      // Because && binds tighter than ||, this reads: (no token login on either VC and the VC
      // passed as startUpVcService connected) or a clone session ticket present. Example: both
      // lack token login, that VC is disconnected and there is no clone ticket, giving false, so
      // the peer logs in on its own; any clone ticket gives true.
      boolean shouldLoginByTicket = supportsLoginByTicket(peerService, startUpVcService)
                  && startUpVcService.getConnectionInfo().getConnectionState()
                  || loginSpec.cloneSessionTicket != null;
      return shouldLoginByTicket;
   }

   private static boolean supportsLoginByTicket(final VcServiceImpl peerService,
         VcServiceImpl startUpVcService) {
      // A ticket login is possible only when neither VC supports token login.
      return !startUpVcService.supportsLoginByToken() &&
                   !peerService.supportsLoginByToken();
   }

   /**
    * Acquires a session ticket from the startup VC's SessionManager, keyed by the peer's VC
    * endpoint key, and logs the peer in with it. If no VC endpoint matches the peer's GUID, the
    * key is null and is passed on as such.
    */
   private static VcServiceConnectionInfo loginToPeerServiceByTicket(
         final VcServiceImpl peerService, VcServiceImpl startUpVcService,
         ServiceEndpointEx[] serviceEndPoints)
         throws Exception {
      ManagedObjectReference sessionManagerRef = startUpVcService.getServiceInstanceContent().getSessionManager();
      SessionManager sessionManager = startUpVcService.getManagedObject(sessionManagerRef);
      String serviceKey = getServiceKey(peerService.getServiceGuid(), serviceEndPoints);
      _logger.debug("Calling sessionManager.acquireSessionTicket"
            + " on server - " + peerService.getServiceUrl());
      String ticket = sessionManager.acquireSessionTicket(serviceKey);
      _logger.debug("sessionManager.acquireSessionTicket call complete"
            + " on server - " + peerService.getServiceUrl());

      VcServiceConnectionInfo connectionInfo = peerService.loginBySessionTicket(ticket);
      return connectionInfo;
   }

   /**
    * Returns the key of the VC endpoint whose instanceUuid is the given service GUID,
    * or null if there is none.
    */
   private static String getServiceKey(String serviceGuid,
         ServiceEndpointEx[] serviceEndPoints) {
      // The first matching endpoint wins; endpoints of other types with the same UUID are skipped.
      for (ServiceEndpointEx endPoint: serviceEndPoints) {
         if (endPoint.getServiceEndpointType() == ServiceEndpointType.VC &&
             endPoint.instanceUuid.equals(serviceGuid)) {
            return endPoint.getKey();
         }
      }

      return null;
   }

   /**
    * Creates the initial VCs. The first task is for the spec's own VC with the spec unchanged;
    * each other VC endpoint gets a task with a spec built from that endpoint, unless its UUID is
    * the startup GUID or it is listed to be ignored. Results are matched to tasks by position and
    * sorted into failures, dropped VCs, incompatible VCs, which are logged out, and successful
    * VCs, which go into the map.
    */
   private VcServicesCreationResult connectToAllVcs(
         final Collection<? extends ServiceEndpointEx> endpointsToIgnore,
         final LoginSpec loginSpec,
         final NotAuthenticatedCallback notAuthenticatedCb,
         final VcSessionListenerRegistry vcSessionListenerRegistry,
         @Nullable VcServiceCompatibilityChecker vcCompatibilityChecker,
         @Nonnull Map<String, VcServiceImpl> initialServiceByServiceGuid)
         throws Exception {

      _logger.info("Processing VC servers");

      // A spec without endpoints yields only the startup task.
      ServiceEndpointEx[] allEndpoints = loginSpec.endpoints;
      if (allEndpoints == null) {
         allEndpoints = new ServiceEndpointEx[0];
      }

      // Build a list of tasks for parallel execution
      List<VcServiceCreationTask> tasks = new ArrayList<VcServiceCreationTask>(allEndpoints.length);

      final String startupVcGuid = loginSpec.serviceGuid;
      VcServiceCreationTask task = new VcServiceCreationTask(loginSpec, notAuthenticatedCb,
         vcSessionListenerRegistry, endpointsToIgnore);
      tasks.add(task);

      for (ServiceEndpointEx endpoint : allEndpoints) {
         // This check compares whole endpoint objects with contains, while the tasks themselves
         // compare instance UUIDs, so an endpoint can be left out at either point.
         if (endpoint.getServiceEndpointType() == ServiceEndpointType.VC &&
               !endpoint.getInstanceUuid().equals(startupVcGuid) &&
               (endpointsToIgnore == null || !endpointsToIgnore.contains(endpoint))) {
            task = new VcServiceCreationTask(loginSpec, notAuthenticatedCb,
               vcSessionListenerRegistry, endpointsToIgnore, true, endpoint, allEndpoints);
            tasks.add(task);
         }
      }

      // Stays null unless some VC fails the compatibility check; only then are endpoints pruned
      // afterwards.
      List<VcServiceCompatibilityResult> incompatibles = null;
      final List<VcServiceImpl> successfulVcs = new ArrayList<VcServiceImpl>();
      final List<VcServiceFailure> failedVcs = new ArrayList<VcServiceFailure>();
      if (tasks != null && tasks.size() > 0) {
         try {
        	 List<TaskResult<VcServiceImpl>> vcResults = ExecutorUtil.executeTasks(tasks, _executor,
        			 getLinkedVcGroupLoginTimeout(),
        			 TimeUnit.MILLISECONDS, true, true, true);

            int total = vcResults.size();
            for (int i = 0; i < total; i++) {
               TaskResult<VcServiceImpl> result = vcResults.get(i);
               // Result i belongs to task i, whose description names the failed VC.
               task = tasks.get(i);
               Exception exc = result.getException();

               if (exc != null) {
                  final String desc = task.getVcDescription();
                  final Exception error = result.getException();
                  failedVcs.add(new VcServiceFailure(desc, error));
                  continue;
               }

               VcServiceImpl vc = result.getResult();
               // An ignored VC has no service.
               if (vc == null) {
                  continue;
               }
               // A VC created with an error code other than noError is dropped without being
               // counted as a failure, so it plays no part in the constructor's choice of
               // exception.
               if (!"noError".equals(vc.getConnectionInfo().getErrorCode())) {
                  _logger.error("VcService " + vc + " is unsuccessful: " + vc.getConnectionInfo().getErrorCode());
                  continue;
               }

               // Checked only when a checker was given; an incompatible VC is recorded, logged
               // with its version when known, and logged out, and a failure of that logout is only
               // logged.
               if (vcCompatibilityChecker != null) {
                  // check VC compatibility
                  final VcServiceCompatibilityResult compResult = vcCompatibilityChecker.verify(vc);
                  final boolean compatible = compResult.isCompatible();
                  if (!compatible) {
                     if (incompatibles == null) {
                        incompatibles = new ArrayList<VcServiceCompatibilityResult>(5);
                     }
                     incompatibles.add(compResult);
                     final String version = vc.getServiceVersion();
                     _logger.error("VC " + vc + " is not compatible: " + compResult.getFailure() +
                           (StringUtils.isBlank(version) ? "" : " (version: " + version + ")"));
                     try {
                        vc.logout(); // discard incompatible VC
                     } catch (Exception e) {
                        _logger.error("Failed to log out of incompatible VC " + vc);
                     }
                     continue;
                  }
               }

               // Keyed by the GUID the VC reports. If two tasks reach the same GUID, the later
               // result replaces the earlier one in the map with a warning, while both remain in
               // successfulVcs.
               final VcServiceImpl preexistingVcService = initialServiceByServiceGuid.put(vc.getServiceGuid(), vc);
               if (preexistingVcService != null) {
                  _logger.warn("Overwrote a VcService in initialServiceByServiceGuid. GUID: " +
                        vc.getServiceGuid() + ", preexisting URL: " + preexistingVcService.getServiceUrl() +
                        ", new URL: " + vc.getServiceUrl());
               }
               successfulVcs.add(vc);
            }

            if (_logger.isDebugEnabled()) {
               _logger.debug("Done connecting to all VCs. Successful: " + successfulVcs + "\nFailed: " + failedVcs +
                     "\nIncompatible: " + incompatibles);
            }
         } catch (Exception e) {
            _logger.error("Failure while processing VC servers.", e);
            throw e;
         } finally {
            tasks = null;
         }
      }
      
      logVcServiceUrls("Connected to VC servers:", successfulVcs);
      if (incompatibles != null) {
         // The incompatible VCs' endpoints are removed from each compatible VC; this throws
         // instead when no VC succeeded or failed.
         removeIncompatibleVcsFromEndpoints(initialServiceByServiceGuid, incompatibles, successfulVcs, failedVcs);
         // Callers of getIncompatibleVcs get an unmodifiable view.
         incompatibles = Collections.unmodifiableList(incompatibles);
      } else {
         incompatibles = Collections.emptyList();
      }

      return new VcServicesCreationResult(successfulVcs, incompatibles, failedVcs);
   }

   private static void removeIncompatibleVcsFromEndpoints(
         Map<String, VcServiceImpl> initialServiceByServiceGuid,
         List<VcServiceCompatibilityResult> incompatibles,
         List<VcServiceImpl> successfulVcs, List<VcServiceFailure> failedVcs) {

      // Only incompatible VCs are left, apart from ignored or dropped ones, so construction fails
      // with a CompatibilityException whose localized message is formatted with the first
      // incompatible result's message.
      if (successfulVcs.isEmpty() && failedVcs.isEmpty()) {
         // All compatibility checks failed
         _logger.error("All VCs are incompatible");
         VcServiceCompatibilityResult compResult = incompatibles.get(0);
         final String compatibilityMessage = compResult.getLocalizedErrorMessage();
         String msg = I18nUtil.getLocalizedString("linkedVcGroup.allVcServicesAreIncompatible");
         msg = String.format(msg, compatibilityMessage);

         throw new CompatibilityException(msg);
      }

      List<VcService> incompatibleVcs = new ArrayList<VcService>(incompatibles.size());
      for (VcServiceCompatibilityResult compResult : incompatibles) {
         incompatibleVcs.add(compResult.getVcService());
      }

      // Every VC kept in the map is told to drop the endpoints related to the incompatible VCs.
      final Collection<VcServiceImpl> compatibleVcs = initialServiceByServiceGuid.values();
      for (VcServiceImpl compatibleVc : compatibleVcs) {
         compatibleVc.removeServiceEndpointsRelatedToVcServices(incompatibleVcs);
      }
   }

   /**
    * Matches only on instance UUID; a null or empty ignore list ignores nothing. vcGuid must not
    * be null, since equals is called on it.
    */
   private boolean isToBeIgnored(@Nonnull final String vcGuid, @Nullable final Collection<? extends ServiceEndpointEx> endpointsToIgnore) {
      if (endpointsToIgnore == null || endpointsToIgnore.isEmpty()) {
         return false;
      }

      for (ServiceEndpointEx sep : endpointsToIgnore) {
         if (vcGuid.equals(sep.instanceUuid)) {
            return true;
         }
      }
      
      return false;
   }

   /**
    * Logs "description [url1, url2]" at info level; a null entry prints as null and a null list
    * logs nothing. For example, "Connected to VC servers:" with two VCs gives "Connected to VC
    * servers: [urlA, urlB]".
    */
   private static void logVcServiceUrls(String description, List<? extends VcService> vcServices) {
      if (vcServices == null) {
         return;
      }
      
      boolean addedAtLeastOneUrl = false;
      final StringBuilder sb = new StringBuilder(200);
      if (description != null) {
         sb.append(description);
      }
      
      sb.append(" [");
      for (VcService vcService: vcServices) {
         String url = vcService != null ? vcService.getServiceUrl() : null;
         if (addedAtLeastOneUrl) {
            sb.append(", ");
         }
         sb.append(url);
         addedAtLeastOneUrl = true;
      }
      sb.append(']');
      
      _logger.info(sb.toString());
   }
   
   /**
    * Builds, without logging in, a service for a peer VC endpoint, using a login spec derived from
    * the group's spec; a null endpoint raises an Exception with a localized message.
    */
   private VcServiceImpl createPeerService(LoginSpec loginSpec, ServiceEndpointEx vcEndpoint,
         ServiceEndpointEx[] allServiceEndPoints,
         NotAuthenticatedCallback notAuthenticatedCb,
         VcSessionListenerRegistry vcSessionListenerRegistry)
            throws Exception {

      if (vcEndpoint == null) {
         throw new Exception(I18nUtil.getLocalizedString("error.nullEndpoint"));
      }

      _logger.info("Creating peer vc service - " + vcEndpoint.url);

      LoginSpec spec = createLoginSpec(loginSpec, vcEndpoint, allServiceEndPoints,
            _sslConfigurationProvider, _sidecarUrlService);

      VcServiceImpl peerVcService = doCreateVcService(spec,
            notAuthenticatedCb, vcSessionListenerRegistry, _configurationService,
            _sslConfigurationProvider, _vimInterceptorsProvider, _clientFactory, _sidecarUrlService);

      _logger.info("Peer vc service created successfully - " + vcEndpoint.url);
      return peerVcService;
   }

   /**
    * Derives a peer's login spec: credentials and locale come from the given spec, the target's
    * identity, URL and TLS details come from the endpoint, and the full endpoint list is attached.
    * Fields not set here, such as the trust store or a clone session ticket, stay as a new
    * LoginSpec leaves them.
    */
   private static LoginSpec createLoginSpec(LoginSpec spec, ServiceEndpointEx vcEndpoint,
         ServiceEndpointEx[] allServiceEndPoints,
         SSLConfigurationProvider sslConfigurationProvider,
         final SidecarUrlService sidecarUrlService) {
      LoginSpec loginSpec = new LoginSpec();
      loginSpec.userName = spec.userName;
      loginSpec.password = spec.password;
      loginSpec.base64SspiToken = spec.base64SspiToken;
      loginSpec.locale = spec.locale;
      loginSpec.tokenEx = spec.tokenEx;
      loginSpec.tokenProvider = spec.tokenProvider;

      loginSpec.ssoDomain = vcEndpoint.getSsoDomain();
      loginSpec.nodeId = vcEndpoint.getNodeId();
      loginSpec.serviceUrl = vcEndpoint.url;
      loginSpec.serviceGuid = vcEndpoint.instanceUuid;
      loginSpec.sslTrustAnchor = vcEndpoint.certificate;
      loginSpec.thumbprint = vcEndpoint.sslThumbprint;
      loginSpec.thumbprintDigestAlgorithm = vcEndpoint.getSslThumbprintDigestAlgorithm();
      loginSpec.endpoints = allServiceEndPoints;

      // Attempt to determine the VMODL version to use for the subsequent
      // connections.
      final String version = vcEndpoint.getVersion();
      final String url = vcEndpoint.getUrl();
      final String vcGuid = vcEndpoint.getVcGuid();

      final VersionDeterminationContext context = new VersionDeterminationContext(
         sslConfigurationProvider, spec.trustStore, vcEndpoint.sslThumbprint, vcEndpoint.getSslThumbprintDigestAlgorithm());
      // Detection uses the endpoint's reported version, URL and TLS details; a null result, or a
      // version the helper does not accept as recent enough, only logs a warning and is still
      // stored.
      Class<?> vmodlVersion = vcServiceHelper.determineVmodlVersionToUse(url, context, sidecarUrlService, version);
      if (vmodlVersion == null) {
         _logger.warn("Failed to determine the VMODL version of VC " + url + " (" + vcGuid +
               ") whose string version is \"" + version + "\"");
      } else if (!vcServiceHelper.isOPVcOrLater(vmodlVersion)) {
         _logger.warn("The VC version of VC " + url + " is too old (" + version + " / " + vmodlVersion.getName() +
               ") and it's not supported");
      }

      // When the source spec used the newest VMODL version, the detected version is not the
      // newest, the newest is not also the LTS version, and the helper places both in the same
      // release, the newest version is kept. For example, a spec on the newest version and a peer
      // detected at an older version of that same release ends up on the newest version.
      if (vmodlVersion != spec.vmodlVersion &&
          versions.VIM_VERSION_NEWEST.equals(spec.vmodlVersion) &&
          !versions.VIM_VERSION_NEWEST.equals(vmodlVersion) &&
          !versions.VIM_VERSION_NEWEST.equals(versions.VIM_VERSION_LTS) &&
          vcServiceHelper.areVersionsInSameRelease(vmodlVersion, versions.VIM_VERSION_NEWEST)) {
         // The previous login used the newest VMODL version; a VC of the same
         // release keeps using the newest version.
         vmodlVersion = versions.VIM_VERSION_NEWEST;
      }

      loginSpec.vmodlVersion = vmodlVersion;

      return loginSpec;
   }
   
   /**
    * Logs in again a service that reports it is not authenticated. Its three fields are volatile
    * because the constructor sets them after the services that call it exist; while any is null,
    * retry returns false. The startup VC logs in on its own; any other VC goes through
    * loginToPeerService with the current startup VC.
    */
   private static class NotAuthenticatedCallbackImpl
         implements NotAuthenticatedCallback {

      /**
       * Starts as the caller's spec and is replaced by the startup VC's spec in the constructor.
       */
      private volatile LoginSpec _loginSpec;
      private volatile VcRegistry _vcRegistry;
      private volatile ServiceEndpointEx[] _serviceEndPoints;

      NotAuthenticatedCallbackImpl(LoginSpec loginSpec) {
         _loginSpec = loginSpec;
      }

      @Override
      public boolean retry(VcServiceImpl service)
            throws NotAuthenticatedCallbackException {
         VcServiceConnectionInfo connectionInfo = null;

         VcRegistry vcRegistry = _vcRegistry;
         if (vcRegistry == null) {
            _logger.warn("retry failed because vcRegistry was not set.");
            return false;
         }

         VcServiceImpl startUpVcService = vcRegistry.getStartupVcService();
         if (startUpVcService == null) {
            _logger.warn("retry failed because startupVcService was not set.");
            return false;
         }

         ServiceEndpointEx[] serviceEndPoints = _serviceEndPoints;
         if (serviceEndPoints == null) {
            _logger.warn("retry failed because service endpoints were not set.");
            return false;
         }

         try {
            // Compared by identity with the registry's current startup VC, so after login swaps
            // the startup VC, the new one is the one that logs in directly.
            if (isStartupVcService(service, startUpVcService)) {
               connectionInfo = service.login();
            } else {
               connectionInfo = loginToPeerService(service,
                  startUpVcService, _loginSpec, serviceEndPoints);
            }
         } catch (Exception e) {
            // Any login exception is wrapped, with the original as its cause.
            throw new NotAuthenticatedCallbackException("Failed to login", e);
         }
         
         // Missing connection info counts as a failed login.
         final boolean loginSuccessful = connectionInfo != null ? connectionInfo.getConnectionState() : false;
         return loginSuccessful;
      }

      private static boolean isStartupVcService(VcServiceImpl service,
            VcServiceImpl startUpVcService) {
         return startUpVcService == service;
      }
   }
   
   /**
    * Pairs a creation task's description with its exception; the constructor throws the error of
    * the first one when no VC succeeded.
    */
   private static class VcServiceFailure {
      public final String vcDescription;
      public final Exception error;
      
      public VcServiceFailure(String vcDescription, Exception error) {
         this.vcDescription = vcDescription;
         this.error = error;
      }

      @Override
      public String toString() {
         return "[" + vcDescription + ": " + error.toString() + "]";
      }
   }
   
   /**
    * Result of connectToAllVcs; the lists are stored as given, and the asserts take effect only
    * with assertions enabled.
    */
   private static class VcServicesCreationResult {
      @Nonnull
      private final List<VcServiceImpl> _successfulVcs;
      @Nonnull
      private final List<VcServiceCompatibilityResult> _incompatibleVcs;
      @Nonnull
      private final List<VcServiceFailure> _failedVcs;
      
      public VcServicesCreationResult(@Nonnull List<VcServiceImpl> successfulVcs,
            @Nonnull List<VcServiceCompatibilityResult> incompatibleVcs,
            @Nonnull List<VcServiceFailure> failedVcs) {
         assert successfulVcs != null;
         assert incompatibleVcs != null;
         assert failedVcs != null;
         
         _successfulVcs = successfulVcs;
         _incompatibleVcs = incompatibleVcs;
         _failedVcs = failedVcs;
      }

      @Nonnull
      public List<VcServiceImpl> getSuccessfulVcs() {
         return _successfulVcs;
      }

      @Nonnull
      public List<VcServiceCompatibilityResult> getIncompatibleVcs() {
         return _incompatibleVcs;
      }

      @Nonnull
      public List<VcServiceFailure> getFailedVcs() {
         return _failedVcs;
      }
   }

   /**
    * Inner, not static, so it reads the group's collaborators directly. The four-argument
    * constructor makes a startup task that uses the spec as given; the seven-argument one makes a
    * peer task that derives its spec from the endpoint. call returns the built service, or null
    * for an ignored VC.
    */
   private class VcServiceCreationTask
      implements Callable<VcServiceImpl> {

      @Nonnull
      protected final LoginSpec _loginSpec;
      @Nonnull
      protected final NotAuthenticatedCallback _notAuthenticatedCallback;
      @Nonnull
      protected final VcSessionListenerRegistry _vcSessionListenerRegistry;
      @Nullable
      protected final Collection<? extends ServiceEndpointEx> _endpointsToIgnore;
      /**
       * When true, call derives a login spec from _vcEndpoint and _allServiceEndpoints, so both
       * must then be set.
       */
      protected final boolean _shouldUpdateLoginSpec;
      @Nullable
      protected final ServiceEndpointEx _vcEndpoint;
      @Nullable
      protected final ServiceEndpointEx[] _allServiceEndpoints;


      public VcServiceCreationTask(@Nonnull final LoginSpec loginSpec,
            @Nonnull final NotAuthenticatedCallback notAuthenticatedCallback,
            @Nonnull final VcSessionListenerRegistry vcSessionListenerRegistry,
            @Nullable final Collection<? extends ServiceEndpointEx> endpointsToIgnore) {
         this(loginSpec, notAuthenticatedCallback, vcSessionListenerRegistry, endpointsToIgnore, false, null, null);
      }

      public VcServiceCreationTask(@Nonnull final LoginSpec loginSpec,
            @Nonnull final NotAuthenticatedCallback notAuthenticatedCallback,
            @Nonnull final VcSessionListenerRegistry vcSessionListenerRegistry,
            @Nullable final Collection<? extends ServiceEndpointEx> endpointsToIgnore,
            final boolean shouldUpdateLoginSpec,
            @Nullable final ServiceEndpointEx vcEndpoint,
            @Nullable final ServiceEndpointEx[] allServiceEndpoints) {

         _loginSpec = loginSpec;
         _notAuthenticatedCallback = notAuthenticatedCallback;
         _vcSessionListenerRegistry = vcSessionListenerRegistry;
         _endpointsToIgnore = endpointsToIgnore;
         _shouldUpdateLoginSpec = shouldUpdateLoginSpec;
         _vcEndpoint = vcEndpoint;
         _allServiceEndpoints = allServiceEndpoints;
      }

      @Override
      public VcServiceImpl call() throws Exception {
         VcServiceImpl vc = null;
         LoginSpec correctLoginSpec = _loginSpec;
         try {
            if (_shouldUpdateLoginSpec) {
               correctLoginSpec = createLoginSpec(_loginSpec, _vcEndpoint, _allServiceEndpoints,
                     _sslConfigurationProvider, _sidecarUrlService);
            }

            // A VC listed to be ignored gives a null result, which the constructor leaves out.
            if (correctLoginSpec.serviceGuid != null && isToBeIgnored(correctLoginSpec.serviceGuid, _endpointsToIgnore)) {
               return null;
            }

            vc = doCreateVcService(correctLoginSpec, _notAuthenticatedCallback,
               _vcSessionListenerRegistry, _configurationService,
               _sslConfigurationProvider, _vimInterceptorsProvider, _clientFactory, _sidecarUrlService);

            final String realVcGuid = vc.getServiceGuid();
            // The VC may report a GUID other than the one asked for; if that real GUID is to be
            // ignored, the new connection is logged out and dropped as ignored.
            if (correctLoginSpec.serviceGuid != null && !correctLoginSpec.serviceGuid.equals(realVcGuid) &&
                  isToBeIgnored(realVcGuid, _endpointsToIgnore)) {
               vc.logout();
               return null;
            }
            
            if (_logger.isDebugEnabled()) {
               _logger.debug("Connected to VC " + getVcDescription());
            }

            return vc;
         } catch (Throwable t) {
            // Any failure is logged, a service already built is logged out, and the original
            // Throwable is rethrown, so connectToAllVcs records it as this task's failure.
            _logger.error("Failed to connect to VC " + getVcDescription(), t);
            if (vc != null) {
               try {
                  vc.logout();
               } catch (Throwable t2) {
                  _logger.error("Failed to destroy VC " + getVcDescription(), t2);
               }
            }
            throw t;
         }
      }

      /**
       * Peer tasks name the endpoint's URL and VC GUID; the startup task names the spec's URL and
       * service GUID.
       */
      public String getVcDescription() {
         if (_vcEndpoint != null) {
            return _vcEndpoint.url + " (" + _vcEndpoint.getVcGuid() + ")";
         } else {
            return _loginSpec.serviceUrl + " (" + _loginSpec.serviceGuid + ")";
         }
      }

      @Override
      public String toString() {
         return getClass().getSimpleName() + '[' + getVcDescription() + ']';
      }
   }

   /**
    * Holds the group's VCs: an unmodifiable map of those created at construction, and a map of
    * futures for those created later by getManagedObject. The dynamic map's own monitor guards
    * that map and _acceptNewServices, and futures are resolved outside it.
    */
   private static class VcRegistry {
      private final Map<String, VcServiceImpl> _initialServiceByServiceGuid; 
      private final Map<String, FutureTask<VcServiceImpl>> _dynamicServiceByServiceGuid =
         new HashMap<String, FutureTask<VcServiceImpl>>();

      /**
       * Volatile because login may replace it while other threads read it.
       */
      private volatile VcServiceImpl _startUpVcService;
      /**
       * Read and written only inside the dynamic map's monitor; false after shutdown.
       */
      private boolean _acceptNewServices = true;

      VcRegistry(Map<String, VcServiceImpl> initialServiceByServiceGuid) {
         assert initialServiceByServiceGuid != null;
         // Wrapping makes the initial set read-only through the registry.
         _initialServiceByServiceGuid =
            Collections.unmodifiableMap(initialServiceByServiceGuid);
         StringBuilder sb = new StringBuilder(200);
         sb.append("Created VC registry: ");
         final Collection<VcServiceImpl> vcServices = _initialServiceByServiceGuid.values();
         if (vcServices.size() > 0) {
            appendInfoAboutVCs(sb, vcServices);
         } else {
            sb.append("[empty]");
         }
         _logger.info(sb.toString());
      }

      /**
       * Returns the live values view of the unmodifiable map, not a copy.
       */
      Collection<VcServiceImpl> getInitialVcServices() {
         final Collection<VcServiceImpl> services = _initialServiceByServiceGuid.values();
         return services;
      }

      List<VcServiceImpl> getVcServices() {
         final List<VcServiceImpl> services = new ArrayList<VcServiceImpl>(_initialServiceByServiceGuid.values());
         List<FutureTask<VcServiceImpl>> dynamicservices = null;
         // The futures are copied under the lock and resolved after it, so waiting on a creation
         // in progress does not hold the lock; VCs whose creation failed or returned null are left
         // out.
         synchronized (_dynamicServiceByServiceGuid) {
            dynamicservices = new ArrayList<FutureTask<VcServiceImpl>>(_dynamicServiceByServiceGuid.values());
         }
         
         for (final FutureTask<VcServiceImpl> futureService : dynamicservices) {
            final VcServiceImpl service = getService(futureService);
            if (service != null) {
               services.add(service);
            }
         }
         
         return services;
      }

      /**
       * Initial VCs are checked first, then dynamic ones; a dynamic VC still being created makes
       * the caller wait for it.
       */
      VcServiceImpl getVcService(String serviceGuid) {
         final VcServiceImpl service = _initialServiceByServiceGuid.get(serviceGuid);
         if (service != null) {
            return service;
         }
         
         final FutureTask<VcServiceImpl> futureService;
         synchronized (_dynamicServiceByServiceGuid) {
            futureService = _dynamicServiceByServiceGuid.get(serviceGuid);
         }
         // The future is resolved outside the lock, as in getVcServices.
         return getService(futureService);
      }
 
      /**
       * @return null if this object has been shut down
       */
      FutureTask<VcServiceImpl> addVcService(String serviceGuid, FutureTask<VcServiceImpl> vcServiceFuture) {
         // Returns null after shutdown, the stored future if the GUID already has one, or else
         // stores the given future and runs it in the calling thread. For example, if two threads
         // ask for GUID g, the first stores and runs its future F1, and the second gets F1 back
         // while its own future is discarded unrun.
         synchronized (_dynamicServiceByServiceGuid) {
            if (!_acceptNewServices) {
               return null;
            }

            final FutureTask<VcServiceImpl> futureService = _dynamicServiceByServiceGuid.get(serviceGuid);
            if (futureService != null) {
               return futureService;
            }
            _dynamicServiceByServiceGuid.put(serviceGuid, vcServiceFuture);
         }

         // Run outside the lock, so a slow creation does not block registrations for other GUIDs.
         vcServiceFuture.run();

         return vcServiceFuture;
      }

      void setStartupVcService(VcServiceImpl startUpVcService) {
         _startUpVcService = startUpVcService;
      }

      VcServiceImpl getStartupVcService() {
         return _startUpVcService;
      }
      
      /**
       * Only blocks new additions; stored futures and initial VCs stay in place so logout can
       * still reach them.
       */
      void shutdown() {
         synchronized (_dynamicServiceByServiceGuid) {
            _acceptNewServices = false;
         }
      }

      /**
       * Blocks until the future is done; any failure while getting its result, such as an
       * interruption or an exception from the task, is logged and turned into null.
       */
      @CheckForNull
      private static VcServiceImpl getService(final FutureTask<VcServiceImpl> futureService) {
         if (futureService == null) {
            return null;
         }
         try {
            VcServiceImpl service = futureService.get();
            return service;
         } catch (Exception e) {
            _logger.error("Error while getting vc service from future." + e.toString());
            return null;
         }
      }

   }
}
