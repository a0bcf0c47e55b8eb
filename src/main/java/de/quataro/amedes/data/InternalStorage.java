/*
 * Reads and writes the app's local SQLite tables through ActiveAndroid: news, news categories and
 * departments, documents, contact locations, contacts, courses, analyses and per-type update
 * timestamps. Each set method maps the keys of every JSON object in a JSONArray onto a model and
 * saves it. All saves run inside one transaction, committed only after the last item is saved.
 * Getters run Select queries with fixed column lists and sort orders. Course queries build their
 * WHERE clause from the sorting, date range and event filters stored in Settings, picked by
 * education type.
 */
package de.quataro.amedes.data;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.quataro.amedes.FragmentEducation;
import de.quataro.amedes.data.model.AnalysisItem;
import de.quataro.amedes.data.model.ContactItem;
import de.quataro.amedes.data.model.ContactLocationItem;
import de.quataro.amedes.data.model.CoursesItem;
import de.quataro.amedes.data.model.DocsItem;
import de.quataro.amedes.data.model.NewsCategoryItem;
import de.quataro.amedes.data.model.NewsDepartmentItem;
import de.quataro.amedes.data.model.NewsItem;
import de.quataro.amedes.data.model.UpdateItem;

import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InternalStorage {
	
	private static final String LOG_TAG = "InternalStorage";
	
	/**
	 * Values compared with the external column of courses; only AMEDES ends up in a query, when
	 * the event filter is not "external".
	 */
	private static final int AMEDES = 0;
	private static final int EXTERNAL = 1;
	
	/**
	 * Reads the timestamp of an UpdateItem row whose type matches; with no such row it returns the
	 * epoch, Date(0), so a type never recorded counts as older than any real date.
	 */
	public static Date getLastUpdate(String type) {		
		Log.d(LOG_TAG, "Get last update");
		
		UpdateItem item = new Select("timestamp")
								.from(UpdateItem.class)
								.where("type = ?", type)
								.executeSingle();
		
		if(item != null) {
			return new Date(item.timestamp);
		}
		
		return new Date(0);
	}
	
	/**
	 * Saves a fresh UpdateItem holding the date in milliseconds, which getLastUpdate turns back
	 * into a Date; date must be non-null, since both the log line and getTime read it.
	 */
	public static void setLastUpdate(Date date, String type) {
		Log.d(LOG_TAG, "Set last update for type: " + type + ", date: " + Common.convertDateToString(date, "dd.MM.yyyy"));
		
		UpdateItem item = new UpdateItem();
		item.type = type;
		item.timestamp = date.getTime();
				
		// save it in the db
		item.save();
	}
	
	public static List<NewsCategoryItem> getNewsCategoryList() {
		Log.d(LOG_TAG, "Get news category list");
		
		return new Select("uid", "id", "name")
							.from(NewsCategoryItem.class)
							.orderBy("uid ASC").execute();
	}
	
	public static List<NewsDepartmentItem> getNewsDepartmentList() {
		Log.d(LOG_TAG, "Get news department list");
		
		return new Select("uid", "name", "sorting")
							.from(NewsDepartmentItem.class)
							.orderBy("sorting ASC").execute();
	}
	
	public static List<NewsItem> getNewsList() {
		Log.d(LOG_TAG, "Get news list");
		
		// A small amount of cleanup: keep at most 30 rows in the news table
		deleteExtraNewsItems();
		
		// Only the columns a list needs are selected; the body text and image of one item are
		// loaded by getNewsItem.
		return new Select("uid", "title", "teaser", "timestamp")
						  .from(NewsItem.class)
						  .orderBy("timestamp DESC").execute();
	}
	
	/**
	 * The four patterns match the id as the whole value, the first entry, a middle entry or the
	 * last entry. For "5" they match "5", "5,7", "3,5,7" and "3,5" but not "15" or "3,15".
	 */
	public static List<NewsItem> getNewsListForCategory(String category) {
		Log.d(LOG_TAG, "Get news list for category");
		
		// category holds a comma separated list of category ids
		return new Select("uid", "title", "teaser", "timestamp", "image", "category")
							  .from(NewsItem.class)
							  .where("category = ? OR " +
									 "category LIKE ? OR " +
									 "category LIKE ? OR " + 
									 "category LIKE ?",
									 category,
									 category + ",%",
									 "%," + category + ",%",
									 "%," + category
									).execute();
	}
	
	/**
	 * Keeps the 30 rows with the highest timestamp and deletes all others; the subquery names the
	 * table directly as news, so that name must match the table NewsItem is stored in.
	 */
	public static void deleteExtraNewsItems() {
		new Delete().from(NewsItem.class).where("uid not in (select uid from news order by timestamp desc limit 30)").execute();		
	}
	
	/**
	 * Full row for one news item, including text and image; null when no row has that uid.
	 */
	public static NewsItem getNewsItem(int uid) {
		Log.d(LOG_TAG, "Get news list");
		
		return new Select("uid", "title", "text", "timestamp", "image")
							  .from(NewsItem.class)
							  .where("uid = ?", uid)
							  .executeSingle();
	}
	
	/**
	 * All columns of the documents of one type, in ascending sorting order.
	 */
	public static List<DocsItem> getDocumentsList(int type) {
		Log.d(LOG_TAG, "Get documents list for type: " + type);
		
		return new Select()
						.from(DocsItem.class)
						.where("type = ?", type)
						.orderBy("sorting ASC")
						.execute();
	}
	
	/**
	 * Only JSONException is caught here; any other exception still ends the transaction in
	 * finally, without the success mark, and then reaches the caller.
	 */
	public static void setDocumentsItems(final JSONArray items) {
		Log.d(LOG_TAG, "Set documents items. Count: " + items.length());
		
		ActiveAndroid.beginTransaction();
        try {
			// The old documents are deleted inside the transaction, so a failed insert keeps them.
			new Delete().from(DocsItem.class).execute();

		for(int i = 0; i < items.length(); ++i) {			
				JSONObject item = items.getJSONObject(i);			
				DocsItem dItem = new DocsItem();
				
				dItem.uid = item.getInt("uid");					
				dItem.header = item.getString("header");	
				dItem.text = item.getString("bodytext");
				dItem.type = item.getInt("type");
				dItem.sorting = item.getInt("sorting");
				
				dItem.save();
			}

		 // Reached only after every item is saved; without this mark endTransaction discards all
		 // writes of this call.
		 ActiveAndroid.setTransactionSuccessful();
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error while reading json object: " + e.getMessage());
		} finally {
           ActiveAndroid.endTransaction();
        }
	}
	
	/**
	 * Stores news without clearing the table first, so older rows stay until deleteExtraNewsItems
	 * trims it to 30. The tstamp key goes into timestamp, which both the list order and the
	 * trimming use. Any exception, not only a JSON error, is logged and discards the whole batch.
	 */
	public static void setNewsItems(final JSONArray items) {
				
		Log.d(LOG_TAG, "Set news items. Count: " + items.length());
		
		ActiveAndroid.beginTransaction();
        try {

		for(int i = 0; i < items.length(); ++i) {			
				JSONObject item = items.getJSONObject(i);			
				NewsItem newsItem = new NewsItem();
				
				newsItem.uid = item.getInt("uid");					
				newsItem.title = item.getString("title");	
				newsItem.teaser = item.getString("teaser");
				newsItem.text = item.getString("bodytext");
				newsItem.timestamp = item.getLong("tstamp");
				newsItem.image = item.getString("image");
				newsItem.category = item.getString("category");
				
				// save it in the db
				newsItem.save();
			}

		 ActiveAndroid.setTransactionSuccessful();
        } catch(Exception e) {
			Log.e(InternalStorage.class.getName(), "Error while saving data into db: " + e.getMessage());
		} finally {
           ActiveAndroid.endTransaction();
        }
	}
	
	/**
	 * Stores departments, mapping the title key to name; sorting later orders
	 * getNewsDepartmentList. The table is not cleared first, and a JSON error in any item drops
	 * the whole batch.
	 */
	public static void setNewsDepartments(final JSONArray items) {
		Log.d(LOG_TAG, "Set news department items. Count: " + items.length());
		
		ActiveAndroid.beginTransaction();
        try {
		
		for(int i = 0; i < items.length(); ++i) {			
			JSONObject item = items.getJSONObject(i);
			NewsDepartmentItem newsDep = new NewsDepartmentItem();
			
			newsDep.uid = item.getInt("uid");					
			newsDep.name = item.getString("title");	
			newsDep.sorting = item.getInt("sorting");
			
			newsDep.save();
		}

		 ActiveAndroid.setTransactionSuccessful();
        } catch (JSONException e) {
			Log.e(LOG_TAG, "Exception json thingy, message here: " + e.getMessage());
		} finally {
           ActiveAndroid.endTransaction();
        }
	}
	
	/**
	 * Stores contact locations without clearing the table; type decides which list
	 * getContactLocations returns. Any exception is logged at debug level and the whole batch is
	 * rolled back.
	 */
	public static void setContactLocations(JSONArray items) {
		Log.d(LOG_TAG, "Set contact location items. Count: " + items.length());
		
		ActiveAndroid.beginTransaction();		
        try {		
			
		for(int i = 0; i < items.length(); ++i) {

			JSONObject item = items.getJSONObject(i);
			
			ContactLocationItem clItem = new ContactLocationItem();
			
			clItem.uid = item.getInt("uid");					
			clItem.category = item.getString("category");	
			clItem.location = item.getString("location");
			clItem.info = item.getString("info");
			clItem.type = item.getInt("type");
			
			clItem.save();
		}

		 ActiveAndroid.setTransactionSuccessful();
        } catch(Exception e) {
			Log.d(LOG_TAG, "Error while saving data into db: " + e.getMessage());
		} finally {
           ActiveAndroid.endTransaction();
        }
	}
	
	/**
	 * Locations of one type, ordered alphabetically by category.
	 */
	public static List<ContactLocationItem> getContactLocations(int type) {
		Log.d(LOG_TAG, "Get contact locations.");
		
		return new Select(	"uid", 
							"category",
							"location",
							"info",
							"type"							
							)
			  				.from(ContactLocationItem.class)
			  				.where("type = ?", type)
			  				.orderBy("category ASC").execute();
	}
	
	/**
	 * Courses of every type, newest start first.
	 */
	public static List<CoursesItem> getCoursesList() {
		Log.d(LOG_TAG, "Get courses list");
		
		return new Select(	"uid", 
				"title",
				"location",				
				"date_start",
				"external"
				)
								  .from(CoursesItem.class)
								  .orderBy("date_start DESC").execute();
	}
	
	public static CoursesItem getCoursesItem(int uid) {
		Log.d(LOG_TAG, "Get courses item");
		
		return new Select().from(CoursesItem.class).where("uid = ?", uid).executeSingle();
	}
	
	/**
	 * Builds the course query for one education type from the stored filters: TEAM reads the team
	 * sorting and dates, any other type reads the doc ones.
	 */
	public static List<CoursesItem> getCoursesListForDate(Context context, FragmentEducation.EducationType type) {

		// Fallback order when the stored sorting matches none of the three known values.
		String sqlSort = "title ASC";
		
		String docSort = Settings.getInstance(context).getDocSorting();
		
		if(type == FragmentEducation.EducationType.TEAM) {
			docSort = Settings.getInstance(context).getTeamSorting();
		}
		
		if(docSort.equals("sort_date_desc")) {
			sqlSort = "date_start DESC";
		}
		
		if(docSort.equals("sort_date_asc")) {
			sqlSort = "date_start ASC";
		}
		
		if(docSort.equals("sort_title_asc")) {
			sqlSort = "title ASC";
		}
		
		String where = "";						
		
		// Stored dates are milliseconds with 0 meaning no bound; date_start is compared in
		// seconds, hence the division by 1000, e.g. start 5000 with end 0 gives "date_start >= 5".
		long startDate = Settings.getInstance(context).getDocStartDate();
		long endDate = Settings.getInstance(context).getDocEndDate();
		
		if(type == FragmentEducation.EducationType.TEAM) {
			startDate = Settings.getInstance(context).getTeamStartDate();
			endDate = Settings.getInstance(context).getTeamEndDate();
		}
		
		if(startDate != 0 && endDate == 0) {
			where += "date_start >= " + (startDate / 1000);			
		}
		
		if(endDate != 0 && startDate == 0) {
			where += "date_start <= " + (endDate / 1000);
		}			
		
		// When both bounds are set they apply only if start is before end; with start equal to or
		// after end no date condition is added.
		if(startDate != 0 && endDate != 0 && startDate < endDate) {			
			where += "date_start >= '" + (startDate / 1000) + "' AND date_start <= '" + (endDate / 1000) + "'";
		}
		
		// only do document event filtering, if we are talking courses (i.e. external events)
		// not team events
		if(type == FragmentEducation.EducationType.DOC) {				
						
			// If the event filter is "external", no condition on external is added, so all events
			// of the type show; for any other value only rows with external = AMEDES (0) are kept.
			boolean external = Settings.getInstance(context).getDocEvent().equals("external");
									
			if(!where.isEmpty() && !external) {
				where += " AND";
			}
			
			if(!external) {
				where += " external = " + (external ? EXTERNAL : AMEDES);
			}
		}
		
		// The type condition is always appended, joined by AND when something came before.
		// Example: DOC, start 5000, end 0, event not external gives "date_start >= 5 AND external
		// = 0 AND type = 'DOC'".
		if(!where.isEmpty()) {
			where += " AND ";
		}
				
		where += "type = '" + type.name() + "'";
		
		if(where.isEmpty()) {
		return new Select()
							.from(CoursesItem.class)
							.orderBy(sqlSort)
							.execute();
		} else {
			return new Select()
			.from(CoursesItem.class)
			.where(where)
			.orderBy(sqlSort)
			.execute();
		}
	}
	
	/**
	 * Stores courses without clearing the table, tagging each row with the type's name so
	 * getCoursesListForDate can filter by it. Keys read with getString or getInt throw when
	 * missing, while optString yields an empty string; any exception discards the whole batch.
	 */
	public static void setCoursesItems(final JSONArray items, FragmentEducation.EducationType type) {
		Log.d(LOG_TAG, "Set courses items. Count: " + items.length());
		
		ActiveAndroid.beginTransaction();
        try {

		for(int i = 0; i < items.length(); ++i) {			
				JSONObject item = items.getJSONObject(i);			
				CoursesItem coursesItem = new CoursesItem();
				coursesItem.uid = item.getInt("uid");					
				coursesItem.title = item.getString("title");	
				coursesItem.description = item.getString("bodytext");
				coursesItem.location = item.getString("vc_location");
				coursesItem.consultant = item.getString("vc_consultant");
				coursesItem.contactPerson = item.getString("author");
				coursesItem.contactEmail = item.getString("author_email");
				coursesItem.speaker = item.getString("vc_speaker");
				coursesItem.startDate = item.getLong("datetime");
				coursesItem.timeString = item.getString("vc_datetext");
				// The end date, cme, costs, registration notes and links are left out of some courses.
				coursesItem.endDateString = item.optString("vc_website");
				coursesItem.cme = item.optString("cme");
				coursesItem.extraInfo = item.getString("short");
				coursesItem.costs = item.optString("costs");
				coursesItem.infoAdviceRegistration = item.optString("info_advice_registration");
				coursesItem.websiteUrl = item.optString("website_url");
				coursesItem.registrationFormUrl = item.optString("registration_form_url");
				coursesItem.external = item.getInt("external");
				coursesItem.type = type.name();
				
				// save it in the db
				coursesItem.save();
			}

		 ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
			Log.e(InternalStorage.class.getName(), "Error while saving data into db: " + e.getMessage());
		} finally {
           ActiveAndroid.endTransaction();
        }
	}
	
	/**
	 * Analyses whose name starts with the filter text, alphabetically; an empty filter gives the
	 * pattern "%" and matches every row, and % or _ typed in the filter act as wildcards.
	 */
	public static List<AnalysisItem> getAnalysisList(String filter) {
		return new Select(	"uid", 
				"name",
				"material"
				)
				  .from(AnalysisItem.class)
				  .where("name LIKE ?", filter + "%").orderBy("name ASC").execute();
	}
	
	/**
	 * All columns of one analysis by uid, or null when none matches.
	 */
	public static AnalysisItem getAnalysisItem(int uid) {
		return new Select().from(AnalysisItem.class).where("uid = ?", uid).executeSingle();
	}
	
	/**
	 * Replaces all analyses; uid comes from the id key and the other fields from German-named
	 * keys. Any exception, not just a JSON error, is caught and logged, and nothing of this call
	 * is kept.
	 */
	public static void setAnalysisItems(final JSONArray items) {
		Log.d(LOG_TAG, "Set analysis items. Count: " + items.length());
		
		ActiveAndroid.beginTransaction();
        try {
			// The old analyses are deleted inside the transaction, so a failed insert keeps them.
			deleteAnalysisList();

		for(int i = 0; i < items.length(); ++i) {			
				JSONObject item = items.getJSONObject(i);			
				AnalysisItem analysisItem = new AnalysisItem();
				
				analysisItem.uid = item.getInt("id");					
				analysisItem.name = item.getString("Analysenname");	
				analysisItem.category = item.getString("Kategorie");
				analysisItem.material = item.getString("Primaermaterial");
				analysisItem.material2 = item.getString("Material");
				analysisItem.volume = item.getString("Menge");
				analysisItem.testFrequency = item.getString("Testhaeufigkeit");
				analysisItem.technique = item.getString("Methode");
				analysisItem.hint = item.getString("Hinweis");
				analysisItem.review = item.getString("Bewertung");
				analysisItem.preAnalytics = item.getString("Praeanalytik");
				analysisItem.refScope = item.getString("Ref_Bereich");
				analysisItem.location = item.getString("Erbringungsort");
				analysisItem.indicationRef = item.getString("Indikationsverweise");
				
				// save it in the db
				analysisItem.save();
			}

		 ActiveAndroid.setTransactionSuccessful();
        } catch (Exception e) {
			Log.e(InternalStorage.class.getName(), "Error while saving data into db: " + e.getMessage());
		} finally {
           ActiveAndroid.endTransaction();
        }
	}
	
	/**
	 * Deletes every analysis row; called from setAnalysisItems it becomes part of that
	 * transaction.
	 */
	public static void deleteAnalysisList() {
		new Delete().from(AnalysisItem.class).execute();
	}
	
	/**
	 * Replaces all contacts with the array's items. Only JSONException is caught; any other
	 * exception rolls back in finally and then reaches the caller.
	 */
	public static void setContactsItems(JSONArray items) {
		Log.d(LOG_TAG, "Set contact items. Count: " + items.length());
		
		ActiveAndroid.beginTransaction();		
		try {
			// The old contacts are deleted inside the transaction, so a failed insert keeps them.
			new Delete().from(ContactItem.class).execute();
	
			for(int i = 0; i < items.length(); ++i) {
	
				JSONObject item = items.getJSONObject(i);
					
				ContactItem cItem = new ContactItem();
					
				cItem.uid = item.getInt("uid");					
				cItem.firstname = item.getString("firstname");	
				cItem.lastname = item.getString("lastname");
				cItem.address = item.getString("address");
				cItem.zip = item.getString("zip");
				cItem.city = item.getString("city");
				cItem.phone = item.getString("phone");
				cItem.email = item.getString("email");
				cItem.photo = item.getString("photo");		
				cItem.forZip = item.getString("for_zip");
				
				// save it in the db
				cItem.save();
			}

			 ActiveAndroid.setTransactionSuccessful();
        } catch (JSONException e) {
			Log.e(LOG_TAG, "Error while reading json object: " + e.getMessage());
		} finally {
           ActiveAndroid.endTransaction();
        }
	}
	
	/**
	 * Also selects fax, www and description, which setContactsItems does not set; the list is
	 * ordered by last name.
	 */
	public static List<ContactItem> getContactsList() {
		Log.d(LOG_TAG, "Get contact items");
		
		return new Select(	"uid", 
							"firstname",
							"lastname",
							"address",
							"zip",
							"city",
							"phone",
							"fax",
							"email",
							"www",
							"description",
							"photo",
							"for_zip"
							)
			  				.from(ContactItem.class)
			  				.orderBy("lastname ASC").execute();
	}
	
	/**
	 * Stores categories, title into name, without clearing the table; each raw JSON object is
	 * logged at debug level, and a JSON error discards the whole batch.
	 */
	public static void setNewsCategories(final JSONArray items) {
		Log.d(LOG_TAG, "Set news category items. Count: " + items.length());
		
		ActiveAndroid.beginTransaction();
       try {
		for(int i = 0; i < items.length(); ++i) {
			
			JSONObject item = items.getJSONObject(i);
			Log.d(LOG_TAG, "JSON item: " + item.toString());
			
			NewsCategoryItem ncItem = new NewsCategoryItem();
			
			ncItem.uid = item.getInt("uid");					
			ncItem.name = item.getString("title");	
			
			// save it in the db
			ncItem.save();
		}

		 ActiveAndroid.setTransactionSuccessful();
       } catch (JSONException e) {
			Log.e(LOG_TAG, "Error reading JSON: " + e.getMessage());
		} finally {
			ActiveAndroid.endTransaction();
		}
	}
}
