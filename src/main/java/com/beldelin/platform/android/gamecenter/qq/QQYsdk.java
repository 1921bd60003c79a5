/*
 * Static helpers over Tencent YSDK. It installs screen capturers that decode JPEG or PNG bytes
 * into a Bitmap on demand, opens the forum feature, passes intents to YSDK, and queries user info
 * on QQ or WeChat according to the game's ysdk_login setting. The award calls reuse the shared
 * userAwardParam bundle: each adds a task id, a command and a debug flag, then posts it to the
 * qq/award.php pay endpoint. Both award calls do nothing while userAwardParam is null, and the
 * bundle keeps keys from earlier calls.
 */
package com.beldelin.platform.android.gamecenter.qq;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;

import com.beldelin.platform.android.Beldelin;
import com.beldelin.platform.android.BeldelinProxy;
import com.beldelin.platform.android.BeldelinUtil;
import com.tencent.ysdk.api.YSDKApi;
import com.tencent.ysdk.framework.common.ePlatform;
import com.tencent.ysdk.module.immersiveicon.ImmersiveIconApi;
import com.tencent.ysdk.module.share.impl.IScreenImageCapturer;
import com.tencent.ysdk.module.user.UserRelationRet;

public class QQYsdk {
	/**
	 * Stored by WGQueryMyInfo so the result of the user-info query can be delivered later.
	 */
	public static RelationNotify relationNotify;
	/**
	 * Shared, mutable request bundle; the award methods add their keys to it in place.
	 */
	public static Bundle userAwardParam;

	/**
	 * 设置 YSDK 截图回调
	 *
	 * @param capturer
	 */

	public static void setCapturer(Beldelin.TencentCapturer capturer) {
		// The game's capturer is called each time YSDK asks for a screenshot, so every share gets
		// a fresh image.
		YSDKApi.setScreenCapturer(new IScreenImageCapturer() {
			@Override
			public Bitmap caputureImage() {
				if (capturer != null) {
					byte[] bytes = capturer.onCapturer();
					BeldelinUtil.logd("BeldelinQQYsdk", "bytes的值为：：：：：" +new  String(bytes));
					return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
				BeldelinUtil.logd("BeldelinQQYsdk", "bytes的值为：：：：：空");
				return null;
			}
		});
	}

	/**
	 * The bytes are captured when this is set, so every screenshot request decodes the same image.
	 */
	public static void setCapturer(byte[] bytes) {
		YSDKApi.setScreenCapturer(new IScreenImageCapturer() {
			@Override
			public Bitmap caputureImage() {
				if (bytes != null) {
					BeldelinUtil.logd("BeldelinQQYsdk", "bytes的值为：：：：：" +new  String(bytes));
					return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				}
				BeldelinUtil.logd("BeldelinQQYsdk", "bytes的值为：：：：：空");
				return null;
			}
		});
	}
	public static void showWeb() {
		// Opens the YSDK immersive-icon feature named "bbs".
		ImmersiveIconApi.getInstance().performFeature("bbs");
	}

	public static void onNewIntent(Intent intent) {
		BeldelinUtil.logd("BeldelinQQYsdk", "onNewIntent");
		BeldelinUtil.logd("BeldelinQQYsdk", "onNewIntent");
		// Passes the intent to YSDK for handling.
		YSDKApi.handleIntent(intent);
	}

	public static Bundle getUserAwardParam() {
		return userAwardParam;
	}

	public static void WGQueryMyInfo(RelationNotify notify){
		relationNotify=notify;
		// A ysdk_login of 0 queries QQ; any other value, e.g. 1, queries WeChat.
		if(BeldelinProxy.getInstance().gameInfo.getInt("ysdk_login")==0){
			YSDKApi.queryUserInfo(ePlatform.QQ);
		}else{
			YSDKApi.queryUserInfo(ePlatform.WX);
		}
	}

	public static void getUserAward(final String taskid, final Beldelin.RequestListener listener){
		// A null bundle returns at once and the listener is never called.
		if(userAwardParam==null)
			return;
		// Written into the shared bundle, so any awardids added by an earlier sendUserAward is
		// still sent with this request.
		userAwardParam.putString("taskid", taskid);
		userAwardParam.putString("cmd", "1");
		// The debug flag travels as its string form.
		userAwardParam.putString("debug", "" + Beldelin.isDebug());
		String url = Beldelin.getPayInterfaceUrl("qq/award.php");
		Beldelin.asyncRequest(url, userAwardParam, "POST",listener);
	}

	public static void sendUserAward(final String taskid,final String awardid,final Beldelin.RequestListener listener){
		if(userAwardParam==null)
			return;
		userAwardParam.putString("taskid", taskid);
		// Command "2" sends awards for the task; getUserAward uses "1" on the same endpoint.
		userAwardParam.putString("cmd", "2");
		userAwardParam.putString("awardids", awardid);
		userAwardParam.putString("debug", "" + Beldelin.isDebug());
		String url = Beldelin.getPayInterfaceUrl("qq/award.php");
		Beldelin.asyncRequest(url, userAwardParam, "POST",listener);

	}


	/**
	 * Callback type for the relation result; WGQueryMyInfo stores it.
	 */
	public interface RelationNotify{
		void OnRelationNotify(UserRelationRet ret);
	}
}
