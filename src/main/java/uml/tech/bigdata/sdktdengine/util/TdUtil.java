package uml.tech.bigdata.sdktdengine.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.convert.Convert;
import cn.hutool.core.thread.ThreadUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.log.Log;
import cn.hutool.log.LogFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

import javax.sql.DataSource;

import uml.tech.bigdata.sdktdengine.pojo.TdDesc;
import uml.tech.bigdata.sdktdengine.pojo.TdTable;

public class TdUtil implements Serializable, AutoCloseable {

    private static final Log log = LogFactory.get();

    /**
     * Per-thread buffers let several threads share one instance, while the data source and
     * settings stay shared.
     */
    private transient ThreadLocal<ExecutorService> executorServiceThreadLocal = new ThreadLocal<>();
    // 插入语句前头
    private static final String insertPre = "insert into";

    // 是否开启展示查询语句
    private boolean showQuerySqlLog = false;
    // 是否开启展示更新语句
    private boolean showUpdateSqlLog = false;
    // sql缓冲队列大小
    private int sqlQueueSize = 1;
    // 最大语句长度
    private int sqlMaxLen = 512 * 1024;
    // 重试次数，null 为不限次数
    private Integer retry = 3;
    // 重试休眠时间
    private Integer sleepMillis = 5000;
    private DataSource dataSource;
    // 表定义
    private transient ThreadLocal<TdTable> tdTableThreadLocal = new ThreadLocal<>();
    private transient ThreadLocal<List<String>> sqlQueueThreadLocal = ThreadLocal.withInitial(ArrayList::new);
    private transient ThreadLocal<List<Future>> futureListThreadLocal = ThreadLocal.withInitial(ArrayList::new);
    private transient ThreadLocal<StringBuilder> sqlThreadLocal = ThreadLocal.withInitial(StringBuilder::new);
    private transient ThreadLocal<StringBuilder> rowSqlThreadLocal = ThreadLocal.withInitial(StringBuilder::new);
    // 超级表描述信息缓存
    private final Map<String, Map<String, TdDesc>> stbFieldDescCache = new ConcurrentHashMap<>();
    private static final Pattern invisibleCharacterPattern = Pattern.compile("\\p{C}");

