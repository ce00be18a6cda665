// Stand-in for the VMOMI client library (outside code): the process-wide VMODL context.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.vmomi.core.soap.Unmarshaller;

import java.util.List;

public final class VmodlContext {

   private static volatile VmodlContext _context;

   private final List<String> _packages;

   private VmodlContext(String[] packages) {
      _packages = List.of(packages);
   }

   /** @throws IllegalStateException when no context was initialized yet */
   public static VmodlContext getContext() {
      VmodlContext context = _context;
      if (context == null) {
         throw new IllegalStateException("The VMODL context is not initialized");
      }
      return context;
   }

   public static synchronized VmodlContext initContext(String[] packages) {
      if (_context == null) {
         _context = new VmodlContext(packages);
      }
      return _context;
   }

   public VmodlVersionMap getVmodlVersionMap() {
      return VmodlVersionMap.Factory.getVmodlVersionMap();
   }

   /** A reader of query-service responses of the given version. */
   public Unmarshaller createQSResponseUnmarshaller(final VmodlVersion version,
         ClassLoader classLoader) {
      // Ignores classLoader; unlike the library's reader, this one parses nothing.
      return new Unmarshaller() {
         @Override
         public String toString() {
            return "Unmarshaller of " + version + " for " + _packages;
         }
      };
   }
}
