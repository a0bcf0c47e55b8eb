/*
 * Holds one row of the "documents" table via ActiveAndroid; sorting and type are integer columns,
 * and saving again with an existing uid replaces that row.
 */
package de.quataro.amedes.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "documents")
public class DocsItem extends Model {

    @Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int uid;
    @Column(name = "sorting")
    public int sorting;
    @Column(name = "header")
    public String header;
    @Column(name = "text")
    public String text;
    @Column(name = "type")
    public int type;


}
