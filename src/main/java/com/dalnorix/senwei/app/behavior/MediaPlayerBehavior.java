/*
 * Runs a video player page by placing a video view under the page view and choosing a controller
 * and UI switcher from the play mode ("vod", "live" or "playback") found in the behavior params.
 * Actions, keys and a repeating progress timer are routed to that controller and switcher.
 * PlayerAdapter is the facade that controllers and switchers use to reach this behavior's player,
 * views, dialogs and data. SeekableHostImpl carries seek positions from the seek controller to the
 * control bar and sends a seek to the controller only once no seek key is held. A private message
 * center links the behavior, the controller and the switcher, and xulOnDestroy unregisters and
 * releases them all.
 */
package com.dalnorix.senwei.app.behavior;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.dalnorix.senwei.app.CommonMessage;
import com.dalnorix.senwei.app.behavior.player.BasePlayerController;
import com.dalnorix.senwei.app.behavior.player.LivePlayerController;
import com.dalnorix.senwei.app.behavior.player.LivePlayerUiSwitcher;
import com.dalnorix.senwei.app.behavior.player.PlaybackPlayerController;
import com.dalnorix.senwei.app.behavior.player.PlaybackPlayerUiSwitcher;
import com.dalnorix.senwei.app.behavior.player.Player;
import com.dalnorix.senwei.app.behavior.player.PlayerControlBarAdapter;
import com.dalnorix.senwei.app.behavior.player.PlayerController;
import com.dalnorix.senwei.app.behavior.player.PlayerUiSwitcher;
import com.dalnorix.senwei.app.behavior.player.SeekController;
import com.dalnorix.senwei.app.behavior.player.SeekableHost;
import com.dalnorix.senwei.app.behavior.player.TestSeekController;
import com.dalnorix.senwei.app.behavior.player.Utils;
import com.dalnorix.senwei.app.behavior.player.VodPlayerController;
import com.dalnorix.senwei.app.behavior.player.VodPlayerUiSwitcher;
import com.dalnorix.senwei.app.behavior.player.WechatEventCollector;
import com.dalnorix.senwei.app.player.XulMediaPlayer;
import com.dalnorix.senwei.app.player.impl.OttTvPlayer;
import com.dalnorix.senwei.app.provider.DataModelUtils;
import com.dalnorix.senwei.app.provider.ProviderCacheManager;
import com.dalnorix.senwei.app.utils.AppStringHelper;
import com.dalnorix.senwei.app.utils.BuyConvertProductLogic;
import com.dalnorix.senwei.app.widget.CustomToast;
import com.dalnorix.senwei.app.widget.XulCommonDialog;
import com.dalnorix.senwei.app.widget.XulOverAllDialog;
import com.dalnorix.xul.Prop.XulPropNameCache;
import com.dalnorix.xul.Wrapper.XulMassiveAreaWrapper;
import com.dalnorix.xul.XulArea;
import com.dalnorix.xul.XulDataNode;
import com.dalnorix.xul.XulLayout;
import com.dalnorix.xul.XulManager;
import com.dalnorix.xul.XulPage;
import com.dalnorix.xul.XulRenderContext;
import com.dalnorix.xul.XulView;
import com.dalnorix.xulapp.XulApplication;
import com.dalnorix.xulapp.XulPresenter;
import com.dalnorix.xulapp.behavior.XulBehaviorManager;
import com.dalnorix.xulapp.behavior.XulUiBehavior;
import com.dalnorix.xulapp.message.XulMessageCenter;
import com.dalnorix.xulapp.message.XulSubscriber;
import com.dalnorix.xulapp.model.XulDataCallback;
import com.dalnorix.xulapp.model.XulDataService;
import com.dalnorix.xulapp.model.XulPullDataCollection;
import com.dalnorix.xulapp.utils.XulLog;

import java.lang.reflect.Method;
import java.util.HashMap;

