/*
 * Handles previewTimeout messages for a DetectorService. When a camera exists and the preview is
 * not stale, it drops the pending frame, hands the preview buffer back and requests a new frame.
 */
package com.norderia.torvoDor.service;

import android.os.Message;

import com.norderia.torvoDor.ViewIds;

final class CameraBufferCallback implements android.os.Handler.Callback {
	final DetectorService service;

	CameraBufferCallback(DetectorService detectorservice) {
		service = detectorservice;
	}

	@Override
	public final boolean handleMessage(Message msg) {
		if (msg.what == ViewIds.previewTimeout && service.camera != null && !service.previewStale) {
			service.dropPendingFrame();
			service.camera.addCallbackBuffer(service.previewBuffer);
			service.requestPreviewFrame();
		}		
		// Returning false lets the Handler's own handleMessage run afterwards as well.
		return false;
	}
}
