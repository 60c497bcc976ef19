/*
 * Unchecked exception signalling an empty file, with a default message.
 */
package com.cylara.mobiaudit.sync;

public class EmptyFileException extends RuntimeException{
	
	public EmptyFileException(){
		super("Empty file.");
	};
	
	public EmptyFileException(String message){
		super(message);
	}
	
}
