package com.vmware.vise.vim.commons.ssl;

import java.io.File;
import java.security.KeyStore;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * The trust store for connections to servers.
 */
public final class KeystoreUtil {

   private static final Log _logger = LogFactory.getLog(KeystoreUtil.class);

   /**
    * Volatile, so threads that skip the lock still see the store once it is set.
    */
   private static volatile KeyStore _keyStore;

   private KeystoreUtil() {
   }

   /**
    * @return the trust store named by the javax.net.ssl.trustStore system property, else the
    *         JDK's; null when it can't be read
    */
   public static KeyStore getKeyStore() {
      // A failed read leaves this null, so each later call reads the file again.
      if (_keyStore == null) {
         synchronized (KeystoreUtil.class) {
            if (_keyStore == null) {
               String path = System.getProperty("javax.net.ssl.trustStore",
                     System.getProperty("java.home") + "/lib/security/cacerts");
               String password = System.getProperty("javax.net.ssl.trustStorePassword");
               try {
                  // This overload detects the store type from the file; with a null password, the
                  // store's integrity is not checked.
                  _keyStore = KeyStore.getInstance(new File(path),
                        password != null ? password.toCharArray() : null);
               } catch (Exception e) {
                  _logger.error("Failed to read the trust store " + path, e);
               }
            }
         }
      }
      return _keyStore;
   }
}