public class MediaPlayerBehavior extends BaseBehavior {
	/**
	 * Period given to setInterval for the repeating EVENT_PLAYER_UPDATE_TIMER message that
	 * initBehavior posts.
	 */
	public static final int MPLAYER_INTERVAL_TIME_LENGTH = 500;
	/**
	 * Key under which register() adds this behavior's factory to XulBehaviorManager.
	 */
	public final static String NAME = "media_player_behavior";

	private PlayerAdapter _playerAdapter;
	private SeekController _seekController;
	private PlayerUiSwitcher _uiSwitcher;
	private PlayerControlBarAdapter _controlBarAdapter;
	private BasePlayerController _controller;
	private XulMediaPlayer _player;
	private Bundle _xulBehaviorParams;
	/**
	 * Video view returned by createPlayer; setAspectRatio and setPlayerRatio resize it by giving
	 * it new RelativeLayout params.
	 */
	private View playerView;

	/**
	 * Sits between the seek controller and the player controller: it remembers the last seek
	 * position and how many seek directions are held, and it sends a seek only when none are held.
	 */
	class SeekableHostImpl implements SeekableHost {
		/**
		 * Net count of active rewind and fast-forward holds. A seek is sent only when it is 0, and
		 * onPauseSeek forces it to 0.
		 */
		int _seekingOpCounter = 0;
		float _seekPos;

		/**
		 * The control bar takes a fraction, so positions are treated as 0 to 100: a seek position
		 * of 45 becomes 0.45.
		 */
		protected void setSeekBarPos(float currentSeekPos) {
			if (_controlBarAdapter != null) {
				_controlBarAdapter.setProgress(currentSeekPos / 100);
			}
		}

		@Override
		public void onSeekPositionChanged(float currentSeekPos) {
			setSeekBarPos(currentSeekPos);
			_seekPos = currentSeekPos;
		}

		/**
		 * A start raises the counter and an end lowers it. If rewind and then fast-forward are
		 * pressed (2) and one is released (1), no seek happens yet. Releasing the second (0) seeks
		 * to _seekPos.
		 */
		@Override
		public void onSeekRewindChanged(boolean seeking) {
			if (seeking) {
				++_seekingOpCounter;
			} else {
				--_seekingOpCounter;
			}
			if (_controlBarAdapter != null) {
				_controlBarAdapter.onRewind(seeking);
			}
			doSeek();
		}

		@Override
		public void onSeekFastForwardChanged(boolean seeking) {
			if (seeking) {
				++_seekingOpCounter;
			} else {
				--_seekingOpCounter;
			}
			if (_controlBarAdapter != null) {
				_controlBarAdapter.onFastForward(seeking);
			}
			doSeek();
		}

		/**
		 * Drops all holds at once and seeks straight away to the current seek position.
		 */
		@Override
		public void onPauseSeek() {
			_seekingOpCounter = 0;
			doSeek();
		}

		/**
		 * _controller is read into a local once, so the null check and the call both use the same
		 * reference even if destroy clears the field.
		 */
		protected void doSeek() {
			PlayerController controller = _controller;
			if (_seekingOpCounter == 0 && controller != null) {
				controller.doSeek(_seekPos);
			}
		}

		/**
		 * Player progress is ignored while a seek is held, so the bar keeps showing the seek
		 * target instead of jumping back. When idle, it also moves the seek controller's base
		 * position.
		 */
		public void setPlayProgress(float pos) {
			if (_seekingOpCounter == 0) {
				setSeekBarPos(pos);
				SeekController seekController = _seekController;
				if (seekController != null) {
					seekController.setPlayPos(pos);
				}
			}
		}
	}

	/**
	 * Created in initBehavior; PlayerAdapter.setProgress skips updates while it is null.
	 */
	private SeekableHostImpl _seekable;
	/**
	 * Maps logical names such as "ControlBar" or "PlayList" to views found by id in onXulLoaded. A
	 * value may be null if the page has no view with that id.
	 */
	private HashMap<String, XulView> _uiComponents = new HashMap<String, XulView>();
	/**
	 * Private center that first registers the behavior itself, then the controller and UI
	 * switcher, and carries the repeating timer. It is closed and set to null on destroy.
	 */
	private XulMessageCenter _localMessageCenter;
	/**
	 * The mediaId video type if that is not empty, otherwise the category type. Only the three
	 * known values create a controller.
	 */
	private String _playMode;

