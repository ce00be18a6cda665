/*
 * Renders a reflected method as a compact signature from the simple names of its class and
 * parameter types.
 */
package com.vmware.vise.util.reflection;

import java.lang.reflect.Method;

/**
 * Reflection helpers.
 */
public final class ReflectionUtil {

   private ReflectionUtil() {
   }

   /**
    * @return the method as "Type.name(ParamType, ...)", with simple type names
    */
   public static String getBasicSignatureInfo(Method method) {
      StringBuilder sb = new StringBuilder()
            .append(method.getDeclaringClass().getSimpleName()).append('.')
            .append(method.getName()).append('(');
      Class<?>[] parameterTypes = method.getParameterTypes();
      for (int i = 0; i < parameterTypes.length; i++) {
         // A separator precedes every parameter but the first, so parameters int and String give
         // "(int, String)".
         sb.append(i > 0 ? ", " : "").append(parameterTypes[i].getSimpleName());
      }
      return sb.append(')').toString();
   }
}
