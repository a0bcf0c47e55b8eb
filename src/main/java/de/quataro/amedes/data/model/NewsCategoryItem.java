/*
 * Stores one news category, a uid plus a name, in "news_categories"; a duplicate uid overwrites
 * the earlier row.
 */
package de.quataro.amedes.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "news_categories")
public class NewsCategoryItem extends Model {

    @Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int uid;
    @Column(name = "name")
    public String name;

}
