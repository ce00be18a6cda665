/*
 * Reads typed settings from a Properties object or a ConfigurationService, and a JVM system
 * property of the same key takes precedence through lookUp. The string, int, long and boolean
 * readers all pass through lookUp. The number readers then go through parse, which enforces range
 * limits and falls back to the default with a warning on bad input. Booleans accept only true or
 * false, in any case. loadProperties supplies the Properties object from a class-loader resource.
 */
package com.vmware.vise.util;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Reads settings. A system property of the same key wins over the given properties or
 * configuration service, and a value that can't be parsed gives the default.
 */
public final class PropertyUtil {

   private static final Log _logger = LogFactory.getLog(PropertyUtil.class);

   private PropertyUtil() {
   }

   /**
    * Loads a properties file through a class loader.
    *
    * @return the properties; null when there is no such file or it can't be read
    */
   public static Properties loadProperties(ClassLoader classLoader, String fileName) {
      // The try-with-resources closes the stream whenever one was opened, including when load
      // throws.
      try (InputStream in = classLoader.getResourceAsStream(fileName)) {
         if (in == null) {
            return null;
         }
         Properties properties = new Properties();
         properties.load(in);
         return properties;
      } catch (IOException e) {
         _logger.error("Failed to read " + fileName, e);
         return null;
      }
   }

   public static String getStringProperty(Properties properties, String key,
         String defaultValue) {
      String value = lookUp(key, properties != null ? properties.getProperty(key) : null);
      return value != null ? value : defaultValue;
   }

   public static int getIntProperty(Properties properties, String key, int defaultValue) {
      String value = getStringProperty(properties, key, null);
      // The int bounds make parse reject values outside int range: "3000000000" is a valid long
      // but above Integer.MAX_VALUE, so it logs a warning and returns the default instead of
      // wrapping on the cast.
      return (int) parse(key, value, defaultValue, Integer.MIN_VALUE, Integer.MAX_VALUE);
   }

   public static long getLongProperty(Properties properties, String key, long defaultValue) {
      String value = getStringProperty(properties, key, null);
      return parse(key, value, defaultValue, Long.MIN_VALUE, Long.MAX_VALUE);
   }

   public static long getLongProperty(ConfigurationService configService, String key,
         long defaultValue) {
      String value = lookUp(key, configService != null ? configService.getProperty(key) : null);
      return parse(key, value, defaultValue, Long.MIN_VALUE, Long.MAX_VALUE);
   }

   public static boolean getBooleanProperty(ConfigurationService configService, String key,
         boolean defaultValue) {
      String value = lookUp(key, configService != null ? configService.getProperty(key) : null);
      if (value == null) {
         return defaultValue;
      }
      value = value.trim();
      // Only true or false pass, ignoring case and surrounding spaces: " TRUE " gives true, while
      // "yes" or "1" logs a warning and gives the default.
      if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
         return Boolean.parseBoolean(value);
      }
      _logger.warn("Invalid boolean value for " + key + ": " + value);
      return defaultValue;
   }

   private static String lookUp(String key, String configuredValue) {
      // A system property shadows the configured value whenever it is set, so -Dkey=value on the
      // command line overrides the file or the service.
      String systemValue = System.getProperty(key);
      return systemValue != null ? systemValue : configuredValue;
   }

   private static long parse(String key, String value, long defaultValue, long min, long max) {
      if (value == null) {
         return defaultValue;
      }
      try {
         long result = Long.parseLong(value.trim());
         if (result >= min && result <= max) {
            return result;
         }
      } catch (NumberFormatException e) {
         // handled below
      }
      _logger.warn("Invalid number for " + key + ": " + value + ". Will use " + defaultValue);
      return defaultValue;
   }
}
