// Stand-in for the SSO client library (outside code): a SAML token issued by the sign-in service.
package com.vmware.vim.sso.client;

import java.util.Date;

public interface SamlToken {

   String getSubjectNameId();

   Date getExpirationTime();
}
