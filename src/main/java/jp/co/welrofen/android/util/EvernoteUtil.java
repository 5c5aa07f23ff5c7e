/*
 * Clips tweets into Evernote, creating one new note per call. Each public entry point drops
 * unusable tweets and reads the notebook name, tag and token for the user from SoichaConfig. It
 * then right-trims those strings and connects through the UserStore to reach the user's NoteStore.
 * From there it lists the notebooks, creates the named notebook when none matches, and posts a
 * note whose ENML body is built by the makeEvernoteContents helpers. Each call returns 0 on
 * success, or the string resource ID of the stage that failed, so the caller can show that
 * message. The static fields are only read, so calls share no mutable state.
 */
package jp.co.welrofen.android.util;

import com.evernote.edam.error.EDAMSystemException;
import com.evernote.edam.error.EDAMUserException;
import com.evernote.edam.notestore.NoteStore;
import com.evernote.edam.type.Note;
import com.evernote.edam.type.Notebook;
import com.evernote.edam.userstore.UserStore;
import com.evernote.thrift.TException;
import com.evernote.thrift.protocol.TBinaryProtocol;
import com.evernote.thrift.transport.THttpClient;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.welrofen.android.soicha.ImageUrl;
import jp.co.welrofen.android.soicha.R;
import jp.co.welrofen.android.soicha.SoichaConfig;
import jp.co.welrofen.android.soicha.UserInfo;
import jp.co.welrofen.android.soicha.adapter.SearchlineElement;
import jp.co.welrofen.android.soicha.adapter.TimelineElement;
import jp.co.welrofen.android.soicha.db.UserEntity;

import org.apache.commons.lang.StringUtils;

public class EvernoteUtil {
	/**
	 * The system property is read once, when the class is loaded, and userStoreUrl is built from
	 * it at that time. The property therefore has to be set before the class is first used.
	 */
	private static String edamBaseUrl = System.getProperty("soicha.evernote.url", "https://www.evernote.com");
	private static String userStoreUrl = edamBaseUrl + "/edam/user";

	/**
	 * Every note body is xml_header, then doc_type, then note_open, then the per-tweet blocks,
	 * then note_close.
	 */
	private static String xml_header = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	private static String doc_type = "<!DOCTYPE en-note SYSTEM \"http://xml.evernote.com/pub/enml2.dtd\">";
	private static String note_open = "<en-note>";
	private static String note_close = "</en-note>";



// ################################
// ################################ Evernote送信
// ################################
	/*
	 * timelineElement:
	 * Evernoteに送信するツイートデータ
	 * 
	 * searchText:
	 * nullの場合は見出しをツイートした人にする
	 * null以外の場合は見出しを検索文字にする
	 * 
	 * dialogSelectNotebook：
	 * ダイアログで選択したノートブック名
	 * 
	 * dialogSelectTag：
	 * ダイアログで選択したタグ名
	 */
	public static int clipEvernote(long userid, TimelineElement timelineElement ,String searchText, String dialogSelectNotebook, String dialogSelectTag) {
		// Wraps the single element in a list; the list overload does all of the filtering, so a
		// gap or server-error tweet here still returns the no-data message.
		ArrayList<TimelineElement> timelineElementList = new ArrayList<TimelineElement>();
		timelineElementList.add(timelineElement);
		
		return clipEvernote(userid, timelineElementList ,searchText, dialogSelectNotebook, dialogSelectTag);
	}
	/*
	 * searchlineElement:
	 * Evernoteに送信する検索用のツイートデータ
	 * 
	 * searchText:
	 * 見出しにする検索文字
	 * 
	 * dialogSelectNotebook：
	 * ダイアログで選択したノートブック名
	 * 
	 * dialogSelectTag：
	 * ダイアログで選択したタグ名
	 */
	
