/*
 * Bottom-sheet share picker built as a retained Fragment whose layout is attached straight to the
 * activity's decor view. show creates an instance and showDialog adds it with a back-stack entry;
 * onCreateView inflates and animates the sheet, and onActivityCreated builds the QQ, Weibo and
 * WeChat targets and wires the four rows. A tap on a row shares the stored content, posts a
 * statistics report and dismisses. Removing the fragment leads to onDestroyView, which animates
 * the sheet out and detaches it after 300 ms.
 */
package com.seldarex.venus.share;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldarex.venus.R;
import com.seldarex.venus.ui.widget.BaseWidget;
import com.seldarex.venus.util.UiUtils;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;

public class ShareDialog extends Fragment implements View.OnClickListener {

	private ViewGroup decorView;
	private View rootView;

	private WeiboShare weiboShare;
	private WechatShare wxShare;
	private QqShare qqShare;

	private ShareItem qqItem;
	private ShareItem weiboItem;
	private ShareItem wxItem;
	private ShareItem momentsItem;

	private View backgroundView;
	private View containerView;

	private ShareContent content;

	/**
	 * A new instance starts true so showDialog can add it; showDialog sets it false and dismiss
	 * sets it true again, so neither runs twice in a row.
	 */
	private boolean isDismissed = true;

	public static void show(Context context, FragmentManager fragmentManager, String tag,
			ShareContent content) {
		Fragment f = Fragment.instantiate(context,
				ShareDialog.class.getName(), null);
		((ShareDialog) f).showDialog(fragmentManager, tag, content);
	}

	/**
	 * platform is the code each share method passes: 1 Weibo, 2 WeChat chat, 3 WeChat timeline, 4
	 * QQ; the content's scene goes in the resData slot.
	 */
	private void reportShare(int type, int scene, int platform, String url) {
		ShareUtils.postShare(
				getActivity(), type, scene, platform, url, "SnsDialog");
	}

	@Override
	public View  onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with no parent and added to the decor view, so the sheet sits over the window's
		// content rather than inside a fragment container.
		rootView = inflater.inflate(R.layout.dialog_sns, null, false);
		decorView = (ViewGroup) getActivity().getWindow().getDecorView();
		decorView.addView(rootView);

		backgroundView = rootView.findViewById(R.id.sns_bg_view);
		backgroundView.setOnClickListener(this);
		backgroundView.startAnimation(createFadeInAnimation());

		containerView = rootView.findViewById(R.id.sns_dialog_container);
		containerView.startAnimation(createSlideInAnimation());
		// Clickable so taps inside the sheet are consumed there and do not fall through to the
		// background view, whose click dismisses.
		containerView.setClickable(true);

		rootView.findViewById(R.id.sns_cancel_btn).setOnClickListener(this);

		// The base class returns null here, so the fragment has no view of its own and the sheet
		// lives only in the decor view.
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		UiUtils.hideKeyboard(getActivity(), getActivity().getCurrentFocus());

		// Built here, after onCreateView has set rootView and while getActivity() is non-null;
		// QqShare reads the activity through this fragment.
		weiboShare = new WeiboShare(getActivity());
        qqShare = new QqShare(this);
		wxShare = new WechatShare(getActivity());

		qqItem = new ShareItem(getActivity(), rootView.findViewById(R.id.sns_qq_item_view));
		qqItem.icon.setImageResource(R.drawable.icon_share_qq);
		qqItem.label.setText("QQ好友");
		qqItem.getRootView().setOnClickListener(this);

		weiboItem = new ShareItem(getActivity(), rootView.findViewById(R.id.sns_weibo_item_view));
		weiboItem.icon.setImageResource(R.drawable.icon_share_weibo);
		weiboItem.label.setText("微博");
		weiboItem.getRootView().setOnClickListener(this);

		wxItem = new ShareItem(getActivity(), rootView.findViewById(R.id.sns_wx_item_view));
		wxItem.icon.setImageResource(R.drawable.icon_share_weixin);
		wxItem.label.setText("微信朋友");
		wxItem.getRootView().setOnClickListener(this);

