/*
 * Checked exception that carries a driver result code, its description and a bad-parameter
 * description, with a message formatted as "[code] description (param)", or "[code] description"
 * when built without a parameter.
 */
package com.obvonex.drivers;

public class DriverException extends Exception {

	private static final long serialVersionUID = 4125995939360610275L;

	private final int errorCode;
	private final String errorDescription;
	private final String badParamDescription;

	public DriverException(int errorCode, String errorDescription, String badParamDescription) {
		super(String.format("[%d] %s (%s)", errorCode, errorDescription, badParamDescription));
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
		this.badParamDescription = badParamDescription;
	}

	/**
	 * Stores an empty string, not null, as the parameter description, and leaves the parenthesised
	 * part out of the message.
	 */
	public DriverException(int errorCode, String errorDescription) {
		super(String.format("[%d] %s", errorCode, errorDescription));
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
		this.badParamDescription = "";
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public String getBadParamDescription() {
		return badParamDescription;
	}
}
