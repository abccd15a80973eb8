/*
 * Bridges a Lua game engine to Android services. Each public static method is an entry point that
 * takes Lua function handles as ints, and results go back by posting those handles to the GL
 * thread through callLuaFuncWithStringOnGLThread, which calls each handle and then releases it.
 * Static fields carry state from a request to its later system callback: the photo handles read in
 * onActivityResult, the pending goods ID read across the purchase chain, and the permission handle
 * read in onMyRequestPermissionsResult. Most static methods dereference ctx, so onCreate must have
 * set it first. The billing methods also need googlePayInit to have created billingClient.
 */
package org.norvanex.lua;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.a_2;
import com.android.billingclient.api.c_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e;
import com.android.billingclient.api.f;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;
import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.norvanex.lib.NorvanexActivity;
import org.norvanex.lib.NorvanexEngine;
import org.norvanex.lib.LuaBridge;
import org.norvanex.lib.SharedLoader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity whose instance ctx is shared by the static bridge methods. It also receives the system
 * callbacks for the photo picker, permission requests and purchase updates.
 */
public class AppActivity extends NorvanexActivity implements i{
	/**
	 * Lua function handles stored between a request and its asynchronous answer (mPurchaseFunc,
	 * mPayInitFunc, mPhotoData, mPhotoSize). Each is released after its first call, so a handle
	 * should not be answered twice.
	 */
	public static int mPurchaseFunc;
	public static int mPayInitFunc;
	public static int mPhotoData;
	public static int mPhotoSize;
	/**
	 * Set in onCreate only when the activity is the task root. Static methods that use it before
	 * then throw a NullPointerException.
	 */
	public static AppActivity ctx = null;
	/**
	 * Request code that routes a permission result to onMyRequestPermissionsResult. Codes 100 and
	 * 101 belong to the storage requests made by OtherInit.
	 */
	public static int MY_REQUEST_PERMISSION_CODE = 10086;
	/**
	 * Records that GetClipboardData has already prepared a looper, because Looper.prepare throws
	 * if the calling thread already has one.
	 */
	public static Boolean isLooper = false;
	/**
	 * Last orientation set by setOrientation: 2 after landscape, 1 after portrait, 3 after user
	 * mode, and -1 until the first call.
	 */
	public static int AppOrientation = -1;
	/**
	 * Created once by googlePayInit and kept for the life of the process. The other billing
	 * methods call into it and assume it is set.
	 */
	private static a_2 billingClient = null;
	public static String mdevIDShort; //设备IDShort
	/**
	 * Goods ID still waiting to be bought. purchaseGoods sets it, onPurchasesUpdated clears it,
	 * and queryPurchases and consume check it to decide whether to launch the purchase.
	 */
	public static String mGoodsID = null;
	/**
	 * Lua handle for the outstanding RequestPermission call, or -1 when none is pending. A second
	 * request made before the first answer overwrites it.
	 */
	public static int m_permisson_cbk = -1;
	/**
	 * Cached by getActivityManager on first use.
	 */
	private static ActivityManager mActivityManager = null;
	private static String AF_DEV_KEY;
	private static String DEVICE_ID_AF;
	/**
	 * Built lazily by showPermissionDialog and reused on later denials.
	 */
	public AlertDialog mPermissionDialog;

	/**
	 * Created in onCreate. PushFacebookEvent needs it to be non-null.
	 */
	public static AppEventsLogger logger;

	static {
		// Runs once when the class is loaded, before onCreate or any static bridge method.
		SharedLoader.load();
	}

	/**
	 * Storage permissions found missing by the last OtherInit check. Only its size is used, to
	 * decide whether to ask.
	 */
	public List<String> mPermissionList = new ArrayList<>();

