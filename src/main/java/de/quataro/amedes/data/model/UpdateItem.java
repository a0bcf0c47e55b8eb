/*
 * Records a timestamp per update type in "updates"; type is the unique key, so at most one row
 * exists for each type string.
 */
package de.quataro.amedes.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

/**
 * This class is data container for one update
 */
@Table(name = "updates")
public class UpdateItem extends Model {

    @Column(name = "type", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public String type;
    @Column(name = "timestamp")
    public long timestamp;

}
