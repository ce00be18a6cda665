// Stand-in for the VMOMI client library (outside code): a method of a managed-object type.
package com.vmware.vim.vmomi.core.types;

import java.lang.reflect.Method;

public final class ManagedMethod {

   private final Method _method;

   public ManagedMethod(Method method) {
      _method = method;
   }

   public String getName() {
      return _method.getName();
   }

   public Method getMethod() {
      return _method;
   }
}
