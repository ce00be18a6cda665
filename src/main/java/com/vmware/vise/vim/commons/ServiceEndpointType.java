package com.vmware.vise.vim.commons;

/**
 * Defines service endpoint types that can be requested from VcService
 */
public enum ServiceEndpointType {
   /**
    * VC is the vCenter endpoint type.
    */
   VC,
   IS,
   UNKNOWN
};
