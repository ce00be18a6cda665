// Stand-in for the VMOMI client library (outside code): one call on a stub, with the values that
// interceptors attach to it.
package com.vmware.vim.vmomi.client.ext;

import com.vmware.vim.binding.vmodl.ManagedObjectReference;
import com.vmware.vim.vmomi.client.common.ProtocolBinding;
import com.vmware.vim.vmomi.core.types.ManagedMethod;

import java.util.HashMap;
import java.util.Map;

public final class InvocationContext {

   private final ProtocolBinding _binding;
   private final ManagedObjectReference _moRef;
   private final ManagedMethod _method;
   private final Map<String, Object> _objects = new HashMap<>();

   public InvocationContext(ProtocolBinding binding, ManagedObjectReference moRef,
         ManagedMethod method) {
      _binding = binding;
      _moRef = moRef;
      _method = method;
   }

   public ProtocolBinding getBinding() {
      return _binding;
   }

   public ManagedObjectReference getMoRef() {
      return _moRef;
   }

   public ManagedMethod getMethod() {
      return _method;
   }

   public synchronized void putInvocationContextObject(String key, Object value) {
      _objects.put(key, value);
   }

   public synchronized Object getInvocationContextObject(String key) {
      return _objects.get(key);
   }
}
