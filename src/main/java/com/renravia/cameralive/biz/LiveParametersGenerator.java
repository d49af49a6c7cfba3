/*
 * Measures the upload speed to an RTMP address and the device's encode throughput on two
 * background threads, then turns both results into encode settings. The network thread runs its
 * test first. It then waits for the performance thread to fill a shared two-slot array and reports
 * through callbacks held in fields, so both callbacks run on that background thread.
 */
package com.renravia.cameralive.biz;

import com.renravia.cameralive.entity.EncodeParameters;
import com.renravia.cameralive.entity.LiveParameters;

public class LiveParametersGenerator {

       public interface IPerformenceResultCallback{
           void onPerformenceResult(long networkSpeed, long performence);
       }
       public interface IEncodeParametersResultCallback{
           void onEncodeParameters(EncodeParameters encodeParameters);
       }

       /**
        * Callbacks are read from these fields when results are ready, so a later call replaces the
        * ones that an earlier, still running test will report to.
        */
       IEncodeParametersResultCallback encodeParametersResultCallback;
       IPerformenceResultCallback performenceResultCallback;
       public void getEncodeParametersByTesting(final String rtmpAddress,IEncodeParametersResultCallback resultCallback)
       {
           getEncodeParametersByTesting(rtmpAddress, resultCallback,null);
       }
       public void getEncodeParametersByTesting(final String rtmpAddress,IEncodeParametersResultCallback encodeParametersResultCallback,final IPerformenceResultCallback performenceResultCallback)
       {
           this.encodeParametersResultCallback=encodeParametersResultCallback;
           this.performenceResultCallback=performenceResultCallback;
           // Slot 0 holds the boxed encode performance from the second thread, and slot 1 holds
           // the network speed in KB/s as a Double.
           final Object result[] = new Object[2];
           new Thread(){
               public void run() {
                   long rtmpNetworkSpeedBytePerSec = LiveParameters.getRtmpNetworkSpeedBytePerSec(rtmpAddress);
                   // For example, 262144 bytes per second becomes 256.0 KB/s, which is the unit
                   // the preset choice compares against.
                   result[1]=rtmpNetworkSpeedBytePerSec / 1024.0;
                   // wait up to about 10 seconds for the encode performance test
                   int i=1000;
                   // Polls every 10 ms at most 1000 times. A performance test that has not
                   // finished by then counts as 0, as a failed one does.
                   while(result[0]==null && 0<i--) {
                       try {
                           sleep(10);
                       } catch (InterruptedException e) {
                       }
                   }
                   long performence = result[0] == null ? 0 : (Long) result[0];
                   if(LiveParametersGenerator.this.performenceResultCallback!=null)
                       LiveParametersGenerator.this.performenceResultCallback.onPerformenceResult(rtmpNetworkSpeedBytePerSec,performence);
                   if(LiveParametersGenerator.this.encodeParametersResultCallback!=null)
                       LiveParametersGenerator.this.encodeParametersResultCallback.onEncodeParameters(new QualityPresetGenerator(false).encodeParametersBy(performence, (Double)result[1]));
               }
           }.start();

           new Thread(){
               public void run() {
                   result[0] = EncodeParameters.getDeviceEncodePerformancePixelPerMs();
               }
           }.start();
       }
}
