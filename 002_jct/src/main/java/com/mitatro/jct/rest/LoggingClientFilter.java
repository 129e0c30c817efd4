/*
 * Logs every request and response passing through a Jersey client chain as text sent to
 * CommunicationTracing.notifyTracers. handle numbers each call from a shared counter, logs the
 * request, hands it to the next filter, then logs the response under the same number, so the two
 * messages can be paired even when calls overlap. The response body is read fully into memory for
 * logging and then put back as a new in-memory stream, so later readers still get the whole body.
 */
package com.mitatro.jct.rest;

import com.mitatro.jct.utils.CommunicationTracing;
import com.sun.jersey.api.client.ClientHandlerException;
import com.sun.jersey.api.client.ClientRequest;
import com.sun.jersey.api.client.ClientResponse;
import com.sun.jersey.api.client.filter.ClientFilter;
import com.sun.jersey.core.util.ReaderWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Logging filter for rest communication.
 *
 */

public class LoggingClientFilter extends ClientFilter {

	private static final String NOTIFICATION_PREFIX = "* ";
	/**
	 * Call counter shared by all threads using this filter; only changed inside the synchronized
	 * block in handle, so the first call gets 1.
	 */
	private long id = 0;

	@Override
	public ClientResponse handle(ClientRequest request) throws ClientHandlerException {
		long tmpId;
		// The lock makes concurrent calls get distinct numbers; copying to a local keeps this
		// call's number stable while other calls increment the field.
		synchronized (this) {
			tmpId = ++id;
		}
		logRequest(tmpId, request);
		// If the next handler throws, no response message is logged for this id.
		ClientResponse response = getNext().handle(request);
		logResponse(tmpId, response);
		return response;
	}

	private void log(String s) {
		CommunicationTracing.notifyTracers(s);
	}

	/**
	 * Appends the given id and a space to the string buffer.
	 * All messages belonging to the same communication are identified by this id.
	 * @param sb
	 * @param id
	 * @return the string buffer.
	 */
	private static StringBuilder prefixId(StringBuilder sb, long id) {
		sb.append(Long.toString(id)).append(" ");
		return sb;
	}

	private void logRequest(long id, ClientRequest request) {
		StringBuilder sb = new StringBuilder();
		printRequestLine(sb, id, request);
		printRequestHeaders(sb, request.getHeaders());
		if (request.getEntity() != null) {
			// The entity is shown through its own toString, not as the bytes actually sent.
			sb.append("\tData to write: ").append(request.getEntity().toString()).append("\n");
		}
		log(sb.toString());
	}

	private static void printRequestLine(StringBuilder sb, long id, ClientRequest request) {
		LocalDateTime timePoint = LocalDateTime.now();
		prefixId(sb, id) //
				.append(NOTIFICATION_PREFIX) //
				.append("Request (") //
				.append(timePoint.toString()) //
				.append("):\n");
			// Ends with ", " and no newline, so the request headers continue on this same line
			// after method and URI.
			sb.append("\t") //
				.append(request.getMethod()) //
				.append(" ") //
				.append(request.getURI().toASCIIString()) //
				.append(", ");
	}

	private static void printRequestHeaders(StringBuilder sb, MultivaluedMap<String, Object> headers) {
		for (Map.Entry<String, List<Object>> e : headers.entrySet()) {
			final List<Object> val = e.getValue();
			String header = e.getKey();

			// Several values of one header are joined with bare commas, e.g. Accept with two
			// values gives "Accept: a,b, ".
			if (val.size() == 1) {
				sb.append(header) //
					.append(": ") //
					.append(ClientRequest.getHeaderValue(val.get(0)))
					.append(", ");
			} else {
				StringBuilder tmpSb = new StringBuilder();
				// Skips the comma before the first value.
				boolean add = false;
				for (Object o : val) {
					if (add) {
						tmpSb.append(',');
					}
					add = true;
					tmpSb.append(ClientRequest.getHeaderValue(o));
				}
				sb.append(header) //
					.append(": ") //
					.append(tmpSb.toString()) //
					.append(", ");
			}
		}
		sb.append("\n");
	}

	private void logResponse(long id, ClientResponse response) {
		StringBuilder sb = new StringBuilder();
		printResponseLine(sb, id, response);
		printResponseHeaders(sb, response.getHeaders());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			// Reading the entity consumes the original stream, which try-with-resources then
			// closes; the replacement at the end of the block is what lets the caller still read
			// the body.
			try (InputStream in = response.getEntityInputStream()) {
				ReaderWriter.writeTo(in, out);
				byte[] requestEntity = out.toByteArray();
				printEntity(sb, requestEntity);
				response.setEntityInputStream(new ByteArrayInputStream(requestEntity));
			}
		} catch (IOException ex) {
			// Any read failure aborts the whole call, and nothing is logged for the response.
			throw new ClientHandlerException(ex);
		}
		log(sb.toString());
	}

	private static void printResponseLine(StringBuilder sb, long id, ClientResponse response) {
		LocalDateTime timePoint = LocalDateTime.now();
		prefixId(sb, id) //
				.append(NOTIFICATION_PREFIX) //
				.append("Response (") //
				.append(timePoint.toString()) //
				.append("):\n");
		sb.append("\t") //
				.append(Integer.toString(response.getStatus())) //
				.append(", ");
	}

	private static void printResponseHeaders(StringBuilder sb, MultivaluedMap<String, String> headers) {
		for (final Map.Entry<String, List<String>> e : headers.entrySet()) {
			String header = e.getKey();
			// Unlike request headers, each value of a multi-valued response header gets its own
			// "name: value, " pair.
			for (String value : e.getValue()) {
				sb.append(header) //
					.append(": ") //
					.append(value)
					.append(", ");
			}
		}
		sb.append("\n");
	}

	private static void printEntity(StringBuilder sb, byte[] entity) throws IOException {
		// An empty body adds no Content line.
		if (entity.length == 0) {
			return;
		}
		// Decoding as US-ASCII only affects the log text; the bytes handed back to the caller are
		// unchanged.
		sb.append("\tContent: ").append(new String(entity, StandardCharsets.US_ASCII)).append("\n");
	}
}