        momentsItem = new ShareItem(getActivity(), rootView.findViewById(R.id.sns_wx_timeline_item_view));
        momentsItem.icon.setImageResource(R.drawable.icon_share_pengyouquan);
        momentsItem.label.setText("微信朋友圈");
        momentsItem.getRootView().setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// Background and Cancel only dismiss; each platform row shows a toast, starts the share,
		// then dismisses, so the share is sent before the back-stack pop.
		switch (v.getId()) {
		case R.id.sns_bg_view:
		case R.id.sns_cancel_btn:
			dismiss();
			break;
		case R.id.sns_wx_timeline_item_view:
			UiUtils.showToast(getActivity(), "朋友圈");
			shareToMoments();
			dismiss();
			break;
		case R.id.sns_wx_item_view:
			UiUtils.showToast(getActivity(), "微信");
			shareToWechat();
			dismiss();
			break;
		case R.id.sns_qq_item_view:
			UiUtils.showToast(getActivity(), "QQ");
			shareToQq();
			dismiss();
			break;
		case R.id.sns_weibo_item_view:
			UiUtils.showToast(getActivity(), "新浪微博");
			shareToWeibo();
			dismiss();
			break;
		}
	}

	@Override
	public void onDestroyView() {
		// Both out-animations fill after, so the sheet stays hidden at their end instead of
		// snapping back before the delayed removal.
		backgroundView.startAnimation(createFadeOutAnimation());
		containerView.startAnimation(createSlideOutAnimation());

        // remove the dialog view once the exit animations have finished; these views are held
        // here, as a sheet kept through a rotation sets new ones before then
        final ViewGroup oldDecorView = decorView;
        final View oldRootView = rootView;
        // The 300 ms delay equals the duration set in each animation factory below; changing one
        // means changing the other.
        rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                oldDecorView.removeView(oldRootView);
            }
        }, 300);
		super.onDestroyView();
	}

	/**
	 * Starts one full view height below its resting place (Y from 1.0 to 0.0 of its own height)
	 * and slides up over 300 ms.
	 */
	private Animation createSlideInAnimation() {
		TranslateAnimation slideIn = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		slideIn.setDuration(300);
		return slideIn;
	}

	private Animation createFadeInAnimation() {
		AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setDuration(300);
		return fadeIn;
	}

	/**
	 * Mirror of the slide-in: Y goes from 0.0 to 1.0 of its own height, ending one full height
	 * lower.
	 */
	private Animation createSlideOutAnimation() {
		TranslateAnimation slideOut = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		slideOut.setDuration(300);
		slideOut.setFillAfter(true);
		return slideOut;
	}

	private Animation createFadeOutAnimation() {
		AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setDuration(300);
		fadeOut.setFillAfter(true);
		return fadeOut;
	}

	private void shareToQq() {
		qqShare.share(content);
		reportShare(content.getShareType(), content.getScene(), 4, content.getUrl());
	}

	private void shareToWeibo() {
		weiboShare.share(content);
		reportShare(content.getShareType(), content.getScene(), 1, content.getUrl());
	}

	private void shareToWechat() {
		wxShare.share(content, SendMessageToWX.Req.WXSceneSession);
		reportShare(content.getShareType(), content.getScene(), 2, content.getUrl());
	}

    private void shareToMoments() {
        wxShare.share(content, SendMessageToWX.Req.WXSceneTimeline);
        reportShare(content.getShareType(), content.getScene(), 3, content.getUrl());
    }

	/**
	 * Wraps one row view; init looks up the icon and label inside it, and onActivityCreated sets
	 * their image and text.
	 */
	private class ShareItem extends BaseWidget {

		public ImageView icon;
		public TextView label;

		public ShareItem(Context context, View view) {
			super(context, view);
		}

		@Override
		protected void init() {
			super.init();
			icon = (ImageView) findViewById(R.id.sns_item_icon_view);
			label = (TextView) findViewById(R.id.sns_item_text_view);
		}
	}

	/**
	 * The flag is set first so a second tap does nothing; the back-stack entry added by showDialog
	 * is popped and the fragment removed.
	 */
	public void dismiss() {
		if (!isDismissed) {
			isDismissed = true;
			getFragmentManager().popBackStack();
			final FragmentTransaction ft = getFragmentManager().beginTransaction();
			ft.remove(this);
			ft.commit();
		}
	}

	public void showDialog(FragmentManager fragmentManager, String tag,
			ShareContent content) {
		if (isDismissed) {
			isDismissed = false;

			this.content = content;
			// Kept through a rotation, as the content and the flag live only in this instance.
			setRetainInstance(true);

			final FragmentTransaction ft = fragmentManager.beginTransaction();
			// Added by tag with no container, as the sheet view is attached by hand; the
			// back-stack entry lets dismiss close it by popping.
			ft.add(this, tag);
			ft.addToBackStack(null);
			ft.commit();
		}
	}
}
