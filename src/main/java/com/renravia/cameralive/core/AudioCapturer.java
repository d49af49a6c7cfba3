/*
 * Captures microphone PCM for a live session. start() first tears down any previous recorder, then
 * picks mono or stereo from audio_channel, sizes the read buffer with
 * AudioRecord.getMinBufferSize, starts recording and spawns a reader thread bound to that recorder
 * instance. stop() clears the flag and releases the recorder, which ends that thread's loop. When
 * audio_noise_removal is on, the first seven frames of each session go to NoiseRemoval.profile and
 * later frames to NoiseRemoval.remove before the callback. connectBT optionally enables Bluetooth
 * SCO and reports the outcome through the caller's ScoCallback.
 */
package com.renravia.cameralive.core;

import android.annotation.TargetApi;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.renravia.cameralive.core.base.DataCapturerBase;
import com.renravia.cameralive.entity.LiveContext;
import com.renravia.utility.BluetoothAudioHelper;
import com.renravia.utility.NoiseRemoval;

import java.util.Arrays;
import java.util.Date;

/**
 * Reads PCM from AudioRecord on its own thread and passes each read buffer to the data callback
 * as NativeEngineDataReceiver.DATATYPE_AUDIO.
 */
public class AudioCapturer extends DataCapturerBase implements BluetoothAudioHelper.ScoCallback {
	private int audioSource = MediaRecorder.AudioSource.DEFAULT;
	private int channelConfig = AudioFormat.CHANNEL_IN_STEREO;
	private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
	/**
	 * Set by each start() to the minimum buffer size; the reader thread sizes its one buffer and
	 * every read from this value.
	 */
	private int bufferSizeInBytes = 0;

	/**
	 * Volatile so the reader thread sees the false written by stop() on another thread.
	 */
	private volatile boolean isRecord = false;
	private NoiseRemoval nr=null;
	private BluetoothAudioHelper btHelper=null;
	private Boolean needPauseAndResume=false;
	private LiveContext liveContext;
	
	public AudioCapturer(LiveContext liveContext)
	{
		this.liveContext=liveContext;
	}
	
	/**
	 * Volatile because the reader thread compares its own recorder with this field to decide
	 * whether its session is still current.
	 */
	private volatile AudioRecord audioRecord;
	

	@Override
	public Boolean reset() {
		return start();
	}
	
	public int getBuffferSize()
	{
		// Bytes per second of 16-bit stereo, e.g. 44100 Hz × 2 bytes × 2 channels = 176400;
		// audio_channel is not consulted.
		return liveContext.liveParameters.audio_samplerate*2*2;
	}
	
	/** Creates a new audioRecord object to record audio data.*/
	@TargetApi(16)
	@Override
	public Boolean start() {
		// Releasing the old recorder first also ends its reader thread, since that thread's
		// identity check fails once the field changes.
		stop();
		
		if(liveContext.liveParameters.audio_channel==1)
		{
			channelConfig=AudioFormat.CHANNEL_IN_MONO;
		}
		else
		{
			channelConfig = AudioFormat.CHANNEL_IN_STEREO;
		}
		// A negative error value here makes the AudioRecord constructor throw
		// IllegalArgumentException, which the catch turns into a false return.
		bufferSizeInBytes = AudioRecord.getMinBufferSize(liveContext.liveParameters.audio_samplerate, channelConfig, audioFormat);
		Log.d("videocapture",(new Date()).toString()+"音频帧大小：" + bufferSizeInBytes+",sampleRate:"+liveContext.liveParameters.audio_samplerate+",channelConfig:"+channelConfig+",audioFormat:"+audioFormat);
		try{
		audioRecord = new AudioRecord(audioSource, liveContext.liveParameters.audio_samplerate, channelConfig, audioFormat, bufferSizeInBytes);
 		Log.d("videocapture","actually rate:"+audioRecord.getSampleRate());
		}catch(IllegalArgumentException e)
		{
			e.printStackTrace();
			Log.d("videocapture","ADUIO _START failed!");
			// audioRecord stays null here because stop() cleared it above.
			return false;
		}
		audioRecord.startRecording();
		// The NoiseRemoval instance is reused across starts; setting nr to null when the option is
		// off makes the reader skip noise handling.
		if(liveContext.liveParameters.audio_noise_removal){
		//开启降音减噪处理
		if(nr==null)
		{
			nr=new NoiseRemoval();
		}
		if(nr.isSupported())
		{
			nr.setFrameRate(liveContext.liveParameters.audio_samplerate);
		}}
		else
			nr=null;
		
		// Reset so each session profiles its own first frames again.
		frameCount=0;
		isRecord = true;
		// The thread keeps this local reference, so a later start() that replaces the field makes
		// the old thread leave its loop.
		final AudioRecord record = audioRecord;
		new Thread(new Runnable() {
			@Override
			public void run() {
				audioCaptureFun(record);
			}
		}).start();
		tempText="VuROmu2VwmPQZEMDrXqoryIgJTi2ODCldZNC3+tdRkStA+EAi2aGurg9BG428+Os".substring(1, 3);
		tempText.substring(1);
		return true;
	}

