/*
 * Holds listeners to be told when the VC session of a service GUID is authenticated. The list is
 * created lazily and read or changed only under the instance lock. Notification copies it under
 * the lock, then calls each listener outside it, so other threads can change the registry
 * meanwhile, and an exception from one listener is logged without stopping the rest.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import com.vmware.vise.vim.commons.VcSessionListener;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class VcSessionListenerRegistry {
   private static final  Log _logger = LogFactory.getLog(VcSessionListenerRegistry.class);
   
   /**
    * Null until the first call to getVcSessionListeners.
    */
   private List<VcSessionListener> _listeners;
   
   // used to modify the registry, synchronized
   public synchronized void addListener(VcSessionListener listener) {
      List<VcSessionListener> listeners = getVcSessionListeners();
      listeners.add(listener);
   }

   // used to modify the registry, synchronized
   public synchronized boolean removeListener(VcSessionListener listener) {
      List<VcSessionListener> listeners = getVcSessionListeners();
      // Removes only the first equal entry, so a listener added twice stays registered once.
      return listeners.remove(listener);
   }
   
   public void notifyListeners(String serviceGuid) {
      // get snapshot of listeners
      List<VcSessionListener> listeners;
      synchronized (this) {
         listeners = new ArrayList<>(getVcSessionListeners());
      }
      for (VcSessionListener l  : listeners) {
         try {
            l.sessionAuthenticated(serviceGuid);
         } catch (Exception e) {
            _logger.error("Exception thrown by VcSessionListener.sessionAuthenticated.", e);
         }
      }
   }

   private synchronized List<VcSessionListener> getVcSessionListeners() {
      if (_listeners == null) {
         _listeners = new ArrayList<>();
      }
      return _listeners;
   }
}
