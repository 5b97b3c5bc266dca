/*
 * Names the URL that HttpRequestAsyncTask posts the account credentials to.
 */
package com.dalromex.calldirek2.http;

/**
 * A predefined request to one of the provider's web services.
 */
public interface IHttpAction {

	String getUrl();

}
