package alrorio.feeding;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The network thread: sends the scores DataHolder hands it to the score server and keeps the
 * outcome for DataHolder to take on the game thread.
 */
public class OnlineRequester extends Thread {
	private final String mUrl;
	// Handed, not sent yet.
	private String mQuery = null;
	// The outcome of the last send: the server's answer, or null when the send failed.
	private boolean mHasOutcome = false;
	private String mAnswer = null;

	public OnlineRequester() {
		mUrl = Hub.MainContext.getString(R.string.score_server_url);
	}

	// A newer query replaces one not sent yet, and the outcome of one being sent.
	public synchronized void send(String query) {
		mQuery = query;
		mHasOutcome = false;
	}

	public synchronized boolean hasOutcome() {
		return mHasOutcome;
	}

	public synchronized String takeAnswer() {
		mHasOutcome = false;
		return mAnswer;
	}

	@Override
	public void run() {
		while (Hub.NetThreadRun) {
			String query;
			synchronized (this) {
				query = mQuery;
				mQuery = null;
			}
			if (query == null) {
				try { Thread.sleep(100); } catch (InterruptedException e) {}
				continue;
			}
			String answer = post(query);
			synchronized (this) {
				if (mQuery == null) {
					mAnswer = answer;
					mHasOutcome = true;
				}
			}
		}
	}

	// POSTs the query; returns the server's answer, or null when it did not answer.
	private String post(String query) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection)new URL(mUrl).openConnection();
			conn.setConnectTimeout(2000);
			conn.setReadTimeout(2000);
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(query.getBytes("UTF-8"));
			out.close();
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			byte[] b = new byte[256];
			int n;
			while ((n = in.read(b)) > 0)
				buf.write(b, 0, n);
			in.close();
			return buf.toString("UTF-8");
		} catch (Exception e) {
			Hub.Log("Score server did not answer: " + e);
			return null;
		} finally {
			if (conn != null)
				conn.disconnect();
		}
	}
}
