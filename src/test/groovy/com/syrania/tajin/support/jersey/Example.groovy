/*
 * Runs an embedded Jersey HTTP server for two resource classes, with a request filter and a
 * resource filter factory both registered by class name through ResourceConfig properties. Login
 * runs on every request and installs a SecurityContext built from the X-Roles header, so the role
 * annotations on Notes are checked against the roles that the caller names.
 */
package com.syrania.tajin.support.jersey

import com.sun.jersey.api.container.httpserver.HttpServerFactory
import com.sun.jersey.api.core.DefaultResourceConfig
import com.sun.jersey.api.core.ResourceConfig
import com.sun.jersey.spi.container.ContainerRequest
import com.sun.jersey.spi.container.ContainerRequestFilter
import com.sun.net.httpserver.HttpServer

import javax.annotation.security.DenyAll
import javax.annotation.security.PermitAll
import javax.annotation.security.RolesAllowed
import javax.ws.rs.GET
import javax.ws.rs.Path
import javax.ws.rs.core.SecurityContext

class Example {

    static HttpServer start(int port) {
        ResourceConfig rc = new DefaultResourceConfig(Notes, Plain)
        // Disabling WADL keeps Jersey from serving its generated application.wadl resource next to
        // Notes and Plain.
        rc.features[ResourceConfig.FEATURE_DISABLE_WADL] = true
        // These properties take class names, which Jersey instantiates itself.
        rc.properties[ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES] = SecurityResourceFilterFactory.name
        rc.properties[ResourceConfig.PROPERTY_CONTAINER_REQUEST_FILTERS] = Login.name
        // Port 0 lets the system pick a free port, which callers read back from server.address.
        HttpServer server = HttpServerFactory.create("http://localhost:$port/", rc)
        server.start()
        return server
    }

    static void main(String[] args) {
        // With no arguments the server listens on 8080.
        start(args ? args[0] as int : 8080)
    }
}

/**
 * Methods without their own security annotation fall back to the class role 'user'.
 */
@Path('notes')
@RolesAllowed('user')
class Notes {
    @GET String notes() { 'notes' }
    @GET @Path('all') @RolesAllowed('admin') String all() { 'all' }
    @GET @Path('public') @PermitAll String open() { 'public' }
    @GET @Path('purge') @DenyAll String purge() { 'purged' }
}

@Path('plain')
class Plain {
    @GET String plain() { 'plain' }
}

/** Stand-in for the container's login: the roles are those listed in the X-Roles request header. */
class Login implements ContainerRequestFilter {
    @Override
    ContainerRequest filter(ContainerRequest request) {
        String header = request.getHeaderValue('X-Roles')
        // An empty or missing header is falsy and yields no roles; 'guest, user' becomes ['guest',
        // 'user'] after trimming.
        List<String> roles = header ? header.split(',')*.trim() : []
        // Only isUserInRole is supplied by the map coercion.
        request.securityContext = [isUserInRole: { String role -> role in roles }] as SecurityContext
        return request
    }
}