	public static int clipEvernoteForSearch(int userid ,TimelineElement searchlineElement, String searchText, String dialogSelectNotebook, String dialogSelectTag) {
		// The int userid widens to long, which selects the list overload below.
		ArrayList<TimelineElement> searchlineElementList = new ArrayList<TimelineElement>();
		searchlineElementList.add(searchlineElement);
		
		return clipEvernoteForSearch(userid, searchlineElementList ,searchText, dialogSelectNotebook, dialogSelectTag);
	}
	
	
	/**
	 * Returns 0 when the note was created, otherwise an error message resource ID. With a null
	 * searchText the title names the first tweet's author; otherwise the title is the trimmed
	 * search text.
	 */
	public static int clipEvernote(long userid, ArrayList<TimelineElement> paramTimelineElementList ,String searchText, String dialogSelectNotebook, String dialogSelectTag) {
		if(paramTimelineElementList == null) {
			return R.string.evernote_error_message_nodata;
		} else {
			// ギャップは除外
			// サーバエラーの分も除外
			ArrayList<TimelineElement> timelineElementList = new ArrayList<TimelineElement>();
			for(TimelineElement paramElement : paramTimelineElementList) {
				// Keeps only tweets with a non-zero messageid and a gapFlg other than 1. If
				// nothing is left, no connection is made at all.
				if(paramElement.messageid != 0 && paramElement.gapFlg != 1) {
					timelineElementList.add(paramElement);
				}
			}
			if(timelineElementList.size() == 0) {
				return R.string.evernote_error_message_nodata;
			}
			
			SoichaConfig config = new SoichaConfig();
			String prefNotebookName = config.getEvernoteNotebook(userid);
			String prefTagName = config.getEvernoteTag(userid);
			String prefReqToken = config.getEvernoteReqToken(userid);
			config.getEvernoteNoteStore(userid);

			config.getEvernoteUserID(userid);

			// ダイアログで指定する場合もあり
			if(dialogSelectNotebook != null && dialogSelectTag != null) {
				prefNotebookName = dialogSelectNotebook;
				prefTagName = dialogSelectTag;
			}

			// notebook,tagは設定値から取得する
			if(prefNotebookName != null) {
				// 右トリム
				prefNotebookName = prefNotebookName.replaceAll("( |　)+\\z", "");
			}
			if(prefTagName != null) {
				// 右トリム
				prefTagName = prefTagName.replaceAll("( |　)+\\z", "");
			}
					
			if(searchText != null) {
				// 右トリム
				searchText = searchText.replaceAll("( |　)+\\z", "");
			}

			// ログイン用
			THttpClient userStoreTrans;
			TBinaryProtocol userStoreProt;
			UserStore.Client userStore;
			THttpClient noteSroreTrans;
			TBinaryProtocol noteSroreProt;
			NoteStore.Client noteStore;

			// ノートブックの一覧
			List<Notebook> noteBookList = new ArrayList<Notebook>();

			// エラー時はその段階に応じたエラーメッセージのリソースIDを返す
			int resourceId = R.string.evernote_error_message_connect;
			// resourceId is set before each network stage, so every catch returns the message for
			// the stage that failed: connect, NoteStore lookup, notebook list, notebook creation
			// or note creation.
			try {
				userStoreTrans = new THttpClient(userStoreUrl);
				userStoreProt = new TBinaryProtocol(userStoreTrans);
				userStore = new UserStore.Client(userStoreProt);
			} catch (Exception e) {
				return resourceId;
			}

			resourceId = R.string.evernote_error_message_getnote;
			try {
				// The token asks the UserStore for this user's NoteStore URL. One protocol object
				// serves as both the input and the output protocol of the NoteStore client.
				noteSroreTrans = new THttpClient(userStore.getNoteStoreUrl(prefReqToken));
				noteSroreProt = new TBinaryProtocol(noteSroreTrans);
				noteStore = new NoteStore.Client(noteSroreProt, noteSroreProt);
			} catch (TException | EDAMUserException | EDAMSystemException e) {
				return resourceId;
			}

			resourceId = R.string.evernote_error_message_getnotelist;
			try {
				// ノートブックの存在チェック
				List<Notebook> noteBookListTmp = noteStore.listNotebooks(prefReqToken);
				noteBookList = noteBookListTmp;
			} catch (Exception e) {
				return resourceId;
			}

			Notebook defaultNotebook = null;
			Notebook targetNotebook = null;
			// Names are compared after upper-casing, so the setting "soicha" matches a notebook
			// named "Soicha". If several notebooks qualify, the last default notebook and the last
			// name match win.
			for (Notebook notebook : noteBookList) {
				if(notebook.isDefaultNotebook()) {
					defaultNotebook = notebook;
				}
				// ノートブック名は大文字小文字を区別せずに比較
				if(StringUtils.upperCase(notebook.getName()).equals(StringUtils.upperCase(prefNotebookName))) {
					targetNotebook = notebook;
				}
			}


			//ノートブック作成
			//指定したノートブックが存在しない場合に作成
			if(!prefNotebookName.equals("") && targetNotebook == null) {
				// Runs only for a non-empty name with no match, and the created notebook becomes
				// the target. An empty name skips creation, and the note then goes to the default
				// notebook.
				Notebook newNoteBook = new Notebook();
				newNoteBook.setName(prefNotebookName);

				resourceId = R.string.evernote_error_message_createnotebook;
				try {
					targetNotebook = noteStore.createNotebook(prefReqToken, newNoteBook);
				} catch (Exception e) {
					return resourceId;
				}
			}

			Note note = new Note();//ノートを新規作成
			// The author is looked up in the UserInfo cache by the first kept tweet's userid;
			// later tweets in the list do not affect the title.
			if(searchText == null) {
				// 呟くタブ
				// 見出しはツイートした人にする
				UserEntity ue = UserInfo.getInstance().get(timelineElementList.get(0).userid);
				if(ue != null) {
					// ユーザ情報が取得できたら、その名前とscreen_nameを使う
					note.setTitle("Tweet by " + ue.name + "(@" + ue.screen_name + ")");
				} else {
					// 取得できなかったら、ツイートデータの名前を使う
					note.setTitle("Tweet by " + timelineElementList.get(0).name + "(@" + timelineElementList.get(0).name + ")");
				}
			} else {
				// 検索したツイート一覧の場合
				note.setTitle(searchText);
			}

			// The target notebook is preferred over the default one; when neither was found, the
			// note is sent with no notebook GUID.
			if (targetNotebook != null) {
				note.setNotebookGuid(targetNotebook.getGuid());
			} else if (defaultNotebook != null) {
				note.setNotebookGuid(defaultNotebook.getGuid());
			}

			// タグを設定する
			if(!prefTagName.equals("")) {
				// At most one tag is attached, and an empty tag string attaches none.
				List<String> tagList = new ArrayList<String>();
				tagList.add(prefTagName);
				note.setTagNames(tagList);
			}

			note.setActive(true);
			// ノート投稿時間をつける
			long now = new Date().getTime();
			// The creation time is the moment of sending, in epoch milliseconds, not the tweet's
			// date.
			note.setCreated(now);
				
			note.setContent(makeEvernoteContents(timelineElementList));

			//ノートの作成
			resourceId = R.string.evernote_error_message_createnote;
			try {
				// This is the last stage; the method reaches return 0 only after createNote has
				// returned.
				noteStore.createNote(prefReqToken, note);
			} catch (Exception e) {
				return resourceId;
			}
		}
		return 0;// 成功
	}


