/*
 * Persists one entry of the "contact_locations" table through ActiveAndroid; type is the only
 * numeric column besides uid, and saving a duplicate uid replaces the existing row.
 */
package de.quataro.amedes.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "contact_locations")
public class ContactLocationItem extends Model {

    @Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int uid;
    @Column(name = "type")
    public int type;
    @Column(name = "category")
    public String category;
    @Column(name = "location")
    public String location;
    @Column(name = "info")
    public String info;
}
