/*
 * Builds and sends one HTTP POST through a CustomHTTPClientSSL whose connect, read and
 * connection-manager waits are capped at HTTP_TIMEOUT. Each constructor creates the client and the
 * HttpPost up front. Headers go straight onto that request, while form parameters or a ready-made
 * entity are only held until sendRequest attaches one as the body. sendRequest returns the raw
 * response, sendRequestS reads its body as text, and parseSessionID inspects a response's cookie
 * header.
 */
package fr.caltanix.pwit.ServerCall;

import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class CustomHTTPClient {
	/**
	 * Milliseconds: 30 * 1000 = 30000, so each of the three limits set in createHttpClient is 30
	 * seconds.
	 */
	public static final int HTTP_TIMEOUT = 30 * 1000;
	private CustomHTTPClientSSL mHttpClient = null;
	private HttpPost request = null;
	private String url;
	private HttpEntity entity = null;
	/**
	 * Form fields sent as the body when no entity is set; the header-and-parameter constructor
	 * stores whatever list it is given, so this can be null, and then sendRequest builds no form
	 * body.
	 */
	private List<NameValuePair> parameters;
	
	public CustomHTTPClient(String url) {
		this.createHttpClient();
		parameters = new ArrayList<NameValuePair>();
		this.url = url;
		this.request = new HttpPost(this.url);
	}

	public CustomHTTPClient(String url, List<NameValuePair> headers,
			List<NameValuePair> parameters) {
		this.createHttpClient();
		this.url = url;
		this.parameters = parameters;
		this.request = new HttpPost(this.url);
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				this.addRequestHeader(headers.get(i).getName(), headers.get(i)
						.getValue());
			}
		}
	}

	public CustomHTTPClient(String url, List<NameValuePair> headers,
			HttpEntity entity) {
		this.createHttpClient();

		this.url = url;
		this.parameters = new ArrayList<NameValuePair>();
		this.entity = entity;
		this.request = new HttpPost(this.url);
		if (headers != null) {
			for (int i = 0; i < headers.size(); i++) {
				this.addRequestHeader(headers.get(i).getName(), headers.get(i)
						.getValue());
			}
		}
	}

	/**
	 * Appends to the shared request, so adding the same key twice sends the header twice rather
	 * than replacing it.
	 */
	public void addRequestHeader(String key, String value) {
		this.request.addHeader(key, value);
		Log.d("CustomHttpClient", "Header added" + key + "," + value);
	}

	public void addRequestParameter(String key, String value) {
		this.parameters.add(new BasicNameValuePair(key, value));
	}

	public void setRequestEntity(HttpEntity entity) {
		this.entity = entity;
	}

	/**
	 * An explicit entity wins over parameters; with neither, the POST goes out with no body. Any
	 * encoding, protocol or I/O failure is printed and null is returned, so callers must check for
	 * null.
	 */
	public HttpResponse sendRequest() {
		Log.d("CustomHTTPClient", url);
		HttpResponse response = null;
		try {
			if (this.entity == null && this.parameters != null) {
				// attach parameters
				UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(
						this.parameters);
				this.request.setEntity(formEntity);

			} else if (this.entity != null) {
				this.request.setEntity(this.entity);
			}
			response = mHttpClient.execute(request);
			// get and return result
			return response;

		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	/**
	 * Returns the body as text, or an empty string when sendRequest gave null or the body could
	 * not be read, so an empty result may mean either.
	 */
	public String sendRequestS() {
		HttpResponse rep = this.sendRequest();
		String ret = "";
		if (rep != null) {

			try {

				ret = EntityUtils.toString(rep.getEntity());

			} catch (ParseException e) {
				e.printStackTrace();

			} catch (IOException e) {
				e.printStackTrace();

			}
		}

		return ret;
	}

	public void parseSessionID(HttpResponse response) {
		try {
			Header header = response.getFirstHeader("Set-Cookie");
			String value = header.getValue();
			if (value.contains("JSESSIONID")) {
				// For the header "JSESSIONID=abc123; Path=/", indexBegin is 0 and indexEnd is 17,
				// so the substring from 11 to 17 is "abc123". A missing header or no ";" after the
				// id throws, and the catch ends the method without logging.
				int indexBegin = value.indexOf("JSESSIONID=");
				int indexEnd = value.indexOf(";", indexBegin);
				String sessionID = value.substring(indexBegin
						+ "JSESSIONID=".length(), indexEnd);
				Log.i("Session id", "id " + sessionID);
			}
		} catch (Exception e) {
		}

	}

	/**
	 * Called first by every constructor; the null check keeps a second client from being created.
	 */
	private void createHttpClient() {
		if (this.mHttpClient == null) {
			this.mHttpClient = new CustomHTTPClientSSL();
			HttpParams params = this.mHttpClient.getParams();
			HttpConnectionParams.setConnectionTimeout(params, HTTP_TIMEOUT);
			HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);
			ConnManagerParams.setTimeout(params, HTTP_TIMEOUT);
		}
	}

	/**
	 * Writes straight into the client's parameters, so it can override the timeouts set in
	 * createHttpClient.
	 */
	public void setParameter(String name, Object obj) {
		this.mHttpClient.getParams().setParameter(name, obj);
	}

}
