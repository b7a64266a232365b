package uml.tech.bigdata.sdktdengine;

import cn.hutool.db.ds.simple.SimpleDataSource;
import uml.tech.bigdata.sdktdengine.pojo.TdTable;
import uml.tech.bigdata.sdktdengine.util.TdUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 示例：建库、建超级表，向两个子表插入数据，再查询
 */
public class Example {
    public static void main(String[] args) {
        // A first argument replaces the URL. The user and password are passed to SimpleDataSource
        // as well.
        String url = args.length > 0 ? args[0] : "jdbc:TAOS-RS://127.0.0.1:6041/?user=root&password=taosdata";
        SimpleDataSource dataSource = new SimpleDataSource(url, "root", "taosdata", "com.taosdata.jdbc.rs.RestfulDriver");
        // The rows are read back only after this block has closed tdUtil.
        try (TdUtil tdUtil = new TdUtil().setDataSource(dataSource).setSqlQueueSize(2).setRetry(3).setSleepMillis(1000)) {
            tdUtil.executeUpdate("create database if not exists example");
            tdUtil.executeUpdate("create stable if not exists example.meters (ts TIMESTAMP, current DOUBLE, voltage INT) "
                    + "tags (group_id INT, location VARCHAR(32))");
            long now = System.currentTimeMillis();
            String[] locations = {"Beijing", "Shanghai"};
            for (int d = 0; d < locations.length; d++) {
                // insertRow writes under the table last passed to defineTable, so each sub-table
                // is defined before its rows.
                TdTable tdTable = new TdTable("example", "meters", "d" + d);
                tdTable.defineTag("group_id", d + 1);
                tdTable.defineTag("location", locations[d]);
                tdTable.defineColumnName("ts");
                tdTable.defineColumnName("current");
                tdTable.defineColumnName("voltage");
                tdUtil.defineTable(tdTable);
                for (int i = 0; i < 3; i++) {
                    Map<String, Object> row = new HashMap<>();
                    row.put("ts", now + i);
                    row.put("current", 10.5 + i);
                    // For d = 1 this gives 230, 231 and 232, so each sub-table's rows are told
                    // apart.
                    row.put("voltage", 220 + d * 10 + i);
                    tdUtil.insertRow(row);
                }
            }
        }
        // This second TdUtil only reads, so it is not closed. The count should be 6: two
        // sub-tables of three rows each.
        TdUtil tdUtil = new TdUtil().setDataSource(dataSource).setRetry(3);
        tdUtil.queryForList("select tbname, ts, current, voltage, group_id, location from example.meters").forEach(System.out::println);
        System.out.println("count: " + tdUtil.queryForMap("select count(*) as cnt from example.meters").get("cnt"));
    }
}
