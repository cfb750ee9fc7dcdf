/*
 * Abstract base whose subclasses receive the ProcessService bean by field injection.
 */
package com.melnelor.dcc.process.service;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * 流程解析服务基类: 为子类提供 processService
 */
public abstract class ProcessResolveService {

	@Autowired
	protected ProcessService processService;
}
