/*
 * Lets the user pick an image with the system content picker, shrinks it when it is large,
 * previews it and uploads it as the head picture through ImageUploadTask. A tap on the image
 * starts the picker with request code 1. onActivityResult stores the result in mUri, which may be
 * swapped for a compressed temp JPEG, and enables the submit button. Submit builds the upload task
 * from the stored user id, skey and mUri's path. The task reports back through onProgressUpdate,
 * onPostExecute and onCancelled, which update the progress views and the button.
 */
package com.zaldario.app.fragment.register;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.activity.BaseFragment;
import com.zaldario.app.async.IAsyncTaskBinder;
import com.zaldario.app.async.ImageUploadTask;
import com.zaldario.app.local.LocalData;
import com.zaldario.app.local.UserProfile;
import com.zaldario.app.util.LogUtil;
import com.zaldario.protocol.CsProtocol;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class ChooseHeadpicFragment extends BaseFragment
    implements IAsyncTaskBinder<Integer, CsProtocol.CsMessage> {
  private static final String TAG = ChooseHeadpicFragment.class.getCanonicalName();

  /**
   * The chosen image, set in onActivityResult and read by the submit click; it becomes a file URI
   * for the temp JPEG when compression runs.
   */
  private Uri mUri;
  /**
   * Holds the running upload from the submit click until onPostExecute clears it.
   */
  private ImageUploadTask mUploadTask;

  @Override
  public View onCreateView(
      LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view =
        inflater.inflate(R.layout.fragment_register_choose_headpic, container, false);

    ImageView imageView = (ImageView)view.findViewById(R.id.image_head_pic);
    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Request code 1 must match the check in onActivityResult, or the picked image is ignored.
        startActivityForResult(intent, 1);
      }
    });

    TextView buttonSubmitPic = (TextView)view.findViewById(R.id.button_submit_pic);
    buttonSubmitPic.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shows progress and disables the button so repeated taps do not start a second upload;
        // onCancelled restores both.
        getView().findViewById(R.id.upload_progress).setVisibility(View.VISIBLE);
        v.setEnabled(false);
        
        UserProfile user = LocalData.getUserProfile();
        // Passing this fragment as the binder routes the task's progress, result and cancellation
        // to the callbacks at the bottom of the class.
        mUploadTask = new ImageUploadTask(user.getUserId(), user.getSkey(), mUri.getPath(),
            CsProtocol.PicPurpose.PIC_FOR_HEAD, ChooseHeadpicFragment.this);
        mUploadTask.execute();
      }
    });

    return view;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    LogUtil.d(TAG, "ChooseImage requestCode:" + requestCode
                   + " resultCode:" + resultCode);
    if (1 == requestCode && Activity.RESULT_OK == resultCode) {
      mUri = data.getData();
      LogUtil.d(TAG, "ChooseImage uri:" + mUri.toString());
    
      ContentResolver resolver = mActivity.getContentResolver();
      try {
        InputStream input = resolver.openInputStream(mUri);
    
        // Images above this many bytes are scaled down and saved as a JPEG temp file.
        final int MAX_PHOTO_SIZE = 120 * 1024;
        // The stream's available() count stands in for the file size here.
        if (input.available() > MAX_PHOTO_SIZE) {
          LogUtil.e(TAG, "Image size " + input.available() + ", need compress.");
          // The rate is the limit divided by the size: a 491520-byte image gives 122880 / 491520 =
          // 0.25.
          float rate = (float)MAX_PHOTO_SIZE / (float)input.available();
    
          Bitmap bitmap = BitmapFactory.decodeStream(input);
          input.close();
    
          Matrix matrix = new Matrix();
          // Both axes are scaled by the rate, so the pixel count falls by its square (0.25 gives
          // one sixteenth) before JPEG encoding.
          matrix.postScale(rate, rate);
          Bitmap resized = Bitmap.createBitmap(
              bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    
          // The full-size bitmap is released once the scaled copy exists.
          bitmap.recycle();
    
          File file = File.createTempFile("zaldario-head", ".jpg");
          // mUri is repointed before writing so the preview and the later upload both use the
          // compressed file.
          mUri = Uri.fromFile(file);
          OutputStream output = new FileOutputStream(file);
          resized.compress(Bitmap.CompressFormat.JPEG, 80, output);
          resized.recycle();
          output.close();
    
          // The file is reopened only to log its new size.
          input = resolver.openInputStream(mUri);
          LogUtil.e(TAG, "after compress bitmap size " + input.available());
          input.close();
          LogUtil.e(TAG, "ChooseImage uri:" + mUri.toString());
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    
      ImageView imageView =
          (ImageView)getView().findViewById(R.id.image_head_pic); 
      imageView.setImageURI(mUri);

      // The submit button is enabled now that an image URI is stored.
      getView().findViewById(R.id.button_submit_pic).setEnabled(true);
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onProgressUpdate(Integer... values) {
    TextView textView = (TextView)getView().findViewById(R.id.progress_percent);
    // Formats the first progress value as a percentage, for example 42 becomes "42%"; the doubled
    // percent sign is a literal.
    String szmText = String.format(LocalData.getLocale(), "%d%%", values[0]);
    textView.setText(szmText);
    textView.setVisibility(View.VISIBLE);
  }
  @Override
  public void onPostExecute(CsProtocol.CsMessage resp) {
    // A non-success result cancels the task, and in either case the reference is cleared so the
    // next submit creates a fresh task.
    if (CsProtocol.ErrorCode.SUCCEED != resp.getCommonResp().getResult()) {
      mUploadTask.cancel(true);
    }
    mUploadTask = null;
  }
  @Override
  public void onCancelled() {
    // Undoes what the submit click did: hides the progress views and re-enables the button.
    getView().findViewById(R.id.progress_percent).setVisibility(View.GONE);
    getView().findViewById(R.id.upload_progress).setVisibility(View.GONE);
    getView().findViewById(R.id.button_submit_pic).setEnabled(true);
  }
}
