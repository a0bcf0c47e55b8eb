/*
 * Shows one news item in a web view by filling the news_details.html template. onCreateView loads
 * the item using the "id" argument before calling loadContent, because generatePage reads
 * newsItem. The header block is rendered only when the item has an image. The title is
 * HTML-escaped, while the body is inserted as is so its markup renders.
 */
package de.quataro.amedes;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.amedes.data.Common;
import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.model.NewsItem;
import de.quataro.ui.CustomWebviewFragment;

import java.util.Date;

import net.sf.jtpl.Template;

import org.json.JSONException;

public class FragmentNewsDetails extends CustomWebviewFragment {

	private static final String LOG_TAG = "FragmentNewsDetails";
	private static final String HTML_FILENAME = "news_details.html";
	
	private NewsItem newsItem;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		
		// The argument is set by FragmentNews.onListItemClick from the clicked row's id.
		newsItem = InternalStorage.getNewsItem(getArguments().getInt("id"));
		
		// load content for page
		Log.d(LOG_TAG, "Load content: " + HTML_FILENAME);
		loadContent(HTML_FILENAME);
		
		return rootView;
	}

	@Override
	protected String generatePage(String rawHtml)
			throws JSONException, IllegalArgumentException {
		Log.d(LOG_TAG, "Page will be generated");
		Template tpl = new Template(rawHtml);
		
		Log.d(LOG_TAG, "Image: " + newsItem.image);
		if (newsItem.image != null && !Common.isStringEmpty(newsItem.image)) {
			tpl.assign("header", newsItem.image);
			// Parsing the "page.header" block only when there is an image leaves it out of the
			// page otherwise.
			tpl.parse("page.header");
		}
		tpl.assign("title", newsItem.title != null ? TextUtils.htmlEncode(newsItem.title) : null);
		tpl.assign("body", newsItem.text);
		
		// The timestamp is in seconds, so it is scaled to milliseconds and shown as dd.MM.yyyy.
		tpl.assign("date", Common.convertDateToString(new Date(newsItem.timestamp * 1000L), "dd.MM.yyyy"));
				
		// The outer "page" block is parsed after its sub-blocks and values are set.
		tpl.parse("page");
		return tpl.out();
	}
	
	@Override
	protected int getMainLayout() {
		return R.layout.webview_default;
	}

	@Override
	protected int getWebview() {
		return R.id.webview;
	}

	@Override
	public void onResume() {
		super.onResume();
		getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_item_news);
	}

}
