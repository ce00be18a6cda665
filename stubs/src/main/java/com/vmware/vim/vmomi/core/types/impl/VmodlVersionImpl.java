// Stand-in for the VMOMI client library (outside code): a VMODL version read off its version
// class: the id and namespace from its annotations, the parents from the versions it extends.
package com.vmware.vim.vmomi.core.types.impl;

import com.vmware.vim.binding.vmodl.versionId;
import com.vmware.vim.binding.vmodl.wsdlName;
import com.vmware.vim.vmomi.core.types.VmodlVersion;
import com.vmware.vim.vmomi.core.types.VmodlVersionMap;

import java.util.LinkedHashSet;
import java.util.Set;

public final class VmodlVersionImpl implements VmodlVersion {

   private final Class<?> _versionClass;
   private final String _versionId;
   private final String _wsdlNamespace;

   public VmodlVersionImpl(Class<?> versionClass) {
      versionId id = versionClass.getAnnotation(versionId.class);
      wsdlName namespace = versionClass.getAnnotation(wsdlName.class);
      if (id == null || namespace == null) {
         throw new IllegalArgumentException("Not a VMODL version class: " + versionClass);
      }
      _versionClass = versionClass;
      _versionId = id.value();
      _wsdlNamespace = namespace.value();
   }

   /** The version of the class, registered in the version map on first use. */
   public static VmodlVersion getOrRegister(Class<?> versionClass) {
      VmodlVersionMap map = VmodlVersionMap.Factory.getVmodlVersionMap();
      VmodlVersion version = map.getVersion(versionClass);
      return version != null ? version : map.addVersion(versionClass);
   }

   @Override
   public String getVersionId() {
      return _versionId;
   }

   @Override
   public String getWsdlNamespace() {
      return _wsdlNamespace;
   }

   @Override
   public Class<?> getVersionClass() {
      return _versionClass;
   }

   @Override
   public Set<VmodlVersion> getParentVersion() {
      Set<VmodlVersion> parents = new LinkedHashSet<>();
      for (Class<?> parent : _versionClass.getInterfaces()) {
         parents.add(getOrRegister(parent));
      }
      return parents;
   }

   @Override
   public boolean isCompatible(VmodlVersion version) {
      return version.getVersionClass().isAssignableFrom(_versionClass);
   }

   @Override
   public boolean equals(Object obj) {
      return obj instanceof VmodlVersion
            && ((VmodlVersion) obj).getVersionClass() == _versionClass;
   }

   @Override
   public int hashCode() {
      return _versionClass.hashCode();
   }

   @Override
   public String toString() {
      return _versionClass.getName() + " (" + _wsdlNamespace + "/" + _versionId + ")";
   }
}
