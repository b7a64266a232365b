package uml.tech.bigdata.sdktdengine.util;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Lets the caller read a ResultSet. SQL errors propagate out of exec.
 */
public interface ResultSetCallback {
    /**
     * 执行回调函数
     * @param resultSet resultSet
     * @throws SQLException SQLException
     */
    void exec(ResultSet resultSet) throws SQLException;
}
