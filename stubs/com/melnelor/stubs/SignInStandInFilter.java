/*
 * Stand-in for the security module that signs users in (not rebuilt here). A request that carries
 * HTTP Basic puts a UserDTO with that login name and password into the HTTP session, where
 * LoggedinController.getUser reads it; a request with neither gets a 401 challenge.
 * Wired into `mvn jetty:run` only, by stubs/sign-in-web.xml; the war holds no stand-in.
 */
package com.melnelor.stubs;

import com.melnelor.bdf.base.controller.LoggedinController;
import com.melnelor.dcc.security.api.account.UserDTO;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class SignInStandInFilter implements Filter {

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		String auth = request.getHeader("Authorization");
		if (auth != null && auth.startsWith("Basic ")) {
			String credentials = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = credentials.indexOf(':');
			UserDTO user = new UserDTO();
			user.setLoginName(colon < 0 ? credentials : credentials.substring(0, colon));
			user.setLoginPwd(colon < 0 ? "" : credentials.substring(colon + 1));
			request.getSession().setAttribute(LoggedinController.SESSION_USER, user);
		}
		HttpSession session = request.getSession(false);
		if (session == null || session.getAttribute(LoggedinController.SESSION_USER) == null) {
			HttpServletResponse response = (HttpServletResponse) res;
			response.setHeader("WWW-Authenticate", "Basic realm=\"dcc\"");
			response.sendError(401, "sign in required");
			return;
		}
		chain.doFilter(req, res);
	}

	@Override
	public void init(FilterConfig filterConfig) {
	}

	@Override
	public void destroy() {
	}
}