	public String[] PERMISSIONS_STORAGE_LIST = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
		};

	/**
	 * Asks for storage access when any entry in PERMISSIONS_STORAGE_LIST is missing. It uses
	 * request code 100 for photo capture and 101 otherwise, so onRequestPermissionsResult knows
	 * whether to open the picker afterwards. When access is already granted, or below Android 6.0
	 * where runtime permissions don't exist, it opens the image picker directly for any sType
	 * other than 100. For sType 100 it does nothing more here.
	 */
	private void OtherInit(int sType) { // sType == 100：拍照，其他值：相册
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

			mPermissionList.clear();
			for (int i = 0; i < PERMISSIONS_STORAGE_LIST.length; i++) {
				if (ContextCompat.checkSelfPermission(ctx, PERMISSIONS_STORAGE_LIST[i]) != PackageManager.PERMISSION_GRANTED) {
					mPermissionList.add(PERMISSIONS_STORAGE_LIST[i]);
				}
			}
			if (mPermissionList.size() > 0) {//有权限没有通过，需要申请
				if (sType == 100) {
					// The whole list is requested, not just the missing entries, so entries
					// already granted simply come back granted.
					ActivityCompat.requestPermissions(ctx, PERMISSIONS_STORAGE_LIST, 100);
				} else {
					ActivityCompat.requestPermissions(ctx, PERMISSIONS_STORAGE_LIST, 101);
				}
				
			} else {
				// 说明权限都已经通过，可以做你想做的事情去
				if (sType != 100) {
					// Request code 1 is the one onActivityResult checks for the picked image.
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setDataAndType(Media.EXTERNAL_CONTENT_URI, "image/*");
					ctx.startActivityForResult(intent, 1);
				}
			}
		} else {
			// 代表是6.0以前的手机，用不着这机制
			if (sType != 100) {
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(Media.EXTERNAL_CONTENT_URI, "image/*");
				ctx.startActivityForResult(intent, 1);
			}
		}
	}

	/**
	 * Starts the album flow and stores the two Lua handles that onActivityResult or the permission
	 * dialog answers later. data receives the Base64 image or "null"; size receives the byte count
	 * or is released unanswered.
	 */
	public static void popAlbum(final int data, final int size){
		ctx.OtherInit(101);
		mPhotoData=data;
		mPhotoSize=size;
	}

	@SuppressLint("Range")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each handled outcome answers mPhotoData once and either answers or releases mPhotoSize,
		// so neither handle stays held.
		if (requestCode == 1) {//选择相册
			System.out.println("相册回调处理requestCode: " +  requestCode);
			System.out.println("相册回调处理resultCode: " +  resultCode);
			if (resultCode == RESULT_CANCELED || data == null) {
				callLuaFuncWithStringOnGLThread(mPhotoData, "null");
				releaseLuaFuncOnGLThread(mPhotoSize);
				return;
			}
			Uri uri = data.getData();
			if (uri != null) {
				System.out.println("相册回调处理uri != null");
				String img_path = null;
				// A URI with an authority comes from a content provider, so the file path is
				// looked up in the MediaStore DATA column. A bare file URI carries the path
				// itself.
				if (!TextUtils.isEmpty(uri.getAuthority())) {
					// 查询选择图片
					Cursor cursor = this.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
					// 返回 没找到选择图片
					if (null == cursor) {
						System.out.println("相册回调处理cursor == null");
						callLuaFuncWithStringOnGLThread(mPhotoData, "null");
						releaseLuaFuncOnGLThread(mPhotoSize);
						return;
					}

					// A missing column or an empty cursor leaves img_path null, which is then
					// reported to Lua as "null".
					int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
					// 光标移动至开头 获取图片路径
					if (cursor.moveToFirst() && dataIndex >= 0) {
						img_path = cursor.getString(dataIndex);
					}
					cursor.close();
				} else {
					img_path = uri.getPath();
				}
				if (null != img_path) {
					// 通过 startActivityForResult 回调返回的图片
					FileInputStream in = null;
					try {
						in = new FileInputStream(new File(img_path));
						// The buffer is sized from available() and filled by one read, so len is
						// the number of bytes actually read, and that count is what Lua receives
						// as the size.
						byte[] data_image = new byte[in.available()];
						int len = in.read(data_image);
						try {
							in.close();
						} catch (IOException e) {
							System.out.println("相册回调处理in== null");
							e.printStackTrace();
						}
						// Base64.DEFAULT inserts line breaks. For example, a 3000-byte image
						// becomes 4000 Base64 characters plus those breaks, and mPhotoSize
						// receives "3000".
						String tolua = Base64.encodeToString(data_image, Base64.DEFAULT);
						System.out.println("相册回调处理tolua:" + tolua);
						System.out.println("相册回调处理len:" + Integer.toString(len));
						callLuaFuncWithStringOnGLThread(mPhotoData, tolua);
						callLuaFuncWithStringOnGLThread(mPhotoSize, Integer.toString(len));
					} catch (FileNotFoundException e) {
						System.out.println("相册回调处理in.read(data_image);catch (FileNotFoundException e)");
						e.printStackTrace();
						callLuaFuncWithStringOnGLThread(mPhotoData, "null");
						releaseLuaFuncOnGLThread(mPhotoSize);
					} catch (IOException e) {
						System.out.println("相册回调处理in.read(data_image); catch (IOException e");
						e.printStackTrace();
						callLuaFuncWithStringOnGLThread(mPhotoData, "null");
						releaseLuaFuncOnGLThread(mPhotoSize);
					} finally {
						if (in != null) {
							try {
								in.close();
							} catch (IOException e) {
								System.out.println("相册回调处理in== null");
								e.printStackTrace();
							}
						}
					}

				} else {
					System.out.println("相册回调处理img_path == null");
					callLuaFuncWithStringOnGLThread(mPhotoData, "null");
					releaseLuaFuncOnGLThread(mPhotoSize);
				}
			} else {
				System.out.println("相册回调处理uri == null");
				callLuaFuncWithStringOnGLThread(mPhotoData, "null");
				releaseLuaFuncOnGLThread(mPhotoSize);
			}
		}
	}


	/**
	 * Relies on showPermissionDialog having built the dialog already; it is only called from that
	 * dialog's buttons.
	 */
	private void cancelPermissionDialog()
	{
		mPermissionDialog.cancel();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setEnableVirtualButton(false);
		super.onCreate(savedInstanceState);

		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// An instance that isn't the root of its task keeps its window but skips setting ctx and
		// the analytics setup. Static methods then keep using the instance that set ctx earlier.
		if (!isTaskRoot()) {
			return;
		}

		// ctx must be set before AppsFlyerLib_Init, which reaches the package manager and
		// application context through it.
		ctx=this;
		AppEventsLogger.activateApp(getApplication());
		logger = AppEventsLogger.newLogger(ctx);
		AppsFlyerLib_Init();
	}

	/**
	 * Reads AF_DEV_KEY from the application's manifest meta-data, then initializes and starts
	 * AppsFlyer with it. A failed lookup is only logged: AF_DEV_KEY stays null and init still
	 * runs. The conversion listener only prints what it receives.
	 */
	private void AppsFlyerLib_Init(){
		try {
			ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
			Bundle bundle = ai.metaData;
			AF_DEV_KEY = bundle.getString("AF_DEV_KEY", null);
			System.out.println("AF_DEV_KEY loaded: " + (AF_DEV_KEY != null));
		} catch (Exception e) {
			e.printStackTrace();
		}

		AppsFlyerConversionListener afConversionListener = new AppsFlyerConversionListener() {
			@Override
			public void onConversionDataSuccess(Map<String, Object> data) {
				for (String attrName : data.keySet()) {
					System.out.println("attribute: " + attrName + " = "+ data.get(attrName));
				}
			}

			@Override
			public void onConversionDataFail(String error) {
				System.out.println("error getting conversion data: " + error);
			}

			@Override
			public void onAppOpenAttribution(Map<String, String> attributionData) {
				for (String attrName : attributionData.keySet()) {
					System.out.println("attribute: " + attrName + " = "
							+ attributionData.get(attrName));
				}
			}

			@Override
			public void onAttributionFailure(String errorMessage) {
				System.out.println("error onAttributionFailure : " + errorMessage);
			}
		};

		AppsFlyerLib.getInstance().init(AF_DEV_KEY, afConversionListener, ctx.getApplicationContext());

		// 关闭不用的数据(Android Id 和 OAID)
		AppsFlyerLib.getInstance().setCollectAndroidID(false);
		// Android ID and OAID collection are turned off, and the value from getDeviceIDInd is
		// passed in before start is called.
		AppsFlyerLib.getInstance().setCollectOaid(false);

		// 打开日志文件
		AppsFlyerLib.getInstance().setDebugLog(true);

		// 设备的唯一标识,相同设备的该标识是相同的
		String deviceId = getDeviceIDInd();
		System.out.println("deviceId: " + deviceId);
		AppsFlyerLib.getInstance().setImeiData(deviceId);
		// 开始服务
		AppsFlyerLib.getInstance().start(ctx);
	}


	/**
	 * Maps the Lua code to an orientation request. 1 gives landscape and stores 2, 2 gives
	 * portrait and stores 1, and 3 lets the user choose and stores 3. Any other value changes
	 * nothing.
	 */
	public static void setOrientation(int orientation)
	{
		Log.i("setOrientation", "调用成功：------------>" + String.valueOf(orientation));
		if (orientation == 1)
		{
			ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
			AppOrientation = 2;
		}
		else if (orientation == 2)
		{
			ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			AppOrientation = 1;
		}
		else if (orientation == 3)
		{
			ctx.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
			AppOrientation = 3;
		}
	}


	/**
	 * Frees a handle on the GL thread without calling it; used for handles that get no answer.
	 */
	protected static void releaseLuaFuncOnGLThread(final int function)
	{
		NorvanexEngine.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				LuaBridge.releaseLuaFunction(function);
			}
		});

	}

	/**
	 * Calls the handle with one string and frees it in the same GL-thread task, so the handle is
	 * released right after its first answer.
	 */
	protected static void callLuaFuncWithStringOnGLThread(final int callbackFunc,final String param) {

		NorvanexEngine.runOnGLThread(new Runnable() {
			@Override
			public void run() {
				LuaBridge.callLuaFunctionWithString(callbackFunc, param);
				LuaBridge.releaseLuaFunction(callbackFunc);
			}
		});
	}

	/**
	 * Sets the clipboard on a short-lived thread with its own looper. The runnable is posted, then
	 * quitSafely lets messages that are already due still run, so loop executes the copy once and
	 * returns, ending the thread.
	 */
	public static void copyString(final String text)
	{
		Runnable runnableLocal = new Runnable()
		{
			public void run()
			{
				try
				{
					ClipboardManager localClipboardManager = (ClipboardManager)NorvanexActivity.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
					// "Copied Text" is the clip's description. Any failure is swallowed after
					// printing the stack trace.
					ClipData localClipData = ClipData.newPlainText("Copied Text", text);
					if (localClipboardManager != null)
					{
						localClipboardManager.setPrimaryClip(localClipData);
					}

				}
				catch (Exception localException)
				{
					localException.printStackTrace();
				}

			}
		};
		new Thread()
		{
			@Override
			public void run()
			{
				Looper.prepare();
				new Handler().post(runnableLocal);
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}.start();
	}

	/**
	 * Returns the first item's text when the primary clip is plain text. Otherwise it returns the
	 * fixed placeholder, which means "no content copied".
	 */
	public static String GetClipboardData() {
		String result = "未复制内容";
		// Because of the flag, Looper.prepare runs at most once per process.
		if (!isLooper)
		{
			Looper.prepare();
			isLooper = true;
		}
		// 得到剪贴板管理器
		ClipboardManager cmb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
		if (cmb.hasPrimaryClip())  
		{
			ClipDescription clipDescription = cmb.getPrimaryClipDescription();
			if (clipDescription != null && clipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)) {
				ClipData clipData = cmb.getPrimaryClip();
				if (clipData != null) {
					ClipData.Item item = clipData.getItemAt(0);
					result = item.getText().toString();
				}
			}
		}

		return result;
	}

	public static String getSystemModel() {
		return Build.MODEL;
	}

	public static int GetSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * Stores the init handle. On the first call only, it builds billingClient and hands a listener
	 * to its g(). That listener answers "true" when the result code is 0, and "false" for other
	 * codes or from its a() callback. A repeat call finds billingClient already set and releases
	 * the new handle without answering.
	 */
	public static void googlePayInit(final String payKey, final int initCallBackFunc) {
		mPayInitFunc = initCallBackFunc;

		if (billingClient != null) {
			releaseLuaFuncOnGLThread(initCallBackFunc);
			return;
		}

		billingClient = a_2.d(ctx).c(ctx)
				.b().a();

		billingClient.g(new c_2() {
			@Override
			public void a() {
				callLuaFuncWithStringOnGLThread(mPayInitFunc, "false");
			}

			@Override
			public void b(e billingResult) {
				if (billingResult.a() == 0) {
					//Payment support
					callLuaFuncWithStringOnGLThread(mPayInitFunc, "true");
				} else {
					//Payment not supported
					callLuaFuncWithStringOnGLThread(mPayInitFunc, "false");
				}
			}
		});


	}

	/**
	 * Entry point for a purchase. It records the handle and goods ID, then queryPurchases decides
	 * whether earlier purchases must be consumed first or the purchase can start. Lua finally
	 * receives "1" for code 1 (user cancel), "2" on failure, or the purchase's b() string on
	 * success.
	 */
	public static void purchaseGoods(final String goodsID, final int callbackFunc) {
		mPurchaseFunc = callbackFunc;
		mGoodsID = goodsID;
		queryPurchases();
	}

	/**
	 * Must run after googlePayInit. The handle gets "true" when the detail query's result code is
	 * 0, and "false" otherwise, including when the result is null. Nothing is sent if
	 * billingClient is null by the time the listener runs.
	 */
	public static void queryGoodsInfo(final String goodsIDs, final int callbackFunc) {
		List<String> skuList = new ArrayList<>();
		skuList.add("premium_upgrade");
		skuList.add("gas");
		j.a_2 params = j.c();
		params.b(skuList).c("inapp");
		billingClient.f(params.a(), new k() {
			@Override
			public void a(e billingResult, List<SkuDetails> list) {
				if (billingClient == null) { return; }
				if (billingResult == null) { callLuaFuncWithStringOnGLThread(callbackFunc, "false"); return; }
				int responseCode = billingResult.a();
				if (responseCode == 0) {
					callLuaFuncWithStringOnGLThread(callbackFunc, "true");
				} else {
					callLuaFuncWithStringOnGLThread(callbackFunc, "false");
				}
			}
		});
	}

	/**
	 * Acts only when billingClient exists and its b() check passes. On result code 0, each
	 * returned purchase is handed to consume, whose listener then launches the pending purchase.
	 * An empty list launches the purchase at once when a goods ID is pending, and answers "2"
	 * otherwise.
	 */
	private static void queryPurchases() {
		if (billingClient != null && billingClient.b()) {
			billingClient.e("inapp", new h() {
				@Override
				public void a(e billingResult, List<Purchase> list) {
					int responseCode = billingResult.a();
					if (responseCode == 0) {
						if (list.size() != 0) {
							for (int i = 0; i< list.size(); i++) {
								consume(list.get(i).b());
							}
						} else if (mGoodsID != null) {
							GooglePayPurchaseGoods(mGoodsID);
						} else {
							callLuaFuncWithStringOnGLThread(mPurchaseFunc, "2");
						}
					}
				}
			});
		}
	}

	/**
	 * Builds parameters from the token and passes them to billingClient.a, but only when
	 * billingClient exists and its b() check passes. When the result code is 0 and a goods ID is
	 * still pending, the listener launches that purchase; this is how purchaseGoods continues
	 * after clearing an earlier purchase.
	 */
	private static void consume(String purchaseToken) {
		if (billingClient != null && billingClient.b()) {
			f consumeParams = f.b()
					.b(purchaseToken).a();

			com.android.billingclient.api.g consumeResponseListener = new com.android.billingclient.api.g() {
				@Override
				public void a(e billingResult, String s) {
					if (billingResult.a() == 0 && mGoodsID != null) {
						GooglePayPurchaseGoods(mGoodsID);
					}

				}
			};

			billingClient.a(consumeParams, consumeResponseListener);
		}
	}

	/**
	 * Queries details for goodsID plus the fixed "gas" entry. For the entry whose b() equals
	 * goodsID, it launches the flow through billingClient.c, and the outcome arrives in
	 * onPurchasesUpdated. A nonzero code or an empty list answers "2".
	 */
	public static void GooglePayPurchaseGoods(final String goodsID) {
		List<String> skuList = new ArrayList<>();
		skuList.add(goodsID);
		skuList.add("gas");
		j.a_2 params = j.c();
		params.b(skuList).c("inapp");
		billingClient.f(params.a(), new k() {
			@Override
			public void a(e billingResult, List<SkuDetails> skuDetailsList) {
				// Process the result.
				int responseCode = billingResult.a();
				if (responseCode == 0 && skuDetailsList != null && skuDetailsList.size() != 0) {
					for (SkuDetails skuDetails : skuDetailsList) {
						String sku = skuDetails.b();
						if (goodsID.equals(sku)) {
							d_2 purchaseParams =
									d_2.b()
											.b(skuDetails)
											.a();
							billingClient.c(ctx, purchaseParams);
						}
					}
				} else {
					callLuaFuncWithStringOnGLThread(mPurchaseFunc, "2");
				}
			}
		});
	}

	/**
	 * Final step of a purchase. mGoodsID is cleared before consume so that consume's listener
	 * won't start the same purchase again; Lua then receives the purchase's b() string. Code 1
	 * answers "1". Code 7 reruns queryPurchases and returns early, keeping mGoodsID so the
	 * purchase can launch again once earlier purchases are consumed. Any other code answers "2".
	 */
	@Override
	public void onPurchasesUpdated(e billingResult, List<Purchase> list) {
		int responseCode = billingResult.a();
		if (responseCode == 0) {
			if (list != null && !(list.size() == 0)) {
				for (Purchase purchase : list) {
					// 购买回调
					mGoodsID = null;
					String orderIdStr = purchase.b();
					consume(orderIdStr);
					callLuaFuncWithStringOnGLThread(mPurchaseFunc, orderIdStr);
				}
			} else {
				callLuaFuncWithStringOnGLThread(mPurchaseFunc, "2"); //2
			}
		}
		else if (responseCode == 1) {
			//user cancel
			callLuaFuncWithStringOnGLThread(mPurchaseFunc, "1"); //1
		}
		else if (responseCode == 7) {
			queryPurchases();
			return;
		}
		else {
			// Handle any other error code.
			callLuaFuncWithStringOnGLThread(mPurchaseFunc, "2"); //2
		}
		// Reached on every path except code 7, so no goods ID survives a finished attempt.
		mGoodsID = null;
	}

	//调用系统保存到相册
	public static String savePhotoToAlbum(String img_path,String title,String description) {
		// Returns "fail" when the file is missing or insertImage throws FileNotFoundException.
		// Otherwise it adds the image to MediaStore, broadcasts a media scan for the file and
		// returns "success".
		File imgFile = new File(img_path);
		if (!imgFile.exists()){
			return "fail";
		}
		try {
			Media.insertImage(NorvanexActivity.getContext().getContentResolver(), img_path, title, description);
			Uri uri = Uri.fromFile(imgFile);
			NorvanexActivity.getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
			return "success";
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return "fail";
		}
	}

	/**
	 * Connects to the install referrer service and answers the handle with a JSON string. On OK,
	 * state is "success", with the referrer URL, click and install-begin times in seconds, and the
	 * instant flag, printed with an indent of 4. State is "remote" or "json" when reading or
	 * encoding fails, "unsupported" or "unavailable" for those response codes, and "disconnected"
	 * if the service drops. The connection is ended after any setup result.
	 */
	public static void getInstallReferrer(final int luaCallbackFunc) {
		final InstallReferrerClient referrerClient = InstallReferrerClient.newBuilder(NorvanexActivity.getContext()).build();
		referrerClient.startConnection(new InstallReferrerStateListener() {
			@Override
			public void onInstallReferrerSetupFinished(int responseCode) {
				switch (responseCode) {
					case InstallReferrerClient.InstallReferrerResponse.OK:
						// Connection established.
						ReferrerDetails response = null;
						try {
							response = referrerClient.getInstallReferrer();
						} catch (RemoteException e) {
							callLuaFuncWithStringOnGLThread(luaCallbackFunc, "{\"state\" : \"remote\"}");
							break;
						}
						String referrerUrl = response.getInstallReferrer();
						long referrerClickTime = response.getReferrerClickTimestampSeconds();
						long appInstallTime = response.getInstallBeginTimestampSeconds();
						boolean instantExperienceLaunched = response.getGooglePlayInstantParam();

						JSONObject json = new JSONObject();
						try {
							json.put("state", "success");
							json.put("referrerUrl", referrerUrl);
							json.put("referrerClickTime", referrerClickTime);
							json.put("appInstallTime", appInstallTime);
							json.put("instantExperienceLaunched", instantExperienceLaunched);
							callLuaFuncWithStringOnGLThread(luaCallbackFunc, json.toString(4));
						} catch (JSONException e) {
							callLuaFuncWithStringOnGLThread(luaCallbackFunc, "{\"state\" : \"json\"}");
							break;
						}

						break;
					case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
						// API not available on the current Play Store app.
						callLuaFuncWithStringOnGLThread(luaCallbackFunc, "{\"state\" : \"unsupported\"}");
						break;
					case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
						// Connection couldn't be established.
						callLuaFuncWithStringOnGLThread(luaCallbackFunc, "{\"state\" : \"unavailable\"}");
						break;
				}

				referrerClient.endConnection();
			}
			@Override
			public void onInstallReferrerServiceDisconnected() {
				callLuaFuncWithStringOnGLThread(luaCallbackFunc, "{\"state\" : \"disconnected\"}");
			}
		});
	}

	/**
	 * "1" logs a completed registration with method "Facebook". Any other value logs a purchase of
	 * 1.0 USD with empty parameters. Needs logger from onCreate.
	 */
	public static void PushFacebookEvent(String eventType){
		System.out.println("--------PushFacebookEvent---------");
		if (eventType.equals("1")){
			System.out.println("--------PushFacebookEvent EVENT_NAME_COMPLETED_REGISTRATION---------");
			Bundle fbParams = new Bundle();
			fbParams.putString(AppEventsConstants.EVENT_PARAM_REGISTRATION_METHOD, "Facebook");
			logger.logEvent(AppEventsConstants.EVENT_NAME_COMPLETED_REGISTRATION, fbParams);
		}else{
			Bundle fbParams = new Bundle();
			System.out.println("--------PushFacebookEvent BigDecimal---------");
			logger.logPurchase(new BigDecimal("1.0"), Currency.getInstance("USD"), fbParams);
		}
	}

	/**
	 * "1" logs a registration and "2" a login. Any other value logs a purchase with fixed revenue
	 * 1.0 USD, content type "Shirt" and content ID "1".
	 */
	public static void PushAppsFlyerEvent(String eventType) {
		System.out.println("--------PushAppsFlyerEvent---------:"+eventType);
		if (eventType.equals("1")){
			System.out.println("--------PushAppsFlyerEvent COMPLETE_REGISTRATION---------");
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put(AFInAppEventParameterName.REGISTRATION_METHOD, "registration");
			AppsFlyerLib.getInstance().logEvent(ctx,
					AFInAppEventType.COMPLETE_REGISTRATION, eventValue);
		}else if (eventType.equals("2")){
			System.out.println("--------PushAppsFlyerEvent LOGIN---------");
			Map<String, Object> eventValue = new HashMap<String, Object>();

			eventValue.put("af_login", "login");
			AppsFlyerLib.getInstance().logEvent(ctx,
					AFInAppEventType.LOGIN, eventValue);
		}else{
			System.out.println("--------PushAppsFlyerEvent PURCHASE---------");
			Map<String, Object> eventValue = new HashMap<String, Object>();
			eventValue.put(AFInAppEventParameterName.REVENUE, 1.0);
			eventValue.put(AFInAppEventParameterName.CONTENT_TYPE, "Shirt");
			eventValue.put(AFInAppEventParameterName.CONTENT_ID, "1");
			eventValue.put(AFInAppEventParameterName.CURRENCY, "USD");

			AppsFlyerLib.getInstance().logEvent(ctx,
					AFInAppEventType.PURCHASE, eventValue);
		}
	}

	/**
	 * eventValue must be a JSON object. Each top-level key is copied into the map with its parsed
	 * value, so '{"level":3,"mode":"hard"}' becomes {level=3, mode=hard}, while nested objects
	 * stay JSONObject values. Failures are caught and logged under the tag "AppsFlyer" without
	 * rethrowing.
	 */
	public static void PushAppsFlyerCustomEvent(String eventName, String eventValue) {
		try {
			JSONObject jobj = new JSONObject(eventValue);
			Iterator<String> keys = jobj.keys();
			Map<String, Object> mapValue = new HashMap<String, Object>();
			while (keys.hasNext()) {
				String key = keys.next();
				mapValue.put(key, jobj.get(key));
			}
			AppsFlyerLib.getInstance().logEvent(ctx, eventName, mapValue);
		} catch (Exception jex) {
			Log.i("AppsFlyer", jex.toString());
			Log.i("AppsFlyer", jex.getMessage());
			Log.i("AppsFlyer", "PushAppsFlyerCustomEvent: failed.");
		}
	}

	/**
	 * Builds the dialog once and shows it again on each denial. Yes opens this app's settings page
	 * and finishes the activity. No or Back answers the album data handle with "null" and releases
	 * the size handle. Touching outside doesn't dismiss it.
	 */
	private void showPermissionDialog()
	{
		if (mPermissionDialog == null)
		{
			mPermissionDialog = new AlertDialog.Builder(ctx).setMessage("Permission disabled, please grant manually")
					.setPositiveButton("Yes", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							cancelPermissionDialog();

							Uri packageURI = Uri.parse("package:" + ctx.getPackageName());
							Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
							ctx.startActivity(intent);
							ctx.finish();

						}
					}).setNegativeButton("No", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							cancelPermissionDialog();
							// 相册接口返回
							callLuaFuncWithStringOnGLThread(mPhotoData, "null");
							releaseLuaFuncOnGLThread(mPhotoSize);
						}
					}).setOnKeyListener(new DialogInterface.OnKeyListener()
					{
						@Override
						public boolean onKey(DialogInterface dialogInterface, int key, KeyEvent event)
						{
							if (key == KeyEvent.KEYCODE_BACK && mPermissionDialog.isShowing())
							{
								mPermissionDialog.dismiss();
								// 相册接口返回
								callLuaFuncWithStringOnGLThread(mPhotoData, "null");
								releaseLuaFuncOnGLThread(mPhotoSize);
							}
							// Returning false lets the back key continue to the dialog's default
							// handling.
							return false;
						}
					}).create();
			mPermissionDialog.setCanceledOnTouchOutside(false);
		}
		mPermissionDialog.show();
	}

	/**
	 * True only when the permission is currently granted to the app.
	 */
	public static boolean HasPermission(String permission) {
		if (ContextCompat.checkSelfPermission(NorvanexActivity.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
			return false;
		} else { 
			return true;
		}	

	}
	/**
	 * Requests one permission under MY_REQUEST_PERMISSION_CODE and stores the handle for
	 * onMyRequestPermissionsResult. It returns true whatever the user later chooses.
	 */
	public static boolean RequestPermission(String permission, final int callback) {
		String[] permissionList = new String[]{permission};
		// Storing the handle after the request is enough, because the result arrives later through
		// onRequestPermissionsResult.
		ActivityCompat.requestPermissions(ctx, permissionList, MY_REQUEST_PERMISSION_CODE);
		m_permisson_cbk = callback;
		return true;
	}

	/**
	 * Routes by request code: MY_REQUEST_PERMISSION_CODE answers the Lua caller, 100 only logs,
	 * and 101 continues the album flow.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == MY_REQUEST_PERMISSION_CODE)
		{
			onMyRequestPermissionsResult(permissions, grantResults);
		}
		else if (requestCode == 100) {
			System.out.println("==========onRequestPermissionsResult-100===============");
			boolean hasPermissionDismiss = false; //有权限没有通过
			if (grantResults.length > 0) {
				for (int grant : grantResults) {
					if (grant == PackageManager.PERMISSION_DENIED) {
						hasPermissionDismiss = true;
						break;
					}
				}
			}
			//如果有权限没有被允许
			System.out.println("==========hasPermissionDismiss===============" + hasPermissionDismiss);
			if (hasPermissionDismiss) {
				System.out.println("==========hasPermissionDismiss有权限没有通过===============");
			} else {
				//全部权限通过，可以进行下一步操作。。。
				System.out.println("==========//全部权限通过，可以进行下一步操作。。。===============");
			}
		}     
		else if (requestCode == 101) {
			System.out.println("==========onRequestPermissionsResult===============");
			boolean hasPermissionDismiss = false; //有权限没有通过
			// Any denial shows the permission dialog. An empty grantResults leaves the flag false,
			// so the picker opens.
			for (int grant : grantResults) {
				if (grant == PackageManager.PERMISSION_DENIED) {
					hasPermissionDismiss = true;
				}
			}
			//如果有权限没有被允许
			if (hasPermissionDismiss) {
				System.out.println("相册回调处理hasPermissionDismiss有权限没有通过");
				showPermissionDialog();
			} else {
				//全部权限通过，可以进行下一步操作。。。
				System.out.println("==========//全部权限通过，可以进行下一步操作。。。===============");
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(Media.EXTERNAL_CONTENT_URI, "image/*");
				ctx.startActivityForResult(intent, 1);
			}
		}
	}
	
	/**
	 * Takes the pending handle and resets it to -1 first, so a duplicate result finds no handle
	 * and is ignored. The answer is "success" only when the first permission was granted, and
	 * "failed" otherwise.
	 */
	public void onMyRequestPermissionsResult(String[] permissions,int[] grantResults) {
		final int callback = m_permisson_cbk;
		if (callback != -1)
		{
			m_permisson_cbk = -1;
			NorvanexEngine.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
						callLuaFuncWithStringOnGLThread(callback, "success");
					} else {
						callLuaFuncWithStringOnGLThread(callback, "failed");
					}
				}
			});
		}
	}

	/**
	 * Looks up the service from the first context passed and reuses it afterwards.
	 */
	private static ActivityManager getActivityManager(Context context) {
		if (mActivityManager == null) {
			mActivityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		}
		return mActivityManager;
	}

	//获取可用内存，mb为单位
	public static int getAvailableMemory() {
		// availMem is in bytes, so dividing by 1024 twice gives MB; for example, 3221225472 bytes
		// becomes 3072. Any exception leaves the result at 0.
		long available = 0;
		try {
			ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
			getActivityManager(ctx).getMemoryInfo(mi);
			available = mi.availMem;
			//convert to mb
			available = available / 1024 / 1024;
		} catch (Exception e) {
		}
		return (int) available;

	}

	/**
	 * Delegates to DUID.getDUID with ctx. The same value is passed to AppsFlyer during init.
	 */
	public static String getDeviceIDInd(){
		return DUID.getDUID(ctx);
	}

	public static String getPackageNameEx()
	{
		return ctx.getPackageName();
	}

	/**
	 * Schedules the launcher intent, tagged with the extra REBOOT, as a one-shot RTC alarm 500 ms
	 * ahead, then kills the current process so the alarm starts a fresh one. When the package has
	 * no launch intent, nothing happens.
	 */
	public static void RestartApp()
	{
		PackageManager pm = ctx.getPackageManager();
		Intent intent = pm.getLaunchIntentForPackage(ctx.getPackageName());
		if (intent != null)
		{
			intent.putExtra("REBOOT", "reboot");
			PendingIntent restartIntent = PendingIntent.getActivity(ctx.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager mgr = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, restartIntent);
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
}
