package com.ralvelor.sky.skysportstv.billingv3;

/**
 * Exception thrown when something went wrong with in-app billing. An IabException contains an
 * IabResult, if given, to provide more information about the error that occurred.
 */
public class IabException extends Exception {
	/** The result that was given, if any, when the exception was raised */
	IabResult mResult;

	/**
	 * Constructor with an IabResult
	 * 
	 * @param r        IabResult from an errored step
	 */
	public IabException(IabResult r) {this(r,null); }

	/**
	 * Constructor using an error code and message
	 * 
	 * @param response - the server response code
	 * @param message a message describing the problem
	 */
	public IabException(int response, String message) {
		// Wraps the code and message in a new IabResult, so getResult() is never null after this
		// constructor.
		this(new IabResult(response, message));
	}

	/**
	 * Constructor with IabResult and an inner exception
	 * 
	 * @param r    IabResult from an errored step
	 * @param cause Exception thrown during an errored step
	 */
	public IabException(IabResult r, Exception cause) {
		// The result's message becomes the exception message, so r must not be null; cause may be
		// null.
		super(r.getMessage(), cause);
		mResult = r;
	}

	/**
	 * Constructor using an error code, message, and an inner exception
	 * 
	 * @param response - the server response code
	 * @param message a message describing the problem
	 * @param cause Exception thrown during an errored step
	 */
	public IabException(int response, String message, Exception cause) {
		this(new IabResult(response, message), cause);
	}

	/** Returns the IabResult (if any) that led to this exception being raised. */
	public IabResult getResult() { return mResult; }

}
