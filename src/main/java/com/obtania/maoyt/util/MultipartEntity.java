/*
 * Builds a multipart/form-data body in memory. Each add call appends one part, opened by the
 * boundary line, to a byte buffer, and toByteArray copies that buffer and adds the closing
 * boundary. getContentType gives the matching header value, so the body and the header must come
 * from the same instance.
 */
package com.obtania.maoyt.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.UUID;

/**
 * multipart/form-data 请求体：文本字段与文件字段按加入顺序写出
 */
public class MultipartEntity {

	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final String CRLF = "\r\n";

	/**
	 * Built from a random UUID with its dashes removed, which makes it unlikely to appear inside
	 * part data; it stays fixed for the life of the instance.
	 */
	private final String boundary = "----MaoytBoundary" + UUID.randomUUID().toString().replace("-", "");
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	/** 添加文本字段 */
	public void addStringPart(String name, String value) {
		write("--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"" + CRLF
				+ "Content-Type: text/plain; charset=UTF-8" + CRLF + CRLF
				+ (value == null ? "" : value) + CRLF);
	}

	/** 添加文件字段 */
	public void addBinaryPart(String name, String mimeType, byte[] data, String fileName) {
		write("--" + boundary + CRLF
				+ "Content-Disposition: form-data; name=\"" + name + "\"; filename=\"" + fileName + "\"" + CRLF
				+ "Content-Type: " + mimeType + CRLF
				+ "Content-Transfer-Encoding: binary" + CRLF + CRLF);
		// A null array yields a part that has headers and an empty body.
		if (data != null) {
			out.write(data, 0, data.length);
		}
		write(CRLF);
	}

	public String getContentType() {
		return "multipart/form-data; boundary=" + boundary;
	}

	/** 完整请求体（含结束分隔符） */
	public byte[] toByteArray() {
		ByteArrayOutputStream all = new ByteArrayOutputStream();
		try {
			out.writeTo(all);
			// The closing boundary goes only into the copy, so the buffer itself is unchanged, and
			// repeated calls (for example on a resend) return the same body.
			all.write(("--" + boundary + "--" + CRLF).getBytes(UTF8));
		} catch (IOException e) {
			e.printStackTrace();
		}
		return all.toByteArray();
	}

	private void write(String s) {
		byte[] b = s.getBytes(UTF8);
		out.write(b, 0, b.length);
	}
}
