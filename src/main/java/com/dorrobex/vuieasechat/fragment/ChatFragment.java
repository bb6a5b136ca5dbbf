/*
 * Customizes the base chat screen for one conversation. It registers itself as the base fragment's
 * helper and adds extend-menu entries for video, file, voice call and video call, then routes
 * their clicks to pickers or call screens. Picker and permission results come back through
 * onActivityResult and onRequestPermissionsResult, keyed by the request codes declared here, and
 * go to base-class send methods. The header buttons are driven by the shared Configs JSON objects.
 * Call and recall text messages are drawn by a nested row provider. chatType 1 takes the
 * one-to-one paths and chatType 2 the group paths, which look the group up by toChatUsername.
 */
package com.dorrobex.vuieasechat.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.dorrobex.uieasechat.R;
import com.dorrobex.vuieasechat.conference.ConferenceActivity2;
import com.dorrobex.vuieasechat.conference.GroupVoiceActivity;
import com.dorrobex.vuieasechat.popMenu.OptionMenu;
import com.dorrobex.vuieasechat.popMenu.OptionMenuView;
import com.dorrobex.vuieasechat.popMenu.PopupMenuView;
import com.dorrobex.vuieasechat.ui.GroupDetailsActivity;
import com.dorrobex.vuieasechat.ui.ImageGridActivity;
import com.dorrobex.vuieasechat.ui.MorePopWindow;
import com.dorrobex.vuieasechat.ui.VideoCallActivity;
import com.dorrobex.vuieasechat.ui.VoiceCallActivity;
import com.dorrobex.vuieasechat.widget.EaseChatRecallPresenter;
import com.dorrobex.vuieasechat.widget.EaseChatVoiceCallPresenter;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMImageMessageBody;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMVideoMessageBody;
import com.hyphenate.easeui.Configs;
import com.hyphenate.easeui.MyConfig;
import com.hyphenate.easeui.ui.EaseChatFragment;
import com.hyphenate.easeui.utils.FileUtils;
import com.hyphenate.easeui.widget.chatrow.EaseCustomChatRowProvider;
import com.hyphenate.easeui.widget.presenter.EaseChatRowPresenter;
import com.hyphenate.exceptions.HyphenateException;
import com.uzmap.pkg.uzcore.UZResourcesIDFinder;
import com.uzmap.pkg.uzkit.UZUtility;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own EaseChatFragmentHelper, so the base class calls back into the on... methods
 * below for message attributes, the row provider, avatar, bubble and extend-menu events.
 */
