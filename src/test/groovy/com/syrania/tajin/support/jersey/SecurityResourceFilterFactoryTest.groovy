/*
 * Starts the Example server once for the whole class on a system-chosen port. Each test then sends
 * GET requests with a chosen X-Roles header and checks that the status is 200 where access should
 * be granted and 403 where it should be refused.
 */
package com.syrania.tajin.support.jersey

import com.sun.net.httpserver.HttpServer
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

import static org.junit.Assert.assertEquals

class SecurityResourceFilterFactoryTest {

    static HttpServer server

    @BeforeClass
    static void start() { server = Example.start(0) }

    @AfterClass
    static void stop() { server.stop(0) }

    /**
     * A null roles argument sends no header at all, while an empty string sends an empty header,
     * which Login also treats as no roles.
     */
    static int status(String path, String roles) {
        HttpURLConnection c = new URL("http://localhost:$server.address.port/$path").openConnection()
        if (roles != null)
            c.setRequestProperty('X-Roles', roles)
        // Reading responseCode performs the request and returns 4xx codes without throwing.
        return c.responseCode
    }

    @Test
    void classRolesGuardUnannotatedMethod() {
        // The space after the comma checks that Login trims each role.
        assertEquals(200, status('notes', 'guest, user'))
        assertEquals(403, status('notes', 'guest'))
        assertEquals(403, status('notes', ''))
    }

    @Test
    void methodRolesReplaceClassRoles() {
        assertEquals(200, status('notes/all', 'admin'))
        assertEquals(403, status('notes/all', 'user'))
    }

    @Test
    void permitAllSkipsClassRoles() {
        assertEquals(200, status('notes/public', null))
    }

    @Test
    void denyAllAndUnannotatedResourceForbidEveryone() {
        assertEquals(403, status('notes/purge', 'user,admin'))
        // Plain carries no security annotation at all, yet the test expects even these roles to be
        // refused.
        assertEquals(403, status('plain', 'user,admin'))
    }
}
