/*
 * Converts an exception raised by the BuildForge client layer into an SPI exception by testing its
 * runtime type in a fixed order, and every branch throws, so the method never returns normally.
 * Connection failures become SPIClientConnectionException and authentication failures become
 * SPIAuthenticationException. SPIResourceNotFoundException passes through unchanged, and anything
 * else becomes a plain SPIException carrying a prefixed message.
 */
package com.ibm.rational.test.lm.spi.bf.v71.internal;

import com.buildforge.services.common.ServiceException;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIAuthenticationException;
import com.ibm.rational.test.lm.spi.bf.common.BFAPIClientConnectionException;
import com.ibm.rational.test.lm.spi.common.SPIAuthenticationException;
import com.ibm.rational.test.lm.spi.common.SPIClientConnectionException;
import com.ibm.rational.test.lm.spi.common.SPIException;
import com.ibm.rational.test.lm.spi.common.SPIResourceNotFoundException;

import java.io.IOException;

public class APIExceptionHandle {

	/**
	 * Declared void but ends in a throw on every path, so callers can call it as the last
	 * statement of a catch block.
	 */
	public static void handleAPIExceptions(Exception e) throws SPIException
	{
		 if(e instanceof BFAPIClientConnectionException)
		 {
			 throw new SPIClientConnectionException("BuildForge APIClientConnectionException: "+e.getMessage());
		 }
		 else if(e instanceof IOException)
		 {
			 throw new SPIException("BuildForge IOException: "+e.getMessage());
		 }
		 else if(e instanceof ServiceException)
		 {
			 // The message is built from getMessageObject().toString() rather than getMessage().
			 throw new SPIException("BuildForge ServiceException: "+((ServiceException) e).getMessageObject().toString());
		 }
		 else if(e instanceof BFAPIAuthenticationException)
		 {
			 throw new SPIAuthenticationException("BuildForge APIAuthenticationException: "+e.getMessage());
		 }
		 else if(e instanceof SPIResourceNotFoundException)
		 {
			 // Rethrown as the same object, so callers still see the specific not-found type and
			 // its original message.
			 throw (SPIResourceNotFoundException)e;
		 }
		 else{
			 // This is the fallback for every type not matched above.
			 throw new SPIException("BuildForge APIException: "+e.getMessage());
		 }
	}
	
}
