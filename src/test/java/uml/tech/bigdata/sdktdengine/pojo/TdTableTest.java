package uml.tech.bigdata.sdktdengine.pojo;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class TdTableTest {

    @Test
    void getSqlWritesTypedTagsAndColumnList() {
        TdTable tdTable = new TdTable("db", "meters", "d1");
        tdTable.addStbFieldDesc(new TdDesc("ts", "TIMESTAMP", 8, ""));
        tdTable.addStbFieldDesc(new TdDesc("current", "DOUBLE", 8, ""));
        tdTable.addStbFieldDesc(new TdDesc("group_id", "INT", 4, "TAG"));
        tdTable.addStbFieldDesc(new TdDesc("location", "NCHAR", 16, "TAG"));
        tdTable.addStbFieldDesc(new TdDesc("model", "VARCHAR", 8, "TAG"));
        tdTable.addStbFieldDesc(new TdDesc("serial", "VARCHAR", 4, "TAG"));
        tdTable.addStbFieldDesc(new TdDesc("site", "VARCHAR", 8, "TAG"));
        tdTable.addStbFieldDesc(new TdDesc("level", "TINYINT UNSIGNED", 1, "TAG"));
        tdTable.addStbFieldDesc(new TdDesc("total", "BIGINT UNSIGNED", 8, "TAG"));
        tdTable.defineTag("group_id", "7");
        tdTable.defineTag("location", "O'Brien\\1");
        tdTable.defineTag("model", null);
        tdTable.defineTag("serial", "too long");
        // 4 characters, 12 bytes: VARCHAR counts bytes
        tdTable.defineTag("site", "温度很高");
        tdTable.defineTag("level", 200);
        tdTable.defineTag("total", "18446744073709551615");
        tdTable.defineColumnName("ts");
        tdTable.defineColumnName("current");

        // The string "7" goes out unquoted for the INT tag, and the quote and backslash are
        // escaped. The null model stays null. "too long" is 8 bytes for VARCHAR(4) and the site is
        // 12 bytes for VARCHAR(8), so both become null.
        assertEquals(" `db`.`d1` using `db`.`meters` (`group_id`,`location`,`model`,`serial`,`site`,`level`,`total`) tags "
                        + "(7,'O\\'Brien\\\\1',null,null,null,200,18446744073709551615) (`ts`,`current`) values ",
                tdTable.getSql().toString());
    }
}
