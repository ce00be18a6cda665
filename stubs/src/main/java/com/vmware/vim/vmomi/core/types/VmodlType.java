// Stand-in for the VMOMI client library (outside code): a VMODL type and its Java class.
package com.vmware.vim.vmomi.core.types;

public final class VmodlType {

   private final Class<?> _typeClass;

   VmodlType(Class<?> typeClass) {
      _typeClass = typeClass;
   }

   public Class<?> getTypeClass() {
      return _typeClass;
   }
}
