/*
 * Turns a query's ResultSet into a result of a chosen type.
 */
package net.brateno.mapcast.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public interface ResultTransformer<R> {

	R transform(ResultSet rs) throws SQLException;
	
	/**
	 * Reports whether a query returned at least one row, reading only the first.
	 */
	public ResultTransformer<Boolean> HAS_ROWS = new ResultTransformer<Boolean>() {
		public Boolean transform(ResultSet rs) throws SQLException {
			return rs.next();
		}
	};
	
}
