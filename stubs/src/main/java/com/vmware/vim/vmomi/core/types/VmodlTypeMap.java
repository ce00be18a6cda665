// Stand-in for the VMOMI client library (outside code): the managed-object types of the binding
// by their WSDL names, found by scanning the binding's classes once.
package com.vmware.vim.vmomi.core.types;

import com.vmware.vim.binding.vmodl.ManagedObject;
import com.vmware.vim.binding.vmodl.wsdlName;

import java.io.IOException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Holds only managed-object types that carry a wsdlName annotation, found by scanning the classes
 * under com/vmware/vim/binding on the first lookup. The VMOMI library's type map also holds
 * data-object and enum types, so looking up one of those names gives null here.
 */
public final class VmodlTypeMap {

   private static final String BINDING_ROOT = "com/vmware/vim/binding";

   public static final class Factory {
      private static final VmodlTypeMap INSTANCE = new VmodlTypeMap();

      public static VmodlTypeMap getTypeMap() {
         return INSTANCE;
      }
   }

   private volatile Map<String, VmodlType> _types;

   private VmodlTypeMap() {
   }

   /** The managed-object type of the given WSDL name; null when the binding has none. */
   public VmodlType getVmodlType(String wsdlTypeName) {
      if (_types == null) {
         synchronized (this) {
            if (_types == null) {
               _types = scanBinding();
            }
         }
      }
      return _types.get(wsdlTypeName);
   }

   private static Map<String, VmodlType> scanBinding() {
      ClassLoader loader = VmodlTypeMap.class.getClassLoader();
      Map<String, VmodlType> types = new java.util.HashMap<>();
      try {
         for (URL root : Collections.list(loader.getResources(BINDING_ROOT))) {
            for (String resource : classResources(root)) {
               String className = resource.substring(0, resource.length() - ".class".length())
                     .replace('/', '.');
               Class<?> type = Class.forName(className, false, loader);
               wsdlName name = type.getAnnotation(wsdlName.class);
               if (name != null && ManagedObject.class.isAssignableFrom(type)) {
                  types.put(name.value(), new VmodlType(type));
               }
            }
         }
      } catch (IOException | URISyntaxException | ClassNotFoundException e) {
         throw new IllegalStateException("Failed to read the VMODL binding", e);
      }
      return types;
   }

   /** The class files under the binding root, as resource names. */
   private static List<String> classResources(URL root) throws IOException, URISyntaxException {
      List<String> resources = new ArrayList<>();
      if ("jar".equals(root.getProtocol())) {
         JarURLConnection connection = (JarURLConnection) root.openConnection();
         connection.getJarFile().stream()
               .map(entry -> entry.getName())
               .filter(name -> name.startsWith(BINDING_ROOT) && name.endsWith(".class"))
               .forEach(resources::add);
      } else {
         Path dir = Paths.get(root.toURI());
         Path classesRoot = dir;
         for (int i = BINDING_ROOT.split("/").length; i > 0; i--) {
            classesRoot = classesRoot.getParent();
         }
         try (Stream<Path> files = Files.walk(dir)) {
            Path base = classesRoot;
            files.filter(file -> file.toString().endsWith(".class"))
                  .forEach(file -> resources.add(base.relativize(file).toString()
                        .replace(java.io.File.separatorChar, '/')));
         }
      }
      return resources;
   }
}
