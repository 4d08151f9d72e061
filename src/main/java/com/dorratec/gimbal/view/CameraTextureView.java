/*
 * Wraps an android.hardware.Camera in a TextureView: the camera is opened when the surface texture
 * becomes available and closed when it is destroyed, with saved per-camera settings applied on
 * each open. Photos go through takePicture and pictureCallback, then to a background save task
 * that writes a JPEG and registers it in MediaStore; in PANO mode, pairs of frames go to a native
 * stitcher instead. Video is recorded as one file per startRecording call, collected in videoPaths
 * and merged with mp4parser when stopRecording finds more than one. While tracking, the preview
 * callback copies each frame's luminance under frameLock to a worker thread, which posts tracked
 * rectangles through EventBus. readyForCapture is false from takePicture until the picture
 * callback restarts the preview, and it blocks focus and capture calls in that span.
 */
package com.dorratec.gimbal.view;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.ShutterCallback;
import android.hardware.Camera.Size;
import android.location.Location;
import android.location.LocationManager;
import android.media.CamcorderProfile;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.tencent.bugly.crashreport.CrashReport;
import com.dorratec.gimbal.OpenCvLoad;
import com.dorratec.gimbal.listener.BitmapListener;
import com.dorratec.gimbal.listener.RectListener;
import com.dorratec.gimbal.util.PrefsUtil;
import com.dorratec.gimbal.util.StorageUtil;
import com.dorratec.gimbal.values.IntArrayHolder;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.List;

import org.opencv.android.Utils;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

@SuppressWarnings("deprecation")
public class CameraTextureView extends TextureView {
	private Camera camera = null;
	/**
	 * Index passed to Camera.open. 0 uses the back_ preference keys and unmirrored coordinates;
	 * any other value uses the front_ keys and mirrors x in the focus, view and tracking
	 * rectangles.
	 */
	private int cameraIndex = 0;
	private Context context;
	/**
	 * Real display size, including system bars; applyPreviewSize uses it to size the layout width.
	 */
	private int screenWidth, screenHeight;
	private MediaRecorder mediaRecorder;
	/**
	 * One path per segment started since the last stopRecording; the last entry is the segment
	 * being recorded.
	 */
	private ArrayList<String> videoPaths = new ArrayList<>();
	private String videoFileName;
	/**
	 * Values parsed from the flattened parameters; isoIndex selects one of them and isoKey names
	 * the parameter they are set under.
	 */
	private String[] isoValues;
	private boolean isoSupported = false;
	private int isoIndex = 0;
	/**
	 * Last position written by applyGpsData; the save tasks copy it into MediaStore when
	 * gpsEnabled is set.
	 */
	private double latitude = 0;
	private double longitude = 0;
	private BitmapListener pictureListener = null;
	/**
	 * Cleared by takePicture and set again by pictureCallback once the preview restarts; focus,
	 * screenshot and capture calls check it.
	 */
	private boolean readyForCapture = true;
	private RectListener focusListener = null;
	private CaptureMode mode = CaptureMode.PHOTO;
	private boolean focusLocked = false;
	private boolean tracking = false;
	/**
	 * Tracking start rectangle as x, y, width, height in view pixels, with x mirrored for a
	 * nonzero cameraIndex.
	 */
	private int[] trackRect = new int[4];
	private Thread trackingThread;
	/**
	 * Guards previewBuffer between the camera's preview callback and TrackingThread, and carries
	 * the notify/wait hand-off between them.
	 */
	private final Object frameLock = new Object();
	private byte[] previewBuffer;
	private Size previewSize;
	/**
	 * Holds at most one frame between captures, because addPanoFrame hands off and clears the list
	 * when it reaches two.
	 */
	private ArrayList<Mat> panoFrames = new ArrayList<>();
	/**
	 * Indexes into getSupportedPictureSizes. -1 means none chosen yet, and setCameraOpen then
	 * picks the largest size; videoSizeIndex works the same way for video sizes.
	 */
	private int photoSizeIndex = -1;
	private int videoSizeIndex = -1;
	private boolean gpsEnabled = false;
	private int exposureCompensation;
	private int whiteBalanceMode;
	private boolean stabilization = false;
	private String isoKey;
	private boolean muted = false;
	private FocusCallback autoFocusCallback;
	private FocusMoveCallback focusMoveCallback;
	/**
	 * Set by takePicture and startRecording; the save tasks read it to choose the mirror axis, and
	 * startSilentRecording reuses it.
	 */
	private int rotation;

	public CameraTextureView(Context context) {
		super(context);
		this.context = context;
		// getRealSize includes the area of system bars, so this is the full physical resolution in
		// the current orientation.
		Point displaySize = new Point();
		((WindowManager) (context.getSystemService(Context.WINDOW_SERVICE))).getDefaultDisplay().getRealSize(displaySize);
		screenWidth = displaySize.x;
		screenHeight = displaySize.y;

		// The camera is opened only from this listener or setCameraOpen, so none of the camera
		// calls below act before the texture is available.
		setSurfaceTextureListener(new SurfaceListener());
		autoFocusCallback = new FocusCallback();
		focusMoveCallback = new FocusMoveCallback();
	}

	/**
	 * Writes rotation and flash into the parameters before capturing. A second call before
	 * pictureCallback runs is ignored because readyForCapture is already false.
	 */
	public void takePicture(int rotation, String flashMode) {
		if (readyForCapture && camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			this.rotation = rotation;
			parameters.setRotation(rotation);
			parameters.setFlashMode(flashMode);
			setCameraParameters(parameters);
			// When muted, no shutter callback is passed; otherwise the empty shutterCallback is
			// passed.
			if (!muted) {
				camera.takePicture(shutterCallback, null, pictureCallback);
			} else {
				camera.takePicture(null, null, pictureCallback);
			}
			readyForCapture = false;
		}
	}

	public boolean isReady() {
		return readyForCapture;
	}

	/**
	 * Saves the frame currently shown in the view, read with getBitmap, rather than a
	 * full-resolution capture; it is skipped while a capture is pending.
	 */
	public void saveScreenshot() {
		if (readyForCapture) {
			Bitmap bitmap = getBitmap();
			if (bitmap != null) {
				new PhotoSaveTask().execute(new Bitmap[] { bitmap });
			}
		}
	}

	public void setTakePictureListener(BitmapListener listener) {
		pictureListener = listener;
	}

	public int getCameraIndex() {
		return cameraIndex;
	}

