/*
 * Bound Android service that reads text aloud with the platform TextToSpeech engine. speak stores
 * the job id and text. The text is sent to the engine at once when the engine is ready and not
 * paused; otherwise it waits until onInit or resume sends it. Engine progress callbacks carry the
 * job id inside the utterance id. They are re-posted to the main looper, where anything not
 * matching the current jobId is dropped, so listeners only hear about the latest text. pause and
 * stop both stop the engine; they differ in whether spokenOffset is kept for resume.
 */
package com.zalratec.tts;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.util.Locale;

import app.log.LogHelper;

/**
 * 朗读服务: 通过系统的 TextToSpeech 朗读一段文字, 并把朗读进度和结束回调给阅读视图.
 * 每段文字带一个任务号, 回调时原样带回, 调用方据此丢弃过期的回调.
 */
public class TtsServer extends Service implements TextToSpeech.OnInitListener {

    public static final String TAG = TtsServer.class.getName();

    /**
     * Returned from onBind so local clients can call the service directly.
     */
    public class LocalBinder extends Binder {
        public TtsServer getService() {
            return TtsServer.this;
        }
    }

    public interface SpeakListener {
        void onSpeakDone(int jobId);

        /**
         * rangeStart 为正在朗读的位置, 以半个字符为单位 (即字符序号的两倍).
         */
        void onSpeakProgress(int jobId, int rangeStart);
    }

    public final LocalBinder binder = new LocalBinder();
    /**
     * Engine callbacks are forwarded here so the job check and state changes run on the main
     * looper, not on the engine's callback thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Set to null by release; onInit and speak then return early.
     */
    public TextToSpeech tts;
    public boolean ready = false;
    public SpeakListener speakListener;

    public float speechRate = 1.0f;
    public float pitch = 1.0f;

    public boolean paused = false;
    // 当前任务; text 为 null 表示没有待读的文字
    public int jobId = -1;
    public String text = null;
    // 本次送给引擎的文字在 text 中的起点, 暂停后从最近朗读的位置继续
    public int textOffset = 0;
    /**
     * Character index in text of the latest range the engine reported. resume restarts from here.
     * If the engine never reports ranges, it stays equal to textOffset.
     */
    public int spokenOffset = 0;

    @Override
    public void onCreate() {
        super.onCreate();
        // Construction is asynchronous: ready stays false until onInit reports SUCCESS.
        tts = new TextToSpeech(this, this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }

    @Override
    public void onInit(int status) {
        // release may run before initialization completes, leaving nothing to set up.
        if (tts == null) {
            return;
        }
        if (status != TextToSpeech.SUCCESS) {
            LogHelper.error(TAG, "tts init failed: " + status);
            return;
        }
        ready = true;
        tts.setLanguage(Locale.CHINA);
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                final int id = parseJob(utteranceId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id != jobId) {
                            return;
                        }
                        // Clearing text marks the job finished, so a later resume or onInit does
                        // not reread it.
                        text = null;
                        if (speakListener != null) {
                            speakListener.onSpeakDone(id);
                        }
                    }
                });
            }

            @Override
            public void onError(String utteranceId) {
                // A failed utterance ends the job exactly as a finished one does.
                onDone(utteranceId);
            }

            @Override
            public void onRangeStart(String utteranceId, final int start, int end, int frame) {
                final int id = parseJob(utteranceId);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (id != jobId) {
                            return;
                        }
                        // start is relative to the substring sent, so adding textOffset gives the
                        // position in the full text. For example, resuming at 100 and reporting
                        // start 5 gives 105, which the listener receives as 210.
                        spokenOffset = textOffset + start;
                        if (speakListener != null) {
                            speakListener.onSpeakProgress(id, spokenOffset * 2);
                        }
                    }
                });
            }
        });
        // Rate and pitch set before the engine was ready are applied now.
        applyVoice();
        // Sends text that speak queued before initialization, unless the user paused meanwhile.
        if (text != null && !paused) {
            speakFrom(textOffset);
        }
    }

    public void setSpeakListener(SpeakListener listener) {
        this.speakListener = listener;
    }

    /**
     * speed 取 0..100, 50 为正常语速; 0 为一半, 100 为两倍.
     */
    public void setSpeed(int speed) {
        if (speed <= 50) {
            // Worked values: speed 0 gives 0.5, 25 gives 0.75, 50 gives 1.0, 75 gives 1.5 and 100
            // gives 2.0. The two halves meet at 1.0.
            speechRate = 0.5f + speed / 100f;
        } else {
            speechRate = 1.0f + (speed - 50) / 50f;
        }
        applyVoice();
    }

    /**
     * 0 为女声, 1 为男声; 系统引擎不一定有两种声音, 以音调区分.
     */
    public void setSpeaker(int speaker) {
        // Any value other than 1 gets the higher pitch.
        pitch = speaker == 1 ? 0.8f : 1.1f;
        applyVoice();
    }

    public final void applyVoice() {
        // Before onInit the values are only stored.
        if (tts != null && ready) {
            tts.setSpeechRate(speechRate);
            tts.setPitch(pitch);
        }
    }

    /**
     * 朗读一段文字. 引擎尚未就绪或处于暂停时先记下, 就绪/恢复后再读.
     */
    public boolean speak(int jobId, String text) {
        if (tts == null || text == null) {
            return false;
        }
        this.jobId = jobId;
        this.text = text;
        // A new text always starts from its beginning, discarding the previous job's position.
        textOffset = 0;
        spokenOffset = 0;
        if (ready && !paused) {
            return speakFrom(0);
        }
        return true;
    }

    public final boolean speakFrom(int offset) {
        // Also rejects empty text and an offset at or past the end, so the engine is never given
        // an empty string.
        if (text == null || offset >= text.length()) {
            return false;
        }
        textOffset = offset;
        spokenOffset = offset;
        Bundle params = new Bundle();
        // QUEUE_FLUSH drops whatever the engine was still reading. The utterance id "job-N" is
        // what parseJob reads back in the callbacks.
        int ret = tts.speak(text.substring(offset), TextToSpeech.QUEUE_FLUSH, params, "job-" + jobId);
        return ret == TextToSpeech.SUCCESS;
    }

    /**
     * 系统引擎不能暂停, 先停下并记住读到的位置.
     */
    public void pause() {
        // spokenOffset is left as is, so resume continues near the last reported range.
        paused = true;
        if (tts != null) {
            tts.stop();
        }
    }

    public void resume() {
        if (!paused) {
            return;
        }
        paused = false;
        // If the engine is not ready yet, clearing paused is enough, because onInit will start
        // reading.
        if (ready && text != null) {
            speakFrom(spokenOffset);
        }
    }

    /**
     * 停止朗读 (如来电时); 之后 resume 从本段文字开头重读.
     */
    public void stop() {
        paused = true;
        // Resetting the offset is what makes the next resume start the text over.
        spokenOffset = 0;
        if (tts != null) {
            tts.stop();
        }
    }

    public void release() {
        text = null;
        // Dropping the listener means no further callbacks reach the reading view.
        speakListener = null;
        if (tts != null) {
            tts.stop();
            tts.shutdown();
            tts = null;
        }
        ready = false;
    }

    public static int parseJob(String utteranceId) {
        try {
            // Takes everything after the first '-'. "job-7" gives 7 and "job--1" gives -1. Any
            // malformed id falls back to -1.
            return Integer.parseInt(utteranceId.substring(utteranceId.indexOf('-') + 1));
        } catch (Exception e) {
            return -1;
        }
    }
}
