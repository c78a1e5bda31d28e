package org.bravanor.mavenplugins.post;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;

/**
 * Goal which posts a message and/or a file to a URL.
 * 
 * @goal post
 * 
 * @phase verify
 */
public class PostMojo extends AbstractMojo {

	/**
	 * URL to post to.
	 * 
	 * @parameter
	 */
	private URL url;

	/**
	 * Text posted first.
	 * 
	 * @parameter
	 */
	private String message;

	/**
	 * File whose bytes are posted after the message.
	 * 
	 * @parameter
	 */
	private File file;

	/**
	 * Fails the build on an answer other than 2xx.
	 * 
	 * @parameter
	 */
	private boolean failOnError;

	public void execute() throws MojoExecutionException, MojoFailureException {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(true);
			// Set, since enabling output alone sends GET when neither message nor file is set.
			connection.setRequestMethod("POST");
			// The message bytes, in the platform default charset, go before any file bytes in the
			// same request body.
			if (message != null) post(message, connection.getOutputStream());
			if (file != null) post(file, connection.getOutputStream());
			// status and response body are published to the plugin context for other goals
			int status = connection.getResponseCode();
			getPluginContext().put(PostMojo.class.getName() + ".status", status);
			if (!isOk(status)) {
				if (failOnError) throw new MojoExecutionException("failed posting message to " + url + ", " + connection.getResponseMessage());
				// The status is already stored, so callers can still read it when no response body
				// is published.
				return;
			}
			ByteArrayOutputStream response = new ByteArrayOutputStream();
			copy(connection.getInputStream(), response);
			getPluginContext().put(PostMojo.class.getName() + ".response", response.toString());
			connection.disconnect();
		} catch (IOException x) {
			if (failOnError) throw new MojoExecutionException("failed posting message to " + url + ", " + x.getMessage(), x);
			x.printStackTrace();
		} finally {
			if (connection != null) connection.disconnect();
		}
	}

	private boolean isOk(int code) {
		// Any 2xx counts as success, e.g. 204.
		return 200 <= code && code <= 299;
	}

	private void post(String message, OutputStream out) throws IOException {
		copy(new ByteArrayInputStream(message.getBytes()), out);
	}

	private void post(File file, OutputStream out) throws IOException {
		InputStream in = new BufferedInputStream(new FileInputStream(file));
		try {
			copy(in, out);
		} finally {
			try {
				// A close failure is only logged, so it cannot replace an exception thrown by the
				// copy.
				in.close();
			} catch (IOException e) {
				getLog().warn("unable to close file " + file.getAbsolutePath(), e);
			}
		}
	}

	/**
	 * Copies until end of stream and closes neither stream; callers own both.
	 */
	private void copy(InputStream in, OutputStream out) throws IOException {
		byte[] data = new byte[4096];
		int n;
		while ((n = in.read(data)) != -1) {
			out.write(data, 0, n);
		}
	}

	/**
	 * Runs the goal outside Maven with an empty plugin context, then prints the published values.
	 */
	public static void main(String[] args) throws Exception {
		PostMojo instance = new PostMojo();
		instance.url = new URL("http://post.example/?q=hello");
		instance.failOnError = true;
		instance.setPluginContext(new HashMap<>());
		instance.execute();
		System.out.println(instance.getPluginContext().get(PostMojo.class.getName() + ".status"));
		System.out.println(instance.getPluginContext().get(PostMojo.class.getName() + ".response"));
	}
}
