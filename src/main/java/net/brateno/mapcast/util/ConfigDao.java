/*
 * Stores string key/value pairs in a SQL table named config through SqlUtil, creating that table
 * when the object is constructed. get and set read and upsert single entries. getNode builds on
 * both: it returns the stored node identifier, and if none is stored yet it first generates a
 * random UUID and saves it, so later calls return the same value.
 */
package net.brateno.mapcast.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLSyntaxErrorException;
import java.util.UUID;

import net.brateno.mapcast.sql.ResultTransformer;
import net.brateno.mapcast.sql.SqlUtil;
import net.brateno.mapcast.sql.StatementPreparator;

public class ConfigDao {
	private static final String CONFIG_NODE = "node";
	private SqlUtil sqlUtil;
	
	public ConfigDao(SqlUtil sqlUtil) {
		this.sqlUtil = sqlUtil;	
		
		// set up table only if it doesn't exist
		try {
			// Keys are unique through the primary key and limited to 20 characters; values may be
			// up to 255 characters.
			sqlUtil.executeUpdate("CREATE TABLE config (key VARCHAR(20), value VARCHAR(255), PRIMARY KEY(key))");
		} catch(RuntimeException e) {
			if(!(e.getCause() instanceof SQLSyntaxErrorException)) { throw e; } // swallow "table already exists"
		}
	}

	public String get(final String key) {
		return sqlUtil.executeQuery("SELECT value FROM config WHERE key=?", new StatementPreparator() {
			@Override
			public void prepare(PreparedStatement stmt) throws SQLException {
				int i = 1;
				
				stmt.setString(i++, key);
			} 
		}, new ResultTransformer<String>() {
			@Override
			public String transform(ResultSet rs) throws SQLException {
				// At most one row can match because key is the primary key; a missing key yields
				// null, which getNode treats as unset.
				if(rs.next()) {
					return rs.getString("value");
				}
				return null;
			}			
		});
	}
	
	public void set(final String key, final String value) {
		// Updates the value when the key exists and inserts a new row otherwise, so repeated sets
		// of one key never add duplicate rows.
		sqlUtil.executeUpdate("MERGE INTO config USING (VALUES(?, ?)) AS new(key,value) ON config.key = new.key " +
									"WHEN MATCHED THEN UPDATE SET config.value = new.value " +
									"WHEN NOT MATCHED THEN INSERT VALUES new.key, new.value", new StatementPreparator() {
			@Override
			public void prepare(PreparedStatement stmt) throws SQLException {
				int i = 1; 
				
				stmt.setString(i++, key);
				stmt.setString(i++, value);
			}
		});
	}
	
	public String getNode() {
		String node = get(CONFIG_NODE);
		if(node == null) {
			node = UUID.randomUUID().toString();
			set(CONFIG_NODE, node);
		}
		
		return node;
	}

}
