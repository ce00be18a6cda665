package com.vmware.vise.util.i18n;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads localized strings from resource bundles.
 */
public final class ResourceUtil {

   private static final Log _logger = LogFactory.getLog(ResourceUtil.class);

   private ResourceUtil() {
   }

   /**
    * @return the string of the key in the bundle, with the parameters formatted into its "%s"
    *         places; the key itself when the bundle lacks it
    */
   public static String getString(String bundleName, String key, Object[] params,
         ClassLoader classLoader) {
      String value;
      try {
         // The JVM default locale is used, not one of the request.
         value = ResourceBundle.getBundle(bundleName, Locale.getDefault(), classLoader)
               .getString(key);
      } catch (MissingResourceException e) {
         // A missing bundle throws MissingResourceException too, so it also lands here.
         _logger.warn("No string for key " + key + " in bundle " + bundleName);
         // The key stands in, so callers always get a non-null string.
         return key;
      }
      // Formatting applies only when parameters are given, so with none a "%" in the text is
      // returned as is.
      return (params == null || params.length == 0) ? value : String.format(value, params);
   }
}
