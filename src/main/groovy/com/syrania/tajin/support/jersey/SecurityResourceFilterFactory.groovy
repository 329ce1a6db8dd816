/*
 * Decides, for each resource method, which role check Jersey runs on its requests, and rejects
 * requests lacking an allowed role with 403 Forbidden. `create` checks the method's annotations
 * first, then the resource class's `RolesAllowed`, and builds a filter that either denies all or
 * accepts the listed roles.
 */
package com.syrania.tajin.support.jersey

import com.sun.jersey.api.container.filter.RolesAllowedResourceFilterFactory
import com.sun.jersey.api.model.AbstractMethod
import com.sun.jersey.spi.container.ContainerRequest
import com.sun.jersey.spi.container.ContainerRequestFilter
import com.sun.jersey.spi.container.ContainerResponseFilter
import com.sun.jersey.spi.container.ResourceFilter

import javax.annotation.security.DenyAll
import javax.annotation.security.PermitAll
import javax.annotation.security.RolesAllowed
import javax.ws.rs.WebApplicationException
import javax.ws.rs.core.Context
import javax.ws.rs.core.Response
import javax.ws.rs.core.SecurityContext

final class SecurityResourceFilterFactory extends RolesAllowedResourceFilterFactory {

    /**
     * Injected into the factory and shared by every Filter, since Filter is an inner class.
     */
    @Context
    SecurityContext sc

    @Override
    List<ResourceFilter> create(AbstractMethod am) {
        // Order: method DenyAll, method RolesAllowed, method PermitAll (no filter), class
        // RolesAllowed, else deny. E.g. PermitAll on a method skips a class RolesAllowed("admin").
        if (am.isAnnotationPresent(DenyAll))
            return Collections.singletonList(new Filter())
        RolesAllowed ra = am.getAnnotation(RolesAllowed)
        if (ra != null)
            return Collections.singletonList(new Filter(ra.value()))
        if (am.isAnnotationPresent(PermitAll))
            return null
        ra = am.getResource().getAnnotation(RolesAllowed)
        if (ra != null)
            return Collections.singletonList(new Filter(ra.value()))
        return Collections.singletonList(new Filter())
    }

    private class Filter implements ResourceFilter, ContainerRequestFilter {

        private final boolean denyAll
        private final String[] rolesAllowed

        protected Filter() {
            this.denyAll = true
            this.rolesAllowed = null
        }

        protected Filter(String... rolesAllowed) {
            this.denyAll = false
            // A null array becomes empty, so `filter` then denies every request.
            this.rolesAllowed = rolesAllowed != null ? rolesAllowed : []
        }

        @Override
        ContainerRequestFilter getRequestFilter() {
            return this
        }

        @Override
        ContainerResponseFilter getResponseFilter() {
            return null
        }

        @Override
        ContainerRequest filter(ContainerRequest request) {
            // Passes on the first role the user holds; otherwise it falls through to 403.
            if (!denyAll)
                for (String role : rolesAllowed)
                    if (sc.isUserInRole(role))
                        return request
            throw new WebApplicationException(Response.Status.FORBIDDEN)
        }
    }
}
