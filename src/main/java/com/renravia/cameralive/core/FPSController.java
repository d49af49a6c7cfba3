/*
 * Re-paces incoming frames to a fixed output rate. writeFrame copies the latest frame into one
 * cache, and a single-thread scheduled executor calls processOnce every mspf nanoseconds.
 * processOnce hands that cache to the callback through sendFrame. setFps must run before start,
 * because start schedules nothing while mspf is 0. On every fps-th tick processOnce compares
 * elapsed wall time with one second and either sends extra frames or reschedules the timer to
 * absorb the drift. The timer thread updates the counters in the shared FPSControllerStatInfo,
 * getStatInfo reads them, and stop resets all state.
 */
package com.renravia.cameralive.core;

import android.util.Log;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FPSController {

    public class FPSControllerStatInfo {
        public long fpc = 0;
        public double avgFps = 0;
        public long totalOutFrames;
        public long totalDropCameraFrames; //相机采集丢的帧
        public long totalDuplicateFrames;//输出重复帧
        public long totalOutVideoDropFrames; // 推流发送时丢的帧
        public long totalOutAudioDropFrames; // 推流发送时丢的帧
        public long bufferRemainingAudioDataLength; //缓存中剩余的字节
        public long bufferRemainingVideoDataLength; //缓存中剩余的字节

        public int bufferRemainingRate; //缓冲剩余容量，0~100的比率
        public int bitrate; //转码后的码率，bps
        public int frameRate; //转码后的均帧和率，fps
        public boolean engineHasDown; //engine是否宕机

        public FPSControllerStatInfo() {
            fpc = 0;
            avgFps = 0;
            totalOutFrames = 0;
            totalDropCameraFrames = 0;
            totalDuplicateFrames = 0;
            totalOutVideoDropFrames = 0;
            bufferRemainingAudioDataLength = 0;
            bufferRemainingVideoDataLength = 0;

            bufferRemainingRate = 0;
            bitrate = 0;
            frameRate = 0;
        }
    }

    //回调
    public interface FPSControllerCallback {

        /**
         * @return 0-数据被接收
         * 1-已满，丢弃数据
         */
        public int onFrame(byte[] buffer);
    }

    private FPSControllerCallback frameCallback;

    private byte[] cache = null;
    private ScheduledThreadPoolExecutor timer = new ScheduledThreadPoolExecutor(1);
    private long fps = 0;//app设置的fps
    /**
     * Interval between timer ticks in nanoseconds, set by setFps as 1e9 / fps with integer
     * division; 25 fps gives 40,000,000.
     */
    private long mspf = 0;
    /**
     * Counts ticks since the last drift check; on the fps-th tick it wraps to 0 and the elapsed
     * time is measured.
     */
    private long correctFpsPoint = 0;//用于开始的时候，误差补偿计数
    private long previouseBeginTimeNs = 0;//当前的时间
    /**
     * Accumulated drift in nanoseconds: positive means ticks are running behind wall time,
     * negative means they are ahead.
     */
    private long delay = 0;
    private ScheduledFuture<?> runFuture;
    private Runnable task = null;
    FPSControllerStatInfo fcsi = new FPSControllerStatInfo();

    /**
     * fpc is copied and then cleared, so each call reports the frames delivered since the previous
     * call. avgFps divides the total delivered frames by the seconds since the first frame was
     * offered, and it returns the same shared object each time until stop replaces it.
     */
    public FPSControllerStatInfo getStatInfo() {
        fcsi.fpc = fpc;
        fpc = 0;
        fcsi.avgFps = fcsi.totalOutFrames / ((double) (System.currentTimeMillis() - s_beginTimeMs) / 1000.0);
        return fcsi;
    }

    private long fpc = 0;
    private long s_beginTimeMs = 0;

    /**
     * For ticks 1 to fps-1 the method only sends the cached frame; the timing work happens on the
     * fps-th tick, which is about one second of ticks.
     */
    private void processOnce() {
        correctFpsPoint += 1;
        if (correctFpsPoint < fps) {
            //校正
            sendFrame();

        } else {

            correctFpsPoint = 0;
            long currentBeginTimeNs = System.nanoTime();
            sendFrame();
            if (previouseBeginTimeNs == 0) {
                // On the first check there is no earlier timestamp, so the code assumes one
                // exactly one second back, which makes the first drift contribution zero.
                previouseBeginTimeNs = currentBeginTimeNs - 1000000000l;
            }

            //delay的值只会时走->正值或<-负值
            //那么当他的终为走->正值时，则加速执行发帧次，快速发送，消耗迟延
            //当终止为走<-负值时，则间隔时常增长发帧
            delay += currentBeginTimeNs - (previouseBeginTimeNs + 1000000000l);

            previouseBeginTimeNs = currentBeginTimeNs;//走客观时间
            // Corrects only once the drift passes one frame interval either way; smaller drift
            // keeps accumulating across seconds.
            if (delay > mspf || delay < -mspf) {

                // Catch-up step. With delay 50 ms and mspf 40 ms, two extra frames are sent and
                // delay ends at -30 ms. When delay starts negative, this loop is skipped entirely.
                while (delay > 0) {
                    sendFrame();
                    delay -= mspf;
                }

                //减就走快的时间补偿
                //上面调整了帧数，现在修改定时器的时常间隔，缩短时常

                Log.v("videocapture", Long.toString(delay));

                //因为Java 的timer只有schedule方法，而没有更改定时器的参数的功能，所以只得通过结束定时器并在重新启动的方式安撤改定时器的参数
                // 重启定时器

                runFuture.cancel(false);
                // Scheduled executors cannot change a running period, so the task is cancelled and
                // re-created. After the loop delay is zero or negative, so -delay is a valid
                // initial wait that pushes the next tick later by the leftover amount (30 ms in
                // the example above).
                runFuture = timer.scheduleAtFixedRate(task = new Runnable() {
                    @Override
                    public void run() {
                        processOnce();
                    }
                }, -delay, mspf, TimeUnit.NANOSECONDS);
                // The drift has been absorbed by the extra frames and the postponed start, so
                // counting restarts from zero.
                delay = 0;
            }
        }
    }

    /**
     * Synchronized with writeFrame so the cache cannot be replaced while the callback reads it.
     * The same cache is re-sent on every tick until a new frame arrives. A non-zero callback
     * result counts as an output drop. A successful send while acceptCache is already true means
     * no new frame came in since the last send, so it is counted as a duplicate.
     */
    private synchronized void sendFrame() {
        if (frameCallback != null && cache != null) {

            // The average-rate clock starts at the first tick that actually offers a frame, not at
            // start().
            if (s_beginTimeMs == 0) {
                s_beginTimeMs = System.currentTimeMillis();
            }

            if (frameCallback.onFrame(cache) != 0) {
                fcsi.totalOutVideoDropFrames += 1;
            } else {
                fcsi.totalOutFrames += 1;
                fpc += 1;
                if (acceptCache) {
                    fcsi.totalDuplicateFrames += 1;
                }
            }
            // Reopens the cache so the next writeFrame is stored instead of counted as a camera
            // drop.
            acceptCache = true;
        }
    }

    private boolean running = false;

    /**
     * Returns 1 after scheduling ticks and 0 when setFps has not set an interval. It rebuilds the
     * executor if a previous stop shut it down, and it clears the cache so no stale frame from an
     * earlier run is sent.
     */
    public int start() {
        if (mspf > 0) {
            if (timer.isShutdown()) {
                timer = new ScheduledThreadPoolExecutor(1);
            }
            cache = null;
            running = true;
            runFuture = timer.scheduleAtFixedRate(task = new Runnable() {
                @Override
                public void run() {
                    processOnce();
                }
            }, 0, mspf, TimeUnit.NANOSECONDS);
            return 1;
        }
        return 0;
    }

    /**
     * Returns 0 if not running. Otherwise it shuts down the executor and resets fps, the interval
     * and every counter, so setFps must be called again before the next start.
     */
    public int stop() {
        if (running) {
            running = false;
            runFuture.cancel(false);
            timer.shutdown();
            fps = 0;
            mspf = 0;
            correctFpsPoint = 0;
            previouseBeginTimeNs = 0;
            delay = 0;
            runFuture = null;
            task = null;
            cache = null;
            fcsi = new FPSControllerStatInfo();
            fpc = 0;
            s_beginTimeMs = 0;
            acceptCache = true;
            return 1;
        }
        return 0;
    }

    private boolean acceptCache = true;

    /**
     * Returns 1 when the frame is copied. It returns 0 when stopped, when rgba is null, or when
     * the cache still holds a frame no tick has sent yet; that last case is counted in
     * totalDropCameraFrames. The copy lets the caller reuse its buffer, and the cache is
     * reallocated only when the frame size changes.
     */
    public synchronized int writeFrame(byte[] rgba) {
        if (running) {
            if (rgba == null) {
                return 0;
            }

            // 上一帧尚未发送时丢弃新进来的帧
            if (acceptCache) {
                acceptCache = false;
                if (cache == null || cache.length != rgba.length) {
                    cache = new byte[rgba.length];
                }
                System.arraycopy(rgba, 0, cache, 0, rgba.length);
                return 1;
            } else {
                fcsi.totalDropCameraFrames += 1;
                return 0;
            }
        } else {
            return 0;
        }
    }

    public void setFrameCallback(FPSControllerCallback cb) {
        frameCallback = cb;
    }

    /**
     * Returns 1 for a positive rate and 0 otherwise; 30 fps gives mspf 33,333,333 ns. While
     * running, the timer restarts with zero initial delay only if the interval actually changed,
     * and the drift counters are left as they are.
     */
    public int setFps(int fps_t) {
        if (fps_t > 0) {
            long prev = mspf;
            fps = fps_t;
            mspf = (1000000000l / fps);

            if (running) {//running时重启timer
                if (prev != mspf) {
                    runFuture.cancel(false);
                    runFuture = timer.scheduleAtFixedRate(task = new Runnable() {
                        @Override
                        public void run() {
                            processOnce();
                        }
                    }, 0, mspf, TimeUnit.NANOSECONDS);
                }
            }
            return 1;
        }
        return 0;
    }
}
