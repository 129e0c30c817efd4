package com.mitatro.jct.rest;

import com.mitatro.jct.exceptions.JctProtocolException;
import com.mitatro.jct.exceptions.JctTimeoutException;
import com.mitatro.jct.utils.CommunicationTracing;
import com.mitatro.jct.utils.EnvironmentVariables;
import com.mitatro.jct.utils.TimeUtils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Implementation of a simple HTTP client that is able to perform HTTP requests over TCP.
 * Supported methods: GET, PUT, POST, DELETE
 */
public class HttpClient
{
	/**
	 * Holds only the body; the status line has already been checked by the time one is built.
	 */
	public static class ParsedResponse
	{
		private String body;

		public String getBody()
		{
			return this.body;
		}

		public void setBody(String body)
		{
			this.body = body;
		}
	}

	// Sockets operate on bytes, so we require a charset that
	// gives a 1-1 correspondence between char and byte.
	private static final Charset DEFAULT_CHARSET = StandardCharsets.US_ASCII;

	// Part of all exception messages related to failed requests
	private static final String FAILED_REQUEST = " failed, request:\n";

	private final Inet4Address host;
	private final int tcpPort;

	private final Log log = LogFactory.getLog(getClass());

	private final CommunicationLock communicationLock;

	/**
	 * All timeouts and delays are in milliseconds and can be overridden through environment
	 * variables.
	 */
	private int readTimeout = EnvironmentVariables.getInt("JCT_REST_READ_TIMEOUT", 3000); // 3000ms
	private int connectTimeout = EnvironmentVariables.getInt("JCT_REST_CONNECT_TIMEOUT", 50); // 50ms

	/// Controls how many times HTTP transactions are retried upon timeout
	private int maxRetries = EnvironmentVariables.getInt("JCT_REST_MAX_RETRIES", 10); // 10 retries
	/// Controls how long we wait before retrying an HTTP transaction if it timed out
	private int delayBetweenRetries = EnvironmentVariables.getInt("JCT_REST_DELAY_BETWEEN_RETRIES", 1); // 1ms
	/// Controls how long we wait before performing an HTTP transaction.
	private int delayBetweenRequests = EnvironmentVariables.getInt("JCT_REST_DELAY_BETWEEN_REQUESTS", 1); // 1ms

	private static final String EOL = "\r\n";

	/**
	 * Used with find(), so a "HTTP/1.0 200" or "HTTP/1.1 200" anywhere in the raw response counts
	 * as success.
	 */
	private static final Pattern HTTP_RESPONSE_PATTERN = Pattern.compile("HTTP/1\\.[0,1]{1,1} 200");

	public HttpClient(Inet4Address host, int tcpPort)
	{
		this.host = host;
		this.tcpPort = tcpPort;

		// The lock belongs to this client, so it only serializes requests sent through this
		// instance.
		this.communicationLock = new CommunicationLock(delayBetweenRequests);
	}

	/**
	 * Performs HTTP GET request to a given path.
	 * The response needs to be "200 OK".
	 * The body will be returned by this method.
	 * 
	 * @param endPoint Path in the HTTP server's root directory
	 * @return The parsed response containing the body
	 * @throws JctProtocolException
	 */
	public ParsedResponse performHttpGet(String endPoint) throws JctProtocolException
	{
		String request = buildRequest("GET", endPoint);
		log.debug("REQUEST GET: " + request);

		String response = performHttpTransactionWithRetriesReturnString(request);

		log.debug("Response GET: " + response);

		try
		{
			return parseResponse(response);
		}
		catch(JctProtocolException exc)
		{
			throw new JctProtocolException("HTTP GET failed for "+getEndPointAsString() +
				FAILED_REQUEST + request, exc);
		}
	}

	private String performHttpTransactionWithRetriesReturnString(String request)
		throws JctProtocolException
	{
		byte[] bytesReadAll = performHttpTransactionWithRetries(request);
		return new String(bytesReadAll, DEFAULT_CHARSET);
	}

	public byte[] performFileDownload(String endPoint) throws JctProtocolException
	{
		String request = buildRequest("GET", endPoint);
		log.debug("REQUEST Read File: " + request);

		byte[] response = performHttpTransactionWithRetries(request);

		String stringResponse = new String(response, DEFAULT_CHARSET);
		if (stringResponse.contains("HTTP/1.0 404 NOT FOUND"))
		{
			throw new JctProtocolException("File not found on controller. Filepath should be something like /fs/***");
		}
		// Any other answer than 200 is an error; of a 200 answer, the file is what follows the
		// headers (US-ASCII decodes one character per byte, so the string index is the byte index).
		try
		{
			parseResponse(stringResponse);
		}
		catch (JctProtocolException exc)
		{
			throw new JctProtocolException("HTTP GET failed for " + getEndPointAsString() + FAILED_REQUEST + request, exc);
		}
		return Arrays.copyOfRange(response, stringResponse.indexOf("\r\n\r\n") + 4, response.length);
	}

