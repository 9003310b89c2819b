/*
 * Binds parameters to a prepared statement before it runs.
 */
package net.brateno.mapcast.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface StatementPreparator {

	void prepare(PreparedStatement stmt) throws SQLException;
	
}
