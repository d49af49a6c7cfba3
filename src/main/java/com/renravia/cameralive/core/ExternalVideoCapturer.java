/*
 * Lets the host app supply video frames instead of the camera. start() replaces any previous
 * FPSController with one paced at video_fps, pushVideoData hands each frame to it, and its onFrame
 * callback forwards frames to the data callback; before the first start(), pushVideoData returns
 * -1.
 */
package com.renravia.cameralive.core;

import com.renravia.cameralive.core.base.DataCapturerBase;
import com.renravia.cameralive.entity.LiveContext;

/**
 * Paces caller-pushed frames at video_fps through FPSController and delivers them as
 * NativeEngineDataReceiver.DATATYPE_VIDEO.
 */
public class ExternalVideoCapturer extends DataCapturerBase implements
		FPSController.FPSControllerCallback {
	LiveContext liveContext=null;
	public ExternalVideoCapturer(LiveContext liveContext)
	{
		this.liveContext=liveContext;
	}

	FPSController fpsController=null;

	
	public int pushVideoData(final byte[] data)
	{
		if(fpsController!=null)
		{
			return fpsController.writeFrame(data);
		}
		return -1;
	}
	@Override
	public Boolean start() {
		if(fpsController!=null)
		{
			// The old controller is stopped and detached so it cannot deliver frames alongside the
			// new one.
			fpsController.stop();
			fpsController.setFrameCallback(null);
			fpsController=null;
		}
		
		fpsController=new FPSController();
		fpsController.setFps(liveContext.liveParameters.video_fps);
		fpsController.setFrameCallback(this);
		fpsController.start();
		return true;
	}

	@Override
	public void stop() {
		if(fpsController!=null)
		{
			fpsController.stop();
			fpsController.setFrameCallback(null);
		}
	}

	@Override
	public Boolean reset() {
		// Nothing to rebuild here; start() creates a fresh controller.
		return true;
	}

	@Override
	public int onFrame(byte[] buffer) {
		return callback(buffer,NativeEngineDataReceiver.DATATYPE_VIDEO);
	}
}
