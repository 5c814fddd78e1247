/*
 * Builds HTTP requests to a fixed file-server servlet URL and exposes the response of the most
 * recent request. The constructor fixes the base URL. Each send method opens a new connection
 * through openConnection, which applies any proxy and Basic credentials given to setProxy, and
 * stores it in the connection field. The response accessors read that field, so a send call must
 * come first. A GET is only transmitted when the response code, headers or input stream are first
 * read. GET and multipart sends also append their query parameters to the url field, and later
 * sends start from that URL.
 */
package com.elrazo.ep.products.fsclient.http;

import com.elrazo.ep.products.fsclient.exception.FileTransferException;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Properties;

public class HttpRequester
{
	private URL url;

	/**
	 * Connection of the latest send; null until one of the send methods runs, and replaced by each
	 * later send.
	 */
	private HttpURLConnection connection;

	private static final String CONTENT_TYPE = "Content-Type";

	private static final String MULTI_PART_FORM = "multipart/form-data";

	private static final String CONTEXT_ROOT = "HttpFileServer";

	private static final String FILESERVER_SERVLET = "HttpFileServerServlet";

	private static final String POST_METHOD = "POST";

	private static final String APP_URL_ENCODED = "application/x-www-form-urlencoded";

	private Proxy proxy = Proxy.NO_PROXY;

	/**
	 * Complete Proxy-Authorization header value; stays null unless setProxy gets a non-empty host,
	 * after which openConnection adds it to every new connection.
	 */
	private String proxyAuthorization;

	public HttpRequester(String host, int port) throws FileTransferException
	{
		try
		{
			url = new URL("http://" + host + ":" + port + "/" + CONTEXT_ROOT + "/" + FILESERVER_SERVLET);
		}
		catch (MalformedURLException e)
		{
			throw new FileTransferException(e);
		}
	}

