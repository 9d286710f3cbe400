/*
 * Handles download-completion broadcasts, but only for downloads registered in
 * DownloadService.downloadIdList. It looks the entry up in DownloadManager, and when the status is
 * successful it opens the local file with the package-installer MIME type and then deletes that
 * file. The cursor is closed and the ID is removed from the shared list whatever the status, so
 * each registered ID is handled once.
 */
package com.zenrivo.watermark.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.zenrivo.watermark.DownloadService;

import java.io.File;

// 下载完成广播接收器
public class DownloadReceiver extends BroadcastReceiver 
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// 得到下载ID
		long downLoadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
	    
		if(! DownloadService.downloadIdList.contains(downLoadId) ) // 不处理非下载service的下载请求
		{
			return;
		}
		
		DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
	    DownloadManager.Query query = new DownloadManager.Query();
	    query.setFilterById(downLoadId);
	    Cursor cursor = downloadManager.query(query);
	    
	    if(cursor.moveToFirst()) 
	    {  
	        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
	        if(DownloadManager.STATUS_SUCCESSFUL == status)
	        {
	        	// 安装应用
	        	String apkPath = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
	            File apkFile = new File(apkPath);
	            
	            Intent i = new Intent(Intent.ACTION_VIEW);
	            i.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
	            i.addCategory(Intent.CATEGORY_DEFAULT);
	            // A receiver's context is not an activity, so starting an activity from it needs a
	            // new task.
	            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK); // 必须添加
	            
	            context.startActivity(i);
	            
	            if( apkFile.exists() )
	            {
	            	apkFile.delete();
	            }
	        }
	    }
	    cursor.close();
	    
	    // Long.valueOf makes this call remove(Object) by value rather than remove(int) by index.
	    DownloadService.downloadIdList.remove(Long.valueOf(downLoadId));
	}
}
