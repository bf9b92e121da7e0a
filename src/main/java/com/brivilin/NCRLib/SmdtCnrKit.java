/*
 * Normalizes a card photo into a working JPEG, builds a preview, finds the card's corners through
 * native calls, and sends the image and corners to a recognition server, reporting progress and
 * results to the request activity. The expected order is getInstance and setParams, then setImage
 * (writes normPath), then setPrevBitmap (reads normPath and writes prevPath), then PrepareTask
 * (reads prevPath), and last TransferTask. Both inner tasks share the kit's fields: imageType,
 * frameWidth, borderMargin and sampleSize shape the image work, while transferHandle and cancelled
 * steer the native transfer steps. Results reach the UI by casting listener to
 * ActivityNCardRequest.KitListener and writing into its activity.
 */
package com.brivilin.NCRLib;

import app.util.AppUtil;
import app.task.BackgroundTask;
import app.task.TaskRunnable;
import app.task.TextParser;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.SystemClock;
import android.util.Log;

import com.evrefen.powerbiz.ActivityNCardRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 카드 이미지를 서버로 전송하여 인식된 결과를 받아오는 객체
 *
 */
public class SmdtCnrKit {

    /**
     * Starts true and is cleared by the static block when the native library cannot be loaded;
     * TransferTask.compute checks it before any transfer.
     */
    public static boolean libraryLoaded = true;

    public int imageType;
    public int frameWidth;

    /**
     * JPEG quality used when saving the normalized and preview images; setImage raises any
     * requested value below 32 to 32.
     */
    public int quality = 32;
    public boolean useSsl = false;

    /**
     * Must be an ActivityNCardRequest.KitListener, because every task callback casts it to that
     * type before use.
     */
    public ResultListener listener = null;

    /**
     * Downsampling factor last chosen by setImage or setPrevBitmap; sendCorners multiplies
     * coordinates by whatever value it holds at that moment.
     */
    public int sampleSize = 1;
    /**
     * A value of 0 means no open transfer, and stepTransfer then returns 0 without calling native
     * code; TransferTask.onResult closes the transfer and resets this to 0.
     */
    public int transferHandle = 0;

    /**
     * Set once by the constructor to <root>/Temp/norm.jpg, <root>/Temp/prev.jpg and <root>/Config.
     */
    public String normPath, prevPath, configPath;

	/**
	 * Taken off each side of frameWidth when PrepareTask sizes the thumbnail, so the usable frame
	 * is frameWidth minus twice this value.
	 */
	public int borderMargin = 0;

    /** 전송작업 취소요청 플래그 */
    public boolean cancelled = false;

    static {
        try {
            // The link error is caught, so class initialization still succeeds and libraryLoaded
            // is left false.
            System.loadLibrary("SmdtCnrKit");
        } catch (UnsatisfiedLinkError e){
            e.printStackTrace();
            libraryLoaded = false;
        }
        Log.d("SmdtCnrKit", "Library Load status = "+ libraryLoaded);
    }

    /**
     * Single shared kit, created lazily by getInstance.
     */
    public static SmdtCnrKit instance = null;
    /**
     * 처리 결과를 전달받는 리스너 인터페이스
     *
     */
    public static interface ResultListener{
        void onResult(int code, String mesg);
    }


    /**
     * 모서리 좌표 검출을 요청하고 사용자에게 이미지 및 이미지좌표 화면을 제공
     *
     */
    public class PrepareTask extends BackgroundTask{
		/**
		 * Passed with corners to the activity as borderRatio and to cornerView.setCorners.
		 */
		public float scale;
		/**
		 * Eight ints filled in place by NatGetCorner; when detection is skipped or fails they keep
		 * their previous values, and onResult still hands them to the activity.
		 */
		public int[] corners = new int[8];
		public Bitmap thumbnail = null;

