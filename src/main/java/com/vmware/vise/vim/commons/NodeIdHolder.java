package com.vmware.vise.vim.commons;

import javax.annotation.Nullable;

/**
 * An object that has associated node ID.
 */
public interface NodeIdHolder {

   /**
    * @return node ID or <code>null</code> if node is not set
    */
   @Nullable
   String getNodeId();

}
