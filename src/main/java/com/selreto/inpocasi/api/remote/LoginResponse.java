package com.selreto.inpocasi.api.remote;

/**
 * Login result. A failed one keeps the server's text and has no username.
 */
public class LoginResponse extends BaseResponse {

	private String auth;
	private String id;
	private String username;

	public LoginResponse(boolean success) {
		super(success);
	}

	public LoginResponse(String error) {
		super(error);
	}

	public String getAuth() {
		return auth;
	}

	public void setAuth(String auth) {
		this.auth = auth;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
}
