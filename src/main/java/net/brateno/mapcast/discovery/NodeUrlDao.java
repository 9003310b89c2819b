/*
 * Keeps the table of peer URLs, each a host:port string, that the poller cycles through. Each row
 * holds a lastAdvertised and a lastUsed time in milliseconds. A lastAdvertised of -1 marks a
 * statically configured URL, which trimming never removes. A lastUsed of -1 marks a URL that has
 * not yet been polled, so it sorts first. Discovery writes rows through putUrl and configuration
 * through setStaticUrls. The poller reads getLeastRecentlyUsedUrl and then calls setUsed, and
 * trimOldUrls drops advertised URLs last heard before a cutoff.
 */
package net.brateno.mapcast.discovery;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.Set;

import net.brateno.mapcast.sql.ResultTransformer;
import net.brateno.mapcast.sql.SqlUtil;
import net.brateno.mapcast.sql.StatementPreparator;

public class NodeUrlDao {

    private SqlUtil sqlUtil;


    public NodeUrlDao(SqlUtil sqlUtil) {
        this.sqlUtil = sqlUtil;

        // The table is created on every construction. A failure caused by SQLSyntaxErrorException
        // is swallowed so that construction continues; any other failure is rethrown.
        try {
            sqlUtil.executeUpdate("CREATE TABLE url (" +
                                   "url VARCHAR(255), " +
                                   "lastAdvertised BIGINT, " +
                                   "lastUsed BIGINT, " +
                                   "PRIMARY KEY(url))");
        } catch (RuntimeException e) {
            if (!(e.getCause() instanceof SQLSyntaxErrorException)) throw e;
        }
    }


    public String getLeastRecentlyUsedUrl() {
        // Sorting lastUsed in ascending order puts never-used rows (-1) first and then the URL
        // polled longest ago. The result is null when the table is empty.
        return sqlUtil.executeQuery(
                "SELECT url FROM url ORDER BY lastUsed ASC LIMIT 1",
                new ResultTransformer<String>() {
                    @Override
                    public String transform(ResultSet rs) throws SQLException {
                        if (rs.next()) {
                            return rs.getString("url");
                        } else {
                            return null;
                        }
                    }
                });
    }
    

    public void setUsed(final String url) {
        sqlUtil.executeUpdate(
                "UPDATE url SET lastUsed=? WHERE url=?",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setLong(i++, System.currentTimeMillis());
                        stmt.setString(i++, url);
                    }
                });
    }


    public void putUrl(final String url) {
        // A new URL is inserted with lastUsed -1. A known URL only has its lastAdvertised set to
        // now and keeps its lastUsed, so a static row that is advertised again gets a real time
        // and can then be trimmed.
        sqlUtil.executeUpdate(
                "MERGE INTO url " +
                    "USING (VALUES(?, CAST(? AS BIGINT), CAST(-1 AS BIGINT))) AS new(url,lastAdvertised,lastUsed) " +
                    "ON url.url = new.url " +
                "WHEN MATCHED THEN UPDATE SET url.lastAdvertised = new.lastAdvertised " +
                "WHEN NOT MATCHED THEN INSERT VALUES new.url, new.lastAdvertised, new.lastUsed",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setString(i++, url);
                        stmt.setLong(i++, System.currentTimeMillis());
                    }
                });
    }


    public void setStaticUrls(final Set<String> urls) {
        // All static rows are removed first, so the given set replaces the earlier one. A given
        // URL that already exists as an advertised row is set to -1, which makes it static.
        sqlUtil.executeUpdate("DELETE FROM url WHERE lastAdvertised=-1");

        for (final String url : urls) {
            sqlUtil.executeUpdate(
                    "MERGE INTO url " +
                        "USING (VALUES(?, CAST(-1 AS BIGINT), CAST(-1 AS BIGINT))) AS new(url,lastAdvertised,lastUsed) " +
                        "ON url.url = new.url " +
                    "WHEN MATCHED THEN UPDATE SET url.lastAdvertised = new.lastAdvertised " +
                    "WHEN NOT MATCHED THEN INSERT VALUES new.url, new.lastAdvertised, new.lastUsed",
                    new StatementPreparator() {
                        @Override
                        public void prepare(PreparedStatement stmt) throws SQLException {
                            int i = 1;
                            stmt.setString(i++, url);
                        }
                    });
        }
    }


    public void trimOldUrls(final long trimTime) {
        // The lastAdvertised >= 0 test keeps static rows. For example, with trimTime 10000 a row
        // at 9000 is deleted, while rows at 10000 and at -1 stay.
        sqlUtil.executeUpdate(
                "DELETE FROM url WHERE lastAdvertised >= 0 AND lastAdvertised < ?",
                new StatementPreparator() {
                    @Override
                    public void prepare(PreparedStatement stmt) throws SQLException {
                        int i = 1;
                        stmt.setLong(i++, trimTime);
                    }
                });
    }

}
