/*
 * Manages template downloads for a shop list: clickView toggles a template between uninstall,
 * cancel and start, DownloadTask streams its zip on a thread pool, and results are installed or
 * removed through TemplateData, FileUtil and registered listeners. Shared state keyed by template
 * id ties these together: downloadTasks holds running tasks, downloadedIds the installed ids,
 * viewMap the button last bound to an id, and viewDataMap the template each button currently
 * shows. Because list rows reuse their buttons, each progress or result update first checks
 * viewDataMap, so a button now showing another template is left alone. The no-argument Handler
 * binds to the looper of the thread that builds the instance, so getInstance must first run on a
 * looper thread.
 */
package com.zenrivo.watermark.utility;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.widget.TextView;
import android.widget.Toast;

import com.zenrivo.shop.data.ShopTemplateData;
import com.zenrivo.watermark.R;
import com.zenrivo.watermark.WApplication;
import com.zenrivo.watermark.template.TemplateData;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DownLoadUtil {
	public interface ShopTemplateChangedListener {
		void downloadSucessed(ShopTemplateData templateInfo);
        void uninstall(ShopTemplateData templateInfo);
        boolean isDownList();
	}

	public static DownLoadUtil instance;

	public static DownLoadUtil getInstance() {
		if (instance == null) {
			instance = new DownLoadUtil();
		}
		return instance;
	}

	/**
	 * Receives the template id as msg.what and a progress fraction from 0 to 1 as msg.obj; below 1
	 * it shows a percentage, so 0.5 gives 50.0%, and at 1 it switches the button to the uninstall
	 * look.
	 */
	@SuppressLint("HandlerLeak")
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			String id = msg.what+"" ;
			float progress = (Float)msg.obj;

			TextView downTextview = viewMap.get(id);
			if (downTextview != null) {
				ShopTemplateData shownTemplate = instance.viewDataMap.get(downTextview);
				if(shownTemplate != null&&shownTemplate.getId().equals(id)){	//判断downTextview是否指向本item的模板
					if(progress<1){
						downTextview.setText(formaterNumber(100*progress)+"%");
					}else{//下载完成后更新状态
						downTextview.setText(R.string.uninstall);
						downTextview.setBackgroundResource(R.drawable.uninstall_background);
					}
				}
			}
		}
	};

	public Map<String, DownloadTask> downloadTasks;
	public List<String> downloadedIds;
	public List<ShopTemplateChangedListener> listeners;
	public Map<TextView, ShopTemplateData> viewDataMap;
	public Map<String, TextView> viewMap;

	/**
	 * One decimal place, so a progress of 50 is shown as 50.0.
	 */
	public DecimalFormat decimalFormat = new DecimalFormat("0.0");
	
    //开启线程池,核心3个线程,最多50个线程
	public Executor executor = new ThreadPoolExecutor(3, 50, 15, TimeUnit.SECONDS, 
	                 new LinkedBlockingDeque<Runnable>(100));
	@SuppressLint("NewApi")
	public DownLoadUtil() {
		this.downloadTasks = new HashMap<String, DownloadTask>();
		this.viewDataMap = new HashMap<TextView, ShopTemplateData>();
		this.viewMap = new HashMap<String, TextView>();
		// Installed ids are seeded from TemplateData's downloaded list, so templates installed
		// earlier show as uninstallable at once.
		this.downloadedIds = new DownLoadedTemplateManager().getIds();
		this.listeners=new ArrayList<ShopTemplateChangedListener>();
	}
	/**
	 * 点击下载按钮：已下载则卸载，正在下载则取消，否则开始下载模板
	 * @param templateInfo
	 * @param nameView
	 */
	public synchronized void clickView(final ShopTemplateData templateInfo, TextView nameView) {
		if (downloadedIds.contains(templateInfo.getId())) {  //如果已经下载，则删除并更新按钮显示
			nameView.setBackgroundResource(R.drawable.down_background);
	    	nameView.setText(R.string.download);
			// The button is reset immediately, while the uninstall runs later on the main thread
			// with notifyAllListeners false, notifying only listeners whose isDownList returns
			// true.
			AsynchronousHandler.handlerMainThread().post(new Runnable() {
	
				@Override
				public void run() {
					DownLoadUtil.this.uninstallTemplate(templateInfo, false);
				}
			});
		} else {
			final DownloadTask existingTask = downloadTasks.get(templateInfo.getId());
			viewMap.put(templateInfo.getId(), nameView);  //记录指定id模板的按钮
			// A running task for this id means the click cancels it: stopDownload makes the read
			// loop exit, and cancel(true) interrupts the worker and, per AsyncTask, skips
			// onPostExecute, so the entry is removed from downloadTasks here rather than there.
			if (existingTask != null) {
				existingTask.stopDownload();   //停止已有的下载"线程"
				existingTask.cancel(true);
				downloadTasks.remove(templateInfo.getId());
				viewDataMap.put(nameView, templateInfo);
				// The label reset is posted 100 ms later, so progress messages the stopped task
				// has already queued are handled before it and do not overwrite it.
				AsynchronousHandler.handlerMainThread().postDelayed(new Runnable() {
					
					@Override
					public void run() {
				    	nameView.setBackgroundResource(R.drawable.down_background);
				    	nameView.setText(R.string.download);
					}
				}, 100);
			} else  {
				// viewMap and viewDataMap are filled before the task starts, so its first progress
				// message finds the button.
				DownloadTask downloadTask = new DownloadTask(templateInfo, messageHandler);
				downloadTasks.put(templateInfo.getId(), downloadTask);
				viewDataMap.put(nameView, templateInfo);
				nameView.setText("0.0%");
				// executeOnExecutor uses the shared pool rather than AsyncTask's default executor;
				// with its 100-slot queue, threads beyond the 3 core ones are added only once 100
				// tasks are waiting.
				downloadTask.executeOnExecutor(executor);
			}
		}
	}
	/**
	 * 更新item条中的下载按钮，从map中取出进度，刷新显示
	 */
	public void displayDownLoad(ShopTemplateData template, TextView textView) {
		if (downloadedIds.contains(template.getId())) {
			textView.setText(R.string.uninstall);
			textView.setBackgroundResource(R.drawable.uninstall_background);
		} else { 
			DownloadTask existingTask = downloadTasks.get(template.getId());
			textView.setBackgroundResource(R.drawable.down_background);
			if (existingTask != null) {  //如果改模板正在下载
				// Progress is bytes read over the template size, e.g. 512000 of 2048000 bytes
				// shows 25.0%.
				textView.setText(formaterNumber((float)existingTask.getProgress()/
						template.getSize()*100)+"%");
			} else {
				textView.setText(R.string.download);
			}	
		}
	}
	/**
	 * 设置显示模板下载进度的格式为NumberFormat.........0.0
	 */
	public String formaterNumber(float number) {
		return decimalFormat.format(number);
	}
	/**
	 * 清空map
	 */
	public void onDestroy() {
		// Running tasks keep going, but their later progress messages find no button in viewMap
		// and update nothing.
		viewMap.clear();
		viewDataMap.clear();
	}

	/** 删除模板*/
	public void removeShopTemplate(ShopTemplateData templateInfo) {
		this.uninstallTemplate(templateInfo, true);
	}

	public void addShopTemplateChangedListener(ShopTemplateChangedListener mListener) {
		listeners.add(mListener);
	}
	public void removeShopTemplateChangedListener(ShopTemplateChangedListener mListener) {
		listeners.remove(mListener);
	}

	// 卸载
	private void uninstallTemplate(ShopTemplateData templateInfo, boolean notifyAllListeners) {
		// Records the removal in both analytics services, drops the template from TemplateData and
		// downloadedIds, deletes its folder, then notifies every listener (from
		// removeShopTemplate) or only those whose isDownList returns true (from clickView).
		HashMap<String,String> keys=new HashMap<String,String>();
		keys.put("removeTemplate", "removeTemplate");
		MobclickAgent.onEvent(WApplication.wApplication, "element", keys);
		WApplication.get().getAnalyticsHelper().onEvent("element", "removeTemplate");
		TemplateData.instance().delDownloadTemplate(templateInfo);
		downloadedIds.remove(templateInfo.getId());
		File file = new File(
				FileUtil.downloadedTemplateDir() + templateInfo.getId());
		// The folder is deleted only when its canonical path lies under the downloaded-template
		// directory, so an id such as ../x that resolves outside it deletes nothing.
		if (isInsideFolder(new File(FileUtil.downloadedTemplateDir()), file)) {
			FileUtil.deleteFolderAndFile(file);
		}
		downloadedIds.remove(templateInfo.getId());
		if (listeners != null) {
			for (ShopTemplateChangedListener listener: listeners) {
				if(notifyAllListeners||listener.isDownList()){
					listener.uninstall(templateInfo);
				}
            }
		}

	}
	/**
	 * Compares canonical paths after adding a trailing separator to the base, so for base /data/t
	 * the file /data/t/5 matches but /data/t2/5 does not; an IOException while resolving counts as
	 * outside.
	 */
	private static boolean isInsideFolder(File base, File file) {
		try {
			String basePath = base.getCanonicalPath();
			if (!basePath.endsWith(File.separator)) {
				basePath = basePath + File.separator;
			}
			return file.getCanonicalPath().startsWith(basePath);
		} catch (IOException e) {
			return false;
		}
	}
	// 下载成功
	private void saveDownloadedTemplate(ShopTemplateData templateInfo) {
		// Runs on the main thread after a complete download: unpacks the zip into a template
		// through FileUtil, registers it with TemplateData, deletes the zip, marks the id as
		// downloaded and notifies every listener.
		HashMap<String,String> keys=new HashMap<String,String>();
		keys.put("downloadTemplate", "downloadTemplate");
		MobclickAgent.onEvent(WApplication.wApplication, "element", keys);
		WApplication.get().getAnalyticsHelper().onEvent("element", "downloadTemplate");
		String zipPath = FileUtil.getDownloadTemplateZipFilePath(templateInfo.getId());
		FileUtil.convertFileToTemplate(zipPath, templateInfo.getId());
		TemplateData.instance().addDownloadTemplate(templateInfo);
		FileUtil.deleteFile(zipPath);
		downloadedIds.add(templateInfo.getId());
		if (listeners != null) {
			for (ShopTemplateChangedListener listener : listeners) {
				listener.downloadSucessed(templateInfo);
			}
		}
	}
	public class DownloadTask extends AsyncTask<Void, Void, Boolean> {
		public static final int BUFFER_SIZE = 1024;
		/**
		 * Cleared by stopDownload from the UI thread; volatile so the worker's read loop sees the
		 * change on its next check.
		 */
		public volatile boolean downloading = true;
		public Handler handler;
		/**
		 * onPostExecute compares this with the template size to decide success, because
		 * doInBackground returns true even after an exception.
		 */
		public long bytesRead;
		public ShopTemplateData template;

		public DownloadTask(ShopTemplateData templateInfo, Handler h) {
			this.template = templateInfo;
			this.handler = h;
		}

		@Override
		public Boolean doInBackground(Void... params) {
			byte[] buf = new byte[BUFFER_SIZE];
			BufferedInputStream bis = null;
			RandomAccessFile randomAccessFile = null;
			try {
				long downloadSize = 0;
				
				File downloadFile = new File(Environment.getExternalStorageDirectory()  + "/Download");
				if(!downloadFile.exists()){
					downloadFile.mkdir();
				}
				File templateZipDir = new File(Environment.getExternalStorageDirectory()  + "/Download/i_watermarkdown/");
				if(!templateZipDir.exists()){
					templateZipDir.mkdir();
				}
				// The zip path must resolve inside i_watermarkdown; otherwise the IOException ends
				// the task before any connection opens, and with bytesRead still 0 onPostExecute
				// reports failure for any positive size.
				File file = new File(Environment.getExternalStorageDirectory()  + "/Download/i_watermarkdown//"+ template.getId()+".zip");
				if (!isInsideFolder(templateZipDir, file)) {
					throw new IOException("Invalid template id: " + template.getId());
				}
				URL url = new URL(template.getDownloadUrl());
				URLConnection connection = url.openConnection();
				connection.setConnectTimeout(10 * 1000);
				connection.setReadTimeout(10 * 1000);
				randomAccessFile = new RandomAccessFile(file, "rw");
				randomAccessFile.seek(downloadSize);
				bis = new BufferedInputStream(connection.getInputStream());
				// The loop ends when the expected size is reached, the stream ends, or
				// stopDownload clears the flag; a stream that ends early leaves bytesRead below
				// the size, which onPostExecute treats as failure.
				while (downloadSize < template.getSize() && downloading) {
					int read = bis.read(buf, 0, BUFFER_SIZE);
					if (read == -1) {
						break;
					}
					randomAccessFile.write(buf, 0, read);
					downloadSize += read;
					bytesRead = downloadSize;  //以便下载失败时，在onPostExecute()中判断是否下完了模板

					//注意：Message和Handler可以处理全局性的数据更新，如果是局部数据是动态的，就要在Handler的handlerMessege方法中更新局部数据
					Message message = new Message();
					// The id travels as an int that messageHandler turns back into a string, so
					// template ids must parse as integers; after 256 KB of a 1 MB template the
					// fraction sent is 0.25.
					message.what = Integer.valueOf(template.getId());
					message.obj = (float)downloadSize/template.getSize();
					this.handler.sendMessage(message);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				
				if (randomAccessFile != null) {
					try {
						randomAccessFile.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return true;
		}

		@Override
		public void onPostExecute(Boolean result) {
		    downloadTasks.remove(template.getId());   //不管成功失败，都从下载任务Map中删除
			// A task stopped by clickView shows no toast and leaves the button to the reset posted
			// there.
			if (!downloading) {
				return;
			}

			if(bytesRead < template.getSize()){
				Toast.makeText(WApplication.get(), Html.fromHtml(String.format(WApplication.get().getString(R.string.template_name), template.getName(), 
						WApplication.get().getString(R.string.down_failed))), Toast.LENGTH_SHORT).show();

				TextView downTextView = viewMap.get(template.getId());
				if(downTextView != null){  //如果下载失败，看看按钮是不是在下载后被换成了其他模板的
				    ShopTemplateData shownTemplate = instance.viewDataMap.get(downTextView);
				    if(shownTemplate != null&&shownTemplate.getId().equals(template.getId())){
					    downTextView.setText(R.string.download);
					    downTextView.setBackgroundResource(R.drawable.down_background);
				    }
				}
			}else{
				// Installing is posted 10 ms later on the main thread, so it runs after this
				// method has shown the toast and updated the button.
				AsynchronousHandler.handlerMainThread().postDelayed(new Runnable() {
					
					@Override
					public void run() {
				    	saveDownloadedTemplate(template);	
					}
				}, 10);
				
				Toast.makeText(WApplication.get(), Html.fromHtml(String.format(WApplication.get().getString(R.string.template_name), template.getName(), 
						WApplication.get().getString(R.string.down_success))), Toast.LENGTH_SHORT).show();
				
				TextView itemTextView = viewMap.get(template.getId());
				if(itemTextView != null){
				    ShopTemplateData shownTemplate = instance.viewDataMap.get(itemTextView);
				    if(shownTemplate != null&&shownTemplate.getId().equals(template.getId())){  //依靠模板的Id，判断模板有无变化
				    	itemTextView.setText(R.string.uninstall);
				    	itemTextView.setBackgroundResource(R.drawable.uninstall_background);
				    }
				}
			}
		}

		public long getProgress() {
			return this.bytesRead;
		}
		
		public void stopDownload() {
			downloading = false;
		}
	}
}
