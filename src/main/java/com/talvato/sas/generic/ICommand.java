package com.talvato.sas.generic;

/*
 * Represents a Command in the command pattern 
 */
public interface ICommand<T> {

	/**
	 * Runs the command and returns its result, typed by T.
	 */
	T execute();
}
