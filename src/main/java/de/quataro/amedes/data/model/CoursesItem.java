/*
 * Maps a row of the "courses" table to public fields through ActiveAndroid's Model, which supplies
 * saving, loading and deleting. Rows are keyed by uid, and inserting an existing uid replaces the
 * old row rather than raising a constraint error.
 */
package de.quataro.amedes.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * This class is data container for one course
 */
@Table(name = "courses")
public class CoursesItem extends Model {

    @Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int uid;
    /**
     * Only the start date is kept as a number, so it can be compared and ordered in queries; the
     * end date and the time are plain display strings.
     */
    @Column(name = "date_start")
    public long startDate;
    @Column(name = "end_date_string")
    public String endDateString;
    @Column(name = "time_string")
    public String timeString;
    @Column(name = "title")
    public String title;
    @Column(name = "description")
    public String description;
    @Column(name = "type")
    public String type;
    @Column(name = "speaker")
    public String speaker;
    @Column(name = "consultant")
    public String consultant;
    @Column(name = "costs")
    public String costs;
    @Column(name = "contact_person")
    public String contactPerson;
    @Column(name = "contact_email")
    public String contactEmail;
    @Column(name = "location")
    public String location;
    @Column(name = "info_advice_registration")
    public String infoAdviceRegistration;
    @Column(name = "cme")
    public String cme;
    @Column(name = "extra_info")
    public String extraInfo;
    @Column(name = "external")
    public int external;
    @Column(name = "registration_form_url")
    public String registrationFormUrl;
    @Column(name = "website_url")
    public String websiteUrl;

}
