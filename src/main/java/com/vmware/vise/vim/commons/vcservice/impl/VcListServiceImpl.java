package com.vmware.vise.vim.commons.vcservice.impl;

import com.google.common.annotations.VisibleForTesting;
import com.vmware.vcenter.apigw.api.sso.SsoDomain;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.ImmutableSingleDomainNonRenewingTokenProvider;
import com.vmware.vcenter.apigw.api.sso.tokenmgmt.SamlTokenEx;
import com.vmware.vim.sso.client.SamlToken;
import com.vmware.vise.util.http.HttpUtil;
import com.vmware.vise.vim.commons.AlienVcDescriptor;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.VimSessionHelper;
import com.vmware.vise.vim.commons.extensions.DuplicateGuidException;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.security.AuthData;
import com.vmware.vise.vim.commons.security.AuthDataProvider;
import com.vmware.vise.vim.commons.security.AuthDataRegistry;
import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryInternal;
import com.vmware.vise.vim.commons.security.internal.AuthDataRegistryInternalHelper;
import com.vmware.vise.vim.commons.vcservice.GeneralVcServiceException;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroupFactory;
import com.vmware.vise.vim.commons.vcservice.LoginSpec;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcListService;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.net.URI;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang.Validate;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Manages alien VCs in the current session's linked group registry and keeps the auth data
 * registry in step with the endpoints of each added or removed group.
 */
public class VcListServiceImpl implements VcListService {
   
   private static final Log _logger = LogFactory.getLog(VcListServiceImpl.class);

   /** sequence to generate unique IDs for the SSO domain */
   private static final AtomicLong DOMAIN_ID_SEQUENCE = new AtomicLong(0);

   private final LinkedVcGroupFactory _lvgFactory;
   
   @VisibleForTesting
   static VimSessionHelper vimSessionHelper = VimSessionHelper.getInstance();

   public VcListServiceImpl(final LinkedVcGroupFactory lvgFactory) {
      Validate.notNull(lvgFactory);

      _lvgFactory = lvgFactory;
   }

   @Override
   public LinkedVcGroupRegistry currentUserVcs() {
      return vimSessionHelper.getLinkedVcGroupRegistry();
   }

   @Override
   public List<AlienVcDescriptor> currentUserVcsList() {
      List<AlienVcDescriptor> result = new ArrayList<>();

      LinkedVcGroupRegistry linkedVcGroupRegistry = vimSessionHelper.getLinkedVcGroupRegistry();
      AuthDataRegistryInternal authDataRegistry =
            (AuthDataRegistryInternal) AuthDataRegistryInternalHelper.getAuthDataRegistry();
      LinkedVcGroup[] groups = linkedVcGroupRegistry.getLinkedVcGroups();
      for (LinkedVcGroup g : groups) {
         Collection<VcService> vcs = g.getVcServices();
         for (VcService vc : vcs) {
            if (! vc.isAlienVc()) {
               continue;
            }

            // The connection state is read before the AuthData lookup, so the descriptor reflects
            // the state at the time of listing.
            boolean isConnected = vc.getConnectionInfo().getConnectionState();

            // the desired result is here - we find the AuthData for the alien VCs regardless of the
            // credentials type that was used to log in
            String vcGuid = vc.getServiceGuid();
            AuthData authData = null;
            for (ServiceEndpointEx ep : vc.getServiceEndPoints()) {
               if (vcGuid.equals(ep.getVcGuid())) {
                  authData = authDataRegistry.get(ep.getUrl());
                  if (authData != null) {
                     // The copy carries only token, private key and user name, with null in the
                     // last argument, so the listed descriptor does not expose the stored
                     // password.
                     authData = new AuthData(authData.getToken(), authData.getPrivateKey(),
                                             authData.getUserName(), null);
                     break;
                  }
               }
            }

            // If no matching endpoint had auth data registered, the descriptor is built with null
            // AuthData.
            AlienVcDescriptor vcSpec = AlienVcDescriptor.newBuilder(vc.getServiceUrl(), authData)
                                          .guid(vcGuid)
                                          .connected(isConnected)
                                          .build();
            result.add(vcSpec);
         }
      }
      return result;
   }

