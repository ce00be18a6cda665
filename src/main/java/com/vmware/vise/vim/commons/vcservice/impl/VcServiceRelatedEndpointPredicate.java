/*
 * Tests whether a service endpoint belongs to any of a fixed, non-empty set of VcServices by
 * comparing GUIDs. Both constructors store the services as an array, which test scans in order,
 * returning true at the first match.
 */
package com.vmware.vise.vim.commons.vcservice.impl;

import com.google.common.base.Preconditions;
import com.vmware.vise.vim.commons.ServiceEndpointType;
import com.vmware.vise.vim.commons.vcservice.ServiceEndpointEx;
import com.vmware.vise.vim.commons.vcservice.VcService;

import java.util.Collection;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * A service endpoint predicate that tests for relatedness to a VcService.
 * Returns true if the endpoint is related to one of the given VcServices.
 */
@ThreadSafe
class VcServiceRelatedEndpointPredicate implements Predicate<ServiceEndpointEx> {

    private static final VcService[] EMPTY_VCSERVICE_ARRAY = new VcService[0];
    private final VcService[] _vcServices;

    /**
     * Stores the varargs array as given; a null or empty argument fails with
     * IllegalArgumentException.
     */
    public VcServiceRelatedEndpointPredicate(@Nonnull VcService... vcServices) {
        Preconditions.checkArgument(vcServices != null,
                "vcServices is null");
        Preconditions.checkArgument(vcServices.length > 0,
                "vcServices is empty");
        this._vcServices = vcServices;
    }

    public VcServiceRelatedEndpointPredicate(@Nonnull Collection<VcService> vcServices) {
        Preconditions.checkArgument(vcServices != null,
                "vcServices is null");
        Preconditions.checkArgument(vcServices.size() > 0,
                "vcServices is empty");
        // Because size is checked to be above zero, toArray always allocates a new array here, and
        // the shared empty array only supplies the element type.
        this._vcServices = vcServices.toArray(EMPTY_VCSERVICE_ARRAY);
    }

    @Override
    public boolean test(@Nullable ServiceEndpointEx se) {
        if (se == null) {
            return false;
        }
        // A VC endpoint matches on its instance UUID, an IS endpoint on its VC GUID; endpoints of
        // any other type never match.
        final ServiceEndpointType type = se.getServiceEndpointType();
        for (VcService vcService : _vcServices) {
            final String vcGuid = vcService.getServiceGuid();
            // A service without a GUID is skipped, since it cannot be compared.
            if (vcGuid == null) {
                continue;
            }
            if (type == ServiceEndpointType.VC &&
                vcGuid.equals(se.getInstanceUuid())) {
                return true;
            } else if (type == ServiceEndpointType.IS &&
                vcGuid.equals(se.getVcGuid())) {
                return true;
            }
        }
        return false;
    }

}