	/**
	 * Sends the requests through an HTTP proxy, authenticated with Basic credentials; a null or
	 * empty host means none.
	 */
	void setProxy(String host, int port, String user, String password)
	{
		// A null or empty host leaves any earlier proxy settings in place rather than clearing
		// them.
		if (host != null && host.length() > 0)
		{
			proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, port));
			// Example: user "u" and password "p" encode "u:p" and give the header value "Basic
			// dTpw".
			proxyAuthorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes());
		}
	}

	public void sendPostRequest(Properties queryParams) throws FileTransferException
	{
		sendPost(queryParams);
	}
	
	public void sendPostRequest() throws FileTransferException
	{
		sendPost(null);
	}

	public void sendGetRequest(Properties queryParams) throws FileTransferException
	{
		try
		{
			if (queryParams != null && queryParams.size() > 0)
			{
				// Example: params {a=1, b=x y} produce "?a=1&b=x+y", with pair order following the
				// Properties enumeration; url is replaced, so getURLString and later sends see the
				// URL with the query.
				String queryString = "?" + toEncodedString(queryParams);
				url = new URL(url.toExternalForm() + queryString);
			}
			// Opening sends nothing; the GET goes out when the caller first reads the response
			// code or stream.
			sendGet();
		}
		catch (MalformedURLException e)
		{
			throw new FileTransferException(e);
		}
	}
	
	public void sendGetRequest() throws FileTransferException
	{
		sendGet();
	}

	public void sendMultiPartRequest(Properties queryParams, File file) throws FileTransferException
	{
		try
		{
			if (queryParams != null && queryParams.size() > 0)
			{
				// Parameters travel in the URL as in sendGetRequest, because the request body
				// carries the file.
				String queryString = "?" + toEncodedString(queryParams);
				url = new URL(url.toExternalForm() + queryString);
			}
			connection = openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestMethod(POST_METHOD);
			// The file's raw bytes form the entire request body.
			connection.setRequestProperty(CONTENT_TYPE, MULTI_PART_FORM);
			byte[] buf = new byte[4096];
			int len = 0;
			// try-with-resources closes both the request stream and the file even when a read or
			// write fails; closing the request stream ends the body before the caller reads the
			// response.
			try (OutputStream out = getOutputStream();
					BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file)))
			{
				// read returns -1 at end of file; each pass writes only the len bytes actually
				// read, so the last partial chunk is not padded.
				while ((len = bis.read(buf, 0, 4096)) != -1)
				{
					out.write(buf, 0, len);
				}
			}
		}
		catch (MalformedURLException e)
		{
			throw new FileTransferException(e);
		}
		catch (ProtocolException e)
		{
			throw new FileTransferException(e);
		}
		catch (FileNotFoundException e)
		{
			throw new FileTransferException(e);
		}
		catch (IOException e)
		{
			throw new FileTransferException(e);
		}
	}

	public InputStream getInputStream() throws FileTransferException
	{
		try
		{
			// Reading the stream sends a pending GET; for an error status (400 and up)
			// HttpURLConnection throws IOException here, which arrives wrapped in
			// FileTransferException.
			return connection.getInputStream();
		}
		catch (IOException e)
		{
			throw new FileTransferException(e);
		}
	}

	public int getResponseCode() throws FileTransferException
	{
		try
		{
			return connection.getResponseCode();
		}
		catch (IOException e)
		{
			throw new FileTransferException(e);
		}
	}

	private void sendGet() throws FileTransferException
	{
		try
		{
			connection = openConnection();
		}
		catch (IOException e)
		{
			throw new FileTransferException(e);
		}
		// Caching can still be changed here because the connection has only been opened, not
		// connected.
		connection.setUseCaches(false);
	}

	private HttpURLConnection openConnection() throws IOException
	{
		// Each call makes a new connection; Proxy.NO_PROXY means a direct connection when setProxy
		// was never given a host.
		HttpURLConnection opened = (HttpURLConnection) url.openConnection(proxy);
		if (proxyAuthorization != null)
		{
			opened.setRequestProperty("Proxy-Authorization", proxyAuthorization);
		}
		return opened;
	}

	private void sendPost(Properties queryParams) throws FileTransferException
	{
		try
		{
			String requestData = "";
			// Null params send an empty body, and an empty Properties gives the same result
			// through toEncodedString.
			if (queryParams != null)
			{
				requestData = toEncodedString(queryParams);
			}
			connection = openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			connection.setUseCaches(false);
			connection.setRequestProperty(CONTENT_TYPE, APP_URL_ENCODED);
			// No request method is set; HttpURLConnection turns its default GET into POST when
			// getOutputStream is called with doOutput true, and that call also connects.
			DataOutputStream post = new DataOutputStream(connection.getOutputStream());
			post.writeBytes(requestData);
			post.flush();
			// Closing ends the body; the response is read later through getResponseCode or
			// getInputStream.
			post.close();
		}
		catch (IOException e)
		{
			throw new FileTransferException(e);
		}
	}

	private String toEncodedString(Properties queryParams)
	{
		StringBuffer queryString = new StringBuffer();
		// propertyNames also includes keys from the Properties defaults, and getProperty reads
		// those values back.
		Enumeration e = queryParams.propertyNames();
		while (e.hasMoreElements())
		{
			String key = (String) e.nextElement();
			String value = queryParams.getProperty(key);
			try
			{
				// URLEncoder applies form encoding: spaces become "+" and "&" and "=" are
				// percent-escaped, so keys and values cannot break the pair structure.
				queryString.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode(value, "UTF-8"));
			}
			catch (UnsupportedEncodingException e1)
			{
				e1.printStackTrace();
			}
			// The separator is added only when another key follows, so the string has no trailing
			// "&".
			if (e.hasMoreElements())
			{
				queryString.append("&");
			}
		}
		return queryString.toString();
	}

	public String getHeader(String headerName)
	{
		// Null when the response has no header with this name.
		return connection.getHeaderField(headerName);
	}

	public String getURLString()
	{
		return url.toExternalForm();
	}

	public InputStream getErrorStream()
	{
		// Null unless the server answered with an error status and sent a body.
		return connection.getErrorStream();
	}

	public String getRequestMethod()
	{
		return connection.getRequestMethod();
	}

	public String getResponseMessage() throws FileTransferException
	{
		try
		{
			return connection.getResponseMessage();
		}
		catch (IOException e)
		{
			throw new FileTransferException(e);
		}
	}

	public String getContentType()
	{
		return connection.getContentType();
	}

	public boolean getDoInput()
	{
		return connection.getDoInput();
	}

	public boolean getDoOutput()
	{
		return connection.getDoOutput();
	}

	public String toString()
	{
		return url.toExternalForm();
	}

	public OutputStream getOutputStream() throws FileTransferException
	{
		try
		{
			return connection.getOutputStream();
		}
		catch (IOException e)
		{
			throw new FileTransferException(e);
		}
	}
}