		@Override
		public Integer compute() {	//동작 시작
			// Example: frameWidth 1080 with borderMargin 40 gives a frame of 1000 pixels.
			final int frame = frameWidth - (borderMargin * 2);

			Bitmap prevImg ;
			final String file = prevPath;
			BitmapFactory.Options opts = new BitmapFactory.Options();
			// This first pass reads only the dimensions, so the sample size can be chosen before
			// any pixels are decoded.
			opts.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(file, opts);
			int h = opts.outHeight;
			int w = opts.outWidth;
			int samples = 1;
			// Doubles the power-of-two sample while both halved sides still exceed the frame.
			// Example: a 4000x3000 file with frame 1000 has halves of 2000x1500; samples becomes
			// 2, then 1000 is not above 1000, so it stops at 2.
			if(h > frame || w > frame){
				final int halfHeight = h / 2;
				final int halfWidth = w / 2;
				while ((halfHeight / samples) > frame && (halfWidth / samples) > frame) {
					samples *= 2;
				}
			}
			BitmapFactory.Options opts2 = new BitmapFactory.Options();
			opts2.inSampleSize = samples;
			try {
				prevImg = BitmapFactory.decodeFile(file, opts2);
				// If the decoded width still exceeds the frame, the image is scaled by
				// frame/width. In the example, the 2000x1500 decode gets a ratio of 0.5 and
				// becomes 1000x750.
				if(prevImg != null && prevImg.getWidth() > frame) {
					final float nPrevRatio = (float) frame / prevImg.getWidth();
					Matrix matrix  = new Matrix();
					matrix.postScale(nPrevRatio, nPrevRatio);
					Bitmap scaledImg = null;
					try {
						scaledImg = Bitmap.createBitmap(prevImg, 0, 0, prevImg.getWidth(), prevImg.getHeight(), matrix, true);
					}catch (Exception | OutOfMemoryError e){
						e.printStackTrace();
					}
					// The sampled bitmap is recycled whether or not scaling worked; if
					// createBitmap threw, scaledImg is null and the thumbnail ends up null.
					AppUtil.recycleBitmap(prevImg);
					prevImg = scaledImg;
				}
			}catch (OutOfMemoryError e){
				prevImg = null;
			}
			thumbnail = prevImg;

			opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(prevPath, opts);
            // Uses the longer side, so orientation does not matter: a 4000x3000 preview with a
            // frame of 1000 gives a scale of 4.0.
            final int imgHeight = opts.outHeight >= opts.outWidth ? opts.outHeight : opts.outWidth;
			scale = (float)imgHeight / (float) frame;

			// Posts state 1, the value process() reacts to by showing the thumbnail, before the
			// slower corner detection starts.
			handler.post(new TaskRunnable(this, "", 1));

            int[] detect = corners;
            // Only image types 1 and 2 run detection; for other types corners is left as it is and
            // nothing is sent to the native side.
            if (imageType == 2 || imageType == 1) {
                Log.d("SmdtCnrKit", "FindCorner():: Start");

                int[] fileInfo= AppUtil.getImageSize(normPath);
                // Chooses a factor that brings the first value from getImageSize down toward 204
                // pixels; calcSamples caps it at 8.
                int zoomSize = calcSamples(fileInfo[0], 204);
                Log.d("SmdtCnrKit", "Image Info => "+fileInfo[0]+" X "+fileInfo[1]+" zoom_scale="+zoomSize);

                Bitmap zoomImg = AppUtil.loadBitmap(prevPath, zoomSize);

                if (zoomImg == null) {
                    Log.e("SmdtCnrKit", "FindCorner()::Bitmap Load error");
                } else {
                    // Fills detect, which is the same array as corners, in place; only a result of
                    // 1 forwards the coordinates through sendCorners.
                    int nResult = NatGetCorner(zoomImg, zoomSize, detect);
                    AppUtil.recycleBitmap(zoomImg);

                    if (nResult == 1) {
                        sendCorners(detect);
                        Log.d("SmdtCnrKit", "FindCorner()::End");
                    } else {
                        Log.e("SmdtCnrKit", "GetCorner():: error");
                    }
                }
            }

            handler.post(new TaskRunnable(this, "", 2));
            // Returns 1 even when detection failed or was skipped, so onResult then shows whatever
            // corners holds.
            return 1;
        }// end of compute()

        @Override
        public void onCancelled() {
            if( listener != null){
                // Cancellation is reported as code 0 with an empty message.
                ActivityNCardRequest.KitListener kitListener = (ActivityNCardRequest.KitListener)listener;
                kitListener.onResult(0, "");
            }
        }

        @Override
        public void onResult(Integer result) {
            if( listener != null) {
                // A result of 0 is shown as a system error with code -999.
                if(result == 0) {
					ActivityNCardRequest.KitListener kitListener = (ActivityNCardRequest.KitListener) listener;
					kitListener.onResult(-999, "시스템 오류");
				}else{
					ActivityNCardRequest.KitListener kitListener = (ActivityNCardRequest.KitListener) listener;
					ActivityNCardRequest activity = kitListener.activity;
					// Stores the corners and scale on the activity and in its corner view before
					// the views are refreshed.
					activity.borderData = corners;
					activity.borderRatio = scale;
					activity.cornerView.setCorners(corners, scale);
					// The view is disabled while views refresh, then re-enabled according to
					// cornerEnabled.
					activity.cornerView.setEnable(false);
					boolean flagFace = activity.backFace;
					activity.refreshViews();
					if (activity.needLanguage){
						AppUtil.showToast(activity, "인식언어를 지정해 주세요",-1,60);
					}
					activity.cornerView.setEnable(activity.cornerEnabled);
				}
            }
        }

