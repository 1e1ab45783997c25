/*
 * Builds the settings screen as a ListView over items, a fixed list of nine SettingItem rows drawn
 * by SettingAdapter with one layout per row type. Row clicks open other screens by position, and
 * results from the screen-mode and backup screens return to onActivityResult, which re-reads
 * preferences into the row subtitles. An UpdateChecker starts 200 ms after creation, while
 * CacheSizeTask measures the cache into row 7; a later click on that row runs ClearCacheTask. The
 * clearing and hasCache flags gate those clicks, and onDestroy empties items, which the tasks
 * check before writing rows.
 */
package com.example.magnifying;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.util.PrefsHelper;
import app.scan.AppInfo;
import app.scan.CacheUtil;
import app.scan.UpdateChecker;
import app.scan.UpdateStatusListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class Setting extends Activity 
{

	/**
	 * Created by the delayed runnable in onCreate, so it stays null if the activity is destroyed
	 * before 200 ms pass; onDestroy cancels its task and nulls it.
	 */
	public UpdateChecker updateChecker = null;
	/**
	 * Rows by fixed index: 0 version, 1 and 4 spacers, 2 screen mode, 3 backup mode, 5 agreement,
	 * 6 feedback, 7 cache, 8 more details. Clicks, onActivityResult and both cache tasks address
	 * rows by these numbers, so reordering rows in onCreate means updating all of them.
	 */
	public ArrayList<SettingItem>items = new ArrayList<SettingItem>();
    public SettingAdapter adapter;
	/**
	 * True while either cache task runs; the cache row ignores clicks then, so a size query and a
	 * clear never overlap from this screen.
	 */
	public boolean clearing = false;
	/**
	 * Set only once the measured size is not "0B"; until then a click on the cache row does
	 * nothing.
	 */
	public boolean hasCache = false;
	public Handler handler;
	public class SettingItem
	{
		public int type = 0;//0: 空白 1：版本信息 2：item
		/**
		 * For type 1: {status text, "1" when a new version exists}; for type 2: {title, subtitle,
		 * "1" to show the arrow}. The adapter reads these indexes directly.
		 */
		public String[] values;//type为0时没有value和subvalue
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Dispatches on resultCode, not requestCode: result 1 refreshes the screen-mode subtitle
		// in row 2 and result 2 the backup subtitle in row 3.
		switch (resultCode) {
		case 1:
			items.get(2).values[1] = getScreenLabel();
			adapter.notifyDataSetChanged();
			break;
		case 2:
			items.get(3).values[1] = getBackupLabel();
			adapter.notifyDataSetChanged();
			break;
		default:
			// Back from the update screen (request 3) while an update runs, the version row shows
			// the updating text and its flag "0" hides the red dot and button.
			if(requestCode == 3 && AppInfo.updating)
			{
				items.get(0).values[0] = getString(R.string.updating);
				items.get(0).values[1] = "0";
				adapter.notifyDataSetChanged();
			}
			break;
		}
	}

	@SuppressLint("ResourceAsColor")
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_setting);

		final ImageButton back = findViewById(R.id.returnbtn);
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(-1,//进入动画 
						-1); //退出动画 
			}
		});
		
		TextView label = findViewById(R.id.versontext);
		if (!TextUtils.isEmpty(AppInfo.versionName)) {
			label.setText(getString(R.string.version) + AppInfo.versionName);
		}

		listView = findViewById(R.id.listView1);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() 
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) 
			{
				// Positions match the items indexes built below; spacers 1 and 4 fall to default.
				// Requests 1 and 2 come back to onActivityResult; Inquiry and Web need no result.
				switch (position) 
				{
				case 0:
					Intent i0 = new Intent();
					i0.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					i0.setClass(Setting.this, Update.class);
					startActivityForResult(i0, 3);
					break;
					
				case 2: 
				{
					Intent i = new Intent();
					i.setClass(Setting.this, Menushow.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(i,1);
				}
					break;

				case 3: 
				{
					Intent i = new Intent();
					i.setClass(Setting.this, Backupset.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivityForResult(i,2);
				}
					break;
					
				case 6:
				{
					Intent i = new Intent();
					i.setClass(Setting.this, Inquiry.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					startActivity(i);
				}
					break;
					
				case 7:    //清理缓存
				{
					if(clearing)
						return;
					if(!hasCache)
						return;
					new ClearCacheTask().execute();
				}
					break;

				case 8:
					//启动浏览器
					Uri uri = Uri.parse("http://vendor-site.example/index.php?tag=magnifying");
					
					Intent intent = new Intent();     
			        intent.addCategory(Intent.CATEGORY_BROWSABLE); 
			        intent.addCategory(Intent.CATEGORY_DEFAULT); 
			        intent.setAction(Intent.ACTION_VIEW);
			        
			        intent.setData(uri);
			        
			        // The view intent starts only when some activity resolves it, so with no
			        // browser installed the tap is ignored instead of throwing
			        // ActivityNotFoundException.
			        PackageManager pm = getPackageManager();
			        List<ResolveInfo> activities = pm.queryIntentActivities(intent, 0);
					
			        if(activities.size() <= 0)
			        	break;
			        
					startActivity(intent);
					break;
					
				case 5:
				{
					Intent intent1 = new Intent();
					String url = getString(R.string.app_url) + "APP/apphtml.php?action=showhtml&vid=2260&fontsize=14";
					intent1.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					intent1.putExtra("url", url);
					intent1.setClass(Setting.this, Web.class);
					startActivity(intent1);
				}
					break;
				default:
					break;
				}
			}
		});
		// The order of adds fixes the row indexes used everywhere else. The cache row starts with
		// its arrow hidden ("0") and no subtitle until CacheSizeTask fills it.
		items.clear();
		SettingItem versionItem = new SettingItem();//版本更新
		versionItem.type = 1;
		versionItem.values = new String[]{"",""};
		items.add(versionItem);
		SettingItem spaceItem1 = new SettingItem();
		spaceItem1.type = 0;
		spaceItem1.values = new String[]{""};
		items.add(spaceItem1);
		SettingItem screenItem = new SettingItem();//放大屏幕设置
		screenItem.type = 2;
		screenItem.values = new String[]{getString(R.string.lovesetup),getScreenLabel(),"1"};
		items.add(screenItem);
		SettingItem backupItem = new SettingItem();//备份方式设置
		backupItem.type = 2;
		backupItem.values = new String[]{getString(R.string.backupsetup),getBackupLabel(),"1"};
		items.add(backupItem);
		SettingItem spaceItem2 = new SettingItem();
		spaceItem2.type = 0;
		spaceItem2.values = new String[]{""};
		items.add(spaceItem2);
		SettingItem agreementItem = new SettingItem();//使用协议
		agreementItem.type = 2;
		agreementItem.values = new String[]{getString(R.string.agreetxt),"","1"};
		items.add(agreementItem);
		SettingItem inquiryItem = new SettingItem();//意见反馈
		inquiryItem.type = 2;
		inquiryItem.values = new String[]{getString(R.string.inquiry),"","1"};
		items.add(inquiryItem);
		SettingItem cacheItem = new SettingItem();//清理缓存
		cacheItem.type = 2;
		cacheItem.values = new String[]{getString(R.string.getcachesize),"","0"};
		items.add(cacheItem);
		SettingItem moreItem = new SettingItem();//更多详情
		moreItem.type = 2;
		moreItem.values = new String[]{getString(R.string.moredetail),"","1"};
		items.add(moreItem);
		
		adapter = new SettingAdapter();
		listView.setAdapter(adapter);
		
		// The handler is kept so onDestroy can drop the update-check runnable if it has not run
		// yet.
		handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				// 获取版本信息
				updateChecker = new UpdateChecker();
				UpdateChecker.listener = new UpdateStatusListener(Setting.this);
				updateChecker.checkUpdate(Setting.this);
			}
		}, 200);
		
		CacheUtil.cancelled = false; // a stop an earlier Setting's onDestroy set but no loop read
		new CacheSizeTask().execute();
	}

	/**
	 * Maps preference 11: "2", "3" and "4" pick backup2 to backup4; any other value, such as "1",
	 * falls back to backup1.
	 */
	public final String getBackupLabel() {
		String value = PrefsHelper.loadValue(11);
		if(value.equals("2"))
			return getString(R.string.backup2);
		else if(value.equals("3"))
			return getString(R.string.backup3);
		else if(value.equals("4"))
			return getString(R.string.backup4);
		else
			return getString(R.string.backup1);
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		handler.removeCallbacksAndMessages(null);
		// An empty items list is what the cache tasks test before touching rows.
		items.clear();
		if (updateChecker != null) {
			try {
				// Cancelling the checker's task also resets the shared AppInfo.checking flag;
				// exceptions are ignored so teardown continues.
				if (updateChecker.task != null) {
					updateChecker.task.cancel(true);
					AppInfo.checking = false;
				}
			} catch (Exception e) {
			}
			updateChecker = null;
		}
		if(clearing)
			CacheUtil.cancelled = true;
		System.gc();
	}
	
	public class SettingAdapter extends BaseAdapter
	{
		public LayoutInflater inflater;//把布局文件变成View
		public SettingAdapter()
		{
			inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
		
		@Override
		public int getCount() 
		{
			return items.size();
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// getItemViewType returns this same type and getViewTypeCount is 3, so ListView only
			// passes back a convertView inflated for the same type and the holder casts below
			// match; types must stay 0, 1 or 2.
			int type = items.get(position).type;
			ItemHolder itemHolder = null;
			VersionHolder versionHolder = null;
			NullHolder nullHolder = null;
			View view = convertView;
			if (view == null)
			{
				//初始化convertView
				switch (type) {
				case 0:
					nullHolder = new NullHolder();
					view = inflater.inflate(R.layout.activity_null, parent, false);
					view.setTag(nullHolder);
					break;
				case 1:
					versionHolder = new VersionHolder();
					view = inflater.inflate(R.layout.activity_item_version, parent, false);
					versionHolder.newVersionText = view.findViewById(R.id.newversiontext);
					versionHolder.redDot = view.findViewById(R.id.redpoin);
					versionHolder.updateButton = view.findViewById(R.id.updatebtn);
					view.setTag(versionHolder);
					break;

				case 2:
					itemHolder = new ItemHolder();
					view = inflater.inflate(R.layout.activity_item, parent, false);
					itemHolder.titleView = view.findViewById(R.id.textView);
					itemHolder.subtitleView = view.findViewById(R.id.textView1);
					itemHolder.arrowView = view.findViewById(R.id.imageView);
					view.setTag(itemHolder);
					break;

				default:
					break;
				}
			} else {
				switch (type) {
				case 0:
					nullHolder = (NullHolder) view.getTag();
					break;
				case 1:
					versionHolder = ( VersionHolder) view.getTag();
					break;

				case 2:
					itemHolder = ( ItemHolder) view.getTag();
					break;

				default:
					break;
				}
			}
			switch (type) 
			{
			case 0:
				
				break;
			case 1:
				versionHolder.newVersionText.setText(items.get(position).values[0]);
				// INVISIBLE rather than GONE keeps the version row the same size whether or not a
				// new version exists.
				boolean existnew = items.get(position).values[1].equals("1");
				if (existnew) {
					versionHolder.redDot.setVisibility(View.VISIBLE);
					versionHolder.updateButton.setVisibility(View.VISIBLE);
				} else {
					versionHolder.redDot.setVisibility(View.INVISIBLE);
					versionHolder.updateButton.setVisibility(View.INVISIBLE);
				}
				break;
			case 2:
			{
				itemHolder.titleView.setText(items.get(position).values[0]);
				itemHolder.subtitleView.setText(items.get(position).values[1]);
				// An empty subtitle is GONE so no blank line follows the title; rows 5, 6 and 8
				// always hide it.
				if(TextUtils.isEmpty(items.get(position).values[1]))
					itemHolder.subtitleView.setVisibility(View.GONE);
				else
					itemHolder.subtitleView.setVisibility(View.VISIBLE);
				
				// The cache row uses "0", so its arrow keeps its space but is not drawn.
				boolean visible = items.get(position).values[2].equals("1");
				itemHolder.arrowView.setVisibility(visible?View.VISIBLE:View.INVISIBLE);
				 
			}
				break;

			default:
				break;
			}
			
			return view;
		}
		
		@Override
		public int getViewTypeCount() 
		{
			return 3;
		}
		
		@Override
		public int getItemViewType(int position) 
		{
			return items.get(position).type;
		}
		
		@Override
        public long getItemId(int position) 
		{
            return position;
        }
 
        @Override
        public Object getItem(int position) 
        {
            // Returns the boxed position, not the SettingItem; callers index items themselves.
            return position;
        }

	}
	
	public static class VersionHolder
	{
		public TextView newVersionText;
		public ImageView redDot;
		public TextView updateButton;
	}
	public static class ItemHolder
	{
		public TextView titleView;
		public TextView subtitleView;
		public ImageView arrowView;
	}
	public static class NullHolder
	{

	}
	
	
	public ListView listView;
	
	/**
	 * Maps preference 1: "1" gives allscreen, "2" fangscreen, anything else yuanscreen.
	 */
	public final String getScreenLabel() {
		String value = PrefsHelper.loadValue(1);
		if(value.equals("1"))
			return getString(R.string.allscreen);
		else if(value.equals("2"))
			return getString(R.string.fangscreen);
		else
			return getString(R.string.yuanscreen);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(-1,//进入动画 
					-1); //退出动画 
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public class CacheSizeTask extends AsyncTask<Void, Integer, LinearLayout> 
	{
		@Override
		public void onPreExecute() { 
			clearing = true;
			super.onPreExecute();
		}
		@Override
		public LinearLayout doInBackground(Void... params) {
			try {
				// cacheSize[1] is the display string; "0B" leaves hasCache false and the row
				// without a subtitle. Any exception leaves the row's initial text. The items size
				// check covers onDestroy emptying the list during the query.
				String cacheSize[] = CacheUtil.getCacheSizeInfo(Setting.this);
				if(items.size() == 0)
					return null;
				items.get(7).values[0] = getString(R.string.cache)+":"+cacheSize[1];
				if(!cacheSize[1].equals("0B"))
				{
					hasCache = true;
					items.get(7).values[1] = getString(R.string.clicktoclear);
				}
			} catch (Exception e) {
			}
			// onProgressUpdate only calls super, so this has no visible effect.
			publishProgress(0);
			return null;
		}
		@Override
		public void onProgressUpdate(Integer... progresses) {
			super.onProgressUpdate(progresses);
		}
		@Override
		public void onPostExecute(LinearLayout result) { 
			clearing = false;
			// Skips the refresh when onDestroy already emptied items.
			if(items.size()>0)
				adapter.notifyDataSetChanged();
			super.onPostExecute(result);
		}
	}
	
	public class ClearCacheTask extends AsyncTask<Void, Integer, LinearLayout> 
	{
		@Override
		public void onPreExecute() { 
			clearing = true;
			items.get(7).values[1] = getString(R.string.clearcache);
			adapter.notifyDataSetChanged();
			super.onPreExecute();
		}
		@Override
		public LinearLayout doInBackground(Void... params) {
			try {
				CacheUtil.deleteRecursive(getCacheDir());
				// External cache is deleted only when external storage is mounted; exceptions are
				// swallowed and onPostExecute still shows the done text.
				if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
					File externalCacheFile = getExternalCacheDir();
					CacheUtil.deleteRecursive(externalCacheFile);
				}
			} catch (Exception e) {
			}
			if(items.size()!=0)
				publishProgress(0);
			return null;
		}
		@Override
		public void onProgressUpdate(Integer... progresses) {
			super.onProgressUpdate(progresses);
		}
		@Override
		public void onPostExecute(LinearLayout result) { 
			clearing = false;
			if(items.size()>0)
			{
				// The empty subtitle makes getView hide that line.
				items.get(7).values[0] = getString(R.string.clearcacheok);
				items.get(7).values[1] = "";
				adapter.notifyDataSetChanged();
			}
			super.onPostExecute(result);
		}
	}
}
