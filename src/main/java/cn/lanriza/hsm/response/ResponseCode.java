/*
 * Lists result codes, each with a numeric string and a description. toString joins the two as
 * "code:description", the prefix Response puts in front of error messages, and of maps a code
 * string back to its constant.
 */
package cn.lanriza.hsm.response;

public enum ResponseCode {
    Successful("000", "调用成功"),
    IllegalArgument("-400", "非法的参数"),
    IOException("-403", "Socket IO 错误"),
    IllegalStatus("-412", "内部参数先决条件不符合"),
    ArgumentCannotBeNull("-413", "参数不可为 null "),
    NoSuchResources("-404", "未找到指定资源"), 
    InternalError("-500", "内部错误"); 
    
    private final String code;
    private final String description;
    ResponseCode(String code, String description) {
    	this.code = code;
    	this.description = description;
    }
	public String getCode() {
		return code;
	}
	public String getDescription() {
		return description;
	}
	public String toString() {
		return code + ":" + description;
	}
	/**
	 * Searches values() in order, e.g. of("-404") gives NoSuchResources. An unknown or null code
	 * matches nothing and throws IllegalArgumentException.
	 */
	public static ResponseCode of(String code) {
		for(ResponseCode e : ResponseCode.values()) {
			if(e.getCode().equals(code)) return e;
		}
		throw new IllegalArgumentException("no such response code[code=" + code + "].");
	}
}
