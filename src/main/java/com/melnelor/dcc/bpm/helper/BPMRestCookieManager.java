/*
 * Keeps login cookies for BPM REST calls in static, process-wide maps keyed first by host and then
 * by user name. After a response, setCookie scans the Set-Cookie headers and stores the JSESSIONID
 * and LtpaToken2 pieces it finds. Before a request, loadCookie joins the stored pieces for that
 * host and user into the Cookie header. Both depend on RestApiUserCheck.url already being set,
 * since the host key is derived from it.
 */
package com.melnelor.dcc.bpm.helper;

import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.string.StringUtil;

import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BPMRestCookieManager {

	/**
	 * These flags gate both the storing and the sending of each cookie kind.
	 */
	private static boolean JSESSIONID_enable = true;
	private static boolean LtpaToken2_enable = true;
 

	/**
	 * Concurrent maps at both levels let parallel requests store and read cookies without extra
	 * locking.
	 */
	private static Map<String, Map<String, String>> host_JSESSIONID_Map = new ConcurrentHashMap<String, Map<String, String>>();
	private static Map<String, Map<String, String>> host_LtpaToken2_Map = new ConcurrentHashMap<String, Map<String, String>>();
	
	public static void setCookie(RestApiUserCheck restApiUserCheck,HttpURLConnection connection) {
		Map<String, List<String>> header = connection.getHeaderFields();
		if (header.containsKey("Set-Cookie")) {
			// The header list is flattened with toString and split on ";". For [JSESSIONID=abc;
			// Path=/, LtpaToken2=xyz; Path=/] the pieces are "[JSESSIONID=abc", " Path=/,
			// LtpaToken2=xyz" and " Path=/]".
			String cookies = header.get("Set-Cookie").toString();
			String[] values = cookies.split(";");
			for (String cookie : values) {
				setCookie(restApiUserCheck,cookie);
			}
		}
	}

	/**
	 * 按请求的主机与用户名存储 Set-Cookie 中的登录信息
	 * 
	 * @param restApiUserCheck
	 *            请求对象
	 * @param cookie
	 *            需存储的Set-Cookie值
	 * @return 空字符串
	 */
	private static String setCookie(RestApiUserCheck restApiUserCheck,String cookie) {
		String host = getHost(restApiUserCheck);
		Map<String, String> cookie_JSESSIONID_Map = getCookie_JSESSIONID_Map(host);
		if (cookie != null) {
			if (JSESSIONID_enable && cookie !=null && cookie.contains("JSESSIONID")) {
				// Cutting from the cookie name drops leading brackets and earlier attributes, so
				// the pieces above store JSESSIONID=abc and LtpaToken2=xyz; a later value for the
				// same user replaces the earlier one.
				cookie_JSESSIONID_Map.put(restApiUserCheck.getUserName(), cookie.substring(cookie.indexOf("JSESSIONID")));
				Loggers.info("JSESSIONID stored");
			}
		}
		Map<String, String> cookie_LtpaToken2_Map = getCookie_LtpaToken2_Map(host);
		if (cookie != null) {
			if (LtpaToken2_enable && cookie !=null && cookie.contains("LtpaToken2")) {
				cookie_LtpaToken2_Map.put(restApiUserCheck.getUserName(), cookie.substring(cookie.indexOf("LtpaToken2")));
				Loggers.info("LtpaToken2 stored");
			}
		}
 
		return "";
	}
	
	private static Map<String, String> getCookie_LtpaToken2_Map(
			String host) {
		// putIfAbsent ensures only one inner map is ever kept per host, even when threads race.
		host_LtpaToken2_Map.putIfAbsent(host, new ConcurrentHashMap<String, String>());
		return host_LtpaToken2_Map.get(host);
	}

	private static Map<String, String> getCookie_JSESSIONID_Map(String host) {
		host_JSESSIONID_Map.putIfAbsent(host, new ConcurrentHashMap<String, String>());
		return host_JSESSIONID_Map.get(host);
	}



	private static String getHost(RestApiUserCheck restApiUserCheck) {
		return restApiUserCheck.url.getProtocol() + "://"+restApiUserCheck.url.getAuthority()+"/"+restApiUserCheck.url.getPath().split("/")[1];
	}

	public static void loadCookie(RestApiUserCheck restApiUserCheck,HttpURLConnection connection) {
		String host = getHost(restApiUserCheck);
		connection.setRequestProperty("Cookie", getCookie(host, restApiUserCheck.getUserName()) );
	}

	/**
	 * 获取已存储的 Cookie，没有时返回默认语言设置
	 * 
	 * @param host
	 *            登录主机
	 * @param userName
	 *            用户名称
	 */
	private static String getCookie(String host, String userName) {
		String cookies = "";
		Map<String, String> cookie_JSESSIONID_Map = getCookie_JSESSIONID_Map(host);
		if (JSESSIONID_enable && cookie_JSESSIONID_Map.containsKey(userName)) {
			cookies =  cookie_JSESSIONID_Map.get(userName);
		}
		Map<String, String> cookie_LtpaToken2_Map = getCookie_LtpaToken2_Map(host);

		if (LtpaToken2_enable && cookie_LtpaToken2_Map.containsKey(userName)) {
			// Both stored values are joined with ";", giving for example
			// JSESSIONID=abc;LtpaToken2=xyz.
			cookies += (cookies.length()>0 ? ";" :"") +  cookie_LtpaToken2_Map.get(userName);
		}
		if(StringUtil.isEmpty(cookies)){
			// With nothing stored for this host and user, only the locale cookie is sent.
			return "lombardi.locale.name=zh";
		}
		return cookies;
	}

	 
	
	 
  
}