	/**
	 * Closes the current camera, advances the index and reopens, so loadSettings reads the other
	 * camera's settings. With two cameras, index 1 becomes (1+1) % 2 = 0.
	 */
	public void switchCamera() {
		setCameraOpen(false);
		cameraIndex++;
		cameraIndex %= Camera.getNumberOfCameras();
		setCameraOpen(true);
	}

	public void setFlashMode(String mode) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setFlashMode(mode);
			setCameraParameters(parameters);
		}
	}

	public String getFlashMode() {
		if (camera == null) {
			return null;
		}
		return camera.getParameters().getFlashMode();
	}

	/**
	 * The zoom value is an index from 0 to getMaxZoom, not a magnification factor.
	 */
	public void smoothZoom(int zoom) {
		if (camera != null) {
			camera.startSmoothZoom(zoom);
		}
	}

	public void setZoom(int zoom) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			parameters.setZoom(zoom);
			setCameraParameters(parameters);
		}
	}

	public boolean isSmoothZoomSupported() {
		if (camera == null) {
			return false;
		}
		return camera.getParameters().isSmoothZoomSupported();
	}

	public int getZoom() {
		if (camera == null) {
			return 0;
		}
		return camera.getParameters().getZoom();
	}

	public int getMaxZoom() {
		if (camera == null) {
			return 0;
		}
		return camera.getParameters().getMaxZoom();
	}

	public String getSceneMode() {
		if (camera == null) {
			return null;
		}
		return camera.getParameters().getSceneMode();
	}

	/**
	 * A mode the device does not list is dropped silently, leaving the current scene mode
	 * unchanged.
	 */
	public void setSceneMode(String mode) {
		if (camera != null) {
			Camera.Parameters parameters = camera.getParameters();
			if (parameters != null) {
				if (parameters.getSupportedSceneModes() != null && parameters.getSupportedSceneModes().contains(mode)) {
					parameters.setSceneMode(mode);
					setCameraParameters(parameters);
				}
			}
		}
	}

	public String[] getISOValues() {
		return isoValues;
	}

	public boolean isIsoSupported() {
		return isoSupported;
	}

	public List<Size> getSupportedPictureSizes() {
		if (camera == null) {
			return null;
		}
		return camera.getParameters().getSupportedPictureSizes();
	}

	/**
	 * Falls back to preview sizes when the device reports no separate video sizes, the same list
	 * that videoSizeIndex indexes in setCameraOpen and startRecording.
	 */
	public List<Size> getSupportedVideoSizes() {
		List<Size> sizes;
		if (camera == null) {
			sizes = null;
		} else {
			Camera.Parameters parameters = camera.getParameters();
			if (parameters.getSupportedVideoSizes() != null) {
				sizes = parameters.getSupportedVideoSizes();
			} else {
				sizes = parameters.getSupportedPreviewSizes();
			}
		}
		return sizes;
	}

	/**
	 * Turns the touch point into a 300-unit square in the camera's -1000..1000 area space, uses it
	 * for both focus and metering, and restarts autofocus. Clearing focusLocked lets focusCenter
	 * recentre later. Skipped for camera index 1.
	 */
	public void focusAt(float x, float y) {
		if (camera != null && readyForCapture && cameraIndex != 1) {
			Camera.Parameters parameters = camera.getParameters();
			Rect rect = toFocusRect(x, y, 300);
			parameters = applyFocusArea(parameters, rect);
			parameters = applyMeteringArea(parameters, rect);
			setCameraParameters(parameters);
			camera.cancelAutoFocus();
			camera.autoFocus(autoFocusCallback);
			focusLocked = false;
		}
	}

	/**
	 * Recentres the focus area but meters over the whole frame (-1000..1000). An autofocus pass is
	 * started only in FOCUS_MODE_AUTO, and nothing happens while lockFocus is in effect.
	 */
	public void focusCenter() {
		if (camera != null && readyForCapture && (!focusLocked) && cameraIndex != 1) {
			Camera.Parameters parameters;
			try {
				parameters = camera.getParameters();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			Rect rect = toFocusRect(getWidth() / 2, getHeight() / 2, 300);
			parameters = applyFocusArea(parameters, rect);
			parameters = applyMeteringArea(parameters, new Rect(-1000, -1000, 1000, 1000));

			setCameraParameters(parameters);
			if (parameters.getFocusMode() != null && parameters.getFocusMode().equals(Camera.Parameters.FOCUS_MODE_AUTO)) {
				camera.cancelAutoFocus();
				camera.autoFocus(autoFocusCallback);
			}
		}
	}

	/**
	 * Runs one focus pass on the current area and sets focusLocked, so focusCenter does nothing
	 * until focusAt clears it.
	 */
	public void lockFocus() {
		if (camera != null && readyForCapture && cameraIndex != 1) {
			camera.cancelAutoFocus();
			camera.autoFocus(autoFocusCallback);
			focusLocked = true;
		}
	}

	public CaptureMode getMode() {
		return mode;
	}

	public void setMode(CaptureMode mode) {
		this.mode = mode;
		if (camera != null) {
			// Tracking stops because the preview size may change; the preview callback is made
			// again below so that its buffer matches the new size.
			stopTracking();
			// The preview is stopped before applyPreviewSize may set a new preview size, and
			// restarted after the callback is recreated.
			camera.stopPreview();
			try {
				Camera.Parameters parameters = camera.getParameters();
				parameters = applyPreviewSize(parameters);
				parameters = applyFocusMode(parameters);
				setCameraParameters(parameters);
			} catch (RuntimeException re) {
				CrashReport.postCatchedException(re);
			}
			camera.setPreviewCallback(new PreviewFrameCallback());
			try {
				camera.startPreview();
			} catch (Exception e) {
				CrashReport.postCatchedException(e);
			}
		}
	}

	public boolean isTracking() {
		return tracking;
	}

	public void startTracking(Rect rect) {
		// For a nonzero index the x origin is mirrored from the right edge: with view width 1000
		// and rect.right 300, trackRect[0] becomes 700.
		if (cameraIndex == 0) {
			trackRect[0] = rect.left;
		} else {
			trackRect[0] = getWidth() - rect.right;
		}
		trackRect[1] = rect.top;
		trackRect[2] = rect.width();
		trackRect[3] = rect.height();
		// A thread still running from an earlier rectangle ends before the new one starts.
		stopTracking();
		tracking = true;
		trackingThread = new TrackingThread();
		trackingThread.start();
	}

	public void stopTracking() {
		tracking = false;
		// Wakes the tracking thread out of its wait for a frame, so it ends now.
		if (trackingThread != null) {
			trackingThread.interrupt();
		}
	}

	/**
	 * Decodes the captured JPEG, copies it into a Mat and converts the channel order to BGR; the
	 * bitmap is recycled once copied.
	 */
	private void addPanoFrame(byte[] data) {
		if (camera != null) {
			Size pictureSize = camera.getParameters().getPictureSize();
			Mat mat = new Mat(pictureSize.width, pictureSize.height, CvType.CV_8UC4);
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			Utils.bitmapToMat(bitmap, mat);
			Imgproc.cvtColor(mat, mat, Imgproc.COLOR_RGB2BGR);
			bitmap.recycle();

			panoFrames.add(mat);
			// Stitching starts once two frames have been collected; the task gets them, and the
			// list starts over here on the main thread.
			if (panoFrames.size() == 2) {
				new PanoramaTask().execute(panoFrames.toArray(new Mat[0]));
				panoFrames.clear();
			}
		}
	}

	/**
	 * 尝试给照片添加GPS信息（只取最后记录的位置）
	 */
	private Camera.Parameters applyGpsData(Camera.Parameters parameters) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location;
		// The GPS provider's last fix is tried first, then the network provider's; no new fix is
		// requested.
		location = locationManager.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = locationManager.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
		}
		if (location != null) {
			// Old GPS fields are cleared and the timestamp set to now in seconds; a nonzero fix
			// time replaces it below.
			parameters.removeGpsData();
			parameters.setGpsTimestamp(System.currentTimeMillis() / 1000L);
			latitude = location.getLatitude();
			longitude = location.getLongitude();
			// A fix at exactly 0,0 is treated as no position, so only the timestamp is written.
			boolean validLocation = latitude != 0 || longitude != 0;
			if (validLocation) {
				parameters.setGpsLatitude(latitude);
				parameters.setGpsLongitude(longitude);
				// The processing method is the provider name upper-cased.
				parameters.setGpsProcessingMethod(location.getProvider().toUpperCase());
				if (location.hasAltitude()) {
					parameters.setGpsAltitude(location.getAltitude());
				} else {
					parameters.setGpsAltitude(0);
				}
				if (location.getTime() != 0) {
					parameters.setGpsTimestamp(location.getTime() / 1000L);
				}
			}
		}
		return parameters;
	}

	/**
	 * 按所选照片/视频分辨率的宽高比选择最大的预览尺寸，并调整布局宽度
	 */
	private Camera.Parameters applyPreviewSize(Camera.Parameters parameters) {
		FrameLayout.LayoutParams layoutParams = (android.widget.FrameLayout.LayoutParams) getLayoutParams();
		// A zeroed Size marks that nothing has been found yet; any real size has a larger
		// width+height sum and replaces it.
		Size previewSize = parameters.getSupportedPreviewSizes().get(0);
		previewSize.width = 0;
		previewSize.height = 0;
		AspectRatio targetRatio;
		if (mode == CaptureMode.VIDEO) {
			float videoRatio;
			if (parameters.getSupportedVideoSizes() != null) {
				videoRatio = (float) parameters.getSupportedVideoSizes().get(videoSizeIndex).width
						/ parameters.getSupportedVideoSizes().get(videoSizeIndex).height;
			} else {
				videoRatio = (float) parameters.getSupportedPreviewSizes().get(videoSizeIndex).width
						/ parameters.getSupportedPreviewSizes().get(videoSizeIndex).height;
			}
			// Buckets by width/height: [1.2, 1.6) is 4:3, below 1.2 is 1:1, and 1.6 or more is
			// 16:9. For 1920x1080, 1.78 gives 16:9 and the full screen width. For 1440x1080, 1.333
			// gives 4:3 and a width of 1.333 × screenHeight, so 1440 px on a 1080-high screen,
			// left-aligned.
			if (videoRatio >= 1.2f && videoRatio < 1.6f) {
				targetRatio = AspectRatio.RATIO_4_3;
				layoutParams.width = (int) (videoRatio * screenHeight);
				layoutParams.gravity = Gravity.START;
			} else if (videoRatio < 1.2f) {
				targetRatio = AspectRatio.RATIO_1_1;
				layoutParams.width = (int) (videoRatio * screenHeight);
				layoutParams.gravity = Gravity.CENTER;
			} else {
				targetRatio = AspectRatio.RATIO_16_9;
				layoutParams.width = screenWidth;
				layoutParams.gravity = Gravity.START;
			}
		} else {
			// Photo and PANO modes both take the ratio from the chosen picture size.
			float pictureRatio = (float) parameters.getSupportedPictureSizes().get(photoSizeIndex).width
					/ parameters.getSupportedPictureSizes().get(photoSizeIndex).height;
			if (pictureRatio >= 1.2f && pictureRatio < 1.6f) {
				targetRatio = AspectRatio.RATIO_4_3;
				layoutParams.width = (int) (pictureRatio * screenHeight);
				layoutParams.gravity = Gravity.START;
			} else if (pictureRatio < 1.2f) {
				targetRatio = AspectRatio.RATIO_1_1;
				layoutParams.width = (int) (pictureRatio * screenHeight);
				layoutParams.gravity = Gravity.CENTER;
			} else {
				targetRatio = AspectRatio.RATIO_16_9;
				layoutParams.width = screenWidth;
				layoutParams.gravity = Gravity.START;
			}
		}

		setLayoutParams(layoutParams);
		// Keeps the preview size in the target bucket with the largest width+height. In the 4:3
		// bucket, 1440x1080 (sum 2520) beats 640x480 (sum 1120).
		for (Size size : parameters.getSupportedPreviewSizes()) {
			float ratio = (float) size.width / size.height;
			AspectRatio newRatio;
			if (ratio >= 1.2f && ratio < 1.6f) {
				newRatio = AspectRatio.RATIO_4_3;
			} else if (ratio < 1.2f) {
				newRatio = AspectRatio.RATIO_1_1;
			} else {
				newRatio = AspectRatio.RATIO_16_9;
			}
			if (newRatio == targetRatio) {
				if (size.width + size.height > previewSize.width + previewSize.height) {
					previewSize = size;
				}
			}
		}

		// If no preview size falls in the target bucket the current preview size is left
		// unchanged; the previewSize field always takes the size the preview runs at.
		if (previewSize.width != 0) {
			parameters.setPreviewSize(previewSize.width, previewSize.height);
		}
		this.previewSize = parameters.getPreviewSize();
		return parameters;
	}

	/**
	 * 设置测光区域（Camera坐标系）
	 */
	private Camera.Parameters applyMeteringArea(Camera.Parameters parameters, Rect rect) {
		// Only one area is set, at weight 1000, and only when the device supports at least one
		// metering area.
		if (parameters.getMaxNumMeteringAreas() > 0) {
			ArrayList<Camera.Area> meteringAreas = new ArrayList<>();
			meteringAreas.add(new Camera.Area(rect, 1000));
			parameters.setMeteringAreas(meteringAreas);
		}
		return parameters;
	}

	private Camera.Parameters applyFocusArea(Camera.Parameters parameters, Rect rect) {
		// Same single area at weight 1000 for focus, set only when the device supports focus
		// areas.
		if (parameters.getMaxNumFocusAreas() > 0) {
			ArrayList<Camera.Area> focusAreas = new ArrayList<>();
			focusAreas.add(new Camera.Area(rect, 1000));
			parameters.setFocusAreas(focusAreas);
		}
		return parameters;
	}

	/**
	 * VIDEO asks for continuous-video focus and the other modes ask for auto focus; if the wanted
	 * mode is not supported, the current mode stays.
	 */
	private Camera.Parameters applyFocusMode(Camera.Parameters parameters) {
		if (mode == CaptureMode.VIDEO) {
			if (parameters.getFocusMode() != null) {
				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
				}
			}
		} else {
			if (parameters.getFocusMode() != null) {
				if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
					parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
				}
			}
		}
		return parameters;
	}

	/**
	 * Reports the first focus area, in view pixels, whenever focus motion starts or stops; nothing
	 * is reported while tracking or without a listener.
	 */
	private class FocusMoveCallback implements Camera.AutoFocusMoveCallback {

		@Override
		public void onAutoFocusMoving(boolean start, Camera camera) {
			if (focusListener != null && !tracking) {
				List<Camera.Area> areas = camera.getParameters().getFocusAreas();
				if (areas != null && areas.size() > 0) {
					Camera.Area area = areas.get(0);
					focusListener.onRect(toViewRect(area.rect));
				}
			}
		}
	}

	/**
	 * Reports the result of a focus pass with the first focus area in view pixels, also suppressed
	 * while tracking.
	 */
	private class FocusCallback implements Camera.AutoFocusCallback {

		@Override
		public void onAutoFocus(boolean success, Camera camera) {
			if (focusListener != null && !tracking) {
				List<Camera.Area> areas = camera.getParameters().getFocusAreas();
				if (areas != null && areas.size() > 0) {
					Camera.Area area = areas.get(0);
					focusListener.onFocus(success, toViewRect(area.rect));
				}
			}
		}
	}

	public void setCameraOpen(boolean open) {
		if (open) {
			// Opens only when no camera is open and the surface texture exists. Settings load
			// first, so the size indices belong to the camera being opened. If Camera.open throws,
			// camera stays null and nothing else happens.
			if (camera == null && isAvailable()) {
				loadSettings();
				try {
					camera = Camera.open(cameraIndex);
				} catch (Exception e) {
					e.printStackTrace();
				}
				if (camera != null) {
					Camera.Parameters parameters = camera.getParameters();
					parameters = applyFocusMode(parameters);
					parameters.setJpegQuality(100);
					parameters.setPictureFormat(ImageFormat.JPEG);

					// 图片分辨率
					if (photoSizeIndex == -1) {
						Size photoSize = parameters.getSupportedPictureSizes().get(0);
						photoSizeIndex = 0;
						for (int i = 0; i < parameters.getSupportedPictureSizes().size(); i++) {
							Size size = parameters.getSupportedPictureSizes().get(i);
							if (size.width + size.height > photoSize.width + photoSize.height) {
								photoSize = size;
								photoSizeIndex = i;
							}
						}
						parameters.setPictureSize(photoSize.width, photoSize.height);
					} else {
						Size photoSize = parameters.getSupportedPictureSizes().get(photoSizeIndex);
						parameters.setPictureSize(photoSize.width, photoSize.height);
					}

					// 视频分辨率
					if (videoSizeIndex == -1) {
						Size videoSize;
						if (parameters.getSupportedVideoSizes() != null) {
							videoSize = parameters.getSupportedVideoSizes().get(0);
							videoSizeIndex = 0;
							for (int i = 0; i < parameters.getSupportedVideoSizes().size(); i++) {
								Size size = parameters.getSupportedVideoSizes().get(i);
								if (size.width + size.height > videoSize.width + videoSize.height) {
									videoSize = size;
									videoSizeIndex = i;
								}
							}
						} else {
							videoSize = parameters.getSupportedPreviewSizes().get(0);
							videoSizeIndex = 0;
							for (int i = 0; i < parameters.getSupportedPreviewSizes().size(); i++) {
								Size size = parameters.getSupportedPreviewSizes().get(i);
								if (size.width + size.height > videoSize.width + videoSize.height) {
									videoSize = size;
									videoSizeIndex = i;
								}
							}
						}
					}

					// 预览尺寸与布局
					parameters = applyPreviewSize(parameters);

					// GPS
					if (gpsEnabled) {
						parameters = applyGpsData(parameters);
					} else {
						parameters.removeGpsData();
					}

					// 对焦区域，iso，曝光，白平衡
					parameters = applyFocusArea(parameters, toFocusRect(getWidth() / 2, getHeight() / 2, 300));
					parameters = applyMeteringArea(parameters, new Rect(-1000, -1000, 1000, 1000));
					// ISO support is parsed on every open, so isoKey and isoValues match the
					// camera just opened.
					parseIsoValues(parameters);
					if (isoSupported) {
						parameters.set(isoKey, isoValues[isoIndex]);
					}
					parameters = applyWhiteBalance(parameters);
					parameters.setExposureCompensation(exposureCompensation);
					setCameraParameters(parameters);

					// 绑定预览刷新，尝试一次对焦，用CMT追踪
					try {
						camera.setPreviewTexture(getSurfaceTexture());
					} catch (IOException e) {
						CrashReport.postCatchedException(e);
					}
					camera.setPreviewCallback(new PreviewFrameCallback());
					camera.startPreview();
					// Autofocus and the focus-move callback are set up only for index 0.
					if (cameraIndex == 0) {
						camera.autoFocus(autoFocusCallback);
						camera.setAutoFocusMoveCallback(focusMoveCallback);
					}
					// Saves the chosen indices, so the next open reuses them instead of picking
					// the largest sizes again.
					saveSettings();
				}
			}
		} else {
			if (camera != null) {
				// Tracking stops and the preview callback is detached before the preview stops and
				// the camera is released, so no frame arrives for a released camera.
				stopTracking();
				camera.setPreviewCallback(null);
				camera.stopPreview();
				camera.release();
				camera = null;
			}
		}
	}

	private void parseIsoValues(Camera.Parameters parameters) {
		// Flattened parameters are key=value pairs joined by ';'. A pair containing both "iso" and
		// "values" gives the list of choices, and any other pair containing "iso" gives the key.
		// For "iso=auto;iso-values=auto,100", isoKey is "iso" and isoValues is [auto, 100]. When
		// several pairs match, the last one wins.
		String[] pairs = parameters.flatten().split(";");
		for (String pair : pairs) {
			if (pair.contains("iso") && pair.contains("values")) {
				isoValues = pair.split("=")[1].split(",");
				isoSupported = true;
			} else if (pair.contains("iso")) {
				isoKey = pair.split("=")[0];
			}
		}
	}

	private Camera.Parameters applyWhiteBalance(Camera.Parameters parameters) {
		// Saved modes 0 to 4 map to these presets; any other value leaves white balance unchanged.
		switch (whiteBalanceMode) {
		case 0:
			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_AUTO);
			break;
		case 1:
			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_INCANDESCENT);
			break;
		case 2:
			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_DAYLIGHT);
			break;
		case 3:
			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_FLUORESCENT);
			break;
		case 4:
			parameters.setWhiteBalance(Camera.Parameters.WHITE_BALANCE_CLOUDY_DAYLIGHT);
			break;
		}
		return parameters;
	}

	public boolean startRecording(int rotation) {
		boolean result = false;
		if (camera == null) {
			return result;
		}

		String filePath = StorageUtil.getMediaDir();
		// The file name is the current time in milliseconds, and the path is added to videoPaths
		// before recording starts, so it is always the last entry.
		videoFileName = System.currentTimeMillis() + ".mp4";
		videoPaths.add(filePath + "/" + videoFileName);
		this.rotation = rotation;

		if (mediaRecorder == null) {
			mediaRecorder = new MediaRecorder();
		} else {
			// An existing recorder is reset and reused instead of being recreated.
			mediaRecorder.reset();
		}
		Camera.Parameters parameters;
		Size videoSize;
		try {
			parameters = camera.getParameters();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		if (parameters.getSupportedVideoSizes() != null) {
			videoSize = parameters.getSupportedVideoSizes().get(videoSizeIndex);
		} else {
			videoSize = parameters.getSupportedPreviewSizes().get(videoSizeIndex);
		}
		if (parameters.isVideoStabilizationSupported()) {
			parameters.setVideoStabilization(stabilization);
		}
		setCameraParameters(parameters);

		// The camera must be unlocked before MediaRecorder can use it; releaseRecorder or the
		// failure path locks it again.
		camera.unlock();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		// The high-quality profile sets the encoders and bitrates, and the video size is then
		// overridden with the chosen size.
		CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		mediaRecorder.setProfile(profile);
		mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
		Log.e("CameraTextureView", "mMediaRecorder.setVideoSize(size.width, size.height)=" + videoSize.width + "x" + videoSize.height);
		// Index 0 uses the rotation as given; other cameras use (360 - rotation) % 360, so 90
		// becomes 270 and 0 stays 0.
		if (cameraIndex == 0) {
			mediaRecorder.setOrientationHint(rotation);
		} else {
			mediaRecorder.setOrientationHint((360 - rotation) % 360);
		}

		File dir = new File(filePath);
		if (!dir.exists()) {
			dir.mkdir();
		}
		mediaRecorder.setOutputFile(videoPaths.get(videoPaths.size() - 1));
		try {
			mediaRecorder.prepare();
			mediaRecorder.start();
			camera.reconnect();
			// A new preview callback is registered after reconnect, so tracking keeps getting
			// frames during recording.
			camera.setPreviewCallback(new PreviewFrameCallback());
			result = true;
		} catch (Exception e) {
			// On a failed start the recorder is dropped, its path leaves videoPaths and the
			// camera is locked again.
			mediaRecorder.release();
			mediaRecorder = null;
			new File(videoPaths.remove(videoPaths.size() - 1)).delete();
			camera.lock();
		}

		return result;
	}

	public boolean stopRecording() {
		boolean result = false;
		if (camera == null) {
			return result;
		}
		// While paused releaseRecorder has already stopped the recorder; the segments recorded
		// so far are still saved below.
		releaseRecorder();

		// More than one path means startRecording ran several times since the last stop; those
		// segments are merged in the background.
		if (videoPaths.size() > 1) {
			String[] paths = new String[videoPaths.size()];
			for (int i = 0; i < videoPaths.size(); i++) {
				paths[i] = videoPaths.get(i);
			}
			new VideoMergeTask().execute(new String[][] { paths });
		} else if (videoPaths.size() == 1) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, videoPaths.get(0));
			values.put(MediaStore.Video.Media.TITLE, videoFileName);
			values.put(MediaStore.Video.Media.DISPLAY_NAME, videoFileName);
			// A single segment is registered directly, with its duration in milliseconds read from
			// the file.
			values.put(MediaStore.Video.Media.DURATION, getVideoDuration(videoPaths.get(0)));
			context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
			if (pictureListener != null) {
				// The listener receives the frame currently shown in the view.
				pictureListener.onBitmap(getBitmap());
			}
		}
		// Cleared right after the merge task is started; the task already holds its own array of
		// the paths.
		videoPaths.clear();
		result = true;
		return result;
	}

	/**
	 * Stops and releases the recorder and locks the camera again, so camera calls work afterwards.
	 */
	public void releaseRecorder() {
		if (mediaRecorder != null && camera != null) {
			try {
				mediaRecorder.stop();
			} catch (RuntimeException e) {
				// Stopped or paused right after start: the recorder got no data, so its segment is
				// dropped.
				new File(videoPaths.remove(videoPaths.size() - 1)).delete();
			}
			mediaRecorder.release();
			mediaRecorder = null;
			camera.lock();
		}
	}

	/**
	 * Follows startRecording but uses the DEFAULT sources, reuses the last stored rotation and
	 * returns no result; failure is handled the same way.
	 */
	public void startSilentRecording() {
		if (camera != null) {
			String filePath = StorageUtil.getMediaDir();
			videoFileName = System.currentTimeMillis() + ".mp4";
			videoPaths.add(filePath + "/" + videoFileName);

			if (mediaRecorder == null) {
				mediaRecorder = new MediaRecorder();
			} else {
				mediaRecorder.reset();
			}
			Camera.Parameters parameters = camera.getParameters();
			Size videoSize;
			if (parameters.getSupportedVideoSizes() != null) {
				videoSize = parameters.getSupportedVideoSizes().get(videoSizeIndex);
			} else {
				videoSize = parameters.getSupportedPreviewSizes().get(videoSizeIndex);
			}
			if (parameters.isVideoStabilizationSupported()) {
				parameters.setVideoStabilization(stabilization);
			}
			setCameraParameters(parameters);

			camera.unlock();
			mediaRecorder.setCamera(camera);
			mediaRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);
			mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			CamcorderProfile profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			mediaRecorder.setProfile(profile);
			mediaRecorder.setVideoSize(videoSize.width, videoSize.height);
			if (cameraIndex == 0) {
				mediaRecorder.setOrientationHint(rotation);
			} else {
				mediaRecorder.setOrientationHint((360 - rotation) % 360);
			}

			File dir = new File(filePath);
			if (!dir.exists()) {
				dir.mkdir();
			}
			mediaRecorder.setOutputFile(videoPaths.get(videoPaths.size() - 1));
			try {
				mediaRecorder.prepare();
				mediaRecorder.start();
			} catch (Exception e) {
				mediaRecorder.release();
				mediaRecorder = null;
				new File(videoPaths.remove(videoPaths.size() - 1)).delete();
				camera.lock();
			}
		}
	}

	/**
	 * Every parameter change goes through here. A rejected set is reported to the crash reporter
	 * instead of thrown, and the camera keeps the settings it had.
	 */
	private void setCameraParameters(Camera.Parameters parameters) {
		if (camera != null && parameters != null) {
			try {
				camera.setParameters(parameters);
			} catch (Exception e) {
				CrashReport.postCatchedException(e);
			}
		}
	}

	/**
	 * Returns the duration in milliseconds, or 0 when the file is missing, unreadable or has no
	 * duration tag.
	 */
	private long getVideoDuration(String path) {
		long duration = 0;
		File file = new File(path);
		if (file.exists()) {
			try {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				retriever.setDataSource(path);
				String timeString = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
				retriever.release();
				if (timeString != null) {
					duration = Long.valueOf(timeString);
				}
			} catch (Exception e) {
				e.printStackTrace();
				return duration;
			}
		}
		return duration;
	}

	/**
	 * Reads settings under the prefix for the current index. -1 size indices mean the largest size
	 * is picked on open, and stabilization defaults to on.
	 */
	private void loadSettings() {
		if (cameraIndex == 0) {
			photoSizeIndex = PrefsUtil.getInt(context, "back_photo_index", -1);
			videoSizeIndex = PrefsUtil.getInt(context, "back_video_index", -1);
			isoSupported = PrefsUtil.getBoolean(context, "back_iso_support", false);
			isoIndex = PrefsUtil.getInt(context, "back_iso_index", 0);
			exposureCompensation = PrefsUtil.getInt(context, "back_exposure", 0);
			whiteBalanceMode = PrefsUtil.getInt(context, "back_wb", 0);
		} else {
			photoSizeIndex = PrefsUtil.getInt(context, "front_photo_index", -1);
			videoSizeIndex = PrefsUtil.getInt(context, "front_video_index", -1);
			isoSupported = PrefsUtil.getBoolean(context, "front_iso_support", false);
			isoIndex = PrefsUtil.getInt(context, "front_iso_index", 0);
			exposureCompensation = PrefsUtil.getInt(context, "front_exposure", 0);
			whiteBalanceMode = PrefsUtil.getInt(context, "front_wb", 0);
		}
		gpsEnabled = PrefsUtil.getBoolean(context, "gps", false);
		muted = PrefsUtil.getBoolean(context, "mute", false);
		stabilization = PrefsUtil.getBoolean(context, "stable", true);
	}

	private void saveSettings() {
		if (cameraIndex == 0) {
			PrefsUtil.putInt(context, "back_photo_index", photoSizeIndex);
			PrefsUtil.putInt(context, "back_video_index", videoSizeIndex);
			// The _reset keys are written only while still unset, so they keep the first indices
			// ever saved for each camera.
			if (PrefsUtil.getInt(context, "back_photo_reset", -1) == -1) {
				PrefsUtil.putInt(context, "back_photo_reset", photoSizeIndex);
			}
			if (PrefsUtil.getInt(context, "back_video_reset", -1) == -1) {
				PrefsUtil.putInt(context, "back_video_reset", videoSizeIndex);
			}
		} else {
			PrefsUtil.putInt(context, "front_photo_index", photoSizeIndex);
			PrefsUtil.putInt(context, "front_video_index", videoSizeIndex);
			if (PrefsUtil.getInt(context, "front_photo_reset", -1) == -1) {
				PrefsUtil.putInt(context, "front_photo_reset", photoSizeIndex);
			}
			if (PrefsUtil.getInt(context, "front_video_reset", -1) == -1) {
				PrefsUtil.putInt(context, "front_video_reset", videoSizeIndex);
			}
		}
	}

	/**
	 * Ratio buckets used by applyPreviewSize; each width/height value falls into exactly one.
	 */
	public enum AspectRatio {
		RATIO_16_9, RATIO_4_3, RATIO_1_1
	}

	/**
	 * PANO sends captures to addPanoFrame, VIDEO selects video focus and sizes, and PHOTO saves
	 * each capture.
	 */
	public enum CaptureMode {
		PHOTO, VIDEO, PANO
	}

	/**
	 * Maps a camera area in -1000..1000 space to view pixels, with x offset by getLeft. For a
	 * nonzero index the passed rect is mirrored in place. With width 1000 and left 0, rect.left
	 * -150 maps to (850 × 1000) / 2000 = 425.
	 */
	private Rect toViewRect(Rect rect) {
		Rect returnRect = new Rect();
		if (cameraIndex != 0) {
			int left = rect.left;
			rect.left = -rect.right;
			rect.right = -left;
		}
		returnRect.left = getLeft() + (int) ((rect.left + 1000) * getWidth() / 2000.0);
		returnRect.top = (int) ((rect.top + 1000) * getHeight() / 2000.0);
		returnRect.right = getLeft() + (int) ((rect.right + 1000) * getWidth() / 2000.0);
		returnRect.bottom = (int) ((rect.bottom + 1000) * getHeight() / 2000.0);
		return returnRect;
	}

	private Rect toFocusRect(float x, float y, int size) {
		// Maps view pixels to -1000..1000. On a 1000x500 view, touch (500, 250) gives (0, 0);
		// clampCoord with size 300 returns -150, so the rect is (-150, -150, 150, 150).
		int cameraX = (int) ((x / getWidth()) * 2000.0f - 1000.0f);
		int cameraY = (int) ((y / getHeight()) * 2000.0f - 1000.0f);
		int actualX = clampCoord(cameraX, size, -1000, 1000);
		int actualY = clampCoord(cameraY, size, -1000, 1000);
		RectF rectF = new RectF(actualX, actualY, actualX + size, actualY + size);
		// A nonzero index mirrors the square across x = 0, so left becomes -right.
		if (cameraIndex != 0) {
			float left = rectF.left;
			rectF.left = -rectF.right;
			rectF.right = -left;
		}
		return new Rect(Math.round(rectF.left), Math.round(rectF.top), Math.round(rectF.right), Math.round(rectF.bottom));
	}

	/**
	 * Returns the left or top edge of a span of targetSize around coord. Coord 0 with size 300
	 * gives -150. Coord 950 gives 1100 > 1000, so it returns 650. Coord -950 gives -1100 < -1000,
	 * so it returns -1000.
	 */
	private int clampCoord(int coord, int targetSize, int minimum, int maximum) {
		if ((targetSize / 2) + coord > maximum) {
			return coord - targetSize;
		} else if (coord - (targetSize / 2) >= minimum) {
			return coord - (targetSize / 2);
		} else {
			return minimum;
		}
	}

	/**
	 * Opens the camera when the texture appears and closes it when the texture is destroyed; size
	 * changes and frame updates are ignored.
	 */
	public class SurfaceListener implements SurfaceTextureListener {
		@Override
		public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
			setCameraOpen(true);
		}

		@Override
		public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		}

		@Override
		public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
			setCameraOpen(false);
			// Returning true lets the framework release the surface texture.
			return true;
		}

		@Override
		public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		}
	}

	/**
	 * Saves camera JPEG bytes. Index 0 writes them unchanged. Other cameras are decoded and
	 * mirrored, horizontally at rotation 0 or 180 and vertically otherwise, then re-encoded at
	 * quality 100.
	 */
	private class JpegSaveTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return saveJpeg((byte[][]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSaveDone((String) result);
		}

		protected String saveJpeg(byte[]... params) {
			String filePath = StorageUtil.getMediaDir();
			String fileName = System.currentTimeMillis() + ".jpg";
			String fullName = filePath + "/" + fileName;

			File dir = new File(filePath);
			if (!dir.exists()) {
				dir.mkdir();
			}

			if (cameraIndex == 0) {
				try {
					FileOutputStream fos = new FileOutputStream(fullName);
					try {
						fos.write(params[0]);
					} finally {
						fos.close();
					}
				} catch (IOException e) {
					// Nothing is registered for a photo that was not written.
					e.printStackTrace();
					return null;
				}
			} else {
				Bitmap userImage = BitmapFactory.decodeByteArray(params[0], 0, params[0].length);
				Matrix matrix = new Matrix();
				if (rotation == 0 || rotation == 180) {
					matrix.postScale(-1, 1);
				} else {
					matrix.postScale(1, -1);
				}
				final Bitmap finalImage = Bitmap.createBitmap(userImage, 0, 0, userImage.getWidth(), userImage.getHeight(), matrix, false);
				try {
					FileOutputStream fos = new FileOutputStream(fullName);
					BufferedOutputStream bos = new BufferedOutputStream(fos);
					try {
						finalImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
						bos.flush();
					} finally {
						bos.close();
					}
					finalImage.recycle();
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
			}
			// The file is registered with MediaStore, with the stored coordinates added only when
			// GPS is enabled. The task always returns null, and onSaveDone ignores it.
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, fullName);
			values.put(MediaStore.Images.Media.TITLE, fileName);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
			if (gpsEnabled) {
				values.put(MediaStore.Images.Media.LATITUDE, latitude);
				values.put(MediaStore.Images.Media.LONGITUDE, longitude);
			}
			context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			return null;
		}

		protected void onSaveDone(String result) {
			// The listener gets the view's current frame, and only while no new capture is
			// pending.
			if (pictureListener != null && readyForCapture) {
				pictureListener.onBitmap(getBitmap());
			}
		}
	}

	/**
	 * Saves a bitmap from the view as a JPEG, mirroring it first for index 1. finalImage keeps the
	 * saved bitmap, so onSaved can hand it to the listener on the main thread.
	 */
	private class PhotoSaveTask extends AsyncTask {
		Bitmap finalImage;

		@Override
		protected Object doInBackground(Object[] params) {
			return saveBitmapFile((Bitmap[]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onSaved((String) result);
		}

		protected String saveBitmapFile(Bitmap... params) {
			String filePath = StorageUtil.getMediaDir();
			String fileName = System.currentTimeMillis() + ".jpg";
			String fullName = filePath + "/" + fileName;

			File dir = new File(filePath);
			if (!dir.exists()) {
				dir.mkdir();
			}

			finalImage = params[0];
			if (cameraIndex == 1) {
				Matrix matrix = new Matrix();
				if (rotation == 0 || rotation == 180) {
					matrix.postScale(-1, 1);
				} else {
					matrix.postScale(1, -1);
				}
				finalImage = Bitmap.createBitmap(finalImage, 0, 0, finalImage.getWidth(), finalImage.getHeight(), matrix, false);
			}

			try {
				FileOutputStream fos = new FileOutputStream(fullName);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				try {
					finalImage.compress(Bitmap.CompressFormat.JPEG, 100, bos);
					bos.flush();
				} finally {
					bos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.DATA, fullName);
			values.put(MediaStore.Images.Media.TITLE, fileName);
			values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
			if (gpsEnabled) {
				values.put(MediaStore.Images.Media.LATITUDE, latitude);
				values.put(MediaStore.Images.Media.LONGITUDE, longitude);
			}
			context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			return null;
		}

		protected void onSaved(String result) {
			if (pictureListener != null) {
				pictureListener.onBitmap(finalImage);
			}
		}
	}

	/**
	 * Passes the frames to the native stitcher, which writes the result to a timestamped JPEG. The
	 * outcome is only logged, and the file is not registered with MediaStore.
	 */
	private class PanoramaTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return stitchPanorama((Mat[]) params);
		}

		protected String stitchPanorama(Mat... frames) {
			Log.e("pano", "start");
			long[] addresses = new long[frames.length];
			String path = StorageUtil.getMediaDir();
			String fileName = System.currentTimeMillis() + ".jpg";
			String fullPath = path + "/" + fileName;
			File file = new File(path);
			if (!file.exists()) {
				file.mkdir();
			}

			for (int i = 0; i < frames.length; i++) {
				addresses[i] = frames[i].getNativeObjAddr();
			}
			// The native stitcher receives only the native addresses, so the frames are released
			// only after it returns.
			if (OpenCvLoad.Pano(addresses, fullPath)) {
				Log.e("pano", "ok");
			} else {
				Log.e("pano", "err");
			}
			for (Mat frame : frames) {
				frame.release();
			}
			return null;
		}
	}

	/**
	 * Copies preview frames into previewBuffer only while tracking, and notify wakes the waiting
	 * TrackingThread.
	 */
	private class PreviewFrameCallback implements Camera.PreviewCallback {

		PreviewFrameCallback() {
			// The buffer holds width*height bytes, only the luminance plane of an NV21 preview
			// frame, so the tracker works on a single-channel grey image; previewSize is set by
			// applyPreviewSize before this runs.
			previewBuffer = new byte[previewSize.width * previewSize.height];
		}

		@Override
		public void onPreviewFrame(byte[] data, Camera camera) {
			if (tracking) {
				synchronized (frameLock) {
					System.arraycopy(data, 0, previewBuffer, 0, previewBuffer.length);
					frameLock.notify();
				}
			}
		}
	}

	/**
	 * Loads each segment and groups its tracks by the MP4 handler type ("soun" for audio, "vide"
	 * for video). Each group is appended in path order into one track, and the result is written
	 * to a new timestamped file. Two segments, each with audio and video, give two tracks that
	 * each join two parts.
	 */
	private class VideoMergeTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return mergeVideos((String[][]) params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onMerged((String) result);
		}

		protected String mergeVideos(String[]... params) {
			ArrayList<Movie> videos = new ArrayList<>();
			ArrayList<Track> tracksVideo = new ArrayList<>();
			ArrayList<Track> tracksAudio = new ArrayList<>();
			Movie result = new Movie();

			for (String path : params[0]) {
				try {
					videos.add(com.googlecode.mp4parser.authoring.container.mp4.MovieCreator.build(path));
				} catch (IOException e) {
					// A segment that cannot be read stops the merge, and every segment is kept.
					e.printStackTrace();
					return null;
				}
			}

			for (Movie m : videos) {
				for (Track t : m.getTracks()) {
					if (t.getHandler().equals("soun")) {
						tracksAudio.add(t);
					}
					if (t.getHandler().equals("vide")) {
						tracksVideo.add(t);
					}
				}
			}

			try {
				if (tracksAudio.size() > 0) {
					result.addTrack(new com.googlecode.mp4parser.authoring.tracks.AppendTrack(tracksAudio.toArray(new Track[tracksAudio.size()])));
				}
				if (tracksVideo.size() > 0) {
					result.addTrack(new com.googlecode.mp4parser.authoring.tracks.AppendTrack(tracksVideo.toArray(new Track[tracksVideo.size()])));
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			String filePath = StorageUtil.getMediaDir();
			String fileName = System.currentTimeMillis() + ".mp4";
			String fullName = filePath + "/" + fileName;
			com.coremedia.iso.boxes.Container out = new DefaultMp4Builder().build(result);
			try {
				FileChannel fc = new RandomAccessFile(fullName, "rw").getChannel();
				try {
					out.writeContainer(fc);
				} finally {
					fc.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
				return null;
			}

			// The source segments are deleted only once the merged file is written.
			for (String path : params[0]) {
				new File(path).delete();
			}

			ContentValues values = new ContentValues();
			values.put(MediaStore.Video.Media.DATA, fullName);
			values.put(MediaStore.Video.Media.TITLE, fileName);
			values.put(MediaStore.Video.Media.DISPLAY_NAME, fileName);
			context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);

			return null;
		}

		protected void onMerged(String result) {
			if (pictureListener != null) {
				pictureListener.onBitmap(getBitmap());
			}
		}
	}

	/**
	 * The first frame after start initializes the tracker with trackRect; each later frame updates
	 * it and posts the resulting rectangle from this thread.
	 */
	private class TrackingThread extends Thread {
		boolean initialized = false;

		@Override
		public void run() {
			while (tracking) {
				synchronized (frameLock) {
					try {
						// Blocks until the preview callback delivers a frame; stopTracking
						// interrupts the wait, and the thread ends.
						frameLock.wait();
					} catch (InterruptedException e) {
						return;
					}
					// The Mat is built and filled while frameLock is held, so the callback cannot
					// overwrite previewBuffer during the copy; height rows by width columns of one
					// byte match the buffer length.
					Mat frame = new Mat(previewSize.height, previewSize.width, CvType.CV_8UC1);
					frame.put(0, 0, previewBuffer);
					if (!initialized) {
						OpenCvLoad.CmtTrackerInit(trackRect[0], trackRect[1], trackRect[2], trackRect[3], frame.getNativeObjAddr());
						initialized = true;
					} else {
						int[] result = OpenCvLoad.CmtTrackerUpdate(frame.getNativeObjAddr());
						// For index 1 the x result is mirrored back to view space: with width
						// 1000, x 600 and width 100, x becomes 300.
						if (cameraIndex == 1) {
							result[0] = getWidth() - (result[0] + result[2]);
						}
						org.greenrobot.eventbus.EventBus.getDefault().post(new IntArrayHolder(result));
					}
				}
			}
		}
	}

	/**
	 * An empty callback whose only role is being passed to takePicture when not muted.
	 */
	ShutterCallback shutterCallback = new ShutterCallback() {

		@Override
		public void onShutter() {
		}
	};

	/**
	 * Runs after each capture: PANO frames are collected and other captures are saved in the
	 * background. takePicture leaves the preview stopped, so it is restarted here; readyForCapture
	 * is set again only if that restart succeeds.
	 */
	PictureCallback pictureCallback = new PictureCallback() {

		@Override
		public void onPictureTaken(byte[] data, Camera camera) {
			if (data != null) {
				if (mode == CaptureMode.PANO) {
					addPanoFrame(data);
				} else {
					new JpegSaveTask().execute(new byte[][] { data });
				}
			}
			try {
				CameraTextureView.this.camera.startPreview();
			} catch (Exception e) {
				e.printStackTrace();
				return;
			}
			readyForCapture = true;
		}
	};

	/**
	 * The listener receives focus rectangles in view pixels from the focus callbacks.
	 */
	public void setFocusListener(RectListener listener) {
		focusListener = listener;
	}
}
