/*
 * ActiveAndroid model that stores one external contact as a row of the contacts table. Each public
 * field maps to the column named in its annotation, and all columns except uid hold text.
 */
package de.quataro.amedes.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * This class is data container for one external contact
 */
@Table(name = "contacts")
public class ContactItem extends Model {

    /**
     * A second row with the same uid replaces the first instead of failing, so saving a contact
     * that was fetched again overwrites it.
     */
    @Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int uid;
    @Column(name = "firstname")
    public String firstname;
    @Column(name = "lastname")
    public String lastname;
    @Column(name = "address")
    public String address;
    @Column(name = "zip")
    public String zip;
    @Column(name = "city")
    public String city;
    @Column(name = "phone")
    public String phone;
    @Column(name = "fax")
    public String fax;
    @Column(name = "email")
    public String email;
    @Column(name = "www")
    public String www;
    @Column(name = "description")
    public String description;
    @Column(name = "photo")
    public String photo;
    /**
     * The Java field name differs from the column name, so queries must use for_zip.
     */
    @Column(name = "for_zip")
    public String forZip;

}
