/*
 * Factory that creates the accessor used to reach one tenant, given the tenant's id.
 */
package com.veldevel.ocp.service.ob.obsdk.factory;

import com.veldevel.ocp.obsdk.ObAccessor;

public interface ObAccessorFactory {

    ObAccessor createObAccessor(Long tenantId);
}
