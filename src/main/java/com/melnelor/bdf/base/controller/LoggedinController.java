/*
 * Gives controllers helpers that write a value as the whole response body with a UTF-8 content
 * type, and that read the current user from the session. writeJson and writeOk differ only in the
 * content type they pass to write.
 */
package com.melnelor.bdf.base.controller;

import com.melnelor.dcc.security.api.account.UserDTO;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * 需登录的控制器基类: 当前用户由登录模块放在 HTTP 会话中
 */
public class LoggedinController {

	/** 会话中存放当前用户 (UserDTO) 的属性名 */
	public static final String SESSION_USER = "loginUser";

	protected void writeJson(HttpServletResponse response, Object value) throws IOException {
		write(response, "application/json", value);
	}

	protected void writeOk(HttpServletResponse response, Object value) throws IOException {
		write(response, "text/html", value);
	}

	/**
	 * Returns null when the session holds no user under SESSION_USER. getSession() creates a
	 * session if the request has none.
	 */
	protected UserDTO getUser(HttpServletRequest request) {
		return (UserDTO) request.getSession().getAttribute(SESSION_USER);
	}

	private void write(HttpServletResponse response, String contentType, Object value) throws IOException {
		response.setContentType(contentType + ";charset=UTF-8");
		// String.valueOf writes a null value as the text "null" instead of failing.
		response.getWriter().write(String.valueOf(value));
	}
}
