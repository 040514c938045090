/*
 * Builds ResponseMsg results for callers. Success results carry true, the Successful code text and
 * the given data. Fail results carry false, a ResponseCode text with optional detail appended, and
 * null data, so getData on them hits the null check.
 */
package cn.lanriza.hsm.response;

import cn.lanriza.hsm.util.Checker;

import java.io.IOException;

public final class Response {
	
	private Response() {
        throw new AssertionError("static class");
    }
    
	
	/**
	 * One shared instance is returned by every no-argument success() call. Its data is a fixed
	 * string, so getData on it passes the null check.
	 */
	private final static ResponseMsg<String> success = new ResponseMsg<String>(true, ResponseCode.Successful.toString(), "调用成功，无返回值");
	
	public static ResponseMsg<String> success() {
	return success;
	}
	
    public static <T> ResponseMsg<T> success(T data) {
        return new ResponseMsg<T>(true, ResponseCode.Successful.toString(), data);
    }

    public static <T> ResponseMsg<T> fail(ResponseCode responseCode) {
        return new ResponseMsg<T>(false, responseCode.toString(), null);
    }

    public static <T> ResponseMsg<T> fail(ResponseCode errCode, Object errMsg) {
        // String.valueOf turns a null errMsg into the text "null" after the code prefix.
        return new ResponseMsg<T>(false, errCode.toString() + String.valueOf(errMsg), null);
    }

    /**
     * Maps the exception type to a code, and any type not listed stays InternalError. The message
     * is the code text followed by e.getMessage(); string concatenation shows a null message as
     * "null".
     */
    public static <T> ResponseMsg<T> fail(Exception e) {
        ResponseCode errCode = ResponseCode.InternalError;
        if(e instanceof IOException) errCode = ResponseCode.IOException;
        if(e instanceof IllegalArgumentException) errCode = ResponseCode.IllegalArgument;
        if(e instanceof IllegalStateException) errCode = ResponseCode.IllegalStatus;
        if(e instanceof NullPointerException) errCode = ResponseCode.ArgumentCannotBeNull;
    	return new ResponseMsg<T>(false, errCode.toString() + e.getMessage(), null);
    }
    
    public static <T> ResponseMsg<T> fail(ResponseCode errCode,String format, Object... args) {       
        Checker.checkNotNull(format, "argument[format] can not be null.");
        return new ResponseMsg<T>(false, errCode.toString() + String.format(format, args), null);
    }
}
