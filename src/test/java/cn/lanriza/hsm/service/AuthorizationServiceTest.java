/*
 * Authorizes, cancels and queries command codes on the shared STUB, where the authorization state
 * carries over from one call to the next.
 */
package cn.lanriza.hsm.service;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.lanriza.hsm.HSMTestBase;

import org.junit.jupiter.api.Test;

class AuthorizationServiceTest extends HSMTestBase {

    @Test
    void authorizesCancelsAndQueries() {
        assertTrue(AuthorizationService.authorize("FK"));
        assertTrue(AuthorizationService.query("FK"));
        // Several two-character codes can be passed joined together: "FMGTL9" covers FM, GT and
        // L9.
        assertTrue(AuthorizationService.authorize("FMGTL9"));
        assertTrue(AuthorizationService.query("GT") && AuthorizationService.query("L9"));
        assertTrue(AuthorizationService.cancel("FMGT"));
        assertFalse(AuthorizationService.query("GT"));
        assertTrue(AuthorizationService.cancel("FK"));
        assertFalse(AuthorizationService.query("FK"));
        // Cancelling "FMGT" left L9 authorized.
        assertTrue(AuthorizationService.query("L9"));
        // A single character is not a whole code and is refused.
        assertThrows(IllegalArgumentException.class, () -> AuthorizationService.authorize("F"));
    }
}
