package com.vmware.vise.vim.commons;

/**
 * Specifies a strategy to use when the common VMODL version between vSphere
 * client and VC should be determined.
 */
public enum VcVersionDeterminationStrategy {

   /**
    * Version to use is the greatest common version between client and VC
    */
   GREATEST_COMMON_VERSION,

   /**
    * Version to use is the greatest common LTS version between client and VC
    */
   GREATEST_COMMON_LTS_VERSION,

   /**
    * Use whatever minor versions are supported by the VC as long as VMODL major version is known.
    * But if major version is _not known_, then use only the first available LTS version.
    */
   ON_UNRECOGNIZED_VERSION__USE_LTS,

   /**
    * Use whatever minor versions are supported by the VC as long as VMODL major version is known.
    * But if major version is _not known_, then use the highest available version (even if not an LTS version).
    */
   ON_UNRECOGNIZED_VERSION__USE_NEWEST,

   /**
    * Version to use is an LTS version known by the client.
    * If there is a common LTS version between VC and client, then it is used.
    * Otherwise a client LTS version is used.
    */
   LTS_VERSION_KNOWN_TO_CLIENT,

   /**
    * Use whatever minor versions are supported by the VC as long as VMODL major version is known; or,
    * failing that, use the client's newest known version. Uses the newest minor versions known to client.
    */
   NEWEST_VERSION_KNOWN_TO_CLIENT,
}
