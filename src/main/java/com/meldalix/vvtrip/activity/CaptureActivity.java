/*
 * Opens the camera while the screen is in the foreground, shows its preview on a SurfaceView and
 * tries to decode a QR code from every preview frame. onResume opens the camera and onPause
 * releases it. The surface callbacks keep hasSurface current. Both the camera and the surface are
 * needed, so the preview starts from whichever of onResume and surfaceCreated comes second. The
 * first frame that decodes ends the activity with its text. Frames that fail are dropped, and the
 * reader is reset for the next one.
 */
package com.meldalix.vvtrip.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.meldalix.vvtrip.custom.TouchedAnimation;

import java.io.IOException;

/**
 * QR scanner for ScanActivity: looks for a QR code in the camera's preview frames and returns
 * RESULT_OK with its text under the extra "result". Back returns RESULT_CANCELED.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback,
		Camera.PreviewCallback {

	/**
	 * Null between onPause and the next onResume; surfaceCreated checks it before starting the
	 * preview.
	 */
	private Camera camera;
	private SurfaceHolder holder;
	/**
	 * Set by surfaceCreated, cleared by surfaceDestroyed and read by onResume.
	 */
	private boolean hasSurface;
	/**
	 * One reader is reused for every frame, so it is reset after each attempt.
	 */
	private final QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_capture);

		((TextView) findViewById(R.id.tv_header4_title)).setText(R.string.capture_title);
		ImageButton back = (ImageButton) findViewById(R.id.imgbtn_header4_back);
		back.setOnTouchListener(TouchedAnimation.TouchDark);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		holder = ((SurfaceView) findViewById(R.id.sv_capture_preview)).getHolder();
		// Registering here lets surfaceCreated and surfaceDestroyed keep hasSurface current.
		holder.addCallback(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		camera = Camera.open();
		// Frames reach onPreviewFrame from now until onPause clears the callback.
		camera.setPreviewCallback(this);
		// If the surface does not exist yet, surfaceCreated starts the preview instead.
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// The callback is removed before release, so no frame is handed to onPreviewFrame for a
		// released camera.
		camera.setPreviewCallback(null);
		camera.stopPreview();
		camera.release();
		camera = null;
	}

	private void startPreview() {
		try {
			// A failure to attach the display is only logged, and the preview is started anyway.
			camera.setPreviewDisplay(holder);
		} catch (IOException e) {
			e.printStackTrace();
		}
		camera.startPreview();
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceHolder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
		hasSurface = false;
	}

	/** A preview frame is NV21: its first width*height bytes are the luminance. */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// The frame size is read from the camera's current parameters on every frame.
		Camera.Size size = cam.getParameters().getPreviewSize();
		// The crop covers the whole frame (left 0, top 0, full width and height), and false means
		// the image is not mirrored.
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width,
				size.height, 0, 0, size.width, size.height, false);
		try {
			// Any decode failure is caught below, and the activity waits for another frame.
			Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
			Intent intent = new Intent();
			intent.putExtra("result", result.getText());
			// setResult comes before finish, so the caller receives RESULT_OK with the text.
			setResult(RESULT_OK, intent);
			finish();
		} catch (NotFoundException | ChecksumException | FormatException e) {
			// no readable code in this frame: wait for the next one
		} finally {
			// Runs whether decoding succeeded or not, clearing the reader's state before the next
			// frame.
			reader.reset();
		}
	}
}
