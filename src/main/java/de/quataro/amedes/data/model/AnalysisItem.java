/*
 * Maps one row of the ActiveAndroid table "analyses" onto public fields, one per annotated column.
 * Every column except uid holds text as it is stored, and saving and loading go through the
 * inherited Model methods.
 */
package de.quataro.amedes.data.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

@Table(name = "analyses")
public class AnalysisItem extends Model {

    /**
     * Unique key with REPLACE on conflict, so saving a second item with the same uid replaces the
     * stored row instead of failing.
     */
    @Column(name = "uid", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
    public int uid;
    @Column(name = "volume")
    public String volume;
    @Column(name = "hint")
    public String hint;
    @Column(name = "review")
    public String review;
    @Column(name = "name")
    public String name;
    @Column(name = "category")
    public String category;
    @Column(name = "indication_ref")
    public String indicationRef;
    @Column(name = "test_frequency")
    public String testFrequency;
    @Column(name = "pre_analytics")
    public String preAnalytics;
    @Column(name = "material")
    public String material;
    @Column(name = "material2")
    public String material2;
    @Column(name = "technique")
    public String technique;
    @Column(name = "location")
    public String location;
    @Column(name = "ref_scope")
    public String refScope;
}
