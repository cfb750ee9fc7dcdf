/*
 * Unchecked exception that carries a failure message from a BPM call.
 */
package com.melnelor.dcc.bpm.helper;

/**
 * BPM 调用失败
 */
public class BPMException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public BPMException(String message) {
		super(message);
	}
}
