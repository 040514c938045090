/*
 * Holds one call result: a success flag, an error message and typed data, all set once in the
 * constructor. Map data is stored as a read-only view. getData passes data through a null check,
 * so callers should test isSuccess before reading the data of a failed result.
 */
package cn.lanriza.hsm.response;

import cn.lanriza.hsm.util.Checker;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class ResponseMsg<T>{
	 public final boolean success;//是否调用成功
	    private final String errorMessage;//如果失败，则是失败的信息
	 
	    private final T data;//准确的返回数据

	    public ResponseMsg(boolean success, String errorMessage, T data) {
	    	this.success = success;
	    	this.errorMessage = errorMessage;
	    	// Collections.unmodifiableMap wraps non-null map data so callers cannot change it
	    	// through this result. It is a view, so changes to the caller's original map still
	    	// show.
	    	if(data instanceof Map) {
	    		this.data = (T) Collections.unmodifiableMap(data == null ? new HashMap<Object, Object>() : (Map<?, ?>)data);
	    	} else {
	    		this.data = data;
	    	}
		}

		public boolean isSuccess() {
	        return success;
	    }
	 
	    public String getErrorMessage() {
	        return errorMessage;
	    }
	 
	    public T getData() {
	        // Every fail result from Response has null data, so this check receives null for
	        // those. The message lists the data, the flag and the error text.
	        Checker.checkNotNull(data, "data is [%s], success flag is [%s], error message : %s", data, success, errorMessage);
	        return data;
	    }

		@Override
		public String toString() {
			return "ResponseMsg [success=" + success + ", errorMessage=" + errorMessage + ", data=" + data + "]";
		}
}
