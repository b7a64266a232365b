package uml.tech.bigdata.sdktdengine.pojo;

import java.io.Serializable;

/**
 * Fields are final and set once in the constructor. The length is as desc reports it, e.g. 8 for
 * DOUBLE.
 */
public class TdDesc implements Serializable {
    // 字段名称
    private final String field;
    // 字段类型
    private final String type;
    // 字段长度
    private final int length;
    // 备注，标签为 TAG
    private final String note;

    public TdDesc(String field, String type, int length, String note) {
        this.field = field;
        this.type = type;
        this.length = length;
        this.note = note;
    }

    public String getField() {
        return field;
    }

    public String getType() {
        return type;
    }

    public int getLength() {
        return length;
    }
}