   @Override
   @Nonnull
   public VcService addAlienVc(@Nonnull AlienVcDescriptor descriptor) throws Exception {
      LinkedVcGroupRegistry linkedVcGroupRegistry = vimSessionHelper.getLinkedVcGroupRegistry();
      AuthDataRegistry authnDataRegistry = AuthDataRegistryInternalHelper.getAuthDataRegistry();

      String vcUrl = descriptor.getUrl();

      // if we have already registered a VC with the same URL, there's nothing to do
      VcService existingVc = findRegisteredVc(linkedVcGroupRegistry, vcUrl);
      if (existingVc != null) {
         _logger.warn("Tried to add an existing VC as an alien VC: " + descriptor + "\n" + existingVc);
         return existingVc;
      }

      SsoDomain vcDomain = descriptor.getSsoDomain();

      // If we don't know the SSO domain, make up a unique ID; this is to protect
      // multiple Alien VCs against recognizing each other as secondary VCs of each other.
      // We cannot know whether such recognition would be bad since we don't know the following:
      // 1. The service GUID; we may or may not supply one;
      // 2. The SSO domain this VC happens to belong to.
      if (vcDomain == null) {
         // IDs start at 1 and are shared by all instances for the life of the class, e.g. the
         // first two unknown domains become "autoId-1" and "autoId-2".
         long id = DOMAIN_ID_SEQUENCE.incrementAndGet();
         vcDomain = new SsoDomain("autoId-" + id, "autoName-" + id, "autoType-" + id);
      }

      LinkedVcGroup linkedVcGroup = null;

      try {
         // create the login spec - and fill it with the corresponding path
         LoginSpec ls = new LoginSpec();
         ls.serviceUrl = vcUrl;

         AuthData authData = descriptor.getAuthData();
         SamlToken token = authData.getToken();
         if (token != null) {
            // The SAML token is wrapped inside an immutable, non-renewing token provider
            // bound to the VC's SSO domain.
            PrivateKey privateKey = authData.getPrivateKey();
            ls.tokenProvider = new ImmutableSingleDomainNonRenewingTokenProvider(
               vcDomain, new SamlTokenEx(token, vcDomain, privateKey));
         }
         // else if the SAML token is not provided, username and password must be provided
         ls.userName = authData.getUserName();
         ls.password = authData.getPassword();
         ls.ssoDomain = vcDomain;
         ls.vmodlVersion = descriptor.getVmodlVersion(); // can be null
         ls.trustStore = descriptor.getTrustStore(); // can be null
         ls.thumbprint = descriptor.getThumbprint(); // might be null
         // Thumbprint-only verification is always allowed for alien VCs, even when a trust store
         // is also supplied.
         ls.allowThumbprintOnlyVerification = true;
         ls.thumbprintDigestAlgorithm = descriptor.getThumbprintDigestAlgorithm(); // might be null

         // create VC group
         linkedVcGroup = _lvgFactory.create(ls);

         // This check runs before login, so a clash is detected without registering anything; the
         // catch blocks below still log out the created group.
         verifyThereAreNoDuplicateGuids(linkedVcGroupRegistry, linkedVcGroup);
         
         // login
         linkedVcGroup.login();

         // register the credentials for the group's endpoints
         addAuthDataToAuthRegistry(authnDataRegistry, linkedVcGroup, authData);

         // add the VC to the list of currently available VCs
         linkedVcGroupRegistry.addLinkedVcGroup(linkedVcGroup);
         // The cast assumes the factory builds VcServiceImpl instances; any other VcService type
         // fails with ClassCastException, which the generic catch logs, after logging out, and
         // rethrows.
         VcServiceImpl vc = (VcServiceImpl)linkedVcGroup.getStartUpVcService();
         vc.setAlienVc(true);

         _logger.info("Added an alien VC: " + vc);

         return vc;
      } catch (DuplicateGuidException ex) { // the system believes that the GUID is already in use
         // The group has not been added to the registry at this point, so logging out is the only
         // cleanup needed.
         if (linkedVcGroup != null) {
            linkedVcGroup.logout();
         }
         String guid = ex.getGuid();
         _logger.warn("Tried to add an alien VC whose GUID is already registered: " + guid);
         // The GUID is looked up again because the registered service, not the new group, is what
         // the caller gets back.
         VcService vc = vimSessionHelper.getService(guid, linkedVcGroupRegistry);
         if (vc == null) {
            String errorMsg = "A vCenter Server with GUID '" + guid + "' is registered but no " +
                  "service instance was created. It is likely the attempts to connect or authenticate " +
                  "failed. Please check the credentials.";
            _logger.error(errorMsg);
            throw new GeneralVcServiceException(errorMsg);
         }
         return vc;
      } catch (Exception e) {
         // The group may already be in the auth registry and the group registry if the failure
         // came after login, and that is not undone here; only logout is performed.
         if (linkedVcGroup != null) linkedVcGroup.logout();
         _logger.error("Failed to add an Alien VC: " + descriptor, e);
         throw e;
      }
   }

