/*
 * JPA entity for one BPM REST call: who made it and from which ip, the method, url and parameters,
 * the response code and body, and the time taken. Callers fill it through the setters, and
 * Hibernate assigns the id when it is saved.
 */
package com.melnelor.dcc.bpm.entity.instance;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * BPM REST 调用日志: 每次请求一行
 */
@Entity
@Table(name = "bpm_rest_log")
public class BPMRestLogEntity {

	/**
	 * Null until the row is saved, then generated by the persistence provider.
	 */
	@Id
	@GeneratedValue
	private Long id;

	private String username;

	/**
	 * TIMESTAMP stores the time of day as well as the date.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date createtime;

	private String ip;

	private String method;

	/**
	 * The column lengths limit what the table accepts: 512 characters for url, 1024 for param and
	 * content.
	 */
	@Column(length = 512)
	private String url;

	@Column(length = 1024)
	private String param;

	/**
	 * The HTTP status of the reply; the tests expect 200 for a successful call.
	 */
	private Integer responseCode;

	//耗时 (毫秒)
	private Long timespan;

	@Column(length = 1024)
	private String content;

	public Long getId() {
		return id;
	}
	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}
	public Date getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Date createtime) {
		this.createtime = createtime;
	}
	public String getIp() {
		return ip;
	}
	public void setIp(String ip) {
		this.ip = ip;
	}
	public String getMethod() {
		return method;
	}
	public void setMethod(String method) {
		this.method = method;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public String getParam() {
		return param;
	}
	public void setParam(String param) {
		this.param = param;
	}
	public Integer getResponseCode() {
		return responseCode;
	}
	public void setResponseCode(Integer responseCode) {
		this.responseCode = responseCode;
	}
	public Long getTimespan() {
		return timespan;
	}
	public void setTimespan(Long timespan) {
		this.timespan = timespan;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
}
