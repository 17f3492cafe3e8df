package com.pelrovik.repeatclick.errors;

/**
 * Result code and message of an operation: carried by RepeatClickException and handed to the
 * billing callbacks. A code of 0 is success.
 */
public class ErrorInfo
{
	private final int code;
	private final String message;

	public ErrorInfo(int code, String message)
	{
		this.code = code;
		this.message = message;
	}

	public String getMessage()
	{
		return this.message;
	}

	public boolean isSuccess()
	{
		// Any nonzero code counts as failure, negative codes included.
		return this.code == 0;
	}

	public boolean isFailure()
	{
		return !isSuccess();
	}
}
