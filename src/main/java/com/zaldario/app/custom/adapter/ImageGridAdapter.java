/*
 * Backs an image picker grid in which position 0 is always a take-picture tile and every later
 * position is an ImageItem. Tapping a photo toggles it in a selection list capped at needCount,
 * repaints its check icon and dark overlay, and reports the new count to the
 * OnSelectChangeListener. Each photo loads from its thumbnail file, rotated by the degree read
 * from the full image; a missing, failed or empty thumbnail falls back to loading the full image
 * path. setList replaces the photos but leaves the current selection as it is.
 */
package com.zaldario.app.custom.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.Toast;

import com.zaldario.app.R;
import com.zaldario.app.async.BlosImageLoader;
import com.zaldario.app.listener.BlosImageLoadingListener;
import com.zaldario.app.local.image.ImageItem;
import com.zaldario.app.util.ImageUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImageGridAdapter extends BaseAdapter
{
    /**
     * Shared by both load paths: RGB_565 bitmaps, memory cache only, exact scaling, and EXIF
     * orientation taken into account by the loader.
     */
    private DisplayImageOptions options;
    private Context mContext;
    private List<ImageItem> mList;
    
    /**
     * Selected items in tap order; membership is tested with contains, so ImageItem equality
     * decides whether a cell counts as selected.
     */
    private List<ImageItem> mSelectedImage;
    
    /**
     * Empty sentinel kept at index 0 of mList, so caller item i sits at adapter position i + 1.
     */
    private ImageItem takePicture;
    
    /**
     * Upper bound on mSelectedImage's size, checked on each tap that would add a photo.
     */
    private int needCount;
    
    private OnSelectChangeListener mSelectListener;
    
    public ImageGridAdapter(Context context, List<ImageItem> list, int selectCount)
    {
        mContext = context;
        // A new list is built so that prepending the sentinel does not modify the caller's list.
        mList = new ArrayList<ImageItem>();
        needCount = selectCount;
        mSelectedImage = new ArrayList<ImageItem>();
        takePicture = new ImageItem();
        mList.add(takePicture);
        if (null != list)
        {
            mList.addAll(list);
        }
        
        options = new DisplayImageOptions.Builder().bitmapConfig(Bitmap.Config.RGB_565)
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .considerExifParams(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .build();
    }
    
    public OnSelectChangeListener getSelectListener()
    {
        return mSelectListener;
    }
    
    public void setSelectListener(OnSelectChangeListener listener)
    {
        mSelectListener = listener;
    }
    
    /**
     * Returns the live list, so changes made by the caller show up in the check marks the next
     * time cells are bound.
     */
    public List<ImageItem> getSelectedImage()
    {
        return mSelectedImage;
    }
    
    public void setList(List<ImageItem> list)
    {
        mList.clear();
        // The sentinel is added back after clear so the take-picture tile stays at position 0.
        mList.add(takePicture);
        if (null != list)
        {
            mList.addAll(list);
        }
    }
    
    @Override
    public int getCount()
    {
        return null != mList ? mList.size() : 0;
    }
    
    @Override
    public Object getItem(int position)
    {
        return mList.get(position);
    }
    
    @Override
    public long getItemId(int position)
    {
        return position;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        Holder holder;
        if (convertView == null)
        {
            holder = new Holder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.image_select_gridview_item, parent, false);
            holder.image = (ImageView)convertView.findViewById(R.id.item_image);
            holder.imageCheck = (ImageView)convertView.findViewById(R.id.item_select);
            convertView.setTag(holder);
        }
        else
        {
            holder = (Holder)convertView.getTag();
        }
        
        if (0 == position)
        {
            // The recycled view may come from a photo cell, so its drawable, background,
            // CENTER_CROP scale and visible check are reset before the camera icon is shown.
            holder.image.setImageDrawable(null);
            holder.image.setBackgroundColor(0x00000000);
            holder.image.setImageResource(R.drawable.take_picture);
            holder.image.setScaleType(ImageView.ScaleType.CENTER);
            holder.imageCheck.setVisibility(View.GONE);
            holder.image.setOnClickListener(new View.OnClickListener()
            {
                
                @Override
                public void onClick(View v)
                {
                    if (null != mSelectListener)
                    {
                        mSelectListener.onTakePic();
                    }
                }
            });
        }
        else
        {
            // Undoes the camera tile's CENTER scale in case this view was recycled from position
            // 0.
            holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            holder.image.setBackgroundResource(R.drawable.pictures_no);
            
            ImageItem imageItem = mList.get(position);
            final ImageView imageView = holder.image;
            final ImageView imageViewCheck = holder.imageCheck;
            imageViewCheck.setVisibility(android.view.View.VISIBLE);
            setImageView(imageView, imageViewCheck, imageItem);
            // The listener is rebound on each bind so it acts on this position's item and views,
            // not on those of the row the view was recycled from.
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    if (mSelectedImage.contains(imageItem))
                    {
                        // 点击已经选中，切换到不选中的状态
                        mSelectedImage.remove(imageItem);
                        imageViewCheck.setImageResource(R.drawable.picture_unselected);
                        imageView.setColorFilter(null);
                    }
                    else
                    {
                        // 之前没有选中，判断选中数量被允许下再选中
                        if (mSelectedImage.size() == needCount)
                        {
                            Toast.makeText(mContext, "你最多只能选择" + needCount + "张图片!", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        mSelectedImage.add(imageItem);
                        imageViewCheck.setImageResource(R.drawable.pictures_selected);
                        // 0x77 alpha on black darkens the selected thumbnail by roughly half.
                        imageView.setColorFilter(Color.parseColor("#77000000"));
                    }
                    
                    if (null != mSelectListener)
                    {
                        mSelectListener.onSelectChanged(mSelectedImage.size());
                    }
                }
            });
        }
        return convertView;
    }
    
    class Holder
    {
        ImageView image;
        
        ImageView imageCheck;
    }
    
    /**
     * Re-derives the check icon and overlay from mSelectedImage, because a recycled view still
     * carries the previous cell's state, then shows a placeholder until the image arrives.
     */
    private void setImageView(ImageView imageView, ImageView imageSelect, ImageItem imageItem)
    {
        if (mSelectedImage.contains(imageItem))
        {
            // 该图片已经被选中
            imageSelect.setImageResource(R.drawable.pictures_selected);
            imageView.setColorFilter(Color.parseColor("#77000000"));
        }
        else
        {
            imageSelect.setImageResource(R.drawable.picture_unselected);
            imageView.setColorFilter(null);
        }
        
        imageView.setImageResource(R.drawable.pictures_no);
        setThumbImage(imageView, imageItem);
    }
    
    /**
     * Fallback order: thumbnail if the path is non-empty and the file exists, otherwise the full
     * image.
     */
    private void setThumbImage(ImageView imageView, ImageItem imageItem)
    {
        if (TextUtils.isEmpty(imageItem.thumbnailPath))
        {
            setSourceImage(imageView, imageItem);
        }
        else
        {
            File f = new File(imageItem.thumbnailPath);
            if (!f.exists())
            {
                setSourceImage(imageView, imageItem);
            }
            else
            {
                // The rotation comes from the full image and is applied to the thumbnail bitmap
                // once it has loaded.
                final int degree = ImageUtil.getPictureDegree(imageItem.imagePath);
                String imagePath = ImageDownloader.Scheme.FILE.wrap(imageItem.thumbnailPath);
                BlosImageLoader.getImageLoader().displayImage(imagePath, imageView, options, new BlosImageLoadingListener()
                {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage)
                    {
                        // A null or recycled bitmap is treated like a failure and triggers the
                        // full-image load.
                        if (null == loadedImage || loadedImage.isRecycled())
                        {
                            setSourceImage(imageView, imageItem);
                        }
                        else
                        {
                        	Bitmap bitmap = ImageUtil.rotateImage(degree, loadedImage);
                            imageView.setImageBitmap(bitmap);
                        }
                        
                    }
                    
                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason)
                    {
                        setSourceImage(imageView, imageItem);
                        
                    }
                    
                });
            }
        }
    }
    
    /**
     * With an empty imagePath nothing is loaded and the placeholder stays; no manual rotation is
     * applied here, so orientation relies on the options' considerExifParams.
     */
    private void setSourceImage(ImageView imageView, ImageItem imageItem)
    {
        if (!TextUtils.isEmpty(imageItem.imagePath))
        {
            String imagePath = ImageDownloader.Scheme.FILE.wrap(imageItem.imagePath);
            BlosImageLoader.getImageLoader().displayImage(imagePath, imageView, options);
        }
    }
    
    public interface OnSelectChangeListener
    {
        void onSelectChanged(int selectedCount);
        
        void onTakePic();
    }
    
}
