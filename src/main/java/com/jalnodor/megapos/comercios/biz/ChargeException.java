/*
 * Checked exception for failed charges, tagged with a ChargeExceptionType naming the failing step.
 */
package com.jalnodor.megapos.comercios.biz;

@SuppressWarnings("serial")
public class ChargeException extends Exception 
{
	public ChargeExceptionType type; 
	
	ChargeException(String msg, ChargeExceptionType type)
	{
		super(msg);
		this.type = type;
	}
}
