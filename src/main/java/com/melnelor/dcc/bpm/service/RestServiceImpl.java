package com.melnelor.dcc.bpm.service;

import org.springframework.stereotype.Service;

/**
 * 以 BPM 管理员身份调用的流程管理服务
 */
@Service("ibpmRestService")
public class RestServiceImpl extends ProcessAdminServiceImpl {
}
