// Stand-in for the host's configuration service (the web client's server hands it in): the
// settings are the given properties.
package standin;

import com.vmware.vise.util.client.configuration.ConfigurationService;

import java.util.Properties;

public class HostConfigurationService implements ConfigurationService {

   private final Properties _properties;

   public HostConfigurationService(Properties properties) {
      _properties = properties;
   }

   @Override
   public String getProperty(String key) {
      return _properties.getProperty(key);
   }
}