	/**
	 * Sends a HTTP PUT request
	 * 
	 * @param endPoint The end point (i.e. URL without the server tcpPort number or hostname)
	 * @param contentType String that identifies the type of the body; if empty, content-type will be omitted
	 * @param body The body's content; if empty, content-length will be omitted
	 * @throws JctProtocolException
	 */
	public void performHttpPut(String endPoint, String contentType, String body) throws JctProtocolException
	{
		String request = buildRequest("PUT", endPoint, contentType, body);
		log.debug("REQUEST PUT: " + request);

		String response = performHttpTransactionWithRetriesReturnString(request);

		log.debug("Response PUT: " + response);

		// Ensures that we got a valid response
		try
		{
			verifyResponseOrThrow(response);
		}
		catch(JctProtocolException exc)
		{
			throw new JctProtocolException("HTTP PUT failed for "+getEndPointAsString() +
				FAILED_REQUEST + request, exc);
		}
	}

	/**
	 * Sends a HTTP POST request
	 * 
	 * @param endPoint The end point (i.e. URL without the server tcpPort number or hostname)
	 * @param body The body's content
	 * @throws JctProtocolException
	 */
	public void performHttpPost(String endPoint, String body) throws JctProtocolException
	{
		String request = buildRequest("POST", endPoint, "application/x-www-form-urlencoded", body);
		log.debug("REQUEST POST: " + request);

		String response = performHttpTransactionWithRetriesReturnString(request);

		log.debug("Response POST: " + response);

		// Ensure that we got a valid response
		try
		{
			verifyResponseOrThrow(response);
		}
		catch (JctProtocolException exc)
		{
			throw new JctProtocolException("HTTP POST failed for "+getEndPointAsString() +
				FAILED_REQUEST + request, exc);
		}
	}

	/**
	 * Sends a HTTP DELETE request.
	 * Useful for deleting nJ files.
	 * 
	 * @param endPoint The end point (i.e. URL without the server tcpPort number or hostname)
	 * @throws JctProtocolException
	 */
	public void performHttpDelete(String endPoint) throws JctProtocolException
	{
		String request = buildRequest("DELETE", endPoint);
		log.debug("REQUEST DELETE: " + request);

		String response = performHttpTransactionWithRetriesReturnString(request);

		log.debug("Response DELETE: " + response);

		try
		{
			verifyResponseOrThrow(response);
		}
		catch(JctProtocolException exc)
		{
			throw new JctProtocolException("HTTP DELETE failed for "+getEndPointAsString() +
				FAILED_REQUEST + request, exc);
		}
	}

	private void verifyResponseOrThrow(String rawResponse) throws JctProtocolException
	{
		parseResponse(rawResponse);
	}

	private ParsedResponse parseResponse(String rawResponse) throws JctProtocolException
	{
		Matcher matcher = HTTP_RESPONSE_PATTERN.matcher(rawResponse);
		if (matcher.find() == false)
		{
			throw new JctProtocolException("HTTP error, response:\n" + rawResponse);
		}

		String endOfHeaders = "\r\n\r\n";
		// The index is in chars; with US-ASCII one char is one byte, so adding the 4-byte
		// terminator length lands on the first body char.
		int index = rawResponse.indexOf(endOfHeaders);
		if (index < 0)
		{
			throw new JctProtocolException("Failed to parse response: " + rawResponse);
		}

		// The body starts right after the end of the headers
		index = index + endOfHeaders.getBytes(DEFAULT_CHARSET).length;

		ParsedResponse parsedResponse = new ParsedResponse();
		parsedResponse.setBody(rawResponse.substring(index));
		return parsedResponse;
	}

	/// If the HTTP transaction times out, retries it for a given maximum number of times.
	private byte[] performHttpTransactionWithRetries(String request)
		throws JctProtocolException
	{
		// If the current thread already holds the lock, the session
		// does not free it upon closure.
		try (CommunicationLock.Session session = communicationLock.get())
		{
			// Try to resend request in case of timeouts
			int retry = 1;
			while (true)
			{
				try
				{
					return performHttpTransaction(request);
				}
				catch(JctTimeoutException exc)
				{
					String msg = String.format(
							"Got timeout during HTTP transaction (try %d/%d)",
							retry, maxRetries
							);

					// With maxRetries 10 there are at most 10 attempts and the 10th timeout is
					// rethrown; with 1 or less the first timeout is rethrown. Only
					// JctTimeoutException is retried.
					if (retry < maxRetries)
					{
						// Report the first timeout with a lower severity;
						// report later ones as a warning.
						if (retry > 1)
						{
							log.warn(msg);
						}
						else
						{
							log.debug(msg);
						}

						TimeUtils.sleep(delayBetweenRetries, "Waiting before retrying HTTP transaction");
						++retry;
					}
					else
					{
						throw exc;
					}
				}
			}
		}
	}

