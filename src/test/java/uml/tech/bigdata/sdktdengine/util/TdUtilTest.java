package uml.tech.bigdata.sdktdengine.util;

import cn.hutool.core.util.ObjectUtil;
import cn.hutool.db.ds.simple.SimpleDataSource;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import tdenginestub.TdengineRestStub;
import uml.tech.bigdata.sdktdengine.pojo.TdTable;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every test talks to TdengineRestStub through one shared data source, which counts connections
 * and records the names of the connecting threads.
 */
class TdUtilTest {
    private static TdengineRestStub stub;
    private static final AtomicInteger connections = new AtomicInteger();
    private static final Set<String> connectingThreads = ConcurrentHashMap.newKeySet();
    private static SimpleDataSource dataSource;

    @BeforeAll
    static void start() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getPort.
        stub = new TdengineRestStub(0);
        String url = "jdbc:TAOS-RS://127.0.0.1:" + stub.getPort() + "/?user=root&password=taosdata";
        // Every getConnection is counted, so the pool test can tell how many statements ran and on
        // which threads.
        dataSource = new SimpleDataSource(url, "root", "taosdata", "com.taosdata.jdbc.rs.RestfulDriver") {
            @Override
            public Connection getConnection() throws SQLException {
                connections.incrementAndGet();
                connectingThreads.add(Thread.currentThread().getName());
                return super.getConnection();
            }
        };
        TdUtil tdUtil = newTdUtil();
        tdUtil.executeUpdate("create database if not exists power");
        tdUtil.executeUpdate("create stable power.meters (ts TIMESTAMP, voltage INT, phase DOUBLE, online BOOL, note VARCHAR(8)) "
                + "tags (group_id INT, location NCHAR(16))");
    }

    @AfterAll
    static void stop() throws SQLException {
        stub.stop();
    }

    private static TdUtil newTdUtil() {
        // Sleeping 0 ms between retries keeps the refusal tests fast.
        return new TdUtil().setDataSource(dataSource).setRetry(2).setSleepMillis(0);
    }

    private static TdTable defineMeter(TdUtil tdUtil, String name, int groupId) {
        TdTable tdTable = new TdTable("power", "meters", name);
        tdTable.defineTag("group_id", groupId);
        // The quotes in the location check that tag values are escaped, e.g. Room 'd1'.
        tdTable.defineTag("location", "Room '" + name + "'");
        for (String column : new String[]{"ts", "voltage", "phase", "online", "note"}) {
            tdTable.defineColumnName(column);
        }
        tdUtil.defineTable(tdTable);
        return tdTable;
    }

    private static Map<String, Object> row(Object ts, Object voltage, Object phase, Object online, Object note) {
        Map<String, Object> row = new HashMap<>();
        row.put("ts", ts);
        row.put("voltage", voltage);
        row.put("phase", phase);
        row.put("online", online);
        row.put("note", note);
        return row;
    }

    private static List<Map<String, Object>> rowsOf(String tbname) {
        return newTdUtil().queryForList("select * from power.meters where tbname = '" + tbname + "' order by ts");
    }

    @Test
    void insertRowWritesEveryRowUnderItsSubTable() {
        try (TdUtil tdUtil = newTdUtil()) {
            TdTable d1 = defineMeter(tdUtil, "d1", 1);
            // The first two rows give values in other forms: epoch millis against a date string,
            // "221" for INT, 1 for DOUBLE, "false" for BOOL, and a null note. The note also
            // carries a quote and a backslash.
            tdUtil.insertRow(row(1672531200000L, 220, 0.5, true, "it's\\ok"));
            tdUtil.insertRow(row("2023-01-01 08:00:01", "221", 1, "false", null));
            defineMeter(tdUtil, "d2", 2);
            tdUtil.insertRow(row(1672531200000L, 230, null, true, "b"));
            // back to the first sub-table
            tdUtil.defineTable(d1);
            // This row lands as the third row of d1, not under d2.
            tdUtil.insertRow(row(1672617600000L, 222, 2.0, true, null));
        }

        List<Map<String, Object>> d1 = rowsOf("d1");
        assertEquals(3, d1.size());
        assertEquals(new Timestamp(1672531200000L), d1.get(0).get("ts"));
        assertEquals(220, d1.get(0).get("voltage"));
        assertEquals(0.5, d1.get(0).get("phase"));
        assertEquals(true, d1.get(0).get("online"));
        assertEquals("it's\\ok", d1.get(0).get("note"));
        assertEquals(1, d1.get(0).get("group_id"));
        assertEquals("Room 'd1'", d1.get(0).get("location"));
        assertEquals(Timestamp.valueOf("2023-01-01 08:00:01"), d1.get(1).get("ts"));
        assertEquals(221, d1.get(1).get("voltage"));
        assertEquals(1.0, d1.get(1).get("phase"));
        assertEquals(false, d1.get(1).get("online"));
        assertNull(d1.get(1).get("note"));
        assertEquals(222, d1.get(2).get("voltage"));
        List<Map<String, Object>> d2 = rowsOf("d2");
        assertEquals(1, d2.size());
        assertEquals(230, d2.get(0).get("voltage"));
        assertNull(d2.get(0).get("phase"));
        assertEquals(2, d2.get(0).get("group_id"));
        assertEquals("Room 'd2'", d2.get(0).get("location"));
    }

    @Test
    void executeUpdateReturnsAffectedRowsAndGivesUpOnRefusal() {
        TdUtil tdUtil = newTdUtil();
        assertEquals(2, tdUtil.executeUpdate("insert into power.u1 using power.meters (group_id, location) tags (3, 'x') (ts, voltage) "
                + "values (1672531200000, 1)(1672531201000, 2)"));
        String refused = "insert into power.u1 using power.nothing (group_id) tags (3) (ts) values (1672531200000)";
        // A refused statement gives 0 affected rows instead of throwing.
        assertEquals(0, tdUtil.executeUpdate(refused, 2, 0));
        // with the default retry count too
        TdUtil withDefaultRetry = new TdUtil().setDataSource(dataSource).setSleepMillis(0);
        // The timeout makes sure the default retry count also ends.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(30), () -> withDefaultRetry.executeUpdate(refused)));
    }

    @Test
    void executeQueryHandsTheResultSetToTheCallback() {
        TdUtil tdUtil = newTdUtil();
        List<String> fields = new ArrayList<>();
        tdUtil.executeQuery("desc power.meters", resultSet -> {
            while (resultSet.next()) {
                fields.add(resultSet.getString("field"));
            }
        });
        // desc lists the columns first and then the tags, each in the order they were created.
        assertEquals("[ts, voltage, phase, online, note, group_id, location]", fields.toString());

        AtomicInteger calls = new AtomicInteger();
        // A failed query never calls the callback.
        tdUtil.executeQuery("select * from power.nothing", resultSet -> calls.incrementAndGet(), 2, 0);
        assertEquals(0, calls.get());
    }

    @Test
    void queryForListAndMapGiveTypedValues() {
        try (TdUtil tdUtil = newTdUtil()) {
            defineMeter(tdUtil, "q1", 5);
            tdUtil.insertRow(row(1672531200000L, 7, 1.5, true, "q"));
        }
        TdUtil tdUtil = newTdUtil();
        Map<String, Object> row = tdUtil.queryForList("select ts, voltage, phase, online, note from power.meters where tbname = 'q1'").get(0);
        assertEquals(Timestamp.class, row.get("ts").getClass());
        assertEquals(7, row.get("voltage"));
        assertEquals(1.5, row.get("phase"));
        assertEquals(true, row.get("online"));
        assertEquals("q", row.get("note"));
        // count comes back as a Long, and queryForMap gives null when no row matches.
        assertEquals(1L, tdUtil.queryForMap("select count(*) as c from power.meters where tbname = 'q1'").get("c"));
        assertNull(tdUtil.queryForMap("select * from power.meters where tbname = 'none'"));
    }

    @Test
    void smallSqlMaxLenSplitsRowsIntoStatementsRunInThePool() {
        // A limit of 200 characters cannot hold ten rows in one statement. The test expects at
        // least 5 connections, all from pool threads, yet all ten rows land in order.
        try (TdUtil tdUtil = newTdUtil().setSqlMaxLen(200).setSqlQueueSize(2)) {
            defineMeter(tdUtil, "s1", 6);
            // The counters are reset here so that only the inserts' connections are counted.
            connections.set(0);
            connectingThreads.clear();
            for (int i = 0; i < 10; i++) {
                tdUtil.insertRow(row(1672531200000L + i, i, 0.0, true, "row" + i));
            }
        }
        assertTrue(connections.get() >= 5, "statements: " + connections.get());
        assertTrue(connectingThreads.stream().allMatch(name -> name.startsWith("pool-")), connectingThreads.toString());
        List<Map<String, Object>> rows = rowsOf("s1");
        assertEquals(10, rows.size());
        assertEquals(9, rows.get(9).get("voltage"));
    }

    @Test
    void tooLongVarcharIsStoredAsNullAndTheRowLands() {
        try (TdUtil tdUtil = newTdUtil()) {
            defineMeter(tdUtil, "v1", 7);
            // "longer than eight" is 17 bytes for VARCHAR(8). Only the note becomes null and the
            // rest of the row is kept.
            tdUtil.insertRow(row(1672531200000L, 1, 2.0, true, "longer than eight"));
            // 4 characters, 12 bytes: VARCHAR(8) counts bytes
            tdUtil.insertRow(row(1672531201000L, 2, 2.0, true, "温度很高"));
        }
        List<Map<String, Object>> rows = rowsOf("v1");
        assertEquals(2, rows.size());
        assertNull(rows.get(0).get("note"));
        assertEquals(1, rows.get(0).get("voltage"));
        assertNull(rows.get(1).get("note"));
    }

    @Test
    void unsignedValuesAboveTheSignedMaximumKeepTheirValue() {
        try (TdUtil tdUtil = newTdUtil()) {
            // 200 is above the TINYINT maximum of 127, and 40000 is above the SMALLINT maximum of
            // 32767.
            tdUtil.executeUpdate("create stable power.levels (ts TIMESTAMP, level TINYINT UNSIGNED) tags (code SMALLINT UNSIGNED)");
            TdTable tdTable = new TdTable("power", "levels", "l1");
            tdTable.defineTag("code", 40000);
            tdTable.defineColumnName("ts");
            tdTable.defineColumnName("level");
            tdUtil.defineTable(tdTable);
            Map<String, Object> row = new HashMap<>();
            row.put("ts", 1672531200000L);
            row.put("level", 200);
            tdUtil.insertRow(row);
        }
        Map<String, Object> row = newTdUtil().queryForMap("select level, code from power.levels");
        assertEquals(200, row.get("level"));
        assertEquals(40000, row.get("code"));
    }

    @Test
    void aSerializedCopyInsertsLikeTheOriginal() {
        // The data source is set only on the copy, after cloning.
        try (TdUtil tdUtil = ObjectUtil.cloneByStream(new TdUtil().setRetry(2).setSleepMillis(0)).setDataSource(dataSource)) {
            defineMeter(tdUtil, "c1", 9);
            tdUtil.insertRow(row(1672531200000L, 3, 1.0, true, "c"));
        }
        assertEquals(3, rowsOf("c1").get(0).get("voltage"));
    }

    @Test
    void threadsInsertingAtOnceEachLandWhole() throws InterruptedException {
        // One TdUtil is shared by both threads. Each row's note is its thread's table name, so any
        // row written under the wrong sub-table fails the check.
        TdUtil tdUtil = newTdUtil().setSqlMaxLen(300).setSqlQueueSize(2);
        List<Thread> threads = new ArrayList<>();
        for (String name : new String[]{"t1", "t2"}) {
            threads.add(new Thread(() -> {
                defineMeter(tdUtil, name, 8);
                for (int i = 0; i < 50; i++) {
                    tdUtil.insertRow(row(1672531200000L + i, i, 0.0, true, name));
                }
                tdUtil.close();
            }));
        }
        threads.forEach(Thread::start);
        for (Thread thread : threads) {
            thread.join();
        }
        for (String name : new String[]{"t1", "t2"}) {
            List<Map<String, Object>> rows = rowsOf(name);
            assertEquals(50, rows.size());
            assertTrue(rows.stream().allMatch(r -> name.equals(r.get("note"))));
        }
    }
}
