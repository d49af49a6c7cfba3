/*
 * Lets the user crop a chosen picture to a fixed 4:3 frame, then shrinks and JPEG-compresses it
 * and sends it as the room's post image through UIEventManager. onCreate loads the picture from
 * the intent's data URI and registers for "notify.room.post_image.update". Save sends
 * "ui.room.post_image.update" with the room ID and the image bytes. The matching notification
 * closes the screen with RESULT_OK, and cancel closes it with RESULT_CANCELED. The receiver is
 * unregistered in onDestroy.
 */
package com.renravia.cameralive.cameraliveapp.ui.room;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.edmodo.cropper.CropImageView;
import com.renravia.cameralive.cameraliveapp.R;
import com.renravia.cameralive.cameraliveapp.bizcontroller.UIEventManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class UploadPostImageActivity extends Activity implements  UIEventManager.IUIEventReceiver,  View.OnClickListener{
    /**
     * Stays null without an intent; updatePostImage sends it narrowed to an int.
     */
    Long roomID=null;

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_post_image);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB)
            getActionBar().setDisplayHomeAsUpEnabled(true);

        // Registered before any save can be pressed, so the completion notification is not missed.
        UIEventManager.sharedInstance().registerEventReceiver(new String[]{"notify.room.post_image.update"},this);
        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.save_btn).setOnClickListener(this);

        if(this.getIntent()!=null){
            // A missing extra gives 0.
            this.roomID=getIntent().getLongExtra("roomID",0);
            Uri imgUri=getIntent().getData();
	        try {
                CropImageView cv=(CropImageView)findViewById(R.id.cropImageView1);
                cv.setAspectRatio(4, 3);
                cv.setFixedAspectRatio(true);
                // A picture that can't be read closes the screen, as a cancel does.
                cv.setImageBitmap ( MediaStore.Images.Media.getBitmap(this.getContentResolver(), imgUri));
	        } catch (IOException | SecurityException e) {
		        e.printStackTrace();
		        finish();
	        }

        }
    }

    @Override
    protected void onDestroy() {
        UIEventManager.sharedInstance().unregisterEventReceiver(this);
        super.onDestroy();
    }

    /**
     * Scales so the image fills as much of the box as it can with its aspect kept, enlarging small
     * images too. A 1000x600 image in 500x500 gives scaleX 0.5 and scaleY 0.83, so maxHeight
     * becomes 300 and the result is 500x300.
     */
    Bitmap scaleBitmap(Bitmap img, int maxWidth, int maxHeight){
        int width = img.getWidth();
        int height = img.getHeight();

        // Fit into the bounding box, keeping the aspect ratio
        float scaleX = maxWidth / (float) width;
        float scaleY = maxHeight / (float) height;
        if (scaleX > scaleY) {
            maxWidth = (int) (scaleY * width);
        } else {
            maxHeight = (int) (scaleX * height);
        }

        Matrix matrix = new Matrix();
        matrix.postScale(maxWidth / (float) width, maxHeight / (float) height);
        return Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
    }

	/**
	 * Tries quality 100 first, then 80, 70 and so on, stopping at the first encoding whose size is
	 * within maxKb.
	 */
	private byte[] compressImage(Bitmap img, int maxWidth, int maxHeight, int maxKb) {
		img = scaleBitmap(img, maxWidth, maxHeight);
		ByteArrayOutputStream baos=new ByteArrayOutputStream();
		img.compress(Bitmap.CompressFormat.JPEG, 100, baos);

		int options = 80;
		// Integer division truncates, so anything under (maxKb + 1) * 1024 bytes passes; with 50
		// that is up to 52223 bytes.
		while ( baos.toByteArray().length / 1024>maxKb) {
			baos.reset();
			img.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}
		return baos.toByteArray();
	}
    protected void updatePostImage(Bitmap img){
        // Fits into 500x500 and aims for at most about 50 KB.
        byte[] picFile=compressImage(img, 500, 500, 50);
        Map<String,Object> params=new HashMap<String,Object>();
        params.put("roomID",this.roomID.intValue());
        params.put("picFile",picFile);
        UIEventManager.sharedInstance().sendEventAsyn("ui.room.post_image.update", params);
    }

    @Override
    public Boolean onEvent(UIEventManager eventManager, String event, Object params) {
        if(event.equalsIgnoreCase("notify.room.post_image.update")){
            // The UI work is posted to the UI thread before the activity's result is set and it
            // closes.
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setResult(RESULT_OK);
                    finish();
                }
            });

        }
        // Every event is reported as handled; only the post-image notification has an effect.
        return true;
    }

    @Override
    public Object onGet(UIEventManager eventManager, String event) {
        return null;
    }

    @Override
    public Boolean onSet(UIEventManager eventManager, String event, Object params) {
        return null;
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.cancel_btn){
            setResult(RESULT_CANCELED);
            finish();
        }
        else if(v.getId()==R.id.save_btn){
            CropImageView cv=(CropImageView)findViewById(R.id.cropImageView1);
            // Sends only the region currently inside the crop frame.
            updatePostImage(cv.getCroppedImage());
        }
    }
}
