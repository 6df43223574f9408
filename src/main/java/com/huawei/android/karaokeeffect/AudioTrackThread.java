/*
 * Runs a 44.1 kHz stereo 16-bit stream track on its own thread, writing a zero-filled buffer until
 * destory clears the volatile running flag, then stops and releases the track.
 */
package com.huawei.android.karaokeeffect;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

/**
 * Keeps an output AudioTrack playing a silent buffer until destory() is called.
 */
public class AudioTrackThread extends Thread {

	private static final String TAG = "karaokeeffect.AudioTrackThread";
	private volatile boolean mIsRunning;
	private AudioTrack audioTrack = null;
	
	public AudioTrackThread()
	{
		mIsRunning = true;
	}
		
	public void run()
	{
		super.run();
		setPriority(Thread.MAX_PRIORITY);
		// This size sets the track's buffer and is also the count of shorts passed to each write.
		int buffsize = AudioTrack.getMinBufferSize(44100,  AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);
		try
		{
			audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
					AudioFormat.ENCODING_PCM_16BIT, buffsize, AudioTrack.MODE_STREAM);
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		} 

		// New Java arrays are zero-filled, so every write is silence.
		short[] buffer = new short[buffsize]; 

		if (audioTrack == null)
		{
			Log.e(TAG, "audioTrack is null");
			return;
		}

		if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
		{
		   Log.e(TAG, "audioTrack uninitialized");
		   audioTrack.release();
		   return;
		}
     
			
		audioTrack.play();//开始播放
		try
		{
			while(mIsRunning)
			{
				// In stream mode write blocks until the data is queued, so the loop runs at
				// playback pace and sees the flag change within about one buffer.
				audioTrack.write(buffer, 0, buffsize); //write audio data to sink device
			}//while
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
		
		audioTrack.stop();//停止播放		
		audioTrack.release();

	} 

	
	public void destory()
	{
      mIsRunning = false;
	}
}