	/**
	 * Unlike clipEvernote, a null or empty input list is rejected here, and only tweets with
	 * messageid 0 are dropped; gapFlg is not checked. No size check follows the filter, so if
	 * every tweet is dropped the note is still sent with an empty en-note body.
	 */
	public static int clipEvernoteForSearch(long userid, ArrayList<TimelineElement> paramSearchlineElementList ,String searchText, String dialogSelectNotebook, String dialogSelectTag) {
		if(paramSearchlineElementList == null || paramSearchlineElementList.size() == 0) {
			return R.string.evernote_error_message_nodata;
		} else {
			// サーバエラーの分も除外
			ArrayList<TimelineElement> searchlineElementList = new ArrayList<TimelineElement>();
			for(TimelineElement paramElement : paramSearchlineElementList) {
				if(paramElement.messageid != 0) {
					searchlineElementList.add(paramElement);
				}
			}

			SoichaConfig config = new SoichaConfig();
			String prefNotebookName = config.getEvernoteNotebook(userid);
			String prefTagName = config.getEvernoteTag(userid);
			String prefReqToken = config.getEvernoteReqToken(userid);

			// notebook,tagは設定値から取得する
			// ダイアログで指定する場合もあり
			if(dialogSelectNotebook != null && dialogSelectTag != null) {
				prefNotebookName = dialogSelectNotebook;
				prefTagName = dialogSelectTag;
			}

			// 右トリム
			if(prefNotebookName != null) {
				prefNotebookName = prefNotebookName.replaceAll("( |　)+\\z", "");
			}
			if(prefTagName != null) {
				prefTagName = prefTagName.replaceAll("( |　)+\\z", "");
			}
			// 右トリム
			if(searchText != null) {
				searchText = searchText.replaceAll("( |　)+\\z", "");
			}

			// ログイン用
			THttpClient userStoreTrans;
			TBinaryProtocol userStoreProt;
			UserStore.Client userStore;
			THttpClient noteSroreTrans;
			TBinaryProtocol noteSroreProt;
			NoteStore.Client noteStore;

			// ノートブックの一覧
			List<Notebook> noteBookList = new ArrayList<Notebook>();

			//エラーが発生した場合はエラーメッセージのリソースIDを返す
			int resourceId = R.string.evernote_error_message_connect;
			try {
				userStoreTrans = new THttpClient(userStoreUrl);
				userStoreProt = new TBinaryProtocol(userStoreTrans);
				userStore = new UserStore.Client(userStoreProt);
			} catch (Exception e) {
				return resourceId;
			}

			resourceId = R.string.evernote_error_message_getnote;
			try {
				noteSroreTrans = new THttpClient(userStore.getNoteStoreUrl(prefReqToken));
				noteSroreProt = new TBinaryProtocol(noteSroreTrans);
				noteStore = new NoteStore.Client(noteSroreProt, noteSroreProt);
			} catch (TException | EDAMUserException | EDAMSystemException e) {
				return resourceId;
			}

			resourceId = R.string.evernote_error_message_getnotelist;
			try {
				// ノートブックの存在チェック
				List<Notebook> noteBookListTmp = noteStore.listNotebooks(prefReqToken);
				noteBookList = noteBookListTmp;
			} catch (Exception e) {
				return resourceId;
			}

			Notebook defaultNotebook = null;
			Notebook targetNotebook = null;
			for (Notebook notebook : noteBookList) {
				if(notebook.isDefaultNotebook()) {
					defaultNotebook = notebook;
				}
				// Here the name comparison is exact and case-sensitive, so "soicha" does not match
				// "Soicha", and the create step below then makes a new notebook.
				if(notebook.getName().equals(prefNotebookName)) {
					targetNotebook = notebook;
				}
			}

			//ノートブック作成
			//指定したノートブックが存在しない場合に作成
			if(!prefNotebookName.equals("") && targetNotebook == null) {
				Notebook newNoteBook = new Notebook();
				newNoteBook.setName(prefNotebookName);

				resourceId = R.string.evernote_error_message_createnotebook;
				try {
					targetNotebook = noteStore.createNotebook(prefReqToken, newNoteBook);
				} catch (Exception e) {
					return resourceId;
				}
			}

			// The title is always the trimmed search text, with no fallback to the author.
			Note note = new Note();//ノートを新規作成

			// 検索文字を見出しにする
			note.setTitle(searchText);

			if (targetNotebook != null) {
				note.setNotebookGuid(targetNotebook.getGuid());
			} else if (defaultNotebook != null) {
				note.setNotebookGuid(defaultNotebook.getGuid());
			}

			// タグを設定する
			if(!prefTagName.equals("")) {
				List<String> tagList = new ArrayList<String>();
				tagList.add(prefTagName);
				note.setTagNames(tagList);
			}

			note.setActive(true);
			// ノート投稿時間をつける
			long now = new Date().getTime();
			note.setCreated(now);
			
			// The body helper renders each element with the TimelineElement block builder, so
			// search clips look like timeline clips.
			note.setContent(makeEvernoteContentsForSearch(searchlineElementList));

			//ノートの作成
			resourceId = R.string.evernote_error_message_createnote;

			try {
				noteStore.createNote(prefReqToken, note);
			} catch (Exception e) {
				return resourceId;
			}
		}
		return 0;
	}



