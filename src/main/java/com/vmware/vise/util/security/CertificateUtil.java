package com.vmware.vise.util.security;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;

/**
 * Certificate helpers. Thumbprints are the digest of the encoded certificate, in upper-case hex
 * pairs joined by colons, e.g. "AB:01:...".
 */
public final class CertificateUtil {

   /**
    * SSLBuilder falls back to the same algorithm when none is given.
    */
   private static final String DEFAULT_THUMBPRINT_ALGORITHM = "SHA-1";

   private CertificateUtil() {
   }

   /**
    * @return the base64 body of a PEM certificate, without its BEGIN and END lines
    */
   public static String trimCertificateMarkers(String certificate) {
      // The markers are removed wherever they occur; a bare base64 body comes back only trimmed.
      return certificate.replace("-----BEGIN CERTIFICATE-----", "")
            .replace("-----END CERTIFICATE-----", "").trim();
   }

   /**
    * @param base64 the base64 body of a certificate; characters outside base64 are skipped
    */
   public static X509Certificate decodeCertificate(String base64)
         throws GeneralSecurityException {
      // The MIME decoder skips line breaks and other non-base64 characters, so a PEM body with its
      // line wraps decodes as it is.
      byte[] encoded = Base64.getMimeDecoder().decode(base64);
      return (X509Certificate) CertificateFactory.getInstance("X.509")
            .generateCertificate(new ByteArrayInputStream(encoded));
   }

   /**
    * @return the SHA-1 thumbprint of the certificate
    */
   public static String getThumbprint(X509Certificate certificate)
         throws GeneralSecurityException {
      return getThumbprint(certificate, DEFAULT_THUMBPRINT_ALGORITHM);
   }

   /**
    * @param certificate a PEM certificate or its base64 body
    * @param digestAlgorithm e.g. "SHA-1" or "SHA-256"
    */
   public static String getThumbprint(String certificate, String digestAlgorithm)
         throws GeneralSecurityException {
      return getThumbprint(decodeCertificate(trimCertificateMarkers(certificate)), digestAlgorithm);
   }

   /**
    * @param digestAlgorithm e.g. "SHA-1" or "SHA-256"
    */
   public static String getThumbprint(X509Certificate certificate, String digestAlgorithm)
         throws GeneralSecurityException {
      byte[] digest = MessageDigest.getInstance(digestAlgorithm).digest(certificate.getEncoded());
      // Each byte takes two hex digits and a colon, e.g. 20 SHA-1 bytes give 59 characters.
      StringBuilder sb = new StringBuilder(digest.length * 3);
      for (byte b : digest) {
         // %02X keeps the leading zero of small bytes, e.g. 0x0A gives "0A". The colon goes before
         // every pair but the first.
         sb.append(sb.length() > 0 ? ":" : "").append(String.format("%02X", b));
      }
      return sb.toString();
   }

   /**
    * Compares thumbprints ignoring case and colons. Null equals only null.
    */
   public static boolean areThumbprintsEqual(String thumbprint1, String thumbprint2) {
      if (thumbprint1 == null || thumbprint2 == null) {
         // With at least one null, reference equality is true only when both are null.
         return thumbprint1 == thumbprint2;
      }
      // e.g. "ab:01" equals "AB01".
      return thumbprint1.replace(":", "").equalsIgnoreCase(thumbprint2.replace(":", ""));
   }
}
