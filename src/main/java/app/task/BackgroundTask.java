package app.task;

import android.os.Handler;
import android.os.Looper;

/**
 * compute runs on this worker thread; exactly one of onResult or onCancelled then runs on the main
 * thread.
 */
public abstract class BackgroundTask extends Thread {
    public Handler handler; // 메인 핸들러
    public boolean cancelled; // 작업 취소 되었는가 ?
    public int result; // 작업 결과

    public BackgroundTask() {
        super();

        this.cancelled = false;
        this.handler = new Handler(Looper.getMainLooper()); // 메인 핸들러 생성
    }

    /**
     * 백그라운드로 동작됨 - 실제작업함수
     */
    @Override
    public void run() {
        result = compute();

        this.handler.post(new Runnable() { // UI 스레드
            @Override
            public void run() {
                // cancelled is only checked here, after compute has finished, so cancelling never
                // stops compute itself.
                if (cancelled) {
                    onCancelled(); // 작업이 취소 의뢰 되었다.
                } else {
                    onResult(result); // 작업의 결과를 통보한다.
                }
            }
        });
    }

    public abstract void process(String text, int value);
    public abstract Integer compute(); // 작업함수

    public abstract void onResult(Integer result); /// 작업 결과보고
    public abstract void onCancelled(); // 작업 취소 보고
}
