/*
 * Performs one authenticated HTTP call to the BPM server and keeps its outcome on the object. A
 * constructor resolves the address against ServerRoot and fills in the admin credentials unless a
 * user and password are given. checkUser opens the connection with Basic authentication and any
 * stored cookies. getResponseContent then sends the body, records the status and stores new
 * cookies; it also reads the reply into content and logs the call through the bpmRestService bean.
 * getResult wraps that content in a BPMResponse. url, start, responseCode and content are per-call
 * state, so one object carries the results of one call at a time.
 */
package com.melnelor.dcc.bpm.helper;

import com.melnelor.bdf.util.log.Loggers;
import com.melnelor.bdf.util.properties.GlobalProperties;
import com.melnelor.bdf.util.spring.SpringContextUtil;
import com.melnelor.bdf.util.string.StringUtil;
import com.melnelor.dcc.bpm.adapter.BPMResponse;
import com.melnelor.dcc.bpm.adapter.Response;
import com.melnelor.dcc.bpm.service.BPMRestService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

public class RestApiUserCheck {
	// BPM 服务根地址 格式：http://127.0.0.1:9080
	public static String  ServerRoot = GlobalProperties.getProperty("ibm.bpm.host",String.format( GlobalProperties.getProperty("ibm.bpm.server","127.0.0.1").indexOf("http")==-1?"http://%s:%s":"%s:%s",GlobalProperties.getProperty("ibm.bpm.server","127.0.0.1"),GlobalProperties.getProperty("ibm.bpm.port","9080")));
	// 来访地址
	private String urlString = null;
	// 用户名
	private String userName = null;
	// 密码
	private String password = null;
	// GET POST方法
	private String method = null;
	// 参数
	private String param = null;
	// 请求开始时间
	private Date start = null;
 
	/**
	 * Set by checkUser and read by BPMRestCookieManager to derive the cookie host key.
	 */
	public URL url;
	
	/**
	 * Holds the last body read; response branches that read nothing leave the earlier value in
	 * place.
	 */
	private String content;

	private Integer responseCode;
	
	/**
	 * 地址 方法 默认采用管理员用户名和密码
	 * 
	 * @param urlPathString
	 *            地址
	 * @param method
	 *            请求方法 GET 或 POST
	 */
	public RestApiUserCheck( String urlPathString, String method ) {

		// 地址不含 http 时拼接服务根地址
		if(urlPathString.contains("http")){
			// Any path containing "http" anywhere is used as is.
			urlString = urlPathString;
		}else{
			// A relative path is appended to ServerRoot with exactly one slash: "rest/x" and
			// "/rest/x" both give ServerRoot + "/rest/x".
			urlString= ServerRoot+ ( urlPathString.startsWith("/") ? "" : "/" ) + urlPathString;
		}
		
	 
		
		this.method = method;
		
		
		
		// Admin credentials come from ibm.bpm.manager.name and ibm.bpm.manager.password; the
		// user-specific constructors overwrite them afterwards.
		userName = getAdminUserName();

		password = getAdminPassWord();
		
	}
	
 
	

	/**
	 * 地址 方法 参数 默认采用管理员用户名和密码
	 * 
	 * @param urlPathString
	 *            地址
	 * @param method
	 *            请求方法 GET 或 POST
	 * @param param
	 *            请求体参数
	 */
	public RestApiUserCheck(String urlPathString , String method, String param) {
		this(urlPathString,method);
		this.param = param;
	}
	
 

	/**
	 * 地址 方法 用户 密码
	 * 
	 * @param urlPathString
	 *            地址
	 * @param method
	 *            请求方法 GET 或 POST
	 * @param userName
	 *            用户名称
	 * @param passWord
	 *            用户密码
	 */
	public RestApiUserCheck(String urlPathString,
			String method, String userName, String passWord) {
		this(urlPathString,method);
		this.userName = userName;
		this.password = passWord;

	}
	

	/**
	 * 地址 方法 用户 密码 参数
	 * 
	 * @param urlPathString
	 *            地址
	 * @param method
	 *            方法
	 * @param userName
	 *            用户
	 * @param passWord
	 *            密码
	 * @param param
	 *            请求体参数
	 */
	public RestApiUserCheck(String urlPathString,
			String method, String userName, String passWord, String param) {
		this(urlPathString,method,userName,passWord);
		this.param = param;
	}

 

	/**
	 * 以 Basic 认证建立连接 成功返回连接 失败返回 null
	 */
	public HttpURLConnection checkUser() {
		try {
			// Any missing piece, such as an unset admin property, returns null without opening a
			// connection.
			if ((urlString == null || userName == null
					|| password == null) || method == null) {
				return null;
			}
			url = new URL(urlString);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();  
	         
	        // Redirects are not followed, so that 302 and 303 reach getResponseContent, which
	        // returns their Location.
	        connection.setInstanceFollowRedirects(false); 
			if (method.equalsIgnoreCase("POST")) {
				// Only POST requests enable output, which getResponseContent needs in order to
				// write param.
				connection.setDoOutput(true);
			}
			connection.setRequestMethod(method);
		    String credentials = userName+":"+password;
		   
		    // The user:password pair is encoded by EncodeConvert for the Basic header.
		    String encodedCredential = EncodeConvert.Base64EncodeUTF8ToGBK(credentials);
		    // Cookies are loaded after url is set, because the host key is derived from it, and
		    // before connect, since request headers cannot be changed once connected.
		    BPMRestCookieManager.loadCookie(this,connection);
		   
		    connection.setRequestProperty("Authorization", "Basic " + encodedCredential);
		    
			// Marks when the request began; the value stays available through getStart.
			start = new Date();
	        
			connection.connect();
			return connection;
		} catch (MalformedURLException e) {
			// Failures are logged and reported as null, just like the missing-field case.
			Loggers.error(this,e);
			return null;
		} catch (IOException e) {
			Loggers.error(this,e);
			return null;
		}
	}

