/*
 * Maps one row of the xUtils table RecordList: an integer key and one images text column, with
 * accessors and a toString that prints both.
 */
package ax.cust.android.chat.domain;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

@Table(name = "RecordList")
public class RecordList {
    /**
     * autoGen lets the database assign this key on insert.
     */
    @Column(name = "id", isId = true, autoGen = true)
    private int id;
    @Column(name = "images")
    private String images;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public String getImages() {
        return images;
    }

    public void setImages(String images) {
        this.images = images;
    }

    @Override
    public String toString() {
        return "RecordList{" +
                "id=" + id +
                ", images=" + images +
                '}';
    }
}
