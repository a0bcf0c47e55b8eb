/*
 * Shows one course as an HTML page. onCreateView looks up the CoursesItem by the "id" argument,
 * picks the action bar title from "education_type" (DOC when the key is missing), and loads the
 * template asset. generatePage fills that template: each optional field is HTML-escaped and its
 * block is parsed only when the field has content, and for several fields the literal text "null"
 * counts as empty. External courses get website, registration form and description blocks, while
 * other courses get only a "more" website link. onResume applies the chosen title.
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
import de.quataro.amedes.data.model.CoursesItem;
import de.quataro.ui.CustomWebviewFragment;

import java.util.Date;

import net.sf.jtpl.Template;

import org.json.JSONException;

/**
 * Display detailed information about a upcoming education event
 */
public class FragmentEducationDetails extends CustomWebviewFragment {

    private static final String LOG_TAG = "FragmentEducationDetails";

    private static final String HTML_FILENAME = "advanced_education_detail.html";

    private CoursesItem coursesItem;

    private String title;

    private FragmentEducation.EducationType type;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        Bundle bundle = getArguments();
        // getInt returns 0 when the "id" key is absent.
        coursesItem = InternalStorage.getCoursesItem(bundle.getInt("id"));
        if (bundle.containsKey("education_type")) {
            type = FragmentEducation.EducationType.valueOf(bundle.getString("education_type"));
        } else {
            type = FragmentEducation.EducationType.DOC;
        }
        if (type == FragmentEducation.EducationType.DOC) {
            title = getResources().getString(R.string.menu_item_education_doctor);
        } else {
            title = getResources().getString(R.string.menu_item_education_team);
        }

        Log.d(LOG_TAG, "Load content: " + HTML_FILENAME);
        // generatePage reads coursesItem, so the course is looked up before the content is loaded.
        loadContent(HTML_FILENAME);
        return view;
    }

    @Override
    protected String generatePage(String content) throws JSONException, IllegalArgumentException {
        Log.d(LOG_TAG, "Page will be generated");
        Template tpl = new Template(content);
        // The title is assigned without an emptiness check; htmlEncode passes a null title through
        // as null.
        tpl.assign("title", htmlEncode(coursesItem.title));
        if (coursesItem.extraInfo != null && !coursesItem.extraInfo.equals("")) {
            tpl.assign("extra", htmlEncode(coursesItem.extraInfo));
            // A sub-block appears in the output only if it is parsed before the final "page"
            // parse, which is how empty fields are left out.
            tpl.parse("page.extra");
        }        
        if (coursesItem.consultant != null && !coursesItem.consultant.equals("")) {
            tpl.assign("consultant", htmlEncode(coursesItem.consultant));
            tpl.parse("page.consultant");
        }
        if (coursesItem.speaker != null && !coursesItem.speaker.equals("")) {
            tpl.assign("speaker", htmlEncode(coursesItem.speaker));
            tpl.parse("page.speaker");
        }
        if (coursesItem.location != null && !coursesItem.location.equals("")) {
            tpl.assign("location", htmlEncode(coursesItem.location));
            tpl.parse("page.location");
        }
        String date = Common.convertDateToString(new Date(coursesItem.startDate * 1000L), "dd.MM.yyyy");
        if (date != null && !date.equals("")) {
            tpl.assign("date_start", date);
            tpl.parse("page.date_start");
        }
        if (coursesItem.timeString != null && !coursesItem.timeString.equals("")) {
            tpl.assign("time_string", htmlEncode(coursesItem.timeString));
            tpl.parse("page.time_string");
        }
        if (coursesItem.contactPerson != null && !coursesItem.contactPerson.equals("")) {
            tpl.assign("contact_person", htmlEncode(coursesItem.contactPerson));
            // The email is assigned whenever a contact person exists, even if the email itself is
            // empty or null.
            tpl.assign("contact_email", htmlEncode(coursesItem.contactEmail));
            tpl.parse("page.contact_person");
        }
        if (coursesItem.cme != null && !coursesItem.cme.equals("") && !coursesItem.cme.equals("null")) {
            tpl.assign("cme", htmlEncode(coursesItem.cme));
            tpl.parse("page.cme");
        }
        if (coursesItem.costs != null && !coursesItem.costs.isEmpty() && !coursesItem.costs.equals("null")) {
            tpl.assign("costs", htmlEncode(coursesItem.costs));
            tpl.parse("page.costs");
        }
        if (coursesItem.infoAdviceRegistration != null && !coursesItem.infoAdviceRegistration.isEmpty()
                && !coursesItem.infoAdviceRegistration.equals("null")) {
            // Newlines are turned into <br/> after escaping, so the inserted tags are not escaped
            // themselves.
            String info = htmlEncode(coursesItem.infoAdviceRegistration).replace("\n", "<br/>");
            tpl.assign("info_registration", info);
            tpl.parse("page.info_registration");
        }

        // External courses
        if (coursesItem.external == 1) {
            if (coursesItem.websiteUrl != null && !coursesItem.websiteUrl.isEmpty()
                    && !coursesItem.websiteUrl.equals("null")) {
                tpl.assign("website_url", htmlEncode(coursesItem.websiteUrl));
                tpl.parse("page.website_url");
            }
            if (coursesItem.registrationFormUrl != null && !coursesItem.registrationFormUrl.isEmpty()
                    && !coursesItem.registrationFormUrl.equals("null")) {
                tpl.assign("registration_form", htmlEncode(coursesItem.registrationFormUrl));
                tpl.parse("page.registration_form");
            }
            if (coursesItem.description != null && !coursesItem.description.equals("")) {
                tpl.assign("description", htmlEncode(coursesItem.description));
                tpl.parse("page.description");
            }
        }
        // Other courses
        else {
            if (coursesItem.websiteUrl != null && !coursesItem.websiteUrl.isEmpty()
                    && !coursesItem.websiteUrl.equals("null")) {
                tpl.assign("website_url", htmlEncode(coursesItem.websiteUrl));
                // The same website_url value feeds a different block than for external courses.
                tpl.parse("page.website_url_more");
            }
        }

        // "page" must be parsed last, because it collects every sub-block parsed above.
        tpl.parse("page");
        return tpl.out();
    }

    private static String htmlEncode(String text) {
        // Null is passed through so callers can hand over optional fields. Non-null text has <, >,
        // &, and quotes replaced by HTML entities.
        return text == null ? null : TextUtils.htmlEncode(text);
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
        // The title is chosen in onCreateView and applied here, so it is set again each time the
        // fragment resumes.
        getSherlockActivity().getSupportActionBar().setTitle(title);
    }
}
