/*
 * Holds app-wide cached data behind one lazily created instance. It keeps a chat user map keyed by
 * environment-suffixed ids, a blog id list kept highest-id-first, a plain counter, and a school
 * name map loaded once from the "school.json" asset. initData reads that asset through
 * getJsonString and readTextFile, parses it, and keys each school name by its pinyin. getSchoolMap
 * and getBlogIdInfos return null until initData and setBlogIdInfos have run.
 */
package com.zaldario.app.util;

import android.content.Context;
import android.content.res.AssetManager;

import com.zaldario.app.bean.LocalBlogIdInfo;
import com.zaldario.protocol.CsProtocol.General;
import com.zaldario.util.Gb2312ToPinyin;

import io.rong.imlib.RongIMClient.UserInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class InitDataUtil 
{
    private static InitDataUtil mInitData = null;

    private Context mContext;
    
    private Map<String, UserInfo> mUserInfoMap;
    
    private List<LocalBlogIdInfo> mBlogIdInfos;

    private Map<String, String> mSchoolMap;

    private  int mCount;

    private InitDataUtil(Context context)
    {
        mContext = context;
    }
    
    /**
     * The context from the first call is stored; later calls return the same instance and ignore
     * their argument.
     */
    public static synchronized InitDataUtil getInstance(Context context)
    {
        if(mInitData == null)
        {
            mInitData = new InitDataUtil(context);
        }
        
        return mInitData;
    }
    
    public Map<String, UserInfo> getUserInfoMap()
    {
        return mUserInfoMap;
    }
    
    /**
     * Adds to any existing entries rather than replacing them, and a repeated id overwrites its
     * earlier entry. Each key is the id plus "_dev" when PackageUtil.CHAT_DEV is true, else
     * "_idc", so id 42 becomes "42_dev" or "42_idc"; that same string is the UserInfo id.
     */
    public void setUserInfoMap(List<General> userIds)
    {
        if(null == mUserInfoMap)
        {
            mUserInfoMap = new HashMap<String, UserInfo>();
        }
        
        String chatId = null;
        UserInfo user = null;
        
        for(General general : userIds)
        {
            chatId = String.valueOf(general.getId());
            
            if(PackageUtil.CHAT_DEV)
            {
                chatId += "_dev";
            }
            else
            {
                chatId += "_idc";
            }
            
            user = new UserInfo(chatId, general.getName(), general.getPicUrl());
            
            mUserInfoMap.put(chatId, user);
        }
    }
    
    public void addChatUserInfo(String key, UserInfo value)
    {
        if(null == mUserInfoMap)
        {
            mUserInfoMap = new HashMap<String, UserInfo>();
        }
        
        mUserInfoMap.put(key, value);
    }

    public List<LocalBlogIdInfo> getBlogIdInfos()
    {
        return mBlogIdInfos;
    }
    
    /**
     * Sorts the caller's list in place and keeps that same list object, so later changes made
     * through either reference are shared.
     */
    public void setBlogIdInfos(List<LocalBlogIdInfo> blogIdInfos)
    {
        BlodIdInfoComparator tc = new BlodIdInfoComparator();
        Collections.sort(blogIdInfos, tc);

        mBlogIdInfos = blogIdInfos;
    }
    
    /**
     * Orders by blogId descending: ids 3, 7, 5 sort to 7, 5, 3, and equal ids compare as 0.
     */
    private class BlodIdInfoComparator implements Comparator<LocalBlogIdInfo>
    {
        @Override
        public int compare(LocalBlogIdInfo lhs, LocalBlogIdInfo rhs) 
        {
            return (lhs.getBlogId() == rhs.getBlogId() ? 0 : (lhs.getBlogId() < rhs.getBlogId() ? 1:-1));
        }
    }
    
    /**
     * Prepends the items without re-sorting; setBlogIdInfos must have run first, since the list is
     * null until then.
     */
    public void addBlogIdList(List<LocalBlogIdInfo> blogIdList)
    {
        mBlogIdInfos.addAll(0, blogIdList);
    }

    public Map<String, String> getSchoolMap()
    {
        return mSchoolMap;
    }

    /**
     * The counter has no locking and is shared by every caller of the single instance.
     */
    public void resetCount()
    {
        mCount = 0;
    }

    public void increaseOne()
    {
        mCount++;
    }

    public int getCount()
    {
        return mCount;
    }

    /**
     * The map is assigned before parsing, so any later call returns at once whether or not the
     * load succeeded. A failure is caught and printed, leaving the map empty or partly filled.
     */
    public synchronized void initData()
    {
        if(null == mSchoolMap)
        {
            mSchoolMap = new HashMap<String, String>();

            AssetManager am = mContext.getAssets();
            
            try
            {
                String json = getJsonString(am, "school.json");
                // When MachineUtil.getOsvSDK() returns "7", every newline is stripped from the
                // text before parsing.
                if(MachineUtil.getOsvSDK().equals("7"))
                {
                    json = json.replaceAll("\n", "");
                }
                
                JSONObject obj = new JSONObject(json);

                // Only the single-letter keys "A" to "Z" are read, each holding an array of names;
                // absent or null letters are skipped.
                for(int i = 'A'; i <= 'Z'; i++)
                {
                    if(!obj.isNull(String.valueOf((char)i)))
                    {
                        JSONArray array = obj.getJSONArray(String.valueOf((char)i));
    
                        int length = array.length();
    
                        String tmp, pinyin;
                        
                        for (int j = 0; j < length; j++)
                        {
                            tmp = (String) array.get(j);
                            
                            // The key is the name's pinyin and the value the name itself, so two
                            // names with the same pinyin keep only the later one; a null pinyin is
                            // skipped.
                            pinyin = Gb2312ToPinyin.cn2Pinyin(tmp);
                            
                            if(pinyin != null && tmp != null)
                            {
                                mSchoolMap.put(pinyin, tmp);
                            }
                        }
                    }
                }
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns an empty string when the asset cannot be opened; JSONObject then fails on that text
     * and initData's catch handles it.
     */
    public String getJsonString(AssetManager am, String fileName) throws Exception
    {
        String res = "";

        try
        {
            InputStream ims = am.open(fileName);
            res = readTextFile(ims);
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        
        return res;
    }
    
    /**
     * Copies the stream into memory 1024 bytes at a time and decodes the whole buffer with the
     * platform's default charset.
     */
    private String readTextFile(InputStream inputStream) throws Exception
    {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        
        byte buf[] = new byte[1024];
        
        int len;
        
        try
        {
            while ((len = inputStream.read(buf)) != -1) 
            {
                outputStream.write(buf, 0, len);
            }
            
        } catch (IOException e)
        {
            e.printStackTrace();
        } finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.flush();
                    outputStream.close();
                } finally
                {
                    if (inputStream != null)
                    {
                        inputStream.reset();
                        inputStream.close();
                        inputStream = null;
                    }
                }
            }
        }
        
        return outputStream.toString();
    }
}
