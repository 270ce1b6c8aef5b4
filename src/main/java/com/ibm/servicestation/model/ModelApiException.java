package com.ibm.servicestation.model;

/**
 * Error raised by the model API; the code tells the kind of failure (see {@link IModelApiConstants}).
 */
public class ModelApiException extends Exception {

	private static final long serialVersionUID = 1L;

	private final int code;

	public ModelApiException(int code) {
		// E.g. code 0 gives the message "Model API error 0".
		this(code, "Model API error " + code, null);
	}

	public ModelApiException(int code, String message) {
		this(code, message, null);
	}

	public ModelApiException(int code, Throwable cause) {
		// Without a cause, the message falls back to the code, as in the code-only constructor.
		this(code, cause == null ? "Model API error " + code : cause.toString(), cause);
	}

	public ModelApiException(int code, String message, Throwable cause) {
		super(message, cause);
		this.code = code;
	}

	/** The error code. */
	public int getCode() {
		return code;
	}
}
