/*
 * Keeps an in-memory registry of linked VC groups, indexed by tag and by each endpoint's service
 * instance UUID, and tells registered listeners about each add, remove, tag and untag that changes
 * state. One lock object guards all maps, the listener list, the client id and the event queue.
 * The four group and tag mutators update state and copy the listener list inside the lock, then
 * fire an event outside it through notifyListeners. Until setClientId is called, events are queued
 * rather than delivered; setClientId then replays them in order. A group must be added before it
 * can be tagged, and removing it clears its tags and UUID mappings.
 */
package com.vmware.vise.vim.commons.extensions.impl;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vise.vim.commons.VcServiceUtil;
import com.vmware.vise.vim.commons.extensions.DuplicateGuidException;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry;
import com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistryListener;
import com.vmware.vise.vim.commons.vcservice.LinkedVcGroup;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class LinkedVcGroupRegistryImpl implements LinkedVcGroupRegistry {

   private static final Log _logger = LogFactory.getLog(LinkedVcGroupRegistryImpl.class);

   /**
    * Key whose set holds every registered group; the constructor creates it and no method removes
    * the key, so get(ALL_GROUPS_TAG) is dereferenced without null checks throughout.
    */
   private static final String ALL_GROUPS_TAG = "ALL-GROUPS";

   /**
    * Single monitor for all mutable state below; listener callbacks in this class run after the
    * monitor is released.
    */
   private final Object _lock = new Object();
   /**
    * Tag sets other than the all-groups one are created lazily by addTag and stay in the map even
    * after they become empty.
    */
   private final Map<String, Set<LinkedVcGroup>> _vcGroupsByTag = new HashMap<String, Set<LinkedVcGroup>>();
   /**
    * Each notification walks a snapshot copied under the lock, so listeners added or removed
    * during delivery affect only later events.
    */
   private final List<LinkedVcGroupRegistryListener> _listeners = new ArrayList<LinkedVcGroupRegistryListener>();
   // set of <service instanceUuid, LinkedVcGroup> pairs
   private final Map<String, LinkedVcGroup> _vcGroupByServiceUuid = new HashMap<String, LinkedVcGroup>();
   // events held until the clientId is set; null once it has been set
   private List<LinkedVcGroupRegistryListener.Event> _pendingNotifications = new ArrayList<LinkedVcGroupRegistryListener.Event>();

   /**
    * Written once by setClientId; a second call throws.
    */
   private String _clientId;

   public LinkedVcGroupRegistryImpl() {
      synchronized (_lock) {
         // Seeds the all-groups set so every other method can use it directly.
         _vcGroupsByTag.put(ALL_GROUPS_TAG, new HashSet<LinkedVcGroup>());
      }
   }

   /**
    * Called once, during registry's creation to set internal clientId. Not
    * really part of public interface but it can be used through cast to
    * LinkedVcGroupRegistryImpl.
    */
   public void setClientId(String clientId) {
      if (clientId == null) {
         throw new IllegalArgumentException("clientId");
      }
      List<LinkedVcGroupRegistryListener> listeners = null;
      List<LinkedVcGroupRegistryListener.Event> pendingNotifications = null;
      synchronized (_lock) {
         if (_clientId != null) {
            throw new IllegalArgumentException(
                  "ClientId is already set for this LinkedVcGroupRegistry.");
         }
         _clientId = clientId;

         if (_pendingNotifications == null) {
            return;
         }
         // Snapshot the queue and listeners, then drop the queue; from now on notifyListeners sees
         // a non-null _clientId and never touches the null list.
         pendingNotifications = new ArrayList<LinkedVcGroupRegistryListener.Event>(_pendingNotifications);
         listeners = new ArrayList<LinkedVcGroupRegistryListener>(_listeners);
         _pendingNotifications = null;
      }

      // Replays events in the order they were queued, to the listener list as it is now rather
      // than as it was when each event was made. Example: add then addTag before setClientId("x")
      // reach listeners as add then addTag, both carrying x.
      for (LinkedVcGroupRegistryListener.Event event : pendingNotifications) {
         event.clientId = clientId;
         notifyListeners(listeners, event);
      }
   }

   /**
    * @see LinkedVcGroupRegistry.addLinkedVcGroup
    */
   @Override
   public boolean addLinkedVcGroup(LinkedVcGroup group) {
      if (group == null) {
         throw new IllegalArgumentException("group");
      }

      List<LinkedVcGroupRegistryListener> listeners = null;
      String clientId;

      synchronized (_lock) {
         // Set.add returns false for a group already present, in which case nothing is indexed or
         // notified and the method returns false.
         boolean added = _vcGroupsByTag.get(ALL_GROUPS_TAG).add(group);
         if (added) {
            ServiceEndpointEx [] endpoints = group.getServiceEndPoints();
            // Maps each endpoint UUID to this group; the first UUID already in the map aborts the
            // whole add.
            for (int i = 0; i < endpoints.length; i ++) {
               ServiceEndpointEx se = endpoints[i];
               if (_vcGroupByServiceUuid.containsKey(se.instanceUuid)) {
                  // Rolls back only the mappings this call made, endpoints 0 to i-1, plus the
                  // group itself. Example: endpoints [a,b,c] with b already registered leaves a
                  // unmapped, the group removed, and the exception naming b.
                  for (int j = 0; j < i; j ++) {
                     _vcGroupByServiceUuid.remove(endpoints[j].instanceUuid);
                  }
                  _vcGroupsByTag.get(ALL_GROUPS_TAG).remove(group);
                  // No listener hears of a rejected add.
                  throw new DuplicateGuidException(se.instanceUuid,
                        "Attempted to add GUID '" + se.instanceUuid + "' which is already registered in the registry");
               }
               _vcGroupByServiceUuid.put(se.instanceUuid, group);
            }

            listeners = new LinkedList<LinkedVcGroupRegistryListener>();
            listeners.addAll(_listeners);

            logEndpointsAndMismatches(group);
         }
         // Null until setClientId runs, in which case notifyListeners queues the event instead of
         // delivering it.
         clientId = _clientId;
      }
      if (listeners != null) {
         // An empty tag marks a group-level event as opposed to a tag event.
         LinkedVcGroupRegistryListener.Event event =
               new LinkedVcGroupRegistryListener.Event(group, "", clientId,
                     LinkedVcGroupRegistryListener.Event.GroupOp.add);
         notifyListeners(listeners, event);
         return true;
      }
      return false;
   }

   /**
    * Prints all the endpoints and highlights mismatching endpoints (without
    * the corresponding VcService).
    */
   private static void logEndpointsAndMismatches(LinkedVcGroup group) {
      ServiceEndpointEx [] serviceEndpoints = group.getServiceEndPoints();
      _logger.info("Added a linked VC group to registry. Endpoints: " +
            VcServiceUtil.getInfoAboutEndpoints(serviceEndpoints));

      Collection<VcService> vcServices = group.getVcServices();
      List<ServiceEndpointEx> endpointsWithoutVcService = null;
      // Compares each endpoint's VC GUID with every VcService GUID using null-safe equality; the
      // mismatch list is allocated only once one is found, so the warning appears only when there
      // is at least one.
      for (ServiceEndpointEx endpoint : serviceEndpoints) {
         String endpointGuid = endpoint.getVcGuid();
         boolean foundVcService = false;
         for (VcService vcService : vcServices) {
            String vcGuid = vcService.getServiceGuid();
            if (Objects.equals(endpointGuid, vcGuid)) {
               foundVcService = true;
               break;
            }
         }
         if (!foundVcService) {
            if (endpointsWithoutVcService == null) {
               endpointsWithoutVcService = new ArrayList<ServiceEndpointEx>(10);
            }
            endpointsWithoutVcService.add(endpoint);
         }
      }
      if (endpointsWithoutVcService != null) {
         _logger.warn("Endpoints without a corresponding VcService: " +
               VcServiceUtil.getInfoAboutEndpoints(endpointsWithoutVcService));
      }
   }

   /**
    * @see LinkedVcGroupRegistry.addLinkedVcGroupRegistryListener
    */
   @Override
   public void addLinkedVcGroupRegistryListener(LinkedVcGroupRegistryListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("listener");
      }

      synchronized (_lock) {
         // Duplicates are not filtered, so a listener added twice receives each event twice.
         _listeners.add(listener);
      }
   }

   /**
    * @see LinkedVcGroupRegistry.getLinkedVcGroups
    */
   @Override
   public LinkedVcGroup[] getLinkedVcGroups() {
      LinkedVcGroup[] groups;
      synchronized (_lock) {
         // Returns a fresh array, so callers can use it without the lock; order follows HashSet
         // iteration and is unspecified.
         groups = _vcGroupsByTag.get(ALL_GROUPS_TAG).toArray(new LinkedVcGroup[0]);
      }
      return groups;
   }

   /**
    * @see LinkedVcGroupRegistry.getLinkedVcGroupsByTag
    */
   @Override
   public LinkedVcGroup[] getLinkedVcGroupsByTag(String tag) {
      if (StringUtils.isEmpty(tag)) {
         throw new IllegalArgumentException("tag");
      }
      // An unknown tag yields an empty array, never null; passing the all-groups key returns every
      // group.
      LinkedVcGroup[] result = new LinkedVcGroup[0];
      synchronized (_lock) {
         Set<LinkedVcGroup> tagged = _vcGroupsByTag.get(tag);
         if (tagged != null) {
            return tagged.toArray(result);
         }
      }
      return result;
   }

   /**
    * @see LinkedVcGroupRegistry.removeLinkedVcGroup
    */
   @Override
   public boolean removeLinkedVcGroup(LinkedVcGroup group) {
      if (group == null) {
         throw new IllegalArgumentException("group");
      }

      List<LinkedVcGroupRegistryListener> listeners = null;
      String clientId;

      synchronized (_lock) {
         // Only a group in the all-groups set counts as registered; otherwise nothing changes and
         // false is returned.
         boolean removed = _vcGroupsByTag.get(ALL_GROUPS_TAG).remove(group);
         if (removed) {
            // Clears the group from every tag set, the all-groups set included; emptied tag sets
            // stay in the map.
            for (String key : _vcGroupsByTag.keySet()) {
               _vcGroupsByTag.get(key).remove(group);
            }

            ServiceEndpointEx [] serviceEndPoints = group.getServiceEndPoints();
            // Unmaps each endpoint UUID so those UUIDs can be registered again with another group.
            for (ServiceDirectory.ServiceEndpoint se : serviceEndPoints) {
               _vcGroupByServiceUuid.remove(se.instanceUuid);
            }

            listeners = new LinkedList<LinkedVcGroupRegistryListener>();
            listeners.addAll(_listeners);
         }
         clientId = _clientId;
      }
      if (listeners != null) {
         LinkedVcGroupRegistryListener.Event event =
               new LinkedVcGroupRegistryListener.Event(group, "", clientId,
                     LinkedVcGroupRegistryListener.Event.GroupOp.remove);
         notifyListeners(listeners, event);
         return true;
      }
      return false;
   }

   /**
    * @see LinkedVcGroupRegistry.removeLinkedVcGroupRegistryListener
    */
   @Override
   public void removeLinkedVcGroupRegistryListener(LinkedVcGroupRegistryListener listener) {
      if (listener == null) {
         throw new IllegalArgumentException("listener");
      }

      synchronized (_lock) {
         // List.remove drops only the first equal entry.
         _listeners.remove(listener);
      }
   }

   /*
    * (non-Javadoc)
    *
    * @see
    * com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry#getLinkedGroupByServiceUuid(java.lang.String)
    */
   @Override
   public LinkedVcGroup getLinkedGroupByServiceUuid(String serviceGuid) {
      if (serviceGuid == null) {
         throw new IllegalArgumentException("serviceGuid");
      }
      LinkedVcGroup group = null;
      synchronized (_lock) {
         // Null when no registered group has an endpoint with this instance UUID.
         group = _vcGroupByServiceUuid.get(serviceGuid);
      }

      return group;
   }

   /**
    * @see LinkedVcGroupRegistry.addTag
    */
   @Override
   public boolean addTag(LinkedVcGroup group, String tag) {
      if (group == null) {
         throw new IllegalArgumentException("group");
      }
      if (StringUtils.isEmpty(tag)) {
         throw new IllegalArgumentException("tag");
      }

      List<LinkedVcGroupRegistryListener> listeners = null;
      String clientId;

      synchronized (_lock) {
         // Tagging requires prior registration through addLinkedVcGroup; an unregistered group
         // fails with an exception instead of being tagged.
         if (!_vcGroupsByTag.get(ALL_GROUPS_TAG).contains(group)) {
            throw new IllegalArgumentException("group not found in registry");
         }
         if (_vcGroupsByTag.get(tag) == null) {
            _vcGroupsByTag.put(tag, new HashSet<LinkedVcGroup>());
         }
         // False, and no event, when the group already carries this tag.
         boolean added = _vcGroupsByTag.get(tag).add(group);
         if (added) {
            listeners = new LinkedList<LinkedVcGroupRegistryListener>();
            listeners.addAll(_listeners);
         }
         clientId = _clientId;
      }
      if (listeners != null) {
         LinkedVcGroupRegistryListener.Event event =
               new LinkedVcGroupRegistryListener.Event(group, tag, clientId,
                     LinkedVcGroupRegistryListener.Event.GroupOp.addTag);
         notifyListeners(listeners, event);
         return true;
      }
      return false;
   }

   /**
    * @see LinkedVcGroupRegistry.removeTag
    */
   @Override
   public boolean removeTag(LinkedVcGroup group, String tag) {
      if (group == null) {
         throw new IllegalArgumentException("group");
      }
      if (StringUtils.isEmpty(tag)) {
         throw new IllegalArgumentException("tag");
      }

      List<LinkedVcGroupRegistryListener> listeners = null;
      String clientId;

      synchronized (_lock) {
         // No registration check here: an unknown tag or an untagged group simply gives false.
         if (_vcGroupsByTag.get(tag) == null) {
            return false;
         }
         boolean removed = _vcGroupsByTag.get(tag).remove(group);
         if (removed) {
            listeners = new LinkedList<LinkedVcGroupRegistryListener>();
            listeners.addAll(_listeners);
         }
         clientId = _clientId;
      }
      if (listeners != null) {
         LinkedVcGroupRegistryListener.Event event =
               new LinkedVcGroupRegistryListener.Event(group, tag, clientId,
                     LinkedVcGroupRegistryListener.Event.GroupOp.removeTag);
         notifyListeners(listeners, event);
         return true;
      }
      return false;
   }

   /*
    * (non-Javadoc)
    *
    * @see com.vmware.vise.vim.commons.extensions.LinkedVcGroupRegistry#getUtils()
    */
   @Override
   public StartupGroupUtils getUtils() {

      // Each call builds a new helper; it keeps no state beyond its fixed tag and works through
      // this registry's methods.
      return new UtilsImpl();
   }

   private void notifyListeners(List<LinkedVcGroupRegistryListener> listeners, LinkedVcGroupRegistryListener.Event event) {
      assert(listeners != null);
      assert(event != null);
      // Before a clientId exists the event is queued and the listener snapshot passed in is
      // discarded; setClientId later delivers the event to its own snapshot.
      synchronized (_lock) {
         if (_clientId == null) {
            _pendingNotifications.add(event);
            return;
         }
         // A clientId set since the event was made is stamped on it.
         event.clientId = _clientId;
      }

      for (LinkedVcGroupRegistryListener listener : listeners) {
         // Each listener is isolated: its exception is logged and the remaining listeners still
         // get the event.
         try {
            listener.onGroupEvent(event);
         } catch (Exception e) {
            _logger.error("Uncaught exception in linked vc group event listener: ", e);
         }
      }
   }

   private class UtilsImpl implements StartupGroupUtils {

      /**
       * An ordinary tag in the shared tag map, so startup groups also show up through
       * getLinkedVcGroupsByTag and lose the tag on removeLinkedVcGroup.
       */
      private static final String STARTUP_GROUP_TAG = "STARTUP-GROUPS";

      @Override
      public boolean addStartupLinkedVcGroup(LinkedVcGroup group) {
         if (group == null) {
            throw new IllegalArgumentException("group");
         }

         // The add result is ignored, so an already registered group still gets the startup tag; a
         // DuplicateGuidException propagates before any tagging, and the return value reports only
         // whether the tag was newly added.
         addLinkedVcGroup(group);
         return addTag(group, STARTUP_GROUP_TAG);
      }

      @Override
      public LinkedVcGroup[] getStartupLinkedVcGroups() {
         return getLinkedVcGroupsByTag(STARTUP_GROUP_TAG);
      }

      @Override
      public boolean removeStartupLinkedVcGroup(LinkedVcGroup group) {
         if (group == null) {
            throw new IllegalArgumentException("group");
         }

         // this will remove all tags
         return removeLinkedVcGroup(group);
      }
   }
}
