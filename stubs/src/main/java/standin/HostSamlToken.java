// Stand-in for a SAML token of the host's sign-in service, which is not rebuilt: a subject and an
// expiration time, and no signature.
package standin;

import com.vmware.vim.sso.client.SamlToken;

import java.util.Date;

public class HostSamlToken implements SamlToken {

   private final String _subject;
   private final Date _expirationTime;

   public HostSamlToken(String subject, Date expirationTime) {
      _subject = subject;
      _expirationTime = expirationTime;
   }

   @Override
   public String getSubjectNameId() {
      return _subject;
   }

   @Override
   public Date getExpirationTime() {
      return _expirationTime;
   }
}
