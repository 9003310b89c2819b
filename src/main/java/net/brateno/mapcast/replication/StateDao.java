/*
 * Keeps one time per node in a "state" table, which the constructor creates. Callers can read the
 * whole table as a map or set one node's time. Both go through SqlUtil, which wraps SQL failures
 * in RuntimeException; the constructor relies on that wrapping to inspect the cause.
 */
package net.brateno.mapcast.replication;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.HashMap;
import java.util.Map;

import net.brateno.mapcast.sql.ResultTransformer;
import net.brateno.mapcast.sql.SqlUtil;
import net.brateno.mapcast.sql.StatementPreparator;

public class StateDao {

	private SqlUtil sqlUtil;
	
	
	public StateDao(SqlUtil sqlUtil) {
		this.sqlUtil = sqlUtil;
		try {
			// The node column width is shared with EntryDao, so node names that fit there also fit
			// here.
			sqlUtil.executeUpdate("CREATE TABLE state (node VARCHAR(" + EntryDao.MAX_NODE_LENGTH + "), time BIGINT, PRIMARY KEY(node))");
		} catch (RuntimeException e) {
			// a syntax error here means the table already exists
			if (!(e.getCause() instanceof SQLSyntaxErrorException)) {
				throw e;
			}
		}
	}
	
	
	public Map<String, Long> getState() {
		return sqlUtil.executeQuery("SELECT node, time FROM state", new ResultTransformer<Map<String,Long>>() {
			public Map<String, Long> transform(ResultSet rs) throws SQLException {
				Map<String, Long> state = new HashMap<String, Long>();
				while (rs.next()) {
					String node = rs.getString("node");
					Long time = rs.getLong("time");
					state.put(node, time);
				}
				return state;
			}
		});
	}
	
	
	/**
	 * Upsert: overwrites the node's time if its row exists and inserts it otherwise, so calling
	 * with ("n1", 500) twice leaves one row, n1=500.
	 */
	public void updateState(final String node, final Long time) {
		sqlUtil.executeUpdate("MERGE INTO state"
				+ " USING (VALUES(?, CAST(? AS BIGINT))) AS new(node, time)"
				+ " ON state.node = new.node"
				+ " WHEN MATCHED THEN UPDATE SET state.time = new.time"
				+ " WHEN NOT MATCHED THEN INSERT VALUES new.node, new.time"
				, new StatementPreparator() {
			public void prepare(PreparedStatement stmt) throws SQLException {
				int i = 1;
				stmt.setString(i++, node);
				stmt.setLong(i++, time);
			}
		});
	}
	
}