		@Override
		public void process(String message, int state) {
			Bitmap img;
			// Only state 1 does anything here; the state 2 posted at the end of compute is
			// ignored.
			if (state == 1) {
				if( listener != null) {
					img = thumbnail;
					ActivityNCardRequest.KitListener kitListener = (ActivityNCardRequest.KitListener) listener;
					kitListener.activity.cornerView.setImage(img);
					kitListener.activity.cornerView.invalidate();
				}
			}
		}// end of process()

	}// end of class PrepareTask


	/**
	 * compute checks the library and its inputs, refreshes the host address, opens a transfer,
	 * walks the native steps, optionally uploads the image, and polls for the answer; each failure
	 * sets resultCode and message and returns 0.
	 */
	public class TransferTask extends BackgroundTask{
		/**
		 * "FAST" opens and starts the request in one native call and skips the login, registration
		 * and engine-search steps; any other value takes the step-by-step path.
		 */
		public String transferMode = "";
		public String user = "", command = "";
		/**
		 * When true, the image is uploaded with steps 55 and 6, and onResult reads the result text
		 * and two image paths; when false, only the command is sent and onResult reads
		 * NatGetRepText.
		 */
		public boolean ready;
		/**
		 * Set to 0 on success; failures use 101 (connect), 102 (login), 103 (registration), 104
		 * (no engine), 105 (upload), 106 (no answer), 200 (cancelled) and -999 (library).
		 */
		public int resultCode = 0;
		public String message = "";

