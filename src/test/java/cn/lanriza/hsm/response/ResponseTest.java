/*
 * Checks that Response.fail turns an exception or a code into an error message made of the
 * ResponseCode, a colon, the code's text and the detail, and that ResponseCode.of finds a code by
 * its text.
 */
package cn.lanriza.hsm.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;

import org.junit.jupiter.api.Test;

class ResponseTest {

    @Test
    void failureCarriesTheCodeOfItsExceptionType() {
        assertEquals("-403:Socket IO 错误down", Response.fail(new IOException("down")).getErrorMessage());
        assertEquals("-400:非法的参数bad", Response.fail(new IllegalArgumentException("bad")).getErrorMessage());
        assertEquals("-412:内部参数先决条件不符合state", Response.fail(new IllegalStateException("state")).getErrorMessage());
        // A NullPointerException without a message appends "null".
        assertEquals("-413:参数不可为 null null", Response.fail(new NullPointerException()).getErrorMessage());
        assertEquals("-500:内部错误other", Response.fail(new Exception("other")).getErrorMessage());
        // The template is formatted with its arguments, so "port=%d" with 0 gives "port=0".
        assertEquals("-400:非法的参数port=0", Response.fail(ResponseCode.IllegalArgument, "port=%d", 0).getErrorMessage());
        ResponseMsg<String> failed = Response.fail(ResponseCode.NoSuchResources);
        assertFalse(failed.isSuccess());
        // A failed message holds no data, and getData throws NullPointerException.
        assertThrows(NullPointerException.class, failed::getData);
    }

    @Test
    void codesAreLookedUpByTheirText() {
        assertEquals(ResponseCode.IOException, ResponseCode.of("-403"));
        assertThrows(IllegalArgumentException.class, () -> ResponseCode.of("-999"));
    }
}