public class ChatFragment extends EaseChatFragment implements
		EaseChatFragment.EaseChatFragmentHelper {

	//red packet code : 红包功能使用的常量
	private static final int MESSAGE_TYPE_RECV_RED_PACKET = 5;
	private static final int MESSAGE_TYPE_SEND_RED_PACKET = 6;
	private static final int MESSAGE_TYPE_SEND_RED_PACKET_ACK = 7;
	private static final int MESSAGE_TYPE_RECV_RED_PACKET_ACK = 8;
	private static final int MESSAGE_TYPE_RECV_RANDOM = 11;
	private static final int MESSAGE_TYPE_SEND_RANDOM = 12;

	/**
	 * Extend-menu item ids: registerExtendMenuItem takes them and onExtendMenuItemClick switches
	 * on them. Their values overlap the request codes and the random message types, but each set
	 * is only compared within its own switch or method.
	 */
	private static final int ITEM_VIDEO = 11;
	private static final int ITEM_FILE = 12;
	private static final int ITEM_VOICE_CALL = 13;
	private static final int ITEM_VIDEO_CALL = 14;
	private static final int ITEM_RED_PACKET = 16;
	

	/**
	 * Request codes for startActivityForResult and requestPermissions. onActivityResult matches
	 * the first group, and onRequestPermissionsResult matches only REQUEST_CODE_READ.
	 */
	public static final int REQUEST_CODE_SELECT_VIDEO = 11;
	private static final int REQUEST_CODE_SELECT_FILE = 12;
	private static final int REQUEST_CODE_GROUP_DETAIL = 13;
	private static final int REQUEST_CODE_CONTEXT_MENU = 14;
	private static final int REQUEST_CODE_SELECT_AT_USER = 15;
	private static final int REQUEST_CODE_READ = 1001;

	/**
	 * Row type ids returned by CustomChatRowProvider.getCustomChatRowType. Each must stay below
	 * the count of 11 it reports, and 0 is returned for messages the provider does not handle.
	 */
	private static final int MESSAGE_TYPE_SENT_VOICE_CALL = 1;
	private static final int MESSAGE_TYPE_RECV_VOICE_CALL = 2;
	private static final int MESSAGE_TYPE_SENT_VIDEO_CALL = 3;
	private static final int MESSAGE_TYPE_RECV_VIDEO_CALL = 4;
	private static final int MESSAGE_TYPE_RECALL = 9;

	/**
	 * if it is chatBot
	 */
	private boolean isRobot;

	/**
	 * The helper is set before super.setUpView, so the base setup can already call back into this
	 * fragment. The header buttons are configured last, after the base setup has run.
	 */
	@Override
	protected void setUpView() {
		setChatFragmentHelper(this);
		super.setUpView();
		// group chat
		if (chatType == 2) {
			// In a group chat, onTextChanged compares any single inserted character with the @
			// sign; the other two callbacks are empty.
			inputMenu.getPrimaryMenu().getEditText()
					.addTextChangedListener(new TextWatcher() {
						@Override
						public void onTextChanged(CharSequence s, int start,
								int before, int count) {
							if (count == 1) {
								"@".equals(String.valueOf(s.charAt(start)));
							}
						}

						@Override
						public void beforeTextChanged(CharSequence s,
								int start, int count, int after) {
						}

						@Override
						public void afterTextChanged(Editable s) {
						}
					});

		}
		configRightBtn();
	}

	/**
	 * Each header button is set up only when its Configs JSON object is non-null, and it is
	 * otherwise left as the base setup made it. The bgImage path in each object is resolved
	 * through makeRealPath before the bitmap is loaded.
	 */
	private void configRightBtn() {

		if (Configs.rightButtonInfoJson != null) {
			iv_right.setVisibility( View.VISIBLE);
			String bgImage = Configs.rightButtonInfoJson.optString("bgImage");
			Bitmap localImage = UZUtility.getLocalImage(Configs.mAlwaysContext
					.makeRealPath(bgImage));
			// isPush is read once here and captured by the listener, so later edits to the JSON do
			// not change it. style, by contrast, is read again on each click.
			final boolean isPush = Configs.rightButtonInfoJson.optBoolean(
					"isPush", false);
			if (localImage != null) {
				iv_right.setImageBitmap(localImage);
			}
			iv_right.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// With isPush set in a chatType 2 or 3 chat, the group detail screen replaces
					// the container in place. It slides in and gets a back-stack entry, so Back
					// returns to the chat, and it receives the hosting activity's intent extras as
					// its arguments.
					if (isPush && (chatType == 2 || chatType == 3)) {
						GroupDetailFragment instance = GroupDetailFragment
								.getInstance();
						instance.setArguments(getActivity().getIntent()
								.getExtras());
						getFragmentManager()
								.beginTransaction()
								.setCustomAnimations(R.anim.slide_in_from_right,
										R.anim.slide_out_to_left,
										R.anim.slide_in_from_left,
										R.anim.slide_out_to_right)
								.addToBackStack(null)
								.replace(R.id.container, instance).commit();
					} else {
						// A style of 0 only reports the click through rightCallback. Any other
						// value reports it too and then shows a MorePopWindow built from the same
						// JSON, anchored on the button.
						if (Configs.rightButtonInfoJson.optInt("style", 0) == 0) {
							rightCallback();
						} else {
							rightCallback();
							new MorePopWindow(getActivity(),
									Configs.rightButtonInfoJson)
									.showPopupWindow(iv_right);
						}
					}
				}
			});
		}

		// The history screen opens the same way as the group detail screen: it replaces the
		// container with the same animations and back-stack entry, and takes the activity's extras
		// as arguments.
		if (Configs.historyButtonInfo != null) {
			String bgImage = Configs.historyButtonInfo.optString("bgImage");
			Bitmap localImage = UZUtility.getLocalImage(Configs.mAlwaysContext
					.makeRealPath(bgImage));
			iv_his.setVisibility(View.VISIBLE);
			iv_his.setImageBitmap(localImage);
			iv_his.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					HistoryFragment instance = HistoryFragment.getInstance();
					instance.setArguments(getActivity().getIntent()
							.getExtras());
					getFragmentManager()
							.beginTransaction()
							.setCustomAnimations(R.anim.slide_in_from_right,
									R.anim.slide_out_to_left,
									R.anim.slide_in_from_left,
									R.anim.slide_out_to_right)
							.addToBackStack(null)
							.replace(R.id.container, instance).commit();
				}
			});
		}

	}

	/**
	 * Reports the click to the listener as the object {"reason": -1}, with false as the second
	 * argument. Nothing happens when no listener is set.
	 */
	private void rightCallback() {
		try {
			if (Configs.rightButtonListener != null) {
				JSONObject obj = new JSONObject();
				obj.put("reason", -1);
				Configs.rightButtonListener.success(obj, false);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Items are added after the base menu's own items, in the order of these calls. Each entry
	 * uses a bitmap from the MyConfig path when that path is non-empty, and the bundled selector
	 * drawable otherwise.
	 */
	@Override
	protected void registerExtendMenuItem() {
		super.registerExtendMenuItem();
		// use the menu in base class
		if (!Configs.hideVideo) {
			inputMenu.registerExtendMenuItem(
					UZResourcesIDFinder.getResStringID("attach_video"),
					UZResourcesIDFinder
							.getResDrawableID("em_chat_video_selector"),
					ITEM_VIDEO, extendMenuItemClickListener);
		}
		// 是否显示发送文件
		if (!Configs.hideSendFileButton) {
			String filem = MyConfig.getInstance().getFilem();
			if (!TextUtils.isEmpty(filem)) {
				Bitmap localImage = UZUtility.getLocalImage(filem);
				inputMenu.registerExtendMenuItem(R.string.attach_file,
						localImage, ITEM_FILE, extendMenuItemClickListener);
			} else {
				inputMenu.registerExtendMenuItem(R.string.attach_file,
						R.drawable.em_chat_file_selector, ITEM_FILE,
						extendMenuItemClickListener);
			}
		}

		// voice call
		if (chatType == 1 && !Configs.callishidden) {
			String voice = MyConfig.getInstance().getVoice();
			if (!TextUtils.isEmpty(voice)) {
				Bitmap localImage = UZUtility.getLocalImage(voice);
				inputMenu.registerExtendMenuItem(
						UZResourcesIDFinder.getResStringID("attach_voice_call"),
						localImage, ITEM_VOICE_CALL,
						extendMenuItemClickListener);
			} else {
				inputMenu
						.registerExtendMenuItem(
								UZResourcesIDFinder
										.getResStringID("attach_voice_call"),
								UZResourcesIDFinder
										.getResDrawableID("em_chat_voice_call_selector"),
								ITEM_VOICE_CALL, extendMenuItemClickListener);
			}

			// video call
			String video = MyConfig.getInstance().getVideo();
			if (!TextUtils.isEmpty(video)) {
				Bitmap localImage = UZUtility.getLocalImage(video);
				inputMenu.registerExtendMenuItem(
						UZResourcesIDFinder.getResStringID("attach_video_call"),
						localImage, ITEM_VIDEO_CALL,
						extendMenuItemClickListener);
			} else {
				inputMenu
						.registerExtendMenuItem(
								UZResourcesIDFinder
										.getResStringID("attach_video_call"),
								UZResourcesIDFinder
										.getResDrawableID("em_chat_video_call_selector"),
								ITEM_VIDEO_CALL, extendMenuItemClickListener);
			}
		} else if (chatType == 2 && !Configs.callishidden) {
			// voice call
			String voice = MyConfig.getInstance().getVoice();
			if (!TextUtils.isEmpty(voice)) {
				Bitmap localImage = UZUtility.getLocalImage(voice);
				inputMenu.registerExtendMenuItem(
						UZResourcesIDFinder.getResStringID("attach_voice_call"),
						localImage, ITEM_VOICE_CALL,
						extendMenuItemClickListener);
			} else {
				inputMenu
						.registerExtendMenuItem(
								UZResourcesIDFinder
										.getResStringID("attach_voice_call"),
								UZResourcesIDFinder
										.getResDrawableID("em_chat_voice_call_selector"),
								ITEM_VOICE_CALL, extendMenuItemClickListener);
			}

			// video call
			String video = MyConfig.getInstance().getVideo();
			if (!TextUtils.isEmpty(video)) {
				Bitmap localImage = UZUtility.getLocalImage(video);
				inputMenu.registerExtendMenuItem(
						UZResourcesIDFinder.getResStringID("attach_video_call"),
						localImage, ITEM_VIDEO_CALL,
						extendMenuItemClickListener);
			} else {
				inputMenu
						.registerExtendMenuItem(
								UZResourcesIDFinder
										.getResStringID("attach_video_call"),
								UZResourcesIDFinder
										.getResDrawableID("em_chat_video_call_selector"),
								ITEM_VIDEO_CALL, extendMenuItemClickListener);
			}
		}
	}

	/**
	 * super runs first so the base fragment can handle its own request codes. Only RESULT_OK
	 * results are handled here, and a null data intent is ignored. Example: if the video picker
	 * returns path but no dur extra, sendRecordVideo gets duration 0.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case REQUEST_CODE_SELECT_VIDEO: // send video
				if (data != null) {
					int duration = data.getIntExtra("dur", 0);
					String videoPath = data.getStringExtra("path");
					sendRecordVideo(duration, videoPath);
				}
				break;
			case REQUEST_CODE_SELECT_FILE: // send file
				if (data != null) {
					Uri uri = data.getData();
					if (uri != null) {
						sendFileByUri(uri);
					}
				}
				break;
			// The returned username is inserted as a mention through inputAtUsername, with false
			// as the second argument.
			case REQUEST_CODE_SELECT_AT_USER:
				if (data != null) {
					String username = data.getStringExtra("username");
					inputAtUsername(username, false);
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * 设置要发送的消息属性
	 */
	@Override
	public void onSetMessageAttributes(EMMessage message) {
		if (isRobot) {
			// 设置消息扩展属性
			message.setAttribute("em_robot_message", isRobot);
		}
	}

	/**
	 * A new provider is made on each call; it keeps no fields of its own.
	 */
	@Override
	public EaseCustomChatRowProvider onSetCustomChatRowProvider() {
		return new CustomChatRowProvider();
	}

	/**
	 * Only group chats open details. The group must be found by getGroup, else a toast is shown
	 * and nothing opens. The chat's nickname, groupAvatar, titleColor and bgColor are passed on as
	 * extras.
	 */
	@Override
	public void onEnterToChatDetails() {

		if (chatType == 2) {
			EMGroup group = EMClient.getInstance().groupManager()
					.getGroup(toChatUsername);
			if (group == null) {
				Toast.makeText(
						getActivity(),
						UZResourcesIDFinder
								.getString("gorup_not_found"),
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(getActivity(),
					GroupDetailsActivity.class);
			intent.putExtra("groupId", toChatUsername);
			intent.putExtra("nickname", nickname);
			intent.putExtra("groupAvatar", groupAvatar);
			intent.putExtra("titleColor", titleColor);
			intent.putExtra("bgColor", bgColor);
			startActivity(intent);

		}
	}

	@Override
	public void onAvatarClick(String username) {
	}

	/**
	 * Long-pressing an avatar inserts that user as a mention in the input.
	 */
	@Override
	public void onAvatarLongClick(String username) {
		inputAtUsername(username);
	}

	/**
	 * Returns false for every message, so no bubble click is consumed here.
	 */
	@Override
	public boolean onMessageBubbleClick(EMMessage message) {
		return false;
	}

	@Override
	public void onCmdMessageReceived(List<EMMessage> messages) {
		super.onCmdMessageReceived(messages);
	}

	/**
	 * Only image and video messages get this popup. Its one item saves the attachment to the
	 * device gallery, and setSites lists the sides of the bubble where the popup may appear.
	 */
	@Override
	public void onMessageBubbleLongClick(final EMMessage message, View v) {
		if (message.getType() == EMMessage.Type.IMAGE
				|| message.getType() == EMMessage.Type.VIDEO) {
			// Taken here, while the fragment is attached: the user may leave before the save ends.
			final Activity activity = getActivity();
			PopupMenuView menuView = new PopupMenuView(getActivity());
			menuView.setSites(PopupMenuView.SITE_TOP, PopupMenuView.SITE_LEFT, PopupMenuView.SITE_RIGHT, PopupMenuView.SITE_BOTTOM);
			menuView.setMenuItems(Arrays.asList(new OptionMenu("保存到相册")));
			menuView.setOnMenuClickListener(new OptionMenuView.OnOptionMenuClickListener() {
				@Override
				public boolean onOptionMenuClick(int position, OptionMenu menu) {
					String localPath;
					// The body is cast according to the type tested above, so only image and video
					// bodies reach this cast.
					if (message.getType() == EMMessage.Type.IMAGE) {
						EMImageMessageBody body = (EMImageMessageBody) message.getBody();
						localPath = body.getLocalUrl();
					} else {
						EMVideoMessageBody body = (EMVideoMessageBody) message.getBody();
						localPath = body.getLocalUrl();
					}
					// If the local file exists, it is saved at once. Otherwise the message is
					// fetched again from chatManager by its id, its attachment is downloaded, and
					// the success callback reads the local path afresh before saving.
					File file = new File(localPath);
					if (file.exists()) {
						Log.i("asher", "exists file -- "+  localPath);
						saveToAlbum(localPath);
					} else {
						// download the attachment first, then save it
						final EMMessage msg = EMClient.getInstance().chatManager().getMessage(message.getMsgId());
						EMCallBack back = new EMCallBack() {
							@Override
							public void onSuccess() {
								String finalPath;
								if (msg.getType() == EMMessage.Type.IMAGE) {
									finalPath = ((EMImageMessageBody) msg.getBody()).getLocalUrl();
								} else {
									finalPath = ((EMVideoMessageBody) msg.getBody()).getLocalUrl();
								}
								Log.i("asher", "local img - "+  finalPath);
								saveToAlbum(finalPath);
							}

							@Override
							public void onError(int code, String error) {
								Toast.makeText(activity, "下载失败", Toast.LENGTH_SHORT).show();
							}

							@Override
							public void onProgress(int progress, String status) {

							}
						};
						// The status callback is attached before downloadAttachment starts, so the
						// download's success or error reaches it.
						msg.setMessageStatusCallback(back);
						EMClient.getInstance().chatManager().downloadAttachment(msg);
					}
					// true marks the menu click as handled, whether the save runs now or after the
					// download.
					return true;
				}

				// The copy runs on scheduledThreadPool, off the UI thread, and the outcome is
				// shown on the UI thread through the captured activity. A non-null path from
				// FileUtils.copyFile is sent to the media scanner so the gallery lists the file,
				// and null leads to the failure toast.
				private void saveToAlbum(final String finalPath) {
					scheduledThreadPool.execute(new Runnable() {
						@Override
						public void run() {
							final String file = FileUtils.copyFile(finalPath);
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (file != null) {
										Uri uri = Uri.fromFile(new File(file));
										activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
										Toast.makeText(activity,
												"保存成功", Toast.LENGTH_SHORT).show();
									} else {
										Toast.makeText(activity,
												"保存失败", Toast.LENGTH_SHORT).show();
									}
								}
							});
						}
					});
				}
			});

			menuView.show(v);
		}
	}

	/**
	 * From API 23, when runtime permissions began, the video picker opens only once
	 * READ_EXTERNAL_STORAGE is granted. Otherwise the permission is requested, and
	 * onRequestPermissionsResult opens the picker if the user grants it. Each id falls through to
	 * return false.
	 */
	@Override
	public boolean onExtendMenuItemClick(int itemId, View view) {
		switch (itemId) {
		case ITEM_VIDEO:
			if(Build.VERSION.SDK_INT >= 23){
				if(ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
					Intent intent = new Intent(getActivity(), ImageGridActivity.class);
					startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
				} else {
					startRequestPermission(Manifest.permission.READ_EXTERNAL_STORAGE, REQUEST_CODE_READ);
				}
			} else {
				Intent intent = new Intent(getActivity(), ImageGridActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
			}
			break;
		case ITEM_FILE: // file
			selectFileFromLocal();
			break;
		case ITEM_VOICE_CALL: // voice call
			startVoiceCall();
			break;
		case ITEM_VIDEO_CALL: // video call
			startVideoCall();
			break;

		default:
			break;
		}
		return false;
	}

	/**
	 * Only REQUEST_CODE_READ is handled. An empty grantResults array counts as a denial and goes
	 * to deniedPermission, like an explicit refusal.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if(requestCode == REQUEST_CODE_READ) {
			if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				Intent intent = new Intent(getActivity(), ImageGridActivity.class);
				startActivityForResult(intent, REQUEST_CODE_SELECT_VIDEO);
			} else {
				deniedPermission(getContext(), getString(R.string.read_permission));
			}
		}
	}

	/**
	 * select file
	 */
	protected void selectFileFromLocal() {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("*/*");
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		startActivityForResult(intent, REQUEST_CODE_SELECT_FILE);
	}

	/**
	 * make a voice call
	 */
	protected void startVoiceCall() {
		// No call starts while the client is disconnected; only a toast is shown.
		if (!EMClient.getInstance().isConnected()) {
			Toast.makeText(
					getActivity(),
					UZResourcesIDFinder
							.getString("not_connect_to_server"),
					Toast.LENGTH_SHORT).show();
		} else {
			try {
				// nickname is parsed as a JSON object that maps user ids to display names. The
				// invitee falls back to its own id, but optString gives the caller an empty string
				// when its entry is absent. Example: with nickname {"u1":"Ann"}, calling u1 gives
				// invitee Ann and an empty createrNickname.
				if (chatType == 1) {
					String inviteeNick = toChatUsername;
					String currentUser = EMClient.getInstance().getCurrentUser();
					if (!TextUtils.isEmpty(nickname)) {
						JSONObject obj = new JSONObject(nickname);
						inviteeNick = obj.optString(toChatUsername,
								toChatUsername);
						currentUser = obj.optString(EMClient.getInstance()
								.getCurrentUser());

					}
					startActivity(new Intent(getActivity(),
							VoiceCallActivity.class)
							.putExtra("username", toChatUsername)
							.putExtra("isComingCall", false)
							.putExtra("isPic", isPic).putExtra("bg", bg)
							.putExtra("avatar", avater)
							.putExtra("invitee", inviteeNick)
							.putExtra("createrNickname", currentUser));
				} else if (chatType == 2) {
					// getGroupFromServer is a network call, so it runs on a new thread.
					// startActivity is then called from that thread, on the activity taken here:
					// the user may leave the chat before the fetch ends.
					final Activity activity = getActivity();
					new Thread(new Runnable() {
						public void run() {
							try {
								Intent intent = new Intent(activity,
										GroupVoiceActivity.class);
								intent.putExtra("bg", bg);
								intent.putExtra("isPic", isPic);
								intent.putExtra("avatar", groupAvatar);
								EMGroup group = null;
								try {
									group = EMClient
											.getInstance()
											.groupManager()
											.getGroupFromServer(toChatUsername,
													true);
								} catch (HyphenateException e) {
									e.printStackTrace();
								}
								String currentUser = EMClient.getInstance().getCurrentUser();
								String createrNickname = currentUser;
								if (!TextUtils.isEmpty(nickname)) {
									JSONObject obj = new JSONObject(nickname);
									createrNickname = obj
											.optString(currentUser);
								}
								// When the caller is not the owner, the owner is added and the
								// caller is removed. Example: members [b, c], owner a and caller b
								// give [c, a]. When the caller owns the group, the list is left as
								// returned.
								ArrayList<String> members = (ArrayList<String>) group
										.getMembers();
								String owner = group.getOwner();
								if(!TextUtils.equals(currentUser, owner)){
									members.add(owner);
									members.remove(currentUser);
								}
								if (members == null || members.size() == 0) {
									Log.e("TAG", "成员列表为空");
									return;
								}
								intent.putStringArrayListExtra("userList",
										members);
								intent.putExtra("groupId", toChatUsername);
								// The user starting the call is passed as creator, with is_creator
								// true, and its display name as createrNickname.
								intent.putExtra("is_creator", true);
								intent.putExtra("createrNickname",
										createrNickname);
								intent.putExtra("creater", currentUser);
								activity.startActivity(intent);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).start();

				}
				// The extend menu is hidden as soon as the call is dispatched, without waiting for
				// the group thread. Any exception in this path, such as nickname text that is not
				// valid JSON, is caught here, and then no call opens and the menu stays open.
				inputMenu.hideExtendMenuContainer();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * make a video call
	 */
	protected void startVideoCall() {
		// Mirrors startVoiceCall, using VideoCallActivity for one-to-one chats and
		// ConferenceActivity2 for groups. Here the connection check also sits inside the outer
		// try.
		try {
			if (!EMClient.getInstance().isConnected())
				Toast.makeText(
						getActivity(),
						UZResourcesIDFinder
								.getString("not_connect_to_server"),
						Toast.LENGTH_SHORT).show();
			else {
				if (chatType == 1) {
					String inviteeNick = toChatUsername;
					String currentUser = EMClient.getInstance().getCurrentUser();
					if (!TextUtils.isEmpty(nickname)) {
						JSONObject obj = new JSONObject(nickname);
						inviteeNick = obj.optString(toChatUsername,
								toChatUsername);
						currentUser = obj.optString(EMClient.getInstance()
								.getCurrentUser());

					}
					startActivity(new Intent(getActivity(),
							VideoCallActivity.class)
							.putExtra("username", toChatUsername)
							.putExtra("isComingCall", false)
							.putExtra("isPic", isPic).putExtra("bg", bg)
							.putExtra("avatar", avater)
							.putExtra("invitee", inviteeNick)
							.putExtra("createrNickname", currentUser));
				} else if (chatType == 2) {
					// As in startVoiceCall, the activity is taken before the fetch.
					final Activity activity = getActivity();
					new Thread(new Runnable() {
						public void run() {
							Intent intent = new Intent(activity,
									ConferenceActivity2.class);
							intent.putExtra("bg", bg);
							intent.putExtra("isPic", isPic);
							intent.putExtra("avatar", groupAvatar);
							try {
								EMGroup group = EMClient.getInstance()
										.groupManager()
										.getGroupFromServer(toChatUsername,
												true);
								// A null group ends the thread without opening the conference
								// screen.
								if (group == null) {
									return;
								}
								// Same owner and caller adjustment as in startVoiceCall: [b, c]
								// with owner a and caller b becomes [c, a].
								ArrayList<String> members = (ArrayList<String>) group
										.getMembers();
								String currentUser = EMClient.getInstance().getCurrentUser();
								String owner = group.getOwner();
								if(!TextUtils.equals(currentUser, owner)){
									members.add(owner);
									members.remove(currentUser);
								}
								String createrNickname = currentUser;
								if (!TextUtils.isEmpty(nickname)) {
									JSONObject obj = new JSONObject(nickname);
									createrNickname = obj
											.optString(currentUser);
								}

								intent.putStringArrayListExtra("userList",
										members);
								intent.putExtra("groupId", toChatUsername);
								intent.putExtra("is_creator", true);
								intent.putExtra("createrNickname",
										createrNickname);
								intent.putExtra("creater", currentUser);
								activity.startActivity(intent);
							} catch (HyphenateException e) {
								e.printStackTrace();
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}).start();

				}
				inputMenu.hideExtendMenuContainer();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * chat row provider
	 *
	 */
	private final class CustomChatRowProvider implements EaseCustomChatRowProvider {
		/**
		 * getCustomChatRowType and getCustomChatRow test the same flags, so every message given a
		 * non-zero type also gets a presenter. Both call kinds use EaseChatVoiceCallPresenter, and
		 * recall messages use EaseChatRecallPresenter.
		 */
		@Override
		public int getCustomChatRowTypeCount() {
			// Reports 11 custom row types; the ids returned below (1 to 4 and 9) all stay under
			// it.
			return 11;
		}

		@Override
		public int getCustomChatRowType(EMMessage message) {
			// Only text messages are checked. The flags are tested in the order voice, video,
			// recall, so a message carrying several takes the first match. Example: a received
			// message with is_group_video_call true gets MESSAGE_TYPE_RECV_VIDEO_CALL, which is 4.
			if (message.getType() == EMMessage.Type.TXT) {
				if (message.getBooleanAttribute("is_voice_call",
						false) || message.getBooleanAttribute("is_group_voice_call",
						false)) {
					return message.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VOICE_CALL : MESSAGE_TYPE_SENT_VOICE_CALL;
				}else if (message.getBooleanAttribute("is_video_call",
						false) || message.getBooleanAttribute("is_group_video_call",
						false)) {
					return message.direct() == EMMessage.Direct.RECEIVE ? MESSAGE_TYPE_RECV_VIDEO_CALL : MESSAGE_TYPE_SENT_VIDEO_CALL;
				}else if (message.getBooleanAttribute("message_recall",
						false)) {
					return MESSAGE_TYPE_RECALL;
				}
			}
			return 0;
		}

		@Override
		public EaseChatRowPresenter getCustomChatRow(EMMessage message, int position, BaseAdapter adapter) {
			if (message.getType() == EMMessage.Type.TXT) {
				// voice call or video call
				if (message.getBooleanAttribute("is_voice_call",
						false) || message.getBooleanAttribute("is_video_call",
						false)
						|| message.getBooleanAttribute("is_group_video_call",
						false) || message.getBooleanAttribute("is_group_voice_call",
						false)){
					return new EaseChatVoiceCallPresenter();
				}else if (message.getBooleanAttribute("message_recall", false)) {
					return new EaseChatRecallPresenter();
				}
			}
			// Returns null for every message that the type method maps to 0.
			return null;
		}

	}

	/**
	 * Adds nothing to the base fragment's teardown.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
