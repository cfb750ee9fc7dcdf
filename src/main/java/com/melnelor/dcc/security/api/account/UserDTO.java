/*
 * Holds a login name and password; it is Serializable because it is kept as a session attribute
 * under LoggedinController.SESSION_USER.
 */
package com.melnelor.dcc.security.api.account;

import java.io.Serializable;

/**
 * 登录用户
 */
public class UserDTO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String loginName;

	private String loginPwd;

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getLoginPwd() {
		return loginPwd;
	}

	public void setLoginPwd(String loginPwd) {
		this.loginPwd = loginPwd;
	}
}
