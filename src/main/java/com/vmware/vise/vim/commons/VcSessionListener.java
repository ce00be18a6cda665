/*
 * Single-method callback that receives a session ID and may throw any Exception.
 */
package com.vmware.vise.vim.commons;

public interface VcSessionListener {
   void sessionAuthenticated(String sessionId) throws Exception;
}