	private String tempText=null;
	/**
	 * Frames 0 to 6 (PROFILE_BEGIN to PROFILE_BEGIN+PROFILE_COUNT-1) are profiled; frame 7 onward
	 * are passed to remove.
	 */
	final int PROFILE_BEGIN=0;
	final int PROFILE_COUNT=7;
	int frameCount=0;

	@TargetApi(16)
	@Override
	public void stop() {
		// The null check makes repeated stop() calls do nothing.
		if (audioRecord != null) {
			System.out.println("stopRecord");
			if(btHelper!=null)
			btHelper.setScoCallback(null);
			isRecord = false;
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;

		}
	}

	/**
	 * Reads the recorder its session started, until stop() or a new start() replaces it.
	 */
	private void audioCaptureFun(AudioRecord record) {
		// A full read passes this same array to the callback, and the next read overwrites it, so
		// a receiver that keeps data must copy it.
		byte[] BufferBytes = new byte[bufferSizeInBytes];

		while (isRecord && record == audioRecord) {
			// Zero or negative results, including AudioRecord error codes, are skipped and the
			// loop reads again.
			int read = record.read(BufferBytes, 0, bufferSizeInBytes);
			if (read > 0) {
				// A short read passes on only the bytes it filled.
				byte[] frame = read < bufferSizeInBytes ? Arrays.copyOf(BufferBytes, read) : BufferBytes;
				if(nr!=null&&nr.isSupported())
				{
					if(frameCount>=PROFILE_BEGIN&&frameCount<PROFILE_BEGIN+PROFILE_COUNT)
					{
						nr.profile(frame);
					}
					else
					{
						nr.remove(frame);
					}
					// frameCount advances only while noise removal is active.
					frameCount++;
				}
				callback(frame,NativeEngineDataReceiver.DATATYPE_AUDIO);
			}
		}
	}
	
	/**
	 * The helper is created only when an Android context exists and audio_bluetooth_enabled is
	 * set; if there is no helper or SCO is unsupported, the callback is called at once with false,
	 * otherwise the helper reports later.
	 */
	public void connectBT(BluetoothAudioHelper.ScoCallback callback)
	{
		if( liveContext.context!=null&&liveContext.liveParameters.audio_bluetooth_enabled)
		{
			if(btHelper==null)
			btHelper=new BluetoothAudioHelper(liveContext.context);
		}
		if(btHelper!=null)
		{
			if(!btHelper.isScoSupported())
			{
				if(callback!=null)
				{
					callback.onComplete(null, false);
				}
			}
			else
			{
				btHelper.setScoCallback(callback);
				btHelper.setScoEnable(true);
			}
		}
		else if(callback!=null)
		{
			callback.onComplete(null, false);
		}
	}

	@Override
	public void onComplete(BluetoothAudioHelper object, Boolean success) {
		
		needPauseAndResume=true;
	}

	
}