   @Override
   public LinkedVcGroup removeAlienVc(@Nullable AlienVcDescriptor descriptor) {
      LinkedVcGroupRegistry lvgRegistry   = vimSessionHelper.getLinkedVcGroupRegistry();
      AuthDataRegistry authnDataRegistry  = AuthDataRegistryInternalHelper.getAuthDataRegistry();
      
      if (descriptor == null) {
         return null;
      }

      // the harder part: remove the VC from the VC registry
      // Compare by URL instead of service ID
      String vcUrl = descriptor.getUrl();
      // A null URL or no groups means nothing can match, so null is returned rather than an
      // exception thrown.
      if (vcUrl == null) {
         return null;
      }

      LinkedVcGroup[] groups = lvgRegistry.getLinkedVcGroups();
      if (groups == null) {
         return null;
      }

      for (LinkedVcGroup group : groups) {
         ServiceEndpointEx[] endpoints = group.getServiceEndPoints();
         if (endpoints == null) {
            continue;
         }

         for (ServiceEndpointEx ep : endpoints) {
            // Only the first group with an endpoint of this exact URL string is considered; the
            // result is null if that group is refused for removal.
            if (vcUrl.equals(ep.getUrl())) {
               boolean removed = removeLinkedVcGroupOfAlienVc(lvgRegistry, authnDataRegistry, group);
               return removed ? group : null;
            }
         }
      }

      return null;
   }

   @Override
   @Nullable
   public LinkedVcGroup removeAlienVcByGuid(String guid) {
      LinkedVcGroupRegistry registry = vimSessionHelper.getLinkedVcGroupRegistry();
      LinkedVcGroup linkedVcGroup = registry.getLinkedGroupByServiceUuid(guid);
      if (linkedVcGroup == null) {
         _logger.warn("Can't remove an alien VC because there's no linked VC group for GUID " + guid);
         return null;
      }

      AuthDataRegistry authnDataRegistry = AuthDataRegistryInternalHelper.getAuthDataRegistry();
      boolean removed = removeLinkedVcGroupOfAlienVc(registry, authnDataRegistry, linkedVcGroup);
      return removed ? linkedVcGroup : null;
   }

   @Override
   @Nullable
   public VcService findRegisteredVc(@Nonnull final AlienVcDescriptor descriptor) {
      LinkedVcGroupRegistry linkedVcGroupRegistry = vimSessionHelper.getLinkedVcGroupRegistry();
      String vcUrl = descriptor.getUrl();
      return findRegisteredVc(linkedVcGroupRegistry, vcUrl);
   }

   /** Finds a registered VC with the same host (case-insensitive) and port as the given URL. */
   @Nullable
   private VcService findRegisteredVc(@Nonnull LinkedVcGroupRegistry reg,  @Nonnull String url) {

      // Matching is by host, ignoring case, and port, not by the full URL string, so a different
      // path or scheme on the same host and port still counts as registered. A malformed URL
      // throws IllegalArgumentException from URI.create.
      URI uri = URI.create(url);
      String host = uri.getHost();
      int port = HttpUtil.getPort(uri);

      LinkedVcGroup[] groups = reg.getLinkedVcGroups();
      for (LinkedVcGroup lvg : groups) {
         Collection<VcService> vcs = lvg.getVcServices();
         for (VcService vc : vcs) {

            String vcUrl = vc.getServiceUrl();
            URI vcUri = URI.create(vcUrl);
            String vcHost = vcUri.getHost();
            int vcPort = HttpUtil.getPort(vcUri);

            // A service URL without a host gives a null vcHost here, and this line then throws
            // NullPointerException.
            if (vcHost.equalsIgnoreCase(host) && vcPort == port) {
               return vc;
            }
         }
      }
      return null;
   }

   private static boolean removeLinkedVcGroupOfAlienVc(
      @Nonnull LinkedVcGroupRegistry lvgRegistry,
      @Nonnull AuthDataRegistry authnDataRegistry,
      @Nullable LinkedVcGroup linkedVcGroup)
   {
      if (linkedVcGroup == null) {
         return false;
      }
      
      // Startup groups are never removed through this path.
      if (vimSessionHelper.isStartupGroup(lvgRegistry, linkedVcGroup)) {
         _logger.warn("The VC belongs to a startup group. Will not be removed.");
         return false;
      }

      Collection<VcService> vcServices = linkedVcGroup.getVcServices();
      int countVcs = vcServices != null ? vcServices.size() : 0;
      // A group with several VCs is not an alien VC's group, so it is left in place.
      if (countVcs > 1) {
         _logger.error("The VC belongs to group containing multiple VCs. A group containing an Alien VC should contain "
               + "only that Alien VC and no other VCs. Will not be removed.");
         return false;
      }

      // The group leaves the registry before its credentials are dropped and before it logs out.
      lvgRegistry.removeLinkedVcGroup(linkedVcGroup);

      removeAuthDataFromAuthRegistry(authnDataRegistry, linkedVcGroup);

      linkedVcGroup.logout();
      _logger.info("Removed an alien VC: " + linkedVcGroup.getVcServices());
      return true;
   }

