/*
 * Keeps one news entry in the "news" table through ActiveAndroid, with text fields for the content
 * and a numeric timestamp; saving an item whose uid already exists replaces that row.
 */
package de.quataro.amedes.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * This class is data container for one news item
 */
@Table(name = "news")
public class NewsItem extends Model {

    @Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int uid;
    @Column(name = "title")
    public String title;
    @Column(name = "teaser")
    public String teaser;
    @Column(name = "category")
    public String category;
    @Column(name = "image")
    public String image;
    @Column(name = "text")
    public String text;
    @Column(name = "timestamp")
    public long timestamp;

}