	/**
	 * Used only by airControlDispatchKeyEvent to schedule synthetic key-up events.
	 */
	Handler mHandler = new Handler();

	/**
	 * Facade passed to controllers and UI switchers; each method forwards to this behavior's
	 * fields, dialogs or data service.
	 */
	class PlayerAdapter extends Player {

		/**
		 * Runs the page action appEvents:toggleUi with the UI name and the visibility flag; does
		 * nothing while no page exists.
		 */
		@Override
		public void showUI(String ui, boolean isShow) {
			XulRenderContext rc = xulGetRenderContext();
			XulPage page = rc.getPage();
			if (page != null) {
				XulPage.invokeActionNoPopupWithArgs(page,
						"appEvents:toggleUi", ui, isShow);
			}
		}

		@Override
		public XulMediaPlayer getMediaPlayer() {
			return _player;
		}

		@Override
		public XulDataService getDataService() {
			return xulGetDataService();
		}

		@Override
		public SeekController getSeekController() {
			return _seekController;
		}

		@Override
		public PlayerUiSwitcher getUiSwitcher() {
			return _uiSwitcher;
		}

		@Override
		public PlayerController getController() {
			return _controller;
		}

		@Override
		public XulView getUiComponent(String componentName) {
			return _uiComponents.get(componentName);
		}

		@Override
		public void setProgress(float pos) {
			SeekableHostImpl seekable = _seekable;
			if (seekable != null) {
				seekable.setPlayProgress(pos);
			}
		}

		@Override
		public XulMessageCenter.MessageHelper buildMessage() {
			return MediaPlayerBehavior.this.buildMessage();
		}

		@Override
		public boolean dispatchSeekControllerEvents(KeyEvent event) {
			// Keys reach the seek controller only when it exists and media is running; the
			// short-circuit skips the call if either check fails.
			return _seekController != null && isMediaRunning() && _seekController.onKeyEvent(event);

		}

		/**
		 * Stores the pause state, then shows it on the control bar. _controlBarAdapter is used
		 * without a null check here, so this expects xulOnRenderIsReady to have run.
		 */
		@Override
		public void onPlayPaused(boolean isPaused) {
			_paused = isPaused;
			_controlBarAdapter.onPlayPaused(isPaused);
		}

