/*
 * Wraps a StereoController with karaoke controls. The constructor creates and binds the
 * controller, and close unbinds it, so the other calls belong between the two. Each setter turns
 * its argument into one "PLAY_KARAOKE_..." key=value string and passes it to setParameter.
 */
package com.huawei.android.karaokeeffect;

import android.content.Context;
import android.util.Log;

public class AudioProcessPortal {
  private Context mContext = null;
  private StereoController mStereoController = null;
  
  AudioProcessPortal(Context context)
  {
	  mContext = context;
	  // Binding starts as soon as the portal is built, before any effect call is made.
	  mStereoController = new StereoController(context);
	  mStereoController.bindService();
  }
  
  public void close() {
      Log.v("karaokeeffect.AudioProcessPortal", "unbind audio algo service");
      this.mStereoController.unbindService();
  }
  
  public void startAudioProcess() 
  {
	  Log.i("karaokeeffect.AudioProcessPortal", "startAudioProcess");
	  this.mStereoController.setParameter("PLAY_KARAOKE_Enable=true");
  }
  
  public void stopAudioProcess() 
  {
	  Log.i("karaokeeffect.AudioProcessPortal", "stopAudioProcess");
	  this.mStereoController.setParameter("PLAY_KARAOKE_Enable=false");
  }
  
  /**
   * Selects the reverb preset.
   * @param mode 1 = Null, 2 = Ktv, 3 = Theater, 4 = Concert; any other value sends "Null".
 */
  public void setAudioEffectMode(int mode) 
  {
	  // The initial value covers modes outside 1 to 4, since the switch has no default branch; for
	  // mode 3 the string sent is "PLAY_KARAOKE_ReverbPreset=Theater".
	  String reverbLevel = "Null"; 
      switch(mode) {  
          case 1:  
              reverbLevel = "Null";  
              break;  
          case 2:  
              reverbLevel = "Ktv";  
              break;  
          case 3:  
        	  reverbLevel = "Theater";  
              break;
          case 4:  
        	  reverbLevel = "Concert";  
              break;
      }  
      Log.i("karaokeeffect.AudioProcessPortal", "setAudioEffectMode, reverbLevel=" + reverbLevel);
      this.mStereoController.setParameter("PLAY_KARAOKE_ReverbPreset=" + reverbLevel);
  }
  
  
  /**
   * set vocal Volume.
   * 
   * @param  volume vocal volume
*/
  public void setVocalVolume(int volume) 
  {
	  Log.i("karaokeeffect.AudioProcessPortal", "setVocalVolume, volume=" + volume);
	  // No range is checked here, so a volume of 50 is sent as "PLAY_KARAOKE_VocalVolume=50".
	  this.mStereoController.setParameter("PLAY_KARAOKE_VocalVolume=" + volume);
  }
  
  
  /**
   * EQ : Full[1] or Bright[2]; any other value sends "Null".
*/
  public void setEqualzierMode(int mode) {
      String equalizerMode = "Null";  
      switch(mode) {  

          case 1:  
              equalizerMode = "Full";  
              break;  
          case 2:  
        	  equalizerMode = "Bright";
              break;
      }
      Log.i("karaokeeffect.AudioProcessPortal", "setEqualizerMode, mode = " + equalizerMode);  
      // For mode 2 this sends "PLAY_KARAOKE_EQPreset=Bright", and for mode 7 it sends
      // "PLAY_KARAOKE_EQPreset=Null".
      this.mStereoController.setParameter("PLAY_KARAOKE_EQPreset=" + equalizerMode);   
  }

}
