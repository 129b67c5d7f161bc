package com.norderia.torvoDor.service;

import android.content.Context;

import com.norderia.torvoDor.DebugLog;
import com.norderia.torvoDor.data.PermissionData;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.util.zip.GZIPOutputStream;

public final class ServerConnection {
	// Placeholder: the real 64-byte key used to scramble cached data goes here.
	private static byte[] xorKey = new byte[64];

	private File cacheDir;
	private URL serverUrl;
	private String lastError = "";

	public ServerConnection(final Context c) {
		try {
			if (c != null)
				cacheDir = c.getDir("data", Context.MODE_PRIVATE);

			serverUrl = new URL("http://server.example/appserver/index.jsp");
		} catch (final Exception ex) {
		}
	}

	public ServerConnection(final String urlStr) {
		try {
			serverUrl = new URL("http://server.example/appserver/index.jsp?" + urlStr);
		} catch (final Exception ex) {

		}
	}

	public final void sendInstallReferral(final String userId, final String version, final String model, final String firmwareVersion) {
		HttpURLConnection conn = null;
		DataOutputStream dos = null;

		try {
			conn = (HttpURLConnection) serverUrl.openConnection();
			configureConnection(conn);

			dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"datatype\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes("InstallReferral");
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"userid\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(userId);
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"version\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(version);
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"model\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(model);
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"firmwareVersion\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(firmwareVersion);
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****--\r\n");
			dos.flush();

			final InputStream is = conn.getInputStream();

			while (is.read() != -1) {
			}

			dos.close();
		} catch (final Exception ex) {
			lastError = ex.getMessage();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}

	public final PermissionData requestPermissionData(final String userId, final String email, final String version, boolean noStats) {
		HttpURLConnection conn = null;
		DataOutputStream dos = null;

		try {
			conn = (HttpURLConnection) serverUrl.openConnection();
			configureConnection(conn);

			dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"datatype\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes("PermissionData");
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"userid\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(userId);
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"email\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(email);
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"version\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(version);
			dos.writeBytes("\r\n");
			
			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"nostats\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(noStats ? "1" : "0");
			dos.writeBytes("\r\n");

			final SecureRandom rnd = new SecureRandom();
			final int r = Math.abs(rnd.nextInt());
			final byte[] securityKeyData = new byte[256];
			// The native key generator returns this value on success
			if (DetectorService.GenerateKey(userId, email, version, r, securityKeyData) != 672834)
				return null;

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"rnd\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(Integer.toString(r));
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"key\"\r\n");
			dos.writeBytes("\r\n");
			dos.write(securityKeyData);
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****--\r\n");
			dos.flush();

			final InputStream is = conn.getInputStream();

			final byte[] buf = new byte[1024];
			final int r2 = is.read(buf);
			is.close();

			dos.close();

			if (r2 == -1)
				return null;

			DetectorService.Prepare();

			return PermissionData.fromResponseBytes(buf, r2, userId, version);
		} catch (final Exception ex) {
			lastError = ex.getMessage();
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return null;
	}

	public final String fetchCredits(String userId, String version, String credits) {
		HttpURLConnection conn = null;
		DataOutputStream dos = null;

		try {
			conn = (HttpURLConnection) serverUrl.openConnection();
			configureConnection(conn);

			dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"datatype\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes("Credits");
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"userid\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(userId);
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"version\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(version);
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"credits\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(credits);
			dos.writeBytes("\r\n");
			dos.writeBytes("--*****--\r\n");
			dos.flush();

			final InputStream is = conn.getInputStream();

			final byte[] buf = new byte[128];
			int r = is.read(buf);
			is.close();

			dos.close();

			if (r == -1)
				return "";

			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < r; ++i)
				if (buf[i] != 10)
					sb.append((char) buf[i]);

			return sb.toString();
		} catch (final Exception ex) {
			lastError = ex.getMessage();
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return "";
	}

	public final float fetchPrice() {
		HttpURLConnection conn = null;
		DataOutputStream dos = null;

		try {
			conn = (HttpURLConnection) serverUrl.openConnection();
			configureConnection(conn);

			dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"datatype\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes("Price");
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****--\r\n");
			dos.flush();

			final InputStream is = conn.getInputStream();

			final byte[] buf = new byte[128];
			int r = is.read(buf);
			is.close();

			dos.close();

			if (r == -1)
				return 0.0f;

			final StringBuilder sb = new StringBuilder();
			for (int i = 0; i < r; ++i)
				if (buf[i] != 10)
					sb.append((char) buf[i]);

			return Float.parseFloat(sb.toString());
		} catch (final Exception ex) {
			lastError = ex.getMessage();
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return 0.0f;
	}

	public final boolean sendCachedData() {
		boolean any = false;

		final FilenameFilter filter = new CacheFileFilter(this);
		final String[] names = cacheDir.list(filter);
		if (names != null) {
			for (String fileName : names) {
				try {
					final File f = new File(cacheDir, fileName);
					final String kind = fileName.substring(0, fileName.indexOf('-'));

					final byte[] buf = new byte[(int) f.length()];
					final FileInputStream fis = new FileInputStream(f);
					fis.read(buf);
					fis.close();

					if (uploadGzip(kind, buf)) {
						any = true;
						f.delete();
					}
				} catch (final Exception ex) {
					DebugLog.log("Exception in ServerConnection.SendCachedData: " + ex.toString() + " - File Name: " + fileName);
				}
			}
		}

		return any;
	}

	public final boolean cacheAndSend(final String name, final String data) {
		cacheData(name, xorWithKey(data.getBytes()));
		return sendCachedData();
	}

	private boolean uploadGzip(final String kind, final byte[] buf) {
		HttpURLConnection conn = null;
		DataOutputStream dos = null;

		try {
			conn = (HttpURLConnection) serverUrl.openConnection();
			configureConnection(conn);

			dos = new DataOutputStream(conn.getOutputStream());

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"datatype\"\r\n");
			dos.writeBytes("\r\n");
			dos.writeBytes(kind);
			dos.writeBytes("\r\n");

			dos.writeBytes("--*****\r\n");
			dos.writeBytes("Content-Disposition: form-data;name=\"uploadedfile\";filename=\"dummy\";\r\n");
			dos.writeBytes("\r\n");

			final GZIPOutputStream gos = new GZIPOutputStream(dos);
			gos.write(buf);
			gos.finish();

			dos.writeBytes("\r\n");
			dos.writeBytes("--*****--\r\n");
			dos.flush();

			final InputStream is = conn.getInputStream();
			while (is.read() != -1){}

			dos.close();

			return true;
		} catch (final Exception ex) {
			lastError = ex.getMessage();
			DebugLog.log("Exception in ServerConnection.Send: " + ex.toString());
		} finally {
			if (conn != null)
				conn.disconnect();
		}

		return false;
	}

	private static void configureConnection(final HttpURLConnection conn) throws IOException {
		conn.setDoInput(true);
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Connection", "Keep-Alive");
		conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
		conn.setConnectTimeout(1000 * 10);
		conn.setReadTimeout(1000 * 10);
		conn.connect();
	}

	private boolean cacheData(final String name, final byte[] data) {
		try {
			final File f = new File(cacheDir, name + "-" + Long.toString(System.currentTimeMillis()) + ".dat");
			f.createNewFile();

			final FileOutputStream fos = new FileOutputStream(f);
			fos.write(data);
			fos.close();

			return true;
		} catch (final Exception ex) {
			lastError = ex.getMessage();
			DebugLog.log("Exception in ServerConnection.CacheData: " + ex.toString());
		}

		return false;
	}

	public static byte[] xorWithKey(final byte[] buf) {
		for (int i = 0; i < buf.length; ++i)
			buf[i] ^= xorKey[i % 64];

		return buf;
	}
}