	// ################################
	// ################################ Evernoteに送信するHTMLコンテンツを編集する（タイムライン用）
	// ################################
	private static String makeEvernoteContents(ArrayList<TimelineElement> timelineElementList) {
		// The parts are joined in fixed order; leaving out the doctype or the en-note root would
		// give a body that is not ENML.
		String result = "";
		//xml宣言
		result += xml_header;
		//Docタイプ
		result += doc_type;
		//Open
		result += note_open;
		// 本文
		for(TimelineElement element : timelineElementList) {
			//evernote用フォーマット
			result += makeEvernoteElement(element);
		}
		// Close
		result += note_close;
		return result;
	}

	// Evernoteに送信するHTMLコンテンツを編集する（検索用）
	private static String makeEvernoteContentsForSearch(ArrayList<TimelineElement> searchlineElementList) {
		// Same layout as makeEvernoteContents: header, doctype and en-note root wrapped around one
		// block per element.
		String result = "";
		//xml宣言
		result += xml_header;
		//Docタイプ
		result += doc_type;
		//Open
		result += note_open;
		// 本文
		for(TimelineElement element : searchlineElementList) {
			//evernote用フォーマット
			result += makeEvernoteElement(element);
		}
		// Close
		result += note_close;
		return result;
	}

	// ツイート1件分のコンテンツを編集する
	private static String makeEvernoteElement(TimelineElement timelineElement) {
		String result = "";

		// If the author is not in the UserInfo cache, the icon cell stays empty and the element's
		// own name is used for both the display name and the profile link.
		UserEntity ue = UserInfo.getInstance().get(timelineElement.userid);

		result += "<div style='margin:5px;padding:5px;border:1px solid #f0f0f0;background:#f5f5f5;-webkit-border-radius:5px;'>"; 

		result += "<table border='0'>";
		result += "<tbody>";
		result += "<tr>";
		result += "<td valign='top'>";
		if(ue != null) {
			// Every value placed inside a single-quoted attribute goes through escapeMarkup, which
			// also encodes apostrophes.
			result += "<img src='" + escapeMarkup(ue.profile_image_url.toString()) + "' style='float:left;width:48px;height:48px;margin:8px;margin-bottom:3px;'/>";
		}
		result += "</td>";
		result += "<td>";
		if(ue != null) {
			result += "<b>" + escapeMarkup(ue.name) + " (<a href='http://twitter.com/" + escapeMarkup(ue.screen_name) + "'>@" + escapeMarkup(ue.screen_name) + "</a>)</b>";
		} else {
			result += "<b>" + escapeMarkup(timelineElement.name) + " (<a href='http://twitter.com/" + escapeMarkup(timelineElement.name) + "'>@" + escapeMarkup(timelineElement.name) + "</a>)</b>";
		}
		result += "<br/>";
		result += "<span style='color:#888;'>" + escapeMarkup(timelineElement.date) + "</span><br/>";
		// The tweet text is converted to HTML first, and then every ampersand that is not one of
		// the five allowed entities is escaped, so the result still parses as XML.
		result += relaceTabooChar4XML(ConvertTweetMessage.toHtml(timelineElement.message, ""));
		result += "<br/>";

		// Each attached image becomes a 48px thumbnail linked to its original URL; a null image
		// list adds nothing.
		if(timelineElement != null && timelineElement.imageUrlList != null) {
			for(ImageUrl imageUrl : timelineElement.imageUrlList) {
				result += "<a href='" + escapeMarkup(imageUrl.originalURL) + "'>";
				result += "<img src='" + escapeMarkup(imageUrl.thumbnailURL) + "' style='float:left;width:48px;height:48px;margin:8px;margin-bottom:3px;'/></a>&nbsp;";
			}
		}
		result += "<br/>";

		result += "</td>";
		result += "</tr>";
		result += "</tbody>";
		result += "</table>";

		result += "</div>"; 

		return result;
	}

