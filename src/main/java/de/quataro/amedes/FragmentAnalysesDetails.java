/*
 * Renders one analysis item as an HTML page. The item is looked up by the "id" that the analysis
 * list wrote into the activity's intent extras, and the analyses.html template is then loaded into
 * the web view. generatePage fills in the name, parses an optional sub-block for each other field
 * that has text, then parses the whole page block and returns its output.
 */
package de.quataro.amedes;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.quataro.amedes.data.InternalStorage;
import de.quataro.amedes.data.model.AnalysisItem;
import de.quataro.ui.CustomWebviewFragment;

import net.sf.jtpl.Template;

import org.json.JSONException;

public class FragmentAnalysesDetails extends CustomWebviewFragment {

	private static final String LOG_TAG = "FragmentAnalysesDetails";
	private static final String HTML_FILENAME = "analyses.html";
	
	private Bundle bundle;
	
	private AnalysisItem analysisItem;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		// Receive object id
		bundle = this.getSherlockActivity().getIntent().getExtras();
		// Bundle.getInt gives 0 when no "id" was stored, so this relies on the list click having
		// written the id first.
		analysisItem = InternalStorage.getAnalysisItem(bundle.getInt("id"));
		
		Log.d(LOG_TAG, "Load content: " + HTML_FILENAME);
		loadContent(HTML_FILENAME);
   
        return view;
	}
	
	@Override
	protected String generatePage(String pageContent) throws JSONException, IllegalArgumentException {
		
		Log.d(LOG_TAG, "Page will be generated");
		
		Template tpl = new Template(pageContent);
		
		tpl.assign("name", analysisItem.name);
		
		// Optional blocks are only rendered if the corresponding value is set
		if(!(analysisItem.preAnalytics == null || analysisItem.preAnalytics.equals(""))) {
			tpl.assign("pre_analytics", analysisItem.preAnalytics);
			tpl.parse("page.pre_analytics");
		}
		
		if(!(analysisItem.hint == null || analysisItem.hint.equals(""))) {
			tpl.assign("hint", analysisItem.hint);
			tpl.parse("page.hint");
		}
		
		if(!(analysisItem.category == null || analysisItem.category.equals(""))) {
			tpl.assign("category", analysisItem.category);
			tpl.parse("page.category");
		}
		
		if(!(analysisItem.material == null || analysisItem.material.equals(""))) {
			tpl.assign("material", analysisItem.material);
			tpl.parse("page.material");
		}
		
		if(!(analysisItem.volume == null || analysisItem.volume.equals(""))) {
			tpl.assign("volume", analysisItem.volume);
			tpl.parse("page.volume");
		}
		
		if(!(analysisItem.testFrequency == null || analysisItem.testFrequency.equals(""))) {
			tpl.assign("test_frequency", analysisItem.testFrequency);
			tpl.parse("page.test_frequency");
		}
		
		if(!(analysisItem.technique == null || analysisItem.technique.equals(""))) {
			tpl.assign("technique", analysisItem.technique);
			tpl.parse("page.technique");
		}
		
		if(!(analysisItem.refScope == null || analysisItem.refScope.equals(""))) {
			tpl.assign("ref_scope", analysisItem.refScope);
			tpl.parse("page.ref_scope");
		}
		
		if(!(analysisItem.location == null || analysisItem.location.equals(""))) {
			tpl.assign("location", analysisItem.location);
			tpl.parse("page.location");
		}
		
		// Parsed last so that it takes in every sub-block parsed above.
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
		// Keeps the list's title, so the heading stays the same when a detail page opens.
		this.getSherlockActivity().getSupportActionBar().setTitle(R.string.menu_item_analyses);
	}
}
