/*
 * A Guava Predicate that accepts a ServiceEndpointEx only when its host string exactly equals one
 * of the configured hosts. A null or empty host collection, or a null single host, is stored as
 * null, and the predicate then rejects every endpoint.
 */
package com.vmware.vise.vim.commons.vcservice;

import com.google.common.base.Predicate;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Predicate that can be used for filtering in a collection of {@link ServiceEndpointEx} according
 * to their host address.
 * 
 */
public class HostMatchingServiceEndpointExPredicate implements
                                                    Predicate<ServiceEndpointEx> {
    
    /**
     * Null means that no endpoint can match.
     */
    private final Collection<String> _hosts;

    
    public HostMatchingServiceEndpointExPredicate(
            @Nullable Collection<String> hosts) {
        if (hosts == null || hosts.isEmpty()) {
            _hosts = null;
        } else {
            // The caller's collection is kept by reference, so later changes to it change what
            // matches.
            _hosts = hosts;
        }
    }
    
    public HostMatchingServiceEndpointExPredicate(@Nullable String host) {
        if (host == null) {
            _hosts = null;    
        } else {
            _hosts = Arrays.asList(host);
        }
    }
    
    @Override
    public boolean apply(@Nullable ServiceEndpointEx endpoint) {
        // Null endpoints, endpoints with a null host, and a predicate built with no hosts are all
        // rejected.
        if (endpoint == null || _hosts == null) {
            return false;
        }
        
        String endpointHost = endpoint.getHost();
        if (endpointHost == null) {
            return false;
        }
        
        for (String host : _hosts) {
            // Comparison is exact and case-sensitive; a null entry in the host collection never
            // matches.
            if (endpointHost.equals(host)) {
                return true;
            }
        }
        
        return false;
    }
}
