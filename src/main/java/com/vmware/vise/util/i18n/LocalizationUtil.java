package com.vmware.vise.util.i18n;

/**
 * Locale helpers.
 */
public final class LocalizationUtil {

   private LocalizationUtil() {
   }

   /**
    * Picks the supported locale for the requested one: the same locale, else one of the same
    * language ("de_DE" gives "de", "de" gives "de_DE"), else the default.
    */
   public static String selectSuitableSupportedLocale(String requestedLocale,
         String[] supportedLocales, String defaultLocale) {
      if (requestedLocale == null || supportedLocales == null) {
         return defaultLocale;
      }
      // An exact match, ignoring case, wins over a same-language match.
      for (String supported : supportedLocales) {
         if (requestedLocale.equalsIgnoreCase(supported)) {
            return supported;
         }
      }
      String language = language(requestedLocale);
      // The first supported locale of the same language wins, so list order decides: with "de_AT"
      // before "de_DE", "de_CH" gives "de_AT".
      for (String supported : supportedLocales) {
         if (language.equalsIgnoreCase(language(supported))) {
            return supported;
         }
      }
      return defaultLocale;
   }

   private static String language(String locale) {
      // Underscore is looked for first, so "en-US" and "en_US" both give "en".
      int separator = locale.indexOf('_') >= 0 ? locale.indexOf('_') : locale.indexOf('-');
      return separator >= 0 ? locale.substring(0, separator) : locale;
   }
}