   private static void removeAuthDataFromAuthRegistry(final AuthDataRegistry  registry,
                                                      final LinkedVcGroup     linkedVcGroup)
   {
      Collection<VcService> vcServices = linkedVcGroup.getVcServices();
      for (VcService vc : vcServices) {
         String vcGuid = vc.getServiceGuid();
         if (vcGuid == null) {
            // Log it for diagnostic purposes and skip this VC
            _logger.error("VC with null GUID: " + vc.getServiceUrl());
            continue;
         }
         ServiceEndpointEx[] eps = vc.getServiceEndPoints();
         for (ServiceEndpointEx ep : eps) {
            // Only the first IS or VC endpoint whose VC GUID matches is removed per VC, mirroring
            // addAuthDataToAuthRegistry, so the same URL keys are added and removed.
            if ((ep.getServiceEndpointType() == ServiceEndpointType.IS ||
                 ep.getServiceEndpointType() == ServiceEndpointType.VC) &&
                vcGuid.equals(ep.getVcGuid())) {
               // it is important to use the service endpoint URL as found in the configuration rather
               // than the URL from the descriptor since the registry uses exact string matching
               // of the URL to determine which credentials to use.
               String serviceUrl = ep.getUrl();
               registry.remove(serviceUrl);
               break;
            }
         }
      }
   }
   
   /**
    * Checks against client-side registry of existing VCs and the actual contents of
    * the {@code LinkedVcGroup}.
    */
   @VisibleForTesting
   static void verifyThereAreNoDuplicateGuids(
         @Nonnull LinkedVcGroupRegistry reg, @Nonnull LinkedVcGroup lvg) {

      // A list is used for the seen GUIDs; lookups are linear, which is fine for the few endpoints
      // a group has.
      List<String> processedGuids = new ArrayList<String>(5);

      ServiceEndpointEx[] allEndpoints = lvg.getServiceEndPoints();

      for (ServiceEndpointEx ep : allEndpoints) {
         // Endpoints with a null instance UUID are compared as null too, so two of them count as a
         // duplicate.
         String guid = ep.getInstanceUuid();

         // first, check if the GUID of this endpoint has already been processed
         if (processedGuids.contains(guid)) {
            throw new DuplicateGuidException(guid,
                  "The LinkedVcGroup contains a duplicate GUID: " + guid);
         }
         // second, check against the client-side registry.
         if (reg.getLinkedGroupByServiceUuid(guid) != null) {
            throw new DuplicateGuidException(guid, "GUID already registered: " + guid);
         }

         processedGuids.add(guid);
      }
   }

   private static void addAuthDataToAuthRegistry(final AuthDataRegistry   registry,
                                                 final LinkedVcGroup      linkedVcGroup,
                                                 final AuthData           authData)
   {
      // Add the VC's IS and VC endpoints to the auth registry
      Collection<VcService> vcServices = linkedVcGroup.getVcServices();
      for (VcService vc : vcServices) {
         String vcGuid = vc.getServiceGuid();
         if (vcGuid == null) {
            // Log the error and skip this VC
            _logger.error("VC with null GUID: " + vc.getServiceUrl());
            continue;
         }

         ServiceEndpointEx[] eps = vc.getServiceEndPoints();
         for (ServiceEndpointEx ep : eps) {
            if ((ep.getServiceEndpointType() == ServiceEndpointType.IS ||
                 ep.getServiceEndpointType() == ServiceEndpointType.VC) &&
                 vcGuid.equals(ep.getVcGuid())) {
               
               String serviceUrl = ep.getUrl();
               // The provider returns the same AuthData for any URL asked, so every registered
               // endpoint of the group shares one set of credentials.
               AuthDataProvider adp = new AuthDataProvider() {
                  @Override
                  public AuthData getAuthData(String serviceEndpointUrl) {
                     return authData;
                  }
               };
               registry.add(serviceUrl, adp);
               // Only one endpoint per VC is registered, the first IS or VC endpoint found for
               // that VC's GUID.
               break;
            }
         }
      }
   }
}