	private byte[] performHttpTransaction(String request) throws JctProtocolException
	{
		final long startTime = System.currentTimeMillis();
		// Lets the error message tell a failed connect from a failed read.
		boolean connected = false;

		try (Socket socket = new Socket()) {
			// Reading stops only when the server closes the connection, which the HTTP/1.0 request
			// relies on; Content-Length is not used. Each chunk of up to 1000 bytes is appended by
			// copying the whole array.
			byte bytesRead[] = new byte[1000];
			byte bytesReadAll[] = new byte[0];
			int bytesReadThisTime;

			socket.connect(new InetSocketAddress(host, tcpPort), connectTimeout);
			// The read timeout applies to each read call, not to the whole transaction.
			socket.setSoTimeout(readTimeout);
			// Disables Nagle's algorithm so the small request goes out immediately.
			socket.setTcpNoDelay(true);
			connected = true;

			CommunicationTracing.notifyTracers(
				"Sending HTTP request to "+getEndPointAsString()+", request:\n" + request
				);
			socket.getOutputStream().write(request.getBytes(DEFAULT_CHARSET));
			socket.getOutputStream().flush();

			while (true) {
				bytesReadThisTime = socket.getInputStream().read(bytesRead, 0, bytesRead.length);
				if (bytesReadThisTime < 0) {
					log.debug("Connection has been remotely closed");
					break;
				}
				bytesReadAll = concat(bytesReadAll, bytesRead, bytesReadThisTime);
			}

			String message = "Got HTTP response from "+getEndPointAsString()+
				"\nResponse: " + new String(bytesReadAll, DEFAULT_CHARSET);
			log.debug(message);
			CommunicationTracing.notifyTracers(message);

			return bytesReadAll;
		}
		catch (IOException cause)
		{
			long elapsedTime = System.currentTimeMillis() - startTime;
			String msg = String.format(
				"Timeout in HTTP transaction (%dms elapsed)."+
				" Connected: %s. Request:%n%s",
				elapsedTime, connected ? "yes" : "no", request
				);

			log.debug(msg);

			// Connect and read timeouts both arrive as SocketTimeoutException and are retried;
			// other I/O errors, such as a refused connection, fail at once.
			if (cause instanceof SocketTimeoutException)
			{
				throw new JctTimeoutException(msg, cause);
			}
			throw new JctProtocolException(msg, cause);
		}
	}

	private String getEndPointAsString()
	{
		return String.format("%s:%d",
			host.getHostAddress(), tcpPort
			);
	}

	private String buildRequest(String method, String endPoint)
	{
		return buildRequest(method, endPoint, "", "");
	}

	private String buildRequest(String method, String endPoint, String contentType, String body)
	{
		StringBuilder sb = new StringBuilder();

		// HTTP/1.0 makes the server close the connection after the response, which ends the read
		// loop.
		sb.append(String.format("%s %s HTTP/1.0%s", method, endPoint, EOL));

		if (contentType.isEmpty() == false)
		{
			sb.append(String.format("Content-Type: %s%s", contentType, EOL));
		}
		if (body.isEmpty() == false)
		{
			// body.length() counts chars; sending as US-ASCII gives one byte per char, so the
			// length matches the bytes sent.
			sb.append(String.format("Content-Length: %d%s", body.length(), EOL));
		}

		sb.append(EOL);
		sb.append(body);

		return sb.toString();
	}

	/**
	 * newBytesLength must not exceed newBytes.length. Example: 3 original bytes plus 2 new ones
	 * give a new 5-byte array.
	 */
	public static byte[] concat(byte[] original, byte[] newBytes, int newBytesLength) {
		int originalLength = original.length;
		byte[] result = new byte[originalLength + newBytesLength];
		System.arraycopy(original, 0, result, 0, originalLength);
		System.arraycopy(newBytes, 0, result, originalLength, newBytesLength);
		return result;
	}

	public int getReadTimeout()
	{
		return this.readTimeout;
	}

	public void setReadTimeout(int readTimeout)
	{
		this.readTimeout = readTimeout;
	}

	public int getConnectTimeout()
	{
		return this.connectTimeout;
	}

	public void setConnectTimeout(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}

	public CommunicationLock getCommunicationLock()
	{
		return this.communicationLock;
	}
}
