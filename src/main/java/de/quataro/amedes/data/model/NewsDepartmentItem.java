/*
 * Stores one news department (uid, name and an integer sorting) in "news_department"; a repeated
 * uid replaces the row.
 */
package de.quataro.amedes.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "news_department")
public class NewsDepartmentItem extends Model {

    @Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int uid;
    @Column(name = "name")
    public String name;
    @Column(name = "sorting")
    public int sorting;

    @Override
    public String toString() {
        // Joins the fields with single spaces: uid 3, name "Lab" and sorting 1 give "3 Lab 1", and
        // a null name prints as "null".
        return String.valueOf(uid) + " " + name + " " + sorting;
    }
}