	//検索結果1件分のコンテンツを編集する
	private static String makeEvernoteElement(SearchlineElement searchlineElement) {
		// The search-result block always prints an icon taken from iconurl, uses loginname for the
		// name, the link and the handle, and has no image row.
		String result = "";

		result += "<div style='margin:5px;padding:5px;border:1px solid #f0f0f0;background:#f5f5f5;-webkit-border-radius:5px;'>"; 

		result += "<table border='0'>";
		result += "<tbody>";
		result += "<tr>";
		result += "<td valign='top'>";
		result += "<img src='" + escapeMarkup(searchlineElement.iconurl) + "' style='float:left;width:48px;height:48px;margin:8px;margin-bottom:3px;'/>";
		result += "</td>";
		result += "<td>";
		result += "<b>" + escapeMarkup(searchlineElement.loginname) + " (<a href='http://twitter.com/" + escapeMarkup(searchlineElement.loginname) + "'>@" + escapeMarkup(searchlineElement.loginname) + "</a>)</b>";
		result += "<br/>";
		result += "<span style='color:#888;'>" + escapeMarkup(searchlineElement.date) + "</span><br/>";
		// Same ampersand handling as for timeline tweets.
		result += relaceTabooChar4XML(ConvertTweetMessage.toHtml(searchlineElement.message, ""));
		result += "<br/>";

		result += "<br/>";

		result += "<br/>";
		result += "</td>";
		result += "</tr>";
		result += "</tbody>";
		result += "</table>";

		result += "</div>"; 


		return result;
	}

	// テキストをENML用にエスケープする
	private static String escapeMarkup(Object value) {
		// Attributes here are single-quoted, so an apostrophe must become &#39; as well. A null
		// value is written as the text "null".
		return ConvertTweetMessage.htmlEscape(String.valueOf(value)).replace("'", "&#39;");
	}

	// 文字参照以外の"&"を「&amp;」に置換する
	private static String relaceTabooChar4XML(String str) {
		// Leaves the five entities lt, gt, quot, amp and nbsp intact and escapes every other
		// ampersand. For example, "A&B &amp;" becomes "A&amp;B &amp;".
		String result = str.replaceAll("&(?!lt;)(?!gt;)(?!quot;)(?!amp;)(?!nbsp;)", "&amp;");
		return result;
	}
}