	/**
	 * 获取服务器返回信息 重定向时返回新地址
	 * 
	 * @return
	 */
	
	 
	public String getResponseContent() {
		 HttpURLConnection connection = null;
		 PrintWriter out =null;
		 InputStream in =null;
		// When checkUser gives null, the method returns null at once without logging the call.
		if ((connection = checkUser()) != null) {
			
			try {
				// A body is written only for a non-blank param.
				if (param != null && !param.trim().equals("")) {
					out = new PrintWriter(connection.getOutputStream());
					out.print(param);
					out.flush();
				}
			
				// Reading the status code completes the request, after any body has been written.
				this.setResponseCode(connection.getResponseCode());
				// Cookies are stored from every response, including errors and redirects.
				BPMRestCookieManager.setCookie(this, connection);
				if(this.getResponseCode() == HttpURLConnection.HTTP_OK) {
		            in = connection.getInputStream();
		            this.setContent(readerBufferToString(in));
		        } else if (this.getResponseCode() == HttpURLConnection.HTTP_INTERNAL_ERROR || this.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED || this.getResponseCode() == HttpURLConnection.HTTP_FORBIDDEN || this.getResponseCode() == HttpURLConnection.HTTP_BAD_REQUEST ) { 
		        	in =connection.getErrorStream();
		        	// The error stream can be null; content then becomes a marker such as
		        	// "Status:401".
		        	if(in!=null){
		        		 this.setContent(readerBufferToString(in));
		        	}else{
		        		this.setContent("Status:"+ this.getResponseCode());
		        	}
		       } else if (this.getResponseCode() == HttpURLConnection.HTTP_REQ_TOO_LONG ) { 
		    	  in =connection.getErrorStream();
		    	  if(in!=null){
		    		  this.setContent(readerBufferToString(in));
		    	  }else{
		    		  this.setContent("Status:"+ this.getResponseCode());
		    	  }
		        
		      } else if (this.getResponseCode() == HttpURLConnection.HTTP_SEE_OTHER || this.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
		        String newUrl = connection.getHeaderField("Location");
		        // A redirect returns the new address instead of content, and the finally block
		        // still logs and closes. Other codes such as 404 fall through and return whatever
		        // content held before.
		        return newUrl;
		      }
				

				
		
			} catch (IOException e1) {
				Loggers.error(e1);
		
				// An I/O failure returns null after the finally block has run.
				return null;
			}finally { 
		        // Logging is on unless bpm.rest.log.enable is set to something other than "true";
		        // the service bean is looked up by name on each call.
		        if(GlobalProperties.getProperty("bpm.rest.log.enable","true").equals("true")){
		        	 BPMRestService bpmRestService =(BPMRestService) SpringContextUtil.getBean("bpmRestService");
				     bpmRestService.saveLog(this);
		        }
		           
		        // Clearing param keeps a repeated call on this object from resending the same
		        // body.
		        this.param = "";
				try {
					if(out!=null)out.close();
					if(in!=null)in.close();
				} catch (Exception e) {
					Loggers.error(this,e);
				}
			}
			return getContent();
		}
		return null;
	}

	 
	
	protected  String  readerBufferToString( InputStream in  ) throws IOException{
		BufferedReader  reader =null;
		// Reads UTF-8 and joins lines without separators, so "a\nb" becomes "ab"; the caller
		// closes the stream.
		reader  =  new BufferedReader(new InputStreamReader(in,"utf-8"));
		StringBuffer  stringBuffer =  new  StringBuffer();
		String  line =  ""  ;
		while  ((line  =  reader.readLine())  !=  null )
       { 	    	  
      	stringBuffer.append(line);
       }
        return stringBuffer.toString();
	}
	
	/**
	 * 取得验证用户权限后返回的响应信息
	 * @return
	 */
	public Response getResult(){
		// The return value, including a redirect's Location, is ignored; only content is checked
		// and wrapped.
		getResponseContent();
		if(StringUtil.isEmpty(getContent())){
			// Null or empty content, as after a failed connection on a fresh object, becomes a
			// RuntimeException.
			throw new RuntimeException("无效的 BPM ResponseContent");
		}
		return new BPMResponse (getContent());
		
	}

	public String getUrlString() {
		return urlString;
	}

	public void setUrlString(String urlString) {
		this.urlString = urlString;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public String getParam() {
		return param;
	}

	public void setParam(String param) {
		this.param = param;
	}
	
	public static String getAdminUserName(){
		return GlobalProperties.getProperty("ibm.bpm.manager.name");
	}
	
	public static String getAdminPassWord(){
		return  GlobalProperties.getProperty("ibm.bpm.manager.password");
	}



	public Date getStart() {
		return start;
	}



	public void setStart(Date start) {
		this.start = start;
	}




	public Integer getResponseCode() {
		return responseCode;
	}




	public void setResponseCode(Integer responseCode) {
		this.responseCode = responseCode;
	}




	public String getContent() {
		return content;
	}




	public void setContent(String content) {
		this.content = content;
	}

	 
	 


}
