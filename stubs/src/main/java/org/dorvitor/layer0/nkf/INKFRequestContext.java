// Plain stand-in for the DorviTor host (the kernel is not part of this project): only what the tool modules call.
package org.dorvitor.layer0.nkf;

public interface INKFRequestContext extends INKFLocale
{
	INKFRequestReadOnly getThisRequest();

	INKFKernelContext getKernelContext();

	INKFRequest createRequest(String aIdentifier) throws NKFException;

	/** A request to the endpoint with this id, whatever its grammar. */
	INKFRequest createRequestToEndpoint(String aEndpointId) throws NKFException;

	Object issueRequest(INKFRequest aRequest) throws NKFException;

	INKFResponseReadOnly issueRequestForResponse(INKFRequest aRequest) throws NKFException;

	INKFAsyncRequestHandle issueAsyncRequest(INKFRequest aRequest) throws NKFException;

	Object source(String aIdentifier) throws NKFException;

	<T> T source(String aIdentifier, Class<T> aClass) throws NKFException;

	INKFResponseReadOnly sourceForResponse(String aIdentifier) throws NKFException;

	<T> INKFResponseReadOnly<T> sourceForResponse(String aIdentifier, Class<T> aClass) throws NKFException;

	<T> T sourcePrimary(Class<T> aClass) throws NKFException;

	void sink(String aIdentifier, Object aPrimary) throws NKFException;

	boolean exists(String aIdentifier) throws NKFException;

	boolean delete(String aIdentifier) throws NKFException;

	<T> T transrept(Object aRepresentation, Class<T> aClass) throws NKFException;

	INKFResponse createResponseFrom(Object aRepresentation);

	/** The endpoint answers later, from an async listener callback. */
	void setNoResponse();

	String getRuntimeSourceIdentifier();

	void setCWU(String aIdentifier);
}
