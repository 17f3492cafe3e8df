/*
 * Checked exception carrying an ErrorInfo; every constructor ends in the (ErrorInfo, Exception)
 * one, which takes the message from the ErrorInfo and keeps it for getError().
 */
package com.pelrovik.repeatclick.errors;

public class RepeatClickException extends Exception
{
	ErrorInfo error;
	
	public RepeatClickException(int code, String message)
	{
		this(new ErrorInfo(code, message));
	}
	
	public RepeatClickException(int code, String message, Exception ex)
	{
		this(new ErrorInfo(code, message), ex);
	}
	
	public RepeatClickException(ErrorInfo error)
	{
		this(error, null);
	}
	
    public RepeatClickException(ErrorInfo error, Exception ex)  
    {  
       // error must not be null, since its message is read here.
       super(error.getMessage(), ex);
      
       this.error = error;
    }
 
    public ErrorInfo getError()
	{
    	return this.error;
		
	}
}
