package com.selreto.inpocasi.api.remote;

/**
 * Result of a portal call: either a success or a failure carrying the server's text.
 */
public class BaseResponse {

	private final boolean success;
	private String error;

	public BaseResponse(boolean success) {
		this.success = success;
	}

	public BaseResponse(String error) {
		this.success = false;
		this.error = error;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getError() {
		return error;
	}
}