		@Override
		public Integer compute() {
			// Checked first, because every later step calls native methods.
			if(!libraryLoaded){
				resultCode = -999;
				message = "라이브러리 오류...";
				return 0;
			}
			Log.d("SmdtCnrKit", "<<<<< Start ---------------------------------------");
			// Both the user id and the command must be non-empty; resultCode is not set on this
			// path.
			if( user == null || user.length() < 1
			|| command == null || command.length()< 1){
				message = "명령어가 없습니다.";
				logError(SmdtCnrKit.this, message);
				return 0;
			}
			try{
				//1. 서버 IP 정보 업데이트
				updateHostInfo(false);
				//2. DESC 설정
				final String desc = command;
				//3. 서버와 연결및 인증작업 수행
				handler.post(new TaskRunnable(this, "전송을 시작합니다.",10));
				if( transferMode.equals("FAST") ){
					transferHandle = NatTransferOpenFast(1, command.getBytes(), user.getBytes());
					// A handle of 0 from either open call means the connection failed.
					if( transferHandle == 0 ){
						resultCode = 101;
						message = "서버 연결에 실패 하였습니다.";
						logError(SmdtCnrKit.this, message);
						return 0;
					}
				} else {
					final int nSsl = (useSsl ? 1 : 0);
					transferHandle = NatTransferOpen(nSsl);
					if (transferHandle == 0) {
						resultCode = 101;
						message = "서버 연결에 실패 하였습니다.";
						logError(SmdtCnrKit.this, message);
						return 0;
					}

					// Sends the command and the user id as bytes in the default charset to begin
					// the request.
					if (NatRequestStepStart(command.getBytes(), user.getBytes()) == 0) {
						resultCode = 101;
						message = "서버 연결에 실패 하였습니다.";
						logError(SmdtCnrKit.this, message);
						return 0;
					}
					handler.post(new TaskRunnable(this, "네트웍 연결됨.",15));

					// stepTransfer returns 0 on failure, and also when no handle is open; its
					// second argument is passed through to the native step.
					if (stepTransfer(SmdtCnrKit.this, 2, 10) == 0) {
						resultCode = 102;
						message = "서버 로그인에 실패 하였습니다.";
						logError(SmdtCnrKit.this, message);
						return 0;
					}
					handler.post(new TaskRunnable(this, "서버접속 완료.",15));

					if (stepTransfer(SmdtCnrKit.this, 3, 10) == 0) {
						resultCode = 103;
						message = "서버 등록에 실패 하였습니다.";
						logError(SmdtCnrKit.this, message);
						return 0;
					}
					handler.post(new TaskRunnable(this, "서버 인식엔진 연결중.",20));

					{
						boolean agentFind = false;

						// Tries to find an engine up to 10 times, pausing 100 ms after each miss,
						// and checks for a cancel request before each try; if all 10 fail the task
						// ends with 104.
						for(int i = 0 ; i < 10; i++) {
							if (cancelled) {
								resultCode = 200;
								message = "요청작업이 취소되었습니다.";
								return 0;
							}
							if (stepTransfer(SmdtCnrKit.this, 4, 100) != 0) {
								agentFind = true;
								break;
							} else {
								try {
									// An interrupt during the pause is only logged, and the loop
									// carries on.
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
						}

						if (!agentFind) {
							resultCode = 104;
							message = "사용가능한 인식엔진이 없습니다.";
							logError(SmdtCnrKit.this, message);
							return 0;
						}
					}
				}

				//4. DESC 설정
				//5. IMAGE 설정
				//6. IMAGE 전송
				if(ready) {
					handler.post(new TaskRunnable(this, "파일전송 중...", 50));
					// Step 55 runs first and step 6 only if it succeeds; either failure ends the
					// task with 105.
					if (stepTransfer(SmdtCnrKit.this, 55, 500) == 0) {
						resultCode = 105;
						message = "파일정보 전송중 오류가 발생 하였습니다.";
						logError(SmdtCnrKit.this, message);
						return 0;
					} else if (stepTransfer(SmdtCnrKit.this, 6, 500) == 0) {
						resultCode = 105;
						message = "파일 전송중 오류가 발생 하였습니다.";
						logError(SmdtCnrKit.this, message);
						return 0;
					}
				}else{
					// Without an image, only the command is sent, and its return value is not
					// checked.
					NatReqCmd(command.getBytes());
				}
				//7. 결과 대기
				handler.post(new TaskRunnable(this, "서버에서 처리중.", 75));
				{
					// Timeout in milliseconds. It is 25000 unless the command's
					// kind is NDC_PNUMBER_RECOG, which gets 5000.
					int waitMs = 25000;
					String workCode = "";
					try{
						// Takes the text between "<KIND>" and the next newline in the command.
						// Example: "<KIND>NDC_PNUMBER_RECOG\r\n" yields NDC_PNUMBER_RECOG and a
						// 5000 ms wait; a missing token, or no newline after it, leaves workCode
						// empty and the wait at 25000 ms.
						final String findToken = "<KIND>";
						int idx = desc.indexOf(findToken);
						final int nIndex = ((idx == -1) ? -1 : idx+findToken.length());
						if( nIndex != -1){
							idx = desc.indexOf("\n", nIndex);
							if( idx >= 0 ){
								workCode = desc.substring(nIndex, idx)
										.replace("\r","")
										.replace("\n","").trim();
							}
						}
						if( workCode.equals("NDC_PNUMBER_RECOG")){
							waitMs = 5000;	//5초
						}
					}catch(Throwable th){
						throw th;
					}

					// The uptime clock is used, so wall-clock changes do not affect the timeout.
					final long sTick = SystemClock.uptimeMillis();
					// Polls step 11 until it returns 12. A result of 0 fails at once with 106, 21
					// only updates progress, and any other value keeps polling.
					while (true) {
						if (cancelled) {
							resultCode = 200;
							message = "";
							// On cancel, step -100 is sent to the open transfer before the task
							// returns 200 with an empty message.
							stepTransfer(SmdtCnrKit.this, -100, 50);
							return 0;
						}
						final int nResult = stepTransfer(SmdtCnrKit.this, 11, 0);
						if (nResult == 0) {
							resultCode = 106;
							message = "서버에서 응답이 없습니다.";
							logError(SmdtCnrKit.this, message);
							return 0;
						} else if (nResult == 12) {
							message = "";
							resultCode = 0;
							break;
						} else if (nResult == 21) {
							handler.post(new TaskRunnable(this, "파일수신 중...", 90));
						}
						final long now = SystemClock.uptimeMillis();
						// On timeout the transfer is aborted and 0 is returned as no answer.
						if ((now - sTick) >= waitMs) {
							NatTransferAbort();
							resultCode = 106;
							message = "서버에서 응답이 없습니다.";
							logError(SmdtCnrKit.this, message);
							return 0;
						}
					}
					handler.post(new TaskRunnable(this, "처리완료.", 100));
				}
				return 1;
			}catch (OutOfMemoryError e){
				message = "메모리 오류입니다.";
				logError(SmdtCnrKit.this, message);
			}
			return 0;
		}// end of compute()

		@Override
		public void onCancelled() {

		}

		@Override
		public void onResult(Integer result) {
			cancelled = true;
			Log.d("SmdtCnrKit", "<<<<< End ---------------------------------------");

			if( listener != null){
				if(result == 0) {
					// On failure, step -100 is sent first, which does nothing if the handle is
					// already 0; the listener then gets resultCode and message.
					stepTransfer(SmdtCnrKit.this, -100, 0);
					ActivityNCardRequest.KitListener kitListener = (ActivityNCardRequest.KitListener) listener;
					kitListener.onResult(resultCode, message);
				}else if(ready){
					// The native result's image 0 and image 1 paths become resultImagePath1 and
					// resultImagePath2.
					final String data = NatGetResultText();
					final String face1 = NatGetResultImagePath(0);
					final String face2 = NatGetResultImagePath(1);

					ActivityNCardRequest.KitListener kitListener = (ActivityNCardRequest.KitListener)listener;
					ActivityNCardRequest.hideProgressOf(kitListener.activity);
					ActivityNCardRequest activity = kitListener.activity;
					// Results are stored and shown only while the activity is not finishing; the
					// progress display is hidden in either case.
					if (!activity.isFinishing()) {
						activity.resultData = data;
						activity.resultImagePath1 = face1;
						activity.resultImagePath2 = face2;
						activity.showResult();
					}
				}else{
					final String data = NatGetRepText();

					ActivityNCardRequest.KitListener kitListener = (ActivityNCardRequest.KitListener)listener;
					ActivityNCardRequest.hideProgressOf(kitListener.activity);
					ActivityNCardRequest activity = kitListener.activity;
					if (!activity.isFinishing()) {
						activity.resultData = data;
						activity.resultImagePath1 = "";
						activity.resultImagePath2 = "";
						activity.showResult();
					}
				}
			}
			// Closes the native transfer only if one was opened, then clears the handle so that
			// later stepTransfer calls return 0.
			if (transferHandle != 0){
				NatTransferClose();
			}
			transferHandle = 0;
		}

		@Override
		public void process(String title, int progress) {
			if( listener != null) {
				ActivityNCardRequest.KitListener kitListener = (ActivityNCardRequest.KitListener) listener;
				// Forwards each posted title and percentage, from 10 to 100 in compute, to the
				// activity's progress display.
				ActivityNCardRequest.updateProgress(kitListener.activity, title, progress);
			}
		}

	}// end of class TransferTask


	/**
	 * 네이티브 함수 정의
	 */
	public final native int NatSetPath( byte[] nLogPath, byte[] nConfigPath, byte[] nTempPath );
	public final native int NatSetTransferInfo(int nImageType, int nImageCount, int[] pWorkData, byte[] nLinkImagePath);
	public final native int NatDetectCorner(Bitmap pData, int zoomSize, int[] pWorkData, int nStartX, int nStartY, int regionMode, int nImageType);
	public final native int NatDetectCornerClose();
	public final native int NatGetCorner(Bitmap pData, int zoomSize, int[] pWorkData);

	public final native int NatTransferOpen(int nUseSsl);
	public final native int NatReqCmd(byte[] sDescData);
	public final native int NatWriteServerInfo(byte[] sFileName, int nPortNo, byte[] sFileData);
	/**
	 * Runs one numbered step of the open transfer; stepTransfer guards it with the handle check.
	 */
	public final native int NatTransferNextStep(final int nWorkStep, int nSladesec);
	public final native int NatTransferAbort();
	public final native int NatTransferOpenFast(int nUseSsl, byte[] sDescData, byte[] sUserID);
	public final native int NatTransferClose();

	public final native int NatRequestStepStart(final byte[] sDescData, final byte[] sUserID);
	public final native String NatGetResultText();
	public final native String NatGetResultImagePath(int nImageId);
	public final native String NatReadHostData(byte[] sFilePathData);
	public final native String NatGetRepText();
	public final native int NatDumpLog(byte[] sDumpData);
	

	/**
	 * Builds the Temp, Config and trace paths under the given root, creates the directories,
	 * deletes any old trace file, and hands the log, config and temp paths to NatSetPath.
	 */
	public SmdtCnrKit(String assetsRootDir){

        final String rootPath = assetsRootDir;
		final String tempDir = rootPath +"/Temp";
		configPath = rootPath + "/Config";
		final String tracePath = rootPath + "/trace_dump.txt";

		normPath = tempDir + "/norm.jpg";
		prevPath = tempDir + "/prev.jpg";

		AppUtil.makeDirs(rootPath);
		AppUtil.makeDirs(tempDir);
		AppUtil.makeDirs(configPath);
		AppUtil.deleteFile(tracePath);

		final String logPath = tracePath;
		NatSetPath(logPath.getBytes(),configPath.getBytes(),tempDir.getBytes());

		Log.d("SmdtCnrKit", "root:"+rootPath);
		Log.d("SmdtCnrKit", "cont:"+configPath);
		Log.d("SmdtCnrKit", "temp:"+tempDir);

	}

	/**
	 * Logs at error level and also passes the message to NatDumpLog.
	 */
	public static void logError(SmdtCnrKit kit, String message) {
		Log.e("SmdtCnrKit", message);
		kit.NatDumpLog(message.getBytes());
	}

	/**
	 * Returns 0 without a native call when no transfer is open, so callers treat a closed handle
	 * as a failed step.
	 */
	public static int stepTransfer(SmdtCnrKit kit, int nWorkStep, int nSladesec) {
		if (kit.transferHandle == 0) return 0;
		return kit.NatTransferNextStep(nWorkStep, nSladesec);
	}

	/**
	 * 샘플링 값을 계산한다.
	 */
	public final int calcSamples(int value, int limit){
		int ret = 1;
		if( limit < 1 ) return ret;
		if(value <= limit){
			return 1;
		}else{
			final int ratio = (value / limit);
			int n = 1;
			while( ratio > n){
				n *= 2;
			}
			ret = Math.min(8, n);
		}
		Log.d("SmdtCnrKit", "DetectSamples::samples = "+ret);
		return ret;
	}

    /**
     * 이미지 설정
     *
     * 이미지를 기계동작에 맞게 정규화 한다.
     *
     *
     * @param path
     * @param quality
     * @return 1, or 0 when the copy of the image fails
     */
	public int setImage(String path, int quality) {
		{
			// Example: a requested quality of 20 is stored as 32, while 80 is kept.
			this.quality = Math.max(32, quality);
		}

		Log.d("SmdtCnrKit", "setImage():: Start...");

		int[] hwinfo = AppUtil.getImageSize(path);
		int fileHeight = hwinfo[0];
		int fileWidth = hwinfo[1];
		// Sampling uses the longer side: types 1 and 2 go through calcSamples with limits of 1600
		// and 1800, types 3 and 4 always use 2, and other types use 1. Example: a 4000x3000 type 1
		// image gets 2.
		if(imageType == 1){
			final int limit = 1600;
			sampleSize= calcSamples(Math.max(hwinfo[0], hwinfo[1]), limit);
		}else if( imageType == 2 ){
			final int limit = 1800;
			sampleSize = calcSamples(Math.max(hwinfo[0], hwinfo[1]), limit);
		}else if( imageType == 3 || imageType == 4) {
			sampleSize = 2;
		}else{
			sampleSize = 1;
		}

		Log.d("SmdtCnrKit", "Image Info=> "+fileHeight+" X "+fileWidth+" Norm Samples = "+sampleSize);

		//이미지 정규화작업
		if( sampleSize == 1){
			{
				//2. 사진복사
				String destPath = normPath;
				// With no downsampling, the source bytes are copied unchanged to normPath; a read
				// or write error returns 0.
				File fileToCopy = new File(path);
				File newCopiedFile = new File(destPath);
				try (FileInputStream inStream = new FileInputStream(fileToCopy);
					FileOutputStream outStream = new FileOutputStream(newCopiedFile)) {
					byte[] buffer = new byte[8192];
					int length;
					// read returns -1 at end of stream, which ends the loop.
					while ( (length = inStream.read(buffer, 0, buffer.length)) > -1)
					{
						outStream.write(buffer, 0, length);
					}
				} catch (IOException e) {
					e.printStackTrace();
					return 0;
				}

			}

			Log.d("SmdtCnrKit", "Copy Source file ...");
		}else {
			// Otherwise the image is decoded at 1/sampleSize and re-encoded at this.quality; a
			// failed decode leaves normPath as it was.
			Bitmap inImg = AppUtil.loadBitmap(path, sampleSize);
			if (inImg != null) {
				final String destPath = normPath;
				AppUtil.saveBitmap(inImg, destPath, this.quality);
				AppUtil.recycleBitmap(inImg);

				Log.d("SmdtCnrKit", "Nomalize:" + inImg.getWidth() + " X " +
						inImg.getHeight() + " comp:" + this.quality);
			}
		}

		final int[] workData = new int[8];
		// Registers norm.jpg with a count of 1 and a fresh eight-int array; sendCorners later
		// makes the same call with a count of 2 and the real corners.
		NatSetTransferInfo(imageType, 1, workData, "norm.jpg".getBytes());

		Log.d("SmdtCnrKit", "setImage():: End...");
		return 1;
	}

    public int setPrevBitmap(){

        Log.d("SmdtCnrKit", "setPrevBitmap():: start...");

        // Requires setImage to have written normPath first.
        if( normPath == null || !new File(normPath).exists()){
            return 0;
        }

		int[] hwinfo = AppUtil.getImageSize(normPath);
		// Chooses the preview sample against frameWidth, which overwrites the value setImage
		// stored and so changes the factor sendCorners applies.
		sampleSize = calcSamples(Math.max(hwinfo[0], hwinfo[1]), frameWidth);

		//1. preview 이미지 생성.
		final Bitmap prevImg = AppUtil.loadBitmap(normPath, sampleSize);

		if(prevImg == null) {
			return 0;
		}

		//2. 이미지 정방향 보정
		if (prevImg.getHeight() > prevImg.getWidth()) {
			if( imageType == 2 ||imageType == 1 ) {
				Matrix matrix = new Matrix();
				matrix.postRotate(90);
				Bitmap rotImg = null;
				try {
					final Bitmap bmRotate = Bitmap.createBitmap(prevImg, 0, 0, prevImg.getWidth(), prevImg.getHeight(), matrix, true);
					rotImg = (Bitmap)new WeakReference(bmRotate).get();
				}catch (OutOfMemoryError e){
					e.printStackTrace();
				}
				AppUtil.recycleBitmap(prevImg);
				if (rotImg != null) {
					AppUtil.saveBitmap(rotImg, prevPath, quality);
					AppUtil.recycleBitmap(rotImg);

					Log.d("SmdtCnrKit", "setPrevBitmap():: End. rotate saved...");
				}
			}else{
				AppUtil.saveBitmap(prevImg, prevPath, quality);
				AppUtil.recycleBitmap(prevImg);

				Log.d("SmdtCnrKit", "setPrevBitmap():: End. norm saved...");
			}
		} else {
			AppUtil.saveBitmap(prevImg, prevPath, quality);
			AppUtil.recycleBitmap(prevImg);

			Log.d("SmdtCnrKit", "setPrevBitmap():: End. norm saved...");
		}
		return 1;

	}// end of setPrevBitmap()

	/**
	 * 좌표 전송
	 *
	 * @param data 0~7번까지 정점 좌표
	 * @return 1
	 */
	public int sendCorners(int[] data) {
		final int[] workData = new int[8];
		// Each of the eight values is multiplied by sampleSize. Example: with sampleSize 2, a
		// corner at (150, 90) is sent as (300, 180).
		for (int i = 0; i < 8; i++) {
			workData[i] = data[i] * sampleSize;
		}
		NatSetTransferInfo(imageType, 2, workData,"norm.jpg".getBytes() );
		return 1;
	}

    /**
     * NCR Library가 읽어드리는 이미지 유형을 설정한다.
     *
     * @param imageType
     * @param frameWidth
     * @param margin
     */
    public void setParams(int imageType, int frameWidth, int margin) {
		// setImage, setPrevBitmap and both tasks read these three fields, so this must be called
		// before them.
		this.imageType = imageType;
		this.frameWidth = frameWidth;
		this.borderMargin = margin;
	}
	

	/**
	 * NCR Library 설정을 지정한다.
	 *
	 * @param context
	 * @return NCR Library 객체
	 */
	public synchronized static SmdtCnrKit getInstance(final String context){
        String logMsg = "";
        // Synchronized so that concurrent first calls create only one kit; later calls ignore the
        // argument and return the existing kit.
        if (instance == null){
			SmdtCnrKit newInstance = new SmdtCnrKit(context);
			instance = newInstance;
            logMsg += "New Object allocated.";
		}else{
            logMsg += "Skip...";
        }
        Log.d("SmdtCnrKit", "getInstance()::"+logMsg);
		return instance;
	}

	/**
	 * 서버 접속에 필요한 호스트 정보를 업데이트 한다.
	 *
	 * @return 성공은 1, 실패시 0
	 */
	public int updateHostInfo(boolean forceUpdate) {

		final String addrFile = configPath+"/addr.dat";

		boolean isFileExist = false;
		if (!forceUpdate){
			// Unless forceUpdate is set, an existing addr.dat makes the method return 1 without
			// any lookup.
			if(addrFile != null && new File(addrFile).exists()){
				isFileExist = true;
			}
		}
		if( isFileExist ) {
            Log.d("SmdtCnrKit", "updateHostInfo::Skip.");
            return 1;
		}

		final String cmpFile = configPath+"/cif.dat";

		// 설정정보 파일 읽기
		String cifInfo = NatReadHostData(cmpFile.getBytes());
		// Reads host and port from the text NatReadHostData returns for cif.dat, using the <ADDR>
		// and <PORT> tags; if either is empty the method returns 0.
		TextParser parser = new TextParser(cifInfo);

		String hostName = parser.findValue("<ADDR>");
		String portStr = parser.findValue("<PORT>");

		if( hostName.length() < 1 || portStr.length() < 1){
			Log.d("SmdtCnrKit", "updateHostInfo::Invalid Data. hostName="+hostName+"PORT="+portStr);
			return 0;
		}
		// Validate Host Name
		String[] ipaddr = null;
		try {
			// Resolves every address for the host; an unknown host leaves ipaddr null, and the
			// method returns 0.
			final InetAddress[] addrs = InetAddress.getAllByName(hostName);
			ipaddr = new String[addrs.length];
			for( int i = 0 ; i < addrs.length; i++) {
				ipaddr[i] = addrs[i].getHostAddress();
				Log.d("SmdtCnrKit", "GetIPAddressByName::IP["+i+"] = "+ipaddr[i]);
			}
		} catch (UnknownHostException e) {
		}
		if( ipaddr == null ) {
			Log.d("SmdtCnrKit", "updateHostInfo::Host IP Find Error !!");
			return 0;
		}

		// Validate Host IP
		boolean result = false;
		String researredIp = null;
		for( String ip : ipaddr) {
			final String ip1 = "isValidIp::ipaddr="+ip;
			Log.d("SmdtCnrKit", ip1);
			if( ip == null) continue;

			result = false;
			String trimmed = ip.trim();
			String resultMsg;
			if (trimmed.length() >= 8 ) {
				trimmed = trimmed.trim();
				final byte[] digits = trimmed.getBytes();
				int nCount = 0;
				boolean digitInvalid = false;
				for (final byte chiper : digits) {
					if (chiper == '.') {
						nCount++;
					} else if (!(chiper >= '0' && chiper <= '9')) {
						digitInvalid = true;
						break;
					}
				}
				if (digitInvalid) {
					resultMsg = "isValidIp::ipaddr=" + trimmed + " is Digit Invalid.";
					Log.d("SmdtCnrKit", resultMsg);
				} else if (nCount == 3) {
					result = true;
					resultMsg = "isValidIp::ipaddr=" + trimmed + " is OK.";
					Log.d("SmdtCnrKit", resultMsg);
				} else {
					Log.d("SmdtCnrKit", "isValidIp::ipaddr=" + trimmed + " is dotCount = "+nCount);
					resultMsg = "isValidIp::ipaddr=" + trimmed + " is Format Invalid.";
					Log.d("SmdtCnrKit", resultMsg);
				}
			} else {
				resultMsg = "isValidIp::ipaddr=" + trimmed + " is Langth Invalid.";
				Log.d("SmdtCnrKit", resultMsg);
			}
			if (result) {
				researredIp = ip;
				break;
			}
		}
		if (!result){
			Log.d("SmdtCnrKit", "updateHostInfo::Host IP Find Error !!");
			return 0;
		}

		// parseInt throws NumberFormatException if the port tag is not a number.
		final int port = Integer.parseInt(portStr);

		Log.d("SmdtCnrKit", "updateHostInfo::Set IP = "+researredIp+"["+port+"]");

		{
			final String fileName = addrFile;
			final String fileData = researredIp;

			// Write Server Info
			AppUtil.deleteFile(addrFile);
			// The old addr.dat has just been deleted, and the method returns whatever
			// NatWriteServerInfo returns.
			int nResult = NatWriteServerInfo(fileName.getBytes(), port, fileData.getBytes());
			Log.d("SmdtCnrKit", "updateHostInfo::Save IP = "+researredIp+"["+port+"]");

			return nResult;
		}
	}

}// end of class
