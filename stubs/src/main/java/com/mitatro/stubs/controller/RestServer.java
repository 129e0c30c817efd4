package com.mitatro.stubs.controller;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * REST front end of the stand-in controller, HTTP/1.0 with one request per connection:
 * GET /od/IIII/SS answers "HEX" (numbers, zero-padded to their length) or "text" (strings);
 * POST or PUT /od/IIII/SS with "HEX" writes; GET /od/IIII/data answers {"00":"..",...}.
 * Files: PUT /fs/NAME with offset:%08x,length:%04x,data:;base64,... writes a piece, GET answers
 * the file, DELETE removes it. Anything refused answers 404.
 */
public class RestServer extends TcpFrontEnd {
  private static final Pattern FILE_PIECE = Pattern.compile("offset:(\\p{XDigit}{8}),length:(\\p{XDigit}{4}),data:;base64,(.*)");
  private static final Pattern OD_PATH = Pattern.compile("/od/([0-9A-Fa-f]{4})/([0-9A-Fa-f]{2}|data)");

  private final ObjectDictionary od;
  private final java.util.Map<String, byte[]> files;

  public RestServer(InetAddress bind, int port, ObjectDictionary od) throws IOException {
    super(bind, port);
    this.od = od;
    this.files = od.getFirmware().getFiles();
    start("rest");
  }

  @Override
  protected void serve(Socket socket) {
    try (Socket s = socket) {
      InputStream in = s.getInputStream();
      String head = readHead(in);
      String[] lines = head.split("\r\n");
      String[] requestLine = lines[0].split(" ");
      int contentLength = 0;
      for (String line : lines) {
        if (line.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
          contentLength = Integer.parseInt(line.substring(15).trim());
        }
      }
      byte[] body = in.readNBytes(contentLength);
      String answer = answer(requestLine[0], requestLine[1], new String(body, StandardCharsets.ISO_8859_1));
      String response = answer == null ? "HTTP/1.0 404 NOT FOUND\r\n\r\n"
          : "HTTP/1.0 200 OK\r\nContent-Type: application/json\r\n\r\n" + answer;
      OutputStream out = s.getOutputStream();
      out.write(response.getBytes(StandardCharsets.ISO_8859_1));
      out.flush();
    } catch (IOException | RuntimeException e) {
      // a broken request gets no answer
    }
  }

  private static String readHead(InputStream in) throws IOException {
    ByteArrayOutputStream head = new ByteArrayOutputStream();
    int last4 = 0;
    int b;
    while ((b = in.read()) >= 0) {
      head.write(b);
      last4 = (last4 << 8) | b;
      if (last4 == 0x0D0A0D0A) {
        break;
      }
    }
    return head.toString(StandardCharsets.ISO_8859_1);
  }

  /** The body to answer with 200, or null for 404. */
  protected String answer(String method, String path, String body) {
    if (path.startsWith("/fs/")) {
      return file(method, path.substring(4), body);
    }
    Matcher matcher = OD_PATH.matcher(path);
    if (!matcher.matches()) {
      return null;
    }
    int index = Integer.parseInt(matcher.group(1), 16);
    try {
      if ("data".equals(matcher.group(2))) {
        StringBuilder json = new StringBuilder("{");
        for (Map.Entry<Integer, byte[]> entry : od.readObject(index).entrySet()) {
          json.append(json.length() > 1 ? "," : "").append(String.format("\"%02X\":\"%s\"", entry.getKey(),
              format(od.length(index, entry.getKey()), entry.getValue())));
        }
        return json.append("}").toString();
      }
      int subIndex = Integer.parseInt(matcher.group(2), 16);
      if ("GET".equals(method)) {
        return "\"" + format(od.length(index, subIndex), od.read(index, subIndex)) + "\"";
      }
      if ("POST".equals(method) || "PUT".equals(method)) {
        String value = body.trim().replace("\"", "");
        od.writeNumber(index, subIndex, Long.parseUnsignedLong(value, 16));
        return "";
      }
      return null;
    } catch (ObjectDictionary.OdException | NumberFormatException e) {
      return null;
    }
  }

  private String file(String method, String name, String body) {
    switch (method) {
      case "GET": {
        byte[] data = files.get(name);
        return data == null ? null : new String(data, StandardCharsets.ISO_8859_1);
      }
      case "DELETE":
        return files.remove(name) == null ? null : "";
      case "PUT": {
        Matcher piece = FILE_PIECE.matcher(body.trim());
        if (!piece.matches()) {
          return null;
        }
        int offset = Integer.parseInt(piece.group(1), 16);
        byte[] data = java.util.Base64.getDecoder().decode(piece.group(3));
        byte[] old = offset == 0 ? new byte[0] : files.getOrDefault(name, new byte[0]);
        byte[] file = java.util.Arrays.copyOf(old, Math.max(old.length, offset + data.length));
        System.arraycopy(data, 0, file, offset, data.length);
        files.put(name, file);
        return "";
      }
      default:
        return null;
    }
  }

  private static String format(int length, byte[] value) {
    if (length == 0) {
      return new String(value, StandardCharsets.ISO_8859_1);
    }
    return String.format("%0" + (2 * length) + "X", ObjectDictionary.toLong(value));
  }
}
