// Stand-in for the Weibo SDK's request runner, which no registry serves: it does the real HTTP request on
// a background thread and answers the listener there. GET sends the parameters in the query, POST as a
// form, or as multipart/form-data with the file's bytes when a "pic" parameter holds a file's path.
// The system property "weibo.api" (such as http://127.0.0.1:8080) sends the requests to that server
// instead of the host in the URL.
package com.sina.weibo.sdk.net;

import com.sina.weibo.sdk.auth.WeiboParameters;
import com.sina.weibo.sdk.exception.WeiboException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

public class AsyncWeiboRunner {
	public static void request(final String url, final WeiboParameters params, final String httpMethod,
			final RequestListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn = send(url, params, httpMethod);
					int status = conn.getResponseCode();
					InputStream in = status == 200 ? conn.getInputStream() : conn.getErrorStream();
					String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					if (status == 200) {
						listener.onComplete(body);
					} else {
						listener.onError(new WeiboException(body));
					}
				} catch (IOException e) {
					listener.onIOException(e);
				}
			}
		}).start();
	}

	private static HttpURLConnection send(String url, WeiboParameters params, String httpMethod) throws IOException {
		String server = System.getProperty("weibo.api");
		String target = server == null ? url : server + new URL(url).getPath();
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			form.append(form.length() == 0 ? "" : "&").append(URLEncoder.encode(param.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}
		boolean get = "GET".equals(httpMethod);
		HttpURLConnection conn = (HttpURLConnection) new URL(get ? target + "?" + form : target).openConnection();
		conn.setRequestMethod(httpMethod);
		if (get) {
			return conn;
		}
		conn.setDoOutput(true);
		String boundary = "weibo" + System.nanoTime();
		boolean multipart = params.containsKey("pic");
		conn.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + boundary
				: "application/x-www-form-urlencoded");
		try (OutputStream out = conn.getOutputStream()) {
			if (!multipart) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
				return conn;
			}
			for (Map.Entry<String, String> param : params.entrySet()) {
				String head = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"";
				boolean pic = param.getKey().equals("pic");
				File file = new File(param.getValue());
				out.write((head + (pic ? "; filename=\"" + file.getName() + "\"" : "") + "\r\n\r\n")
						.getBytes(StandardCharsets.UTF_8));
				out.write(pic ? Files.readAllBytes(file.toPath()) : param.getValue().getBytes(StandardCharsets.UTF_8));
				out.write("\r\n".getBytes(StandardCharsets.UTF_8));
			}
			out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		}
		return conn;
	}
}
