/*
 * Pulls the "src_big" value out of an upload response by plain string search and records it on the
 * SnapshotInfo passed as request state, then adds that snapshot to the current statistics. Nothing
 * is recorded when there are no statistics, the response is null, or the marker or its closing
 * quote is missing.
 */
package com.norderia.torvoDor.service;

import com.facebook.android.AsyncFacebookRunner;
import com.norderia.torvoDor.data.SnapshotInfo;
import com.norderia.torvoDor.data.Statistics;

final class PhotoUploadListener implements AsyncFacebookRunner.RequestListener {

	private final FacebookSharer owner;
	
	PhotoUploadListener(FacebookSharer owner) {
		this.owner = owner;
	}
	
	public void onComplete(String response, Object state) {
		Statistics stats = Statistics.getCurrent();
		if (stats != null && response != null) {
			final String marker = "\"src_big\":\"";
			int start = response.indexOf(marker);
			if (start < 0) return;
			String remainder = response.substring(start + marker.length());
			int end = remainder.indexOf("\"");
			if (end < 0) return;
			final SnapshotInfo info = (SnapshotInfo)state;
			// Removing backslashes turns escaped slashes such as "\/" back into "/".
			info.url = remainder.substring(0, end).replace("\\", "");
			stats.snapshots.add(info);
		}
	}
}
