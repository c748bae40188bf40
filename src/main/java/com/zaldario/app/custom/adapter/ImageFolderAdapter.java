/*
 * Lists image folders (buckets), each row showing the folder name, its picture count, a marker on
 * the row at selectPos, and the first image as cover. The cover tries the stored thumbnail file
 * first and rotates it by the original image's orientation. It falls back to the full image file
 * when the thumbnail path is empty, the file is missing on disk, or the load fails or yields no
 * bitmap.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.image.ImageBucket;
import com.zaldario.app.local.image.ImageItem;
import com.zaldario.app.util.ImageUtil;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.List;

/**
 * 图片文件夹
 * 
 */
public class ImageFolderAdapter extends BaseAdapter {

    private Context mContext;

    private List<ImageBucket> mListData;
    
    /**
     * The index of the row drawn with the selection marker, starting at 0. setSelectPos does not
     * redraw, so the caller must refresh the list.
     */
    private int selectPos = 0;

    public ImageFolderAdapter(Context context, List<ImageBucket> list) {
        mContext = context;
        mListData = list;
    }
    
    public int getSelectPos() {
		return selectPos;
	}

	public void setSelectPos(int selectPos) {
		this.selectPos = selectPos;
	}

	@Override
    public int getCount() {
        return mListData != null ? mListData.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mListData.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if(convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.list_image_dir_item, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) convertView.findViewById(R.id.dir_item_image);
            holder.name = (TextView) convertView.findViewById(R.id.dir_item_name);
            holder.count = (TextView) convertView.findViewById(R.id.dir_item_count);
            holder.select = (ImageView) convertView.findViewById(R.id.dir_item_select);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder) convertView.getTag();
        }
        ImageBucket bucket = mListData.get(position);
        holder.name.setText(bucket.bucketName);
        // A bucket of 12 images shows "12张".
        holder.count.setText(bucket.imageList.size() + "张");
        // Both branches set visibility because rows are recycled.
        if(selectPos == position){
            holder.select.setVisibility(View.VISIBLE);
        }else{
            holder.select.setVisibility(View.GONE);
        }
        // Reads imageList.get(0), so each bucket must hold at least one image.
        setImageView(holder.image, bucket.imageList.get(0));
        return convertView;
    }

    private void setImageView(ImageView imageView, ImageItem imageItem){
        // The placeholder goes in first, so a recycled row does not show the previous folder's
        // cover while loading.
        imageView.setImageResource(R.drawable.pictures_no);
        setThumbImage(imageView, imageItem);
    }

    private void setThumbImage(final ImageView imageView, final ImageItem imageItem){
        if(TextUtils.isEmpty(imageItem.thumbnailPath)){
            setSourceImage(imageView, imageItem);
        } else {
            File file = new File(imageItem.thumbnailPath);
            if(!file.exists()){
                setSourceImage(imageView, imageItem);
            } else {
                // Rotation is measured on the original image and then applied to the loaded
                // thumbnail bitmap.
                final int degree = ImageUtil.getPictureDegree(imageItem.imagePath);
                String url = ImageDownloader.Scheme.FILE.wrap(imageItem.thumbnailPath);
                BlosImageLoader.getImageLoader().displayImage(url, imageView, new BlosImageLoadingListener(){
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                            Bitmap loadedImage) {
                        if(loadedImage != null && !loadedImage.isRecycled()){
                            imageView.setImageBitmap(ImageUtil.rotateImage(degree, loadedImage));
                        } else {
                            // A null or recycled bitmap is treated like a failure and retried from
                            // the full image.
                            setSourceImage(imageView, imageItem);
                        }
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view,
                            FailReason failReason) {
                        setSourceImage(imageView, imageItem);
                    }
                    
                });
            }
        }
    }

    private void setSourceImage(final ImageView imageView, final ImageItem imageItem){
        // An empty image path leaves the placeholder in place. The full file loads without any
        // rotation applied.
        if(!TextUtils.isEmpty(imageItem.imagePath)){
            String url = ImageDownloader.Scheme.FILE.wrap(imageItem.imagePath);
            BlosImageLoader.getImageLoader().displayImage(url, imageView);
        }
    }

    class ViewHolder{
        ImageView image;
        TextView name;
        TextView count;
        ImageView select;
    }
}
