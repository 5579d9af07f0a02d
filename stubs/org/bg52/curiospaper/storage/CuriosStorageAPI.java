// Stand-in for the accessory plug-in's API type org.bg52.curiospaper.storage.CuriosStorageAPI: SQLite in its data folder.
package org.bg52.curiospaper.storage;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Tables other plug-ins register. The SQL runs at once on the caller's thread, so each future is
 * complete when returned. Table and column names come from the plug-in's code; values are parameters.
 */
public class CuriosStorageAPI {
    private final File dbFile;
    private Connection connection;

    public CuriosStorageAPI(File dataFolder) {
        dataFolder.mkdirs();
        this.dbFile = new File(dataFolder, "storage.db");
    }

    private Connection connection() throws SQLException {
        if (connection == null) connection = DriverManager.getConnection("jdbc:sqlite:" + dbFile.getPath());
        return connection;
    }

    /** mysqlCols are for a MySQL backend, which the stand-in does not have. */
    public synchronized CompletableFuture<Void> registerTable(String table, Map<String, String> sqliteCols,
            Map<String, String> mysqlCols, List<String> primaryKeys) {
        List<String> cols = new ArrayList<>();
        sqliteCols.forEach((name, type) -> cols.add(name + " " + type));
        String sql = "CREATE TABLE IF NOT EXISTS " + table + " (" + String.join(", ", cols)
                + ", PRIMARY KEY (" + String.join(", ", primaryKeys) + "))";
        return run(sql, new ArrayList<>());
    }

    public synchronized CompletableFuture<List<Map<String, Object>>> selectRows(String table, Map<String, Object> where) {
        List<String> conds = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        where.forEach((col, value) -> {
            conds.add(col + " = ?");
            values.add(value);
        });
        String sql = "SELECT * FROM " + table + (conds.isEmpty() ? "" : " WHERE " + String.join(" AND ", conds));
        try (PreparedStatement st = prepare(sql, values); ResultSet rs = st.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<>();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) row.put(md.getColumnLabel(i), rs.getObject(i));
                rows.add(row);
            }
            return CompletableFuture.completedFuture(rows);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }

    public synchronized CompletableFuture<Void> upsertRow(String table, Map<String, Object> row, List<String> primaryKeys) {
        List<String> cols = new ArrayList<>(row.keySet());
        List<String> marks = new ArrayList<>();
        List<String> updates = new ArrayList<>();
        for (String col : cols) {
            marks.add("?");
            if (!primaryKeys.contains(col)) updates.add(col + " = excluded." + col);
        }
        String sql = "INSERT INTO " + table + " (" + String.join(", ", cols) + ") VALUES (" + String.join(", ", marks)
                + ") ON CONFLICT(" + String.join(", ", primaryKeys) + ") DO UPDATE SET " + String.join(", ", updates);
        return run(sql, new ArrayList<>(row.values()));
    }

    private PreparedStatement prepare(String sql, List<Object> values) throws SQLException {
        PreparedStatement st = connection().prepareStatement(sql);
        for (int i = 0; i < values.size(); i++) st.setObject(i + 1, values.get(i));
        return st;
    }

    private CompletableFuture<Void> run(String sql, List<Object> values) {
        try (PreparedStatement st = prepare(sql, values)) {
            st.executeUpdate();
            return CompletableFuture.completedFuture(null);
        } catch (SQLException e) {
            return CompletableFuture.failedFuture(e);
        }
    }
}
