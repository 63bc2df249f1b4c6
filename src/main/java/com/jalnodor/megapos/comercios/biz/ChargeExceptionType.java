package com.jalnodor.megapos.comercios.biz;

/**
 * Possible exception types when loading a credit
 */
public enum ChargeExceptionType
{
	ok, 
	NoSuchService, 
	ConfirmError, 
	ConfirmException, 
	ChargeError,
	ChargeException
}
