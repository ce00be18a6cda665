package com.vmware.vise.vim.commons.vmomi.vc;

import com.vmware.vim.binding.vim.ServiceDirectory;
import com.vmware.vim.vmomi.client.http.HttpConfiguration;
import com.vmware.vise.vim.commons.vmomi.HttpConfigurationProvider;

import java.security.KeyStore;

/**
 * Extension of {@link HttpConfigurationProvider} for vCenter environment.
 */
public interface VcAwareHttpConfigurationProvider extends
      HttpConfigurationProvider {

   /**
    * Get HTTP configuration for vCenter endpoint
    * @param endpoint service endpoint to the vCenter
    * @return http configuration for target vCenter
    */
   HttpConfiguration getHttpConfig(ServiceDirectory.ServiceEndpoint endpoint);

   /**
    * Get HTTP configuration for endpoint service.
    * @param ipAddress vCenter address
    * @param service service class describing endpoint services
    * @param userName user name
    * @param password user password
    *
    * @see HttpConfigurationProvider#getHttpConfig(String, Class, String, String)
    */
   HttpConfiguration getHttpConfig(String ipAddress, Class<?> service,
         String userName, String password);

   /**
    * Get HTTP configuration for endpoint service, using specific credentials,
    * e.g. a private key and certificate.
    *
    * @param ipAddress vCenter address
    * @param service service class describing endpoint services
    * @param keyStore  {@link KeyStore} to retrieve credentials
    * @param alias     key alias in the key store
    * @param keyPass    the password for recovering the key
    * @param storePass  the password used to check the integrity of key store data
    *
    * @see HttpConfigurationProvider#getHttpConfig(String, Class, String, String)
    */
   HttpConfiguration getHttpConfig(String ipAddress, Class<?> service,
                                   KeyStore keyStore, String alias, String keyPass,
                                   String storePass);



   /**
    * Counterpart of getHttpConfig(ServiceEndpoint) for giving back the configuration obtained for
    * this endpoint; the flag says whether the stored preference for it is updated.
    */
   void releaseHttpConfig(ServiceDirectory.ServiceEndpoint endpoint, boolean updatePreference);

   /**
    * Get HTTP configuration for http proxy service
    * @param ipAddress service address
    * @param host the target host address
    * @param userName the user name of the solution user
    * @param password the password for this solution user
    */
   HttpConfiguration getHttpConfig(String ipAddress, String host, String userName, String password);


   /**
    * Get HTTP configuration for http proxy service, using specific credentials,
    * e.g. a private key.
    *
    * @param ipAddress service address
    * @param host the target host address
    * @param keyStore  {@link KeyStore} to retrieve credentials
    * @param alias     key alias in the key store
    */
   HttpConfiguration getHttpConfig(String ipAddress, String host, KeyStore keyStore,
                                   String alias);

   /**
    * Get HTTP configuration for http proxy service, using specific credentials,
    * e.g. a private key.
    *
    * @param ipAddress service address
    * @param host the target host address
    * @param keyStore  {@link KeyStore} to retrieve credentials
    * @param alias     key alias in the key store
    * @param password the password for recovering the key
    */
   HttpConfiguration getHttpConfig(String ipAddress, String host, KeyStore keyStore,
                                   String alias, String password);

}
