package com.vmware.vise.vim.commons;

import com.vmware.vise.util.i18n.ResourceUtil;

/**
 * Simple util class which encapsulates the API for getting i18n strings.
 */
public final class I18nUtil {

   /**
    * Bundle is loaded with this class's loader, so the resource files must be on its classpath.
    */
   private static final String BUNDLE_NAME = "VimCommons";
   /**
    * Returns a localized (i18n) string for the defined bundle with this Util
    * class
    *
    * @param key the resource key
    * @param params the parameters of the localized string
    * @return the localized string
    */
   public static String getLocalizedString(final String key,
         final String... params) {
      return ResourceUtil.getString(BUNDLE_NAME, key, params,
            I18nUtil.class.getClassLoader());
   }

   /**
    * Static helpers only; not meant to be instantiated.
    */
   private I18nUtil() {

   }
}
