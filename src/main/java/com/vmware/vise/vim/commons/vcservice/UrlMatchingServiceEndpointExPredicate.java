/*
 * Accepts an endpoint only when its URL exactly equals one of the URLs given at construction. A
 * null or empty URL set, a null endpoint, or an endpoint with a null URL is always rejected.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.google.common.base.Predicate;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

public class UrlMatchingServiceEndpointExPredicate
   implements Predicate<ServiceEndpointEx> {

   private final Collection<String> _urls;

   public UrlMatchingServiceEndpointExPredicate(
      @Nullable final Collection<String> urls) {

      // An empty collection is stored as null, so apply rejects every endpoint, the same as a null
      // argument. A non-empty collection is kept by reference, so later changes to it affect
      // matching.
      if (urls == null || urls.isEmpty()) {
         _urls = null;
      } else {
         _urls = urls;
      }
   }

   public UrlMatchingServiceEndpointExPredicate(@Nullable final String url) {
      if (url == null) {
         _urls = null;
      } else {
         _urls = Arrays.asList(url);
      }
   }

   @Override
   public boolean apply(@Nullable final ServiceEndpointEx endpoint) {
      if (endpoint == null || _urls == null) {
         return false;
      }

      final String endpointUrl = endpoint.getUrl();
      if (endpointUrl == null) {
         return false;
      }

      for (final String url : _urls) {
         // The comparison is exact and case-sensitive. A null entry in the set never matches,
         // because endpointUrl is non-null here.
         if (endpointUrl.equals(url)) {
            return true;
         }
      }

      return false;
   }

}
