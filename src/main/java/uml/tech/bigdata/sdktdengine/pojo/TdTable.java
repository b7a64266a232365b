package uml.tech.bigdata.sdktdengine.pojo;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Collects one child table's definition and builds the head of an INSERT that creates the table
 * from its super table if needed.
 */
public class TdTable implements Serializable {
    private static final Log log = LogFactory.get();
    // 数据库名称
    private String databaseName;
    // 超级表名称
    private String superTableName;
    // 子表名称
    private String tableName;
    // 子表标签属性值
    private final Map<String, Object> tags = new LinkedHashMap<>();
    // SQL 当中所定义插入的字段
    private final Set<String> columnNames = new LinkedHashSet<>();
    // SQL 语句
    private final StringBuilder sql = new StringBuilder();

    /**
     * Column descriptions keyed by field name. Every tag with a non-null value needs an entry
     * before getSql, or the type lookup throws NullPointerException.
     */
    private final Map<String, TdDesc> stbFieldDesc = new HashMap<>();

    private boolean isAppend;

    public TdTable(String databaseName, String superTableName, String tableName) {
        this.databaseName = databaseName;
        this.superTableName = superTableName;
        this.tableName = tableName;
    }

    public void defineTag(String tagName, Object tagValue) {
        this.tags.put(tagName, tagValue);
    }

    public void defineColumnName(String columnName) {
        this.columnNames.add(columnName);
    }

    // 仅在首次调用时构建 SQL 头部，之后返回同一个 StringBuilder
    public StringBuilder getSql() {
        // Tags, columns and descriptions added after the first call are not reflected. Callers
        // append value rows to the returned builder.
        if (sql.length() == 0) {
            // LinkedHashMap keeps tag names and values in the same order, e.g. " `db`.`t1` using
            // `db`.`st` (`a`,`b`) tags (1,'x') (`ts`,`v`) values ".
            sql.append(StrUtil.format(" `{}`.`{}` using `{}`.`{}` ({}) tags ", databaseName, tableName, databaseName, superTableName, CollUtil.join(tags.keySet().stream().map(s -> StrUtil.format("`{}`", s)).collect(Collectors.toList()), ",")));
            sql.append("(");
            // A lambda cannot reassign a local flag, so the comma state is held in an
            // AtomicBoolean.
            AtomicBoolean needsComma = new AtomicBoolean(false);
            tags.forEach((tagName, tagValue) -> {
                if (needsComma.get()) {
                    sql.append(",");
                }
                needsComma.set(true);
                // Null tags skip the type lookup and are written as SQL null.
                if (tagValue == null) {
                    sql.append("null");
                } else {
                    switch (stbFieldDesc.get(tagName).getType()) {
                        case "INT":
                        // Unsigned types use the next wider Java type so the top of their range
                        // fits, e.g. SMALLINT UNSIGNED 65535 as int. BIGINT UNSIGNED needs
                        // BigInteger.
                        case "SMALLINT UNSIGNED":
                            sql.append(Convert.toInt(tagValue));
                            break;
                        case "BIGINT":
                        case "INT UNSIGNED":
                            sql.append(Convert.toLong(tagValue));
                            break;
                        case "BIGINT UNSIGNED":
                            sql.append(Convert.toBigInteger(tagValue));
                            break;
                        case "FLOAT":
                            sql.append(Convert.toFloat(tagValue));
                            break;
                        case "DOUBLE":
                            sql.append(Convert.toDouble(tagValue));
                            break;
                        case "BINARY":
                        case "NCHAR":
                        case "VARCHAR":
                            // BINARY、VARCHAR 的长度为字节数，NCHAR 的长度为字符数
                            int valueLength = "NCHAR".equals(stbFieldDesc.get(tagName).getType()) ? ObjectUtil.length(tagValue) : StrUtil.utf8Bytes(String.valueOf(tagValue)).length;
                            // Example: "中文" counts 2 for NCHAR but 6 bytes for VARCHAR. An
                            // oversized value becomes null and is logged instead of failing the
                            // insert.
                            if (valueLength > stbFieldDesc.get(tagName).getLength()) {
                                sql.append("null");
                                log.error("{} 的值超出类型 {} 的最大范围 {}，值为 {}", tagName, stbFieldDesc.get(tagName).getType(), stbFieldDesc.get(tagName).getLength(), tagValue);
                            } else {
                                sql.append(StrUtil.format("'{}'", escape(tagValue)));
                            }
                            break;
                        case "SMALLINT":
                        case "TINYINT UNSIGNED":
                            sql.append(Convert.toShort(tagValue));
                            break;
                        case "TINYINT":
                            sql.append(Convert.toByte(tagValue));
                            break;
                        case "BOOL":
                            sql.append(Convert.toBool(tagValue));
                            break;
                        case "TIMESTAMP":
                            // 对于 TimeStamp 而言，插入的值可能是 时间戳，也可能是 iso 时间字符串、SQL 时间字符串
                            if (tagValue instanceof Long) {
                                // 对于长整型，时间戳，直接插入值
                                sql.append(tagValue);
                            } else if (tagValue instanceof String) {
                                // 对于字符串，iso 时间字符串、SQL 时间字符串而言，插入的 SQL 为 '<时间戳值>'
                                sql.append(StrUtil.format("'{}'", escape(tagValue)));
                            } else if (tagValue instanceof Timestamp){
                                // 对于 Timestamp 对象，插入的 SQL 依旧为时间戳，获取毫秒时间戳
                                sql.append(((Timestamp)tagValue).getTime());
                            } else {
                                // 剩下的情况，直接当成 Long 时间戳
                                sql.append(Convert.toLong(tagValue));
                            }
                            break;
                        case "JSON":
                        // JSON and unrecognised types are written as quoted, escaped strings.
                        default:
                            sql.append(StrUtil.format("'{}'", escape(tagValue)));
                            break;
                    }
                }
            });
            sql.append(") ");
            sql.append("(");
            sql.append(CollUtil.join(columnNames.stream().map(s -> StrUtil.format("`{}`", s)).collect(Collectors.toList()), ","));
            sql.append(")");
            sql.append(" values ");
        }
        return sql;
    }

    // 转义单引号字符串中的反斜杠与单引号
    private static String escape(Object value) {
        // Backslashes are doubled first so the ones added before quotes are not doubled again:
        // it's becomes it\'s, a\b becomes a\\b.
        return String.valueOf(value).replace("\\", "\\\\").replace("'", "\\'");
    }

    public boolean isAppend() {
        return isAppend;
    }

    public void setAppend(boolean append) {
        isAppend = append;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    public String getSuperTableName() {
        return superTableName;
    }

    public Set<String> getColumnNames() {
        return columnNames;
    }

    public void setStbFieldDesc(Map<String, TdDesc> stbFieldDesc) {
        // Contents are replaced in place, so a map obtained from getStbFieldDesc stays current.
        this.stbFieldDesc.clear();
        this.stbFieldDesc.putAll(stbFieldDesc);
    }

    public void addStbFieldDesc(TdDesc tdDesc) {
        // A later description with the same field name replaces the earlier one.
        this.stbFieldDesc.put(tdDesc.getField(), tdDesc);
    }

    public Map<String, TdDesc> getStbFieldDesc() {
        return stbFieldDesc;
    }
}