    /**
     * 设置数据源
     *
     * @param dataSource DataSource
     */
    public TdUtil setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
        return this;
    }

    /**
     * 设置sql缓冲队列的大小
     *
     * @param sqlQueueSize sql缓冲队列的大小
     */
    public TdUtil setSqlQueueSize(int sqlQueueSize) {
        this.sqlQueueSize = sqlQueueSize;
        log.info("设置sql缓冲队列大小 {}", this.sqlQueueSize);
        return this;
    }

    /**
     * 设置每条sql最大长度
     *
     * @param sqlMaxLen 每条sql最大长度
     */
    public TdUtil setSqlMaxLen(int sqlMaxLen) {
        this.sqlMaxLen = sqlMaxLen;
        log.info("设置每条sql最大长度 {}", this.sqlMaxLen);
        return this;
    }


    /**
     * 设置重试次数
     *
     * @param retry 重试次数
     */
    public TdUtil setRetry(Integer retry) {
        this.retry = retry;
        log.info("设置重试次数 {}", this.retry);
        return this;
    }

    /**
     * 设置重试休眠时间
     *
     * @param sleepMillis 重试休眠时间
     */
    public TdUtil setSleepMillis(Integer sleepMillis) {
        this.sleepMillis = sleepMillis;
        log.info("设置重试休眠时间 {}", this.sleepMillis);
        return this;
    }

    /**
     * 设置是否展示查询sql语句
     */
    public TdUtil setShowQuerySqlLog(boolean showQuerySqlLog) {
        this.showQuerySqlLog = showQuerySqlLog;
        log.info("设置是否展示查询sql语句 {}", this.showQuerySqlLog);
        return this;
    }

    /**
     * 设置是否展示更新sql语句
     */
    public TdUtil setShowUpdateSqlLog(boolean showUpdateSqlLog) {
        this.showUpdateSqlLog = showUpdateSqlLog;
        log.info("设置是否展示更新sql语句 {}", this.showUpdateSqlLog);
        return this;
    }

    /**
     * 获取超级表的字段描述信息 初始化当前定义
     *
     * @param tdTable TdTable
     */
    public void defineTable(TdTable tdTable) {
        // The cache key is database.superTable and entries are never evicted, so schema changes
        // made after the first load are not seen.
        Map<String, TdDesc> stbFieldDesc = stbFieldDescCache.get(StrUtil.format("{}.{}", tdTable.getDatabaseName(), tdTable.getSuperTableName()));
        if (stbFieldDesc != null) {
            tdTable.setStbFieldDesc(stbFieldDesc);
        } else {
            // 字段缓存
            this.executeQuery(StrUtil.format("desc `{}`.`{}`", tdTable.getDatabaseName(), tdTable.getSuperTableName()), resultSet -> {
                try {
                    while (resultSet.next()) {
                        String field = resultSet.getString("field");
                        String type = resultSet.getString("type");
                        int length = resultSet.getInt("length");
                        String note = resultSet.getString("note");
                        TdDesc tdDesc = new TdDesc(field, type, length, note);
                        tdTable.addStbFieldDesc(tdDesc);
                    }
                    // 缓存副本：再次定义同一个 TdTable 时 setStbFieldDesc 会先清空它自己的描述
                    stbFieldDescCache.put(StrUtil.format("{}.{}", tdTable.getDatabaseName(), tdTable.getSuperTableName()), new HashMap<>(tdTable.getStbFieldDesc()));
                } catch (Exception e) {
                    // Read errors are caught here, so executeQuery does not retry them. Nothing is
                    // cached, and the next defineTable for this super table queries again.
                    log.error("获得表描述信息出错 {}", e.getMessage());
                }
            });
        }
        // 缓冲区中的语句尚未写入该子表的头部，再次定义同一个 TdTable 时也一样
        tdTable.setAppend(false);
        // Subsequent insertRow calls on this thread use this table until defineTable or exec is
        // called.
        tdTableThreadLocal.set(tdTable);
    }

    /**
     * 将一条数据插入到缓冲区
     *
     * @param row Map<String, Object>
     */
    public void insertRow(Map<String, Object> row) {
        packageRowSql(row);
        if (sqlThreadLocal.get().length() > 0) {
            // The append flag says the buffer already ends with this subtable's header, so the row
            // can follow directly; a full buffer is flushed and the new statement must restart
            // with "insert into" plus the header.
            if (tdTableThreadLocal.get().isAppend()) {
                if (sqlThreadLocal.get().length() + rowSqlThreadLocal.get().length() > this.sqlMaxLen) {
                    addSqlToQueue();
                    sqlThreadLocal.get().append(insertPre);
                    sqlThreadLocal.get().append(tdTableThreadLocal.get().getSql());
                    tdTableThreadLocal.get().setAppend(true);
                }
                sqlThreadLocal.get().append(rowSqlThreadLocal.get());
            } else {
                // The header length counts toward the limit here because the header is written
                // before the row. A single row longer than sqlMaxLen is still written, as one
                // oversized statement.
                if (sqlThreadLocal.get().length() + tdTableThreadLocal.get().getSql().length() + rowSqlThreadLocal.get().length() > this.sqlMaxLen) {
                    addSqlToQueue();
                    sqlThreadLocal.get().append(insertPre);
                }
                sqlThreadLocal.get().append(tdTableThreadLocal.get().getSql());
                tdTableThreadLocal.get().setAppend(true);
                sqlThreadLocal.get().append(rowSqlThreadLocal.get());
            }
        } else {
            // An empty buffer always starts a new statement, so no length check is made for the
            // first row.
            sqlThreadLocal.get().append(insertPre);
            sqlThreadLocal.get().append(tdTableThreadLocal.get().getSql());
            tdTableThreadLocal.get().setAppend(true);
            sqlThreadLocal.get().append(rowSqlThreadLocal.get());
        }
    }

    /**
     * 组装行sql
     *
     * @param row row
     */
    private void packageRowSql(Map<String, Object> row) {
        rowSqlThreadLocal.get().setLength(0);
        rowSqlThreadLocal.get().append("(");
        boolean needsComma = false;
        for (String columnName : tdTableThreadLocal.get().getColumnNames()) {
            if (needsComma) {
                rowSqlThreadLocal.get().append(",");
            }
            needsComma = true;
            Object columnValue = row.get(columnName);
            if (columnValue != null) {
                // Every name from getColumnNames must appear in the description loaded by
                // defineTable. A missing key or a null value becomes SQL null.
                switch (tdTableThreadLocal.get().getStbFieldDesc().get(columnName).getType()) {
                    case "TINYINT":
                        rowSqlThreadLocal.get().append(Convert.toByte(columnValue));
                        break;
                    // Unsigned types are widened to the next signed type so the full range fits,
                    // e.g. TINYINT UNSIGNED 255 does not fit in a byte but fits in a short.
                    case "TINYINT UNSIGNED":
                    case "SMALLINT":
                        rowSqlThreadLocal.get().append(Convert.toShort(columnValue));
                        break;
                    case "SMALLINT UNSIGNED":
                    case "INT":
                        rowSqlThreadLocal.get().append(Convert.toInt(columnValue));
                        break;
                    case "INT UNSIGNED":
                    case "BIGINT":
                        rowSqlThreadLocal.get().append(Convert.toLong(columnValue));
                        break;
                    case "BIGINT UNSIGNED":
                        rowSqlThreadLocal.get().append(Convert.toBigInteger(columnValue));
                        break;
                    case "FLOAT":
                        rowSqlThreadLocal.get().append(Convert.toFloat(columnValue));
                        break;
                    case "DOUBLE":
                        rowSqlThreadLocal.get().append(Convert.toDouble(columnValue));
                        break;
                    case "BINARY":
                    case "VARCHAR":
                    case "NCHAR":
                        // BINARY、VARCHAR 的长度为字节数，NCHAR 的长度为字符数
                        int valueLength = "NCHAR".equals(tdTableThreadLocal.get().getStbFieldDesc().get(columnName).getType()) ? ObjectUtil.length(columnValue) : StrUtil.utf8Bytes(StrUtil.utf8Str(columnValue)).length;
                        // An over-length value is written as null and logged, but the rest of the
                        // row is still inserted. Example: "中文" is 2 characters but 6 UTF-8 bytes,
                        // so VARCHAR(4) rejects it while NCHAR(4) accepts it.
                        if (valueLength > tdTableThreadLocal.get().getStbFieldDesc().get(columnName).getLength()) {
                            rowSqlThreadLocal.get().append("null");
                            log.error("{} 的值超出类型 {} 的最大范围 {}，值为 {}", columnName, tdTableThreadLocal.get().getStbFieldDesc().get(columnName).getType(), tdTableThreadLocal.get().getStbFieldDesc().get(columnName).getLength(), columnValue);
                        } else {
                            rowSqlThreadLocal.get().append(quoteString(columnValue));
                        }
                        break;
                    case "BOOL":
                        rowSqlThreadLocal.get().append(Convert.toBool(columnValue));
                        break;
                    case "TIMESTAMP":
                        // A Long is written as given, a String is quoted, and a Timestamp becomes
                        // epoch milliseconds.
                        if (columnValue instanceof Long) {
                            rowSqlThreadLocal.get().append(columnValue);
                        } else if (columnValue instanceof String) {
                            rowSqlThreadLocal.get().append(quoteString(columnValue));
                        } else if (columnValue instanceof Timestamp) {
                            rowSqlThreadLocal.get().append(((Timestamp) columnValue).getTime());
                        } else {
                            rowSqlThreadLocal.get().append(Convert.toLong(columnValue));
                        }
                        break;
                    default:
                        rowSqlThreadLocal.get().append(quoteString(columnValue));
                }
            } else {
                rowSqlThreadLocal.get().append("null");
            }
        }
        rowSqlThreadLocal.get().append(")");
    }

    /**
     * 将insert语句 添加入队列
     */
    private void addSqlToQueue() {
        sqlQueueThreadLocal.get().add(replaceInvisibleCharacters(sqlThreadLocal.get().toString()));
        sqlThreadLocal.get().setLength(0);
        // With the default size of 1, every completed statement is executed at once on the calling
        // thread's pool.
        if (sqlQueueThreadLocal.get().size() >= this.sqlQueueSize) {
            parallelExec();
        }
    }

    /**
     * 并行执行
     */
    private void parallelExec() {
        if (executorServiceThreadLocal.get() == null) {
            // Each calling thread gets its own pool, sized by sqlQueueSize at first use. A later
            // setSqlQueueSize does not resize a pool that already exists.
            executorServiceThreadLocal.set(Executors.newFixedThreadPool(this.sqlQueueSize));
        }
        for (String sql : sqlQueueThreadLocal.get()) {
            futureListThreadLocal.get().add(executorServiceThreadLocal.get().submit(() -> {
                executeUpdate(sql);
            }));
        }
        // Waiting on every future makes statements within one batch run concurrently, while
        // batches run one after another. Errors are only logged, because executeUpdate already
        // logs and swallows its own failures.
        for (Future future : futureListThreadLocal.get()) {
            try {
                future.get();
            } catch (Exception e) {
                log.error("异步更新失败 {}", e.getMessage());
            }
        }
        futureListThreadLocal.get().clear();
        sqlQueueThreadLocal.get().clear();
    }

    /**
     * 执行所有
     */
    public void exec() {
        //是否有数据未提交
        if (sqlThreadLocal.get().length() > 0) {
            sqlQueueThreadLocal.get().add(replaceInvisibleCharacters(sqlThreadLocal.get().toString()));
            sqlThreadLocal.get().setLength(0);
        }

        if (sqlQueueThreadLocal.get().size() > 0) {
            parallelExec();
        }
        // 释放当前线程的线程池
        ExecutorService executorService = this.executorServiceThreadLocal.get();
        if (executorService != null) {
            executorService.shutdown();
        }
        this.tdTableThreadLocal.remove();
        this.sqlQueueThreadLocal.remove();
        this.futureListThreadLocal.remove();
        this.sqlThreadLocal.remove();
        this.rowSqlThreadLocal.remove();
        this.executorServiceThreadLocal.remove();
    }

    public int executeUpdate(String sql) {
        return executeUpdate(sql, this.retry, this.sleepMillis);
    }

    public int executeUpdate(String sql, Integer retry, Integer sleepMillis) {
        while (true) {
            if (retry != null) {
                // A null retry loops until success. A retry of 3 gives at most 3 attempts, and 0
                // or less gives none. Returning 0 on give-up looks the same as a statement that
                // changed no rows.
                if (retry-- <= 0) {
                    log.error("重试后，依然失败，抛弃当前语句 {}", sql);
                    return 0;
                }
            }
            if (this.showUpdateSqlLog) {
                log.info(sql);
            }
            try (Connection conn = this.dataSource.getConnection(); Statement stmt = conn.createStatement()) {
                return stmt.executeUpdate(sql);
            } catch (Exception e) {
                log.error("更新失败 {}", e.getMessage());
            }
            // The sleep happens only after a failed attempt, never before the first one.
            if (sleepMillis != null) {
                ThreadUtil.safeSleep(sleepMillis);
            }
        }
    }

    public void executeQuery(String sql, ResultSetCallback callback) {
        this.executeQuery(sql, callback, this.retry, this.sleepMillis);
    }

    public void executeQuery(String sql, ResultSetCallback callback, Integer retry, Integer sleepMillis) {
        while (true) {
            if (retry != null) {
                if (retry-- <= 0) {
                    log.error("重试后，依然失败，抛弃当前语句 {}", sql);
                    return;
                }
            }
            if (this.showQuerySqlLog) {
                log.info(sql);
            }
            // An exception thrown by the callback also counts as a failed attempt and causes a
            // retry.
            try (Connection conn = this.dataSource.getConnection(); Statement stmt = conn.createStatement(); ResultSet resultSet = stmt.executeQuery(sql)) {
                callback.exec(resultSet);
                break;
            } catch (Exception e) {
                log.error("查询失败 {}", e.getMessage());
            }
            if (sleepMillis != null) {
                ThreadUtil.safeSleep(sleepMillis);
            }
        }
    }

    public List<Map<String, Object>> queryForList(String sql) {
        return queryForList(sql, this.retry, this.sleepMillis);
    }

    public List<Map<String, Object>> queryForList(String sql, Integer retry, Integer sleepMillis) {
        List<Map<String, Object>> resultList = new ArrayList<>();
        this.executeQuery(sql, resultSet -> {
            ResultSetMetaData metaData = resultSet.getMetaData();
            int columnCount = metaData.getColumnCount();
            while (resultSet.next()) {
                Map<String, Object> rowMap = new HashMap<>();
                for (int columnIndex = 1; columnIndex <= columnCount; columnIndex++) {
                    int columnType = metaData.getColumnType(columnIndex);
                    String columnName = metaData.getColumnLabel(columnIndex);
                    if (columnType == Types.INTEGER || columnType == Types.TINYINT || columnType == Types.SMALLINT) {
                        rowMap.put(columnName, resultSet.getInt(columnIndex));
                    } else if (columnType == Types.BIGINT) {
                        rowMap.put(columnName, resultSet.getLong(columnIndex));
                    } else if (columnType == Types.FLOAT) {
                        rowMap.put(columnName, resultSet.getFloat(columnIndex));
                    } else if (columnType == Types.DOUBLE) {
                        rowMap.put(columnName, resultSet.getDouble(columnIndex));
                    } else if (columnType == Types.DECIMAL || columnType == Types.NUMERIC) {
                        rowMap.put(columnName, resultSet.getBigDecimal(columnIndex));
                    } else if (columnType == Types.BOOLEAN) {
                        rowMap.put(columnName, resultSet.getBoolean(columnIndex));
                    } else if (columnType == Types.DATE) {
                        rowMap.put(columnName, resultSet.getDate(columnIndex));
                    } else if (columnType == Types.TIME) {
                        rowMap.put(columnName, resultSet.getTime(columnIndex));
                    } else if (columnType == Types.TIMESTAMP) {
                        rowMap.put(columnName, resultSet.getTimestamp(columnIndex));
                    } else {
                        rowMap.put(columnName, resultSet.getString(columnIndex));
                    }
                    // 数值、布尔列为 NULL 时，上面取得的是 0 或 false
                    if (resultSet.wasNull()) {
                        rowMap.put(columnName, null);
                    }
                }
                resultList.add(rowMap);
            }
        }, retry, sleepMillis);
        return resultList;
    }

    public Map<String, Object> queryForMap(String sql) {
        return queryForMap(sql, this.retry, this.sleepMillis);
    }

    public Map<String, Object> queryForMap(String sql, Integer retry, Integer sleepMillis) {
        List<Map<String, Object>> resultList = this.queryForList(sql, retry, sleepMillis);
        if (CollUtil.isNotEmpty(resultList)) {
            return resultList.get(0);
        }
        // Null means no rows, or a query that was given up after retries.
        return null;
    }

    private static String quoteString(Object value) {
        String s = StrUtil.utf8Str(value);
        if (s == null) {
            s = String.valueOf(value);
        }
        // Backslashes are doubled before quotes are escaped; in the other order, the backslash
        // added for a quote would be doubled too. Example: it's becomes 'it\'s'.
        return "'" + s.replace("\\", "\\\\").replace("'", "\\'") + "'";
    }

    private String replaceInvisibleCharacters(String sql) {
        // \p{C} covers control characters such as newline and tab. It runs on the whole statement,
        // so those characters are removed from string values as well.
        return invisibleCharacterPattern.matcher(sql).replaceAll("");
    }

    /**
     * 线程变量不随对象序列化，反序列化后重新创建
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Thread locals are transient, so they are rebuilt here; otherwise they would be null
        // after deserialization.
        in.defaultReadObject();
        executorServiceThreadLocal = new ThreadLocal<>();
        tdTableThreadLocal = new ThreadLocal<>();
        sqlQueueThreadLocal = ThreadLocal.withInitial(ArrayList::new);
        futureListThreadLocal = ThreadLocal.withInitial(ArrayList::new);
        sqlThreadLocal = ThreadLocal.withInitial(StringBuilder::new);
        rowSqlThreadLocal = ThreadLocal.withInitial(StringBuilder::new);
    }

    @Override
    public void close() {
        // Flushes only the closing thread's buffers.
        this.exec();
    }
}