		/**
		 * Marks media stopped and shows the shared error dialog. The dismiss listener is attached
		 * after that call, so it goes on the dialog left in overErrorDialog, and closing it
		 * destroys the page.
		 */
		@Override
		public void showErrorDialog(String errorMsg) {
			setMediaRunning(false);
			MediaPlayerBehavior.this.showErrorDialog(errorMsg);
			overErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					XulLog.d(TAG, "If deal This Dialog, then destroy current Page!");
					_presenter.xulDestroy();
				}
			});
		}

		@Override
		public void showAuthDialog(String mode, String mediaId, XulDataNode data, boolean isDealPlayError, XulOverAllDialog.onDealListener DealListener) {
			// Media is marked stopped for every mode, but only "playback" and "vod" have a notice
			// text and show a dialog.
			this.setMediaRunning(false);
			if ("playback".equals(mode)) {
				MediaPlayerBehavior.this.showAuthDialog(mediaId, MediaPlayerBehavior.this.getString(AppStringHelper.ID_BEHAVIOR_BUY_PRODUCT_NOTICE), data, isDealPlayError, DealListener);
			} else if ("vod".equals(mode)) {
				MediaPlayerBehavior.this.showAuthDialog(mediaId, MediaPlayerBehavior.this.getString(AppStringHelper.ID_VOD_PURCHASE_TIP), data, isDealPlayError, DealListener);
			}
		}

		@Override
		public void showPreviewCompleteDialog(String mediaId, XulDataNode data, boolean isDealPlayError, SelfDialogListener dealListener) {
			this.setMediaRunning(false);
			MediaPlayerBehavior.this.showPreviewCompleteDialog(mediaId, data, isDealPlayError, dealListener);
		}

		@Override
		public XulOverAllDialog showCommonDialog(String error, XulOverAllDialog.onPositiveClickListener listener) {
			// Either reuses the error dialog already on screen or opens a new one; see the outer
			// showCommonDialog.
			return MediaPlayerBehavior.this.showCommonDialog(error, listener);
		}

		@Override
		public void showToast(String error) {
			CustomToast.showToast(_presenter.xulGetContext(), error);
		}

		@Override
		public void destroy() {
			_presenter.xulDestroy();
		}

		@Override
		public String makePlayUrl(String playUrl, XulDataNode playItem) {
			// TO-DO 区分直播地址或点播地址
			return playUrl;
		}

		@Override
		public String getAspectRatio() {
			// Persisted choice; falls back to "full" when nothing is stored or the stored value is
			// empty.
			String aspectRatio = ProviderCacheManager.loadPersistentString("aspect_ratio");
			if (TextUtils.isEmpty(aspectRatio)) {
				aspectRatio = "full";
			}
			return aspectRatio;
		}

		@Override
		public void setAspectRatio(String aspectRatio) {
			// The fixed ratios use a 1920x1080 design canvas scaled by the global X and Y scalars.
			// An unknown value is rewritten to "full" before it is persisted, so only known modes
			// are ever stored.
			switch (aspectRatio) {
				case "full":
					playerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					break;
				case "4v3":
					int width = (int) (1440 * XulManager.getGlobalXScalar());
					int height = (int) (1080 * XulManager.getGlobalYScalar());
					setPlayerRatio(width, height);
					break;
				case "16v9":
					width = (int) (1920 * XulManager.getGlobalXScalar());
					height = (int) (1080 * XulManager.getGlobalYScalar());
					setPlayerRatio(width, height);
					break;
				// Fits the video's own ratio inside the scaled 1920x1080 box. With scalars of 1, a
				// 720x576 video (0.8 > 0.5625) gets height 1080 and width 1.25*1080 = 1350. A
				// 1280x536 video (0.419) gets width 1920 and height 0.41875*1920 = 804.
				case "default":
					float maxHeight = 1080 * XulManager.getGlobalYScalar();
					float maxWidth = 1920 * XulManager.getGlobalXScalar();
					int videoWidth = _controller.getVideoWidth();
					int videoHeight = _controller.getVideoHeight();
					// No video size is known yet, so both sides are -1, which is MATCH_PARENT: the
					// view fills the container, centred.
					if (videoWidth == 0 || videoHeight == 0) {
						width = -1;
						height = -1;
					} else {
						if (videoHeight * 1.0f / videoWidth > maxHeight * 1.0f / maxWidth) {
							height = (int) maxHeight;
							width = (int) (videoWidth * 1.0f / videoHeight * maxHeight);
						} else {
							width = (int) maxWidth;
							height = (int) (videoHeight * 1.0f / videoWidth * maxWidth);
						}
					}
					setPlayerRatio(width, height);
					break;
				default:
					aspectRatio = "full";
					playerView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					break;
			}
			ProviderCacheManager.persistentString("aspect_ratio", aspectRatio);
		}

		@Override
		public XulUiBehavior.XulCancelable xulSyncMassiveData(XulUiBehavior.XulDataNodeHelper dataHelper, XulView massiveView, XulPullDataCollection pullDS, XulDataNode parentData, int prefetchSize) {
			return doXulSyncMassiveData(dataHelper, massiveView, pullDS, parentData, prefetchSize);
		}

		/**
		 * One loading session. Each page is appended to the area and announced on the local
		 * center, and another pull starts when focus gets near the last items. It registers itself
		 * as an action filter so it can see focus changes.
		 */
		private class MassiveSyncHelper extends XulDataCallback implements XulUiBehavior.XulCancelable, Runnable, XulUiBehavior.XulActionFilter {
			private final XulView _massiveView;
			private final XulMassiveAreaWrapper _massiveAreaWrapper;
			private XulPullDataCollection _dataSource;
			/**
			 * Once set, later results are dropped and no more pulls start; cancel acts only the
			 * first time.
			 */
			private boolean _cancelFlag = false;
			private int _prefetchSize;
			private XulUiBehavior.XulDataNodeHelper _dataHelper;

			public MassiveSyncHelper(XulView massiveView, XulPullDataCollection pullDS, XulDataNode rootData, XulUiBehavior.XulDataNodeHelper dataHelper, int prefetchSize) {
				_dataHelper = dataHelper;
				_massiveView = massiveView;
				_dataSource = pullDS;
				_prefetchSize = prefetchSize;
				_massiveAreaWrapper = XulMassiveAreaWrapper.fromXulView(_massiveView);

				// Registered before the first sync, so focus actions during loading are seen;
				// cancel removes it.
				xulAddActionFilter(this);

				doSyncData(rootData);
			}

			@Override
			public void cancel() {
				if (!_cancelFlag) {
					_cancelFlag = true;

					_dataSource.cancel();
					xulDelActionFilter(this);
				}
			}

			@Override
			public void onResult(XulDataService.Clause clause, int errno, XulDataNode root) {
				doSyncData(root);
			}

			/**
			 * After appending, it walks up from the layout's focused view to the child directly
			 * under the massive view to get its index; if focus is outside, the index stays 0. If
			 * fewer than _prefetchSize items remain after it, run is posted for 300 later.
			 * Example: 20 items, focus 12, prefetch 10 gives 8 < 10, so it pulls.
			 */
			private void doSyncData(XulDataNode root) {
				if (_cancelFlag) {
					return;
				}
				if (_dataHelper != null) {
					root = _dataHelper.getData(root);
				}
				xulAppendData(root, _massiveAreaWrapper);
				buildMessage().setTag(CommonMessage.EVENT_PLAYER_VOD_DATA_SYNC_LOCAL)
						.setData(root).post();

				XulLayout rootLayout;
				int focusIdx = 0;
				rootLayout = _massiveView.getRootLayout();
				if (rootLayout != null) {
					XulView focus = rootLayout.getFocus();
					while (focus != null) {
						if (focus.getParent() == _massiveView) {
							focusIdx = _massiveAreaWrapper.getItemIdx(focus);
							break;
						}
						focus = focus.getParent();
					}
				}
				if (_massiveAreaWrapper.itemNum() - focusIdx < _prefetchSize) {
					XulApplication.getAppInstance().postDelayToMainLooper(this, 300);
				}
			}

			/**
			 * For a focus inside the area, it climbs to the area's direct child and pulls at once
			 * when itemIdx + prefetch >= itemNum. Example: 30 items, prefetch 5, focus on item 25
			 * gives 30 >= 30, so it pulls. It always returns false, so the action still reaches
			 * other handlers.
			 */
			@Override
			public boolean accept(XulView source, String action, String arg, String ext, Object ext2) {
				// 判断是否满足自动拉取的条件
				if (!_cancelFlag && "focus".equals(action) && source.isChildOf(_massiveView)) {
					XulView itemUI = source;
					XulArea parent = source.getParent();
					while (parent != _massiveView) {
						itemUI = parent;
						parent = parent.getParent();
					}
					int itemIdx = _massiveAreaWrapper.getItemIdx(itemUI);
					if (itemIdx + _prefetchSize >= _massiveAreaWrapper.itemNum()) {
						run();
					}
				}
				return false;
			}

			@Override
			public void run() {
				// When pull returns false the session cancels itself, which removes the filter and
				// stops further pulls.
				if (!_dataSource.pull(this)) {
					cancel();
				}
			}
		}

		private XulUiBehavior.XulCancelable doXulSyncMassiveData(XulUiBehavior.XulDataNodeHelper dataHelper, XulView massiveView, XulPullDataCollection pullDS, XulDataNode rootData, int prefetchSize) {
			if (massiveView == null || pullDS == null || rootData == null) {
				return null;
			}
			return new MassiveSyncHelper(massiveView, pullDS, rootData, dataHelper, prefetchSize);
		}
	}

	@Override
	public View initRenderContextView(View presentationView) {
		RelativeLayout relativeLayout = new RelativeLayout(_presenter.xulGetContext());
		playerView = createPlayer(relativeLayout);
		relativeLayout.addView(presentationView, -1, -1);
		return relativeLayout;
	}

	/**
	 * Sets _player, which appOnStartUp later uses without a null check.
	 */
	protected View createPlayer(ViewGroup container) {
		_player = new OttTvPlayer(true, true);
		View video_view = _player.init(_presenter.xulGetContext(), container);

		return video_view;
	}

	public MediaPlayerBehavior(XulPresenter presenter) {
		super(presenter);
		_localMessageCenter = new XulMessageCenter("Media Player");
		_localMessageCenter.register(this);
	}

	public static void register() {
		XulBehaviorManager.registerBehavior(NAME, new XulBehaviorManager.IBehaviorFactory() {
			@Override
			public XulUiBehavior createBehavior(XulPresenter presenter) {
				return new MediaPlayerBehavior(presenter);
			}

			@Override
			public Class getBehaviorClass() {
				return MediaPlayerBehavior.class;
			}
		});
	}

	@Override
	protected void airControlDispatchKeyEvent(final KeyEvent keyEvent) {
		if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
			xulOnDispatchKeyEvent(keyEvent);
			mHandler.removeCallbacksAndMessages(null);
			// the matching key-up is sent after a short delay
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyEvent.getKeyCode());
					xulOnDispatchKeyEvent(upEvent);
				}
			}, 500);
		}
	}

	@Override
	public void initBehavior() {
		_xulBehaviorParams = _presenter.xulGetBehaviorParams();
		_seekable = new SeekableHostImpl();
		_playerAdapter = new PlayerAdapter();

		DataModelUtils.MediaId mediaId = DataModelUtils.parseMediaId(_xulBehaviorParams.getString("mediaId"));
		DataModelUtils.CategoryId categoryId = DataModelUtils.parseCategoryId(_xulBehaviorParams.getString("categoryId"));
		// The media id's video type is used first; the category type is used only if that is
		// empty.
		_playMode = DataModelUtils.selectFirstNotEmptyString(mediaId.videoType, categoryId.categoryType);

		if ("vod".equals(_playMode)) {
			_controller = new VodPlayerController(_playerAdapter);
			_uiSwitcher = new VodPlayerUiSwitcher(_playerAdapter);
		} else if ("live".equals(_playMode)) {
			_controller = new LivePlayerController(_playerAdapter);
			_uiSwitcher = new LivePlayerUiSwitcher(_playerAdapter);
		} else if ("playback".equals(_playMode)) {
			_controller = new PlaybackPlayerController(_playerAdapter);
			_uiSwitcher = new PlaybackPlayerUiSwitcher(_playerAdapter);
		}
		_controller.setMode(_playMode);
		_seekController = new TestSeekController(_seekable);

		_localMessageCenter.register(_controller);
		_localMessageCenter.register(_uiSwitcher);

		// This registration on the default center is undone in xulOnDestroy before the controller
		// is destroyed.
		XulMessageCenter.getDefault().register(_controller);

		super.initBehavior();

		// With Integer.MAX_VALUE repeats the timer keeps firing for the page's life; each tick
		// calls onUpdateTimer, which refreshes the player's progress.
		buildMessage().setInterval(MPLAYER_INTERVAL_TIME_LENGTH).setRepeat(Integer.MAX_VALUE)
				.setTag(CommonMessage.EVENT_PLAYER_UPDATE_TIMER).post();
	}

	@Override
	public void xulOnRenderIsReady() {
		if (_controller != null) {
			_controlBarAdapter = _controller.createControlBarAdapter();
		}
		super.xulOnRenderIsReady();
	}

	@Override
	protected void appOnStartUp(boolean isReLaunch) {
		setSystemProp("1");

		_player.setEventListener(_controller);

		if (_controller != null) {
			_controller.init(_xulBehaviorParams);
		}
	}

	@Override
	public void xulOnStop() {
		super.xulOnStop();
		if (_controller != null) {
			_controller.stop();
		}
		if (_player != null) {
			_player.stop();
		}
	}

	@Override
	public void xulOnPause() {
		super.xulOnPause();
		if (_controller != null) {
			_controller.pause();
		}
		if (_player != null) {
			_player.pause();
		}
	}

	@Override
	public void xulOnDestroy() {
		setSystemProp("0");
		BuyConvertProductLogic.reset();
		if (_controller != null) {
			XulMessageCenter.getDefault().unregister(_controller);
			_controller.destroy();
			_controller = null;
		}
		if (_seekController != null) {
			_seekController.destroy();
			_seekController = null;
		}
		if (_uiSwitcher != null) {
			_uiSwitcher.destroy();
			_uiSwitcher = null;
		}
		if (_localMessageCenter != null) {
			_localMessageCenter.close();
			_localMessageCenter = null;
		}
		if (_player != null) {
			_player.destroy();
		}
		super.xulOnDestroy();
	}

	@Override
	public void xulOnResume() {
		if (_controller != null) {
			_controller.resume();
		}
		super.xulOnResume();
	}

	@Override
	public void xulDoAction(XulView source, String action, String arg, String ext, Object ext2) {
		if ("load".equals(action)) {
			onXulLoaded();
		} else if (_controller != null && _controller.doAction(source, action, arg, ext, ext2)) {

		} else {
			super.xulDoAction(source, action, arg, ext, ext2);
		}
	}

	/**
	 * Collects the page's views by id, then goes through each component the controller declares.
	 * If its target view exists, the component's layout file is loaded when it is not already
	 * loaded, and its component id is set on that view. Components whose target is missing are
	 * skipped.
	 */
	protected void onXulLoaded() {
		XulRenderContext rc = this.xulGetRenderContext();
		//播放页
		XulView controlBar = rc.findItemById("control-bar");
		_uiComponents.put("ControlBar", controlBar);
		XulView titleFrame = rc.findItemById("title-frame");
		_uiComponents.put("TitleFrame", titleFrame);
		XulView playList = rc.findItemById("player-playlist");
		_uiComponents.put("PlayList", playList);
		XulView playbill = rc.findItemById("player-playbill");
		_uiComponents.put("Playbill", playbill);
		XulView menu = rc.findItemById("player-menu");
		_uiComponents.put("Menu", menu);
		XulView tipFrameA = rc.findItemById("tip-frame-a");
		_uiComponents.put("TipFrameA", tipFrameA);
		XulView tipFrameB = rc.findItemById("tip-frame-b");
		_uiComponents.put("TipFrameB", tipFrameB);
		XulView tipFrameC = rc.findItemById("tip-frame-c");
		_uiComponents.put("TipFrameC", tipFrameC);
		XulView tipFrameD = rc.findItemById("tip-frame-d");
		_uiComponents.put("TipFrameD", tipFrameD);
		XulView mask = rc.findItemById("mask-frame");
		_uiComponents.put("Mask", mask);
		XulView pauseAD = rc.findItemById("pause_ad");
		_uiComponents.put("pauseAD", pauseAD);
		XulView videoAdLeftTime = rc.findItemById("videoAdLeftTime");
		_uiComponents.put("videoAdLeftTime", videoAdLeftTime);
		XulView adLoading = rc.findItemById("tip-frame-loading");
		_uiComponents.put("videoLoading", adLoading);
		XulView tipexit = rc.findItemById("tip-exit");
		_uiComponents.put("TipExitRecommend", tipexit);


		PlayerController.UiComponentInfo[] uiComponents = _controller.getUiComponents();
		for (PlayerController.UiComponentInfo componentInfo : uiComponents) {
			XulView v = _uiComponents.get(componentInfo.targetUi);
			if (v != null) {
				String layoutFile = componentInfo.layoutFile;
				if (!XulManager.isXulLoaded(layoutFile)) {
					XulApplication.getAppInstance().xulLoadLayouts(layoutFile);
				}
				v.setAttr(XulPropNameCache.TagId.COMPONENT, componentInfo.componentId);
			}
		}
	}

	@Override
	public boolean xulOnDispatchKeyEvent(KeyEvent key) {
		if (_uiSwitcher != null && _uiSwitcher.onKeyEvent(key)) {
			return true;
		}
		int keyCode = key.getKeyCode();
		if (Utils.isControlKey(keyCode)) {
			if (super.xulOnDispatchKeyEvent(key)) {
				return true;
			}
		}

		return false;
	}

	@XulSubscriber(tag = CommonMessage.EVENT_PLAYER_UPDATE_TIMER)
	public void onUpdateTimer(Object data) {
		updatePlayerProgress();
	}

	@XulSubscriber(tag = CommonMessage.EVENT_PLAYER_PLAYLIST_FINISHED)
	public void onPlayListFinished(Object data) {
		if (commonDialog != null && commonDialog.isShowing()) {
			commonDialog.dismiss();
		}
		_presenter.xulDestroy();
	}

	protected void updatePlayerProgress() {
		// Reads _player into a local, so a destroy in between cannot change it between the null
		// check and the call.
		XulMediaPlayer player = _player;
		if (player == null) {
			return;
		}

		player.updateProgress();
	}

	private XulCommonDialog commonDialog;

	/**
	 * If an error dialog is already showing, its text and positive listener are replaced in place
	 * instead of stacking a second one; otherwise a new one is built and shown. The same instance
	 * is returned, so callers can attach listeners to it.
	 */
	private XulOverAllDialog showCommonDialog(String error, XulOverAllDialog.onPositiveClickListener listener) {
		if (overErrorDialog != null && overErrorDialog.isShowing()) {
			overErrorDialog.setContentText(error);
			overErrorDialog.setPostiveCl(listener);
		} else {
			overErrorDialog = new XulOverAllDialog(_presenter.xulGetContext(), error, "page_popup_click_dialog", false, null);
			overErrorDialog.setPostiveCl(listener);
			overErrorDialog.show();
		}
		return overErrorDialog;
	}

	@Override
	protected Bundle getPlayState() {
		if (_controller != null) {
			WechatEventCollector wechatEventCollector = _controller.getWechatEventCollector();
			if (wechatEventCollector != null) {
				return wechatEventCollector.getCurrentData();
			}
		}

		Bundle bundle = new Bundle();
		bundle.putString("state", "in_play");
		return bundle;
	}

	protected XulMessageCenter.MessageHelper buildMessage() {
		// Messages built here go only to the local center, which means this behavior, the
		// controller and the UI switcher.
		return XulMessageCenter.buildMessage(_localMessageCenter);
	}

	/**
	 * Calls android.os.SystemProperties.set through reflection; any failure, such as a missing
	 * class or a refused call, is printed and ignored.
	 */
	private void setSystemProp(String setting) {
		Class Properties;
		try {
			Properties = Class.forName("android.os.SystemProperties");
			Object Property = Properties.newInstance();
			final Method get = Properties.getMethod("set", String.class, String.class);
			XulLog.d(TAG, "setSystemProp method = " + get);
			get.invoke(Property, "media.amplayer.displast_frame", setting);
			XulLog.d(TAG, "setSystemProp invoke set media.amplayer.displast_frame = " + setting);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setPlayerRatio(int width, int height) {
		// The view gets a fixed size centred in the parent; -1 on both sides makes it fill the
		// parent.
		RelativeLayout.LayoutParams rl = new RelativeLayout.LayoutParams(width, height);
		rl.addRule(RelativeLayout.CENTER_IN_PARENT);
		playerView.setLayoutParams(rl);
	}

	/**
	 * Data has two levels: each child of the root holds the items, and every grandchild is added
	 * in order before one syncContentView. Null data leaves the area untouched.
	 */
	private void xulAppendData(XulDataNode newData, XulMassiveAreaWrapper wrapper) {
		if (newData != null) {
			XulDataNode node = newData.getFirstChild();
			while (node != null) {
				{
					XulDataNode item = node.getFirstChild();
					while (item != null) {
						wrapper.addItem(item);
						item = item.getNext();
					}
				}
				node = node.getNext();
			}
			wrapper.syncContentView();
		}
	}
}
