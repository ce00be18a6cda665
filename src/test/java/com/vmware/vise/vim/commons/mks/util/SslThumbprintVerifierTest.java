/*
 * Checks that SslThumbprintVerifier matches only configured thumbprints: with none configured it
 * reports MISMATCH, and the comparison is case-sensitive, so the lower-case form of a listed value
 * still mismatches.
 */
package com.vmware.vise.vim.commons.mks.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.vmware.vim.vmomi.client.http.ThumbprintVerifier.Result;

import org.junit.jupiter.api.Test;

class SslThumbprintVerifierTest {

   @Test
   void onlyAConfiguredThumbprintMatches() {
      SslThumbprintVerifier verifier = new SslThumbprintVerifier();
      assertEquals(Result.MISMATCH, verifier.verify("AA:BB"));

      verifier.setThumbprints(new String[] { "AA:BB", "CC:DD" });
      assertEquals(Result.MATCH, verifier.verify("CC:DD"));
      assertEquals(Result.MISMATCH, verifier.verify("cc:dd"));
   }
}
