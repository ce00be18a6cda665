package com.vmware.vise.util.client.configuration;

/**
 * The web client's configuration settings, handed in by the host.
 */
public interface ConfigurationService {

   /**
    * @return the value of the setting; null when it is not set
    */
   String getProperty(String key);
}
