/*
 * Runs SQL against an HSQLDB file database, opening a fresh connection for every statement and
 * closing it afterwards. Each public method leads to one private routine that prepares the
 * statement and lets a preparator bind its parameters. It then hands the statement to an executor,
 * which either runs an update or runs a query and passes the rows to a transformer. SQLExceptions
 * are rethrown wrapped in RuntimeException.
 */
package net.brateno.mapcast.sql;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class SqlUtil {

	private static final Logger log = Logger.getLogger(SqlUtil.class);
	
	
	private String filename;
	
	
	public SqlUtil(String filename) {
		this.filename = filename;
		try {
			// Loading the driver class registers it with DriverManager, so a missing HSQLDB jar
			// fails at construction rather than on the first query.
			Class.forName("org.hsqldb.jdbc.JDBCDriver");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Cannot load HSQLDB driver");
		}
	}

	
	public Integer executeUpdate(String sql) {
		return executeUpdate(sql, NULL_PREPARATOR);
	}


	public Integer executeUpdate(String sql, StatementPreparator preparator) {
		return executeSql(sql, preparator, UPDATE_EXECUTOR);
	}
	
	
	public <R> R executeQuery(String sql, ResultTransformer<R> transformer) {
		return executeQuery(sql, NULL_PREPARATOR, transformer);
	}
	
	
	public <R> R executeQuery(String sql, StatementPreparator preparator, ResultTransformer<R> transformer) {
		return executeSql(sql, preparator, new QueryExecutor<R>(transformer));
	}
	
	
	private <R> R executeSql(String sql, StatementPreparator preparator, StatementExecutor<R> executor) {
		long startTime = System.currentTimeMillis();
		Connection conn = null;
		try {
			conn = DriverManager.getConnection("jdbc:hsqldb:file:" + filename, "SA", "");
			PreparedStatement stmt = conn.prepareStatement(sql);
			preparator.prepare(stmt);
			return executor.execute(stmt);
		} catch (SQLException e) {
			throw new RuntimeException(e);
		} finally {
			if (conn != null) {
				try {
					conn.close();
				} catch (SQLException e) {
					throw new RuntimeException(e);
				}
			}
			// Timing is logged at trace level whether the statement succeeded or failed.
			log.trace(String.format("Executed SQL [%s] in %d ms", sql, (System.currentTimeMillis() - startTime)));
		}
	}

	
	private static class QueryExecutor<R> implements StatementExecutor<R> {
		
		private ResultTransformer<R> transformer;
		
		public QueryExecutor(ResultTransformer<R> transformer) {
			this.transformer = transformer;
		}
		
		/**
		 * The transformer must read all it needs before returning, because executeSql closes the
		 * connection right after.
		 */
		public R execute(PreparedStatement stmt) throws SQLException {
			return transformer.transform(stmt.executeQuery());
		}
		
	}

	
	private static interface StatementExecutor<R> {
		public R execute(PreparedStatement stmt) throws SQLException;
	}
	
	
	/**
	 * Binds nothing; used for SQL without placeholders.
	 */
	private static final StatementPreparator NULL_PREPARATOR = new StatementPreparator() {
		public void prepare(PreparedStatement stmt) throws SQLException {}
	};
	
	
	private static final StatementExecutor<Integer> UPDATE_EXECUTOR = new StatementExecutor<Integer>() {
		public Integer execute(PreparedStatement stmt) throws SQLException {
			// Returns the affected row count.
			return stmt.executeUpdate();
		}
	};
	
}
