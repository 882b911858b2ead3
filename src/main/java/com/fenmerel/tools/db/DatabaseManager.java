/*
 * Keeps one throwaway H2 database under ~/.sbox/data that totals file counts and sizes per pair of
 * source and type. reset must run first: it deletes the previous database file, picks an unused
 * random name, opens the connection and creates the table and its indexes. Until reset runs, the
 * connection is null and the query and update methods throw NullPointerException. The static close
 * deletes the file and drops the singleton.
 */
package com.fenmerel.tools.db;

import com.fenmerel.tools.spi.examiner.ExaminerAttributeCounter;
import com.fenmerel.tools.spi.examiner.FileExaminerService;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Random;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManager {
	private static final Logger logger = LoggerFactory.getLogger( FileExaminerService.class.getName() );
	private static final String DB_BASE_NAME = Paths.get( System.getProperty( "user.home" ), ".sbox", "data" ).toString();
	private static DatabaseManager theInstance = null;

	public static DatabaseManager getInstance() {
		return getInstance( false );
	}

	/**
	 * Creates the instance lazily. Only forceReset true runs reset; plain getInstance() never
	 * does.
	 */
	public static DatabaseManager getInstance(boolean forceReset) {
		if(theInstance == null) {
			theInstance = new DatabaseManager();
		}
		if( forceReset )
			theInstance.reset();
		return theInstance;
	}

	private Connection connection = null;
	private Path dbPath, fullPath;

	private DatabaseManager() {
	}

	public void reset() {
		closeAll();
		// The name is "sat-" plus five random lowercase letters, e.g. "sat-qkzbe", which gives the
		// H2 file sat-qkzbe.mv.db. The loop draws again while that file exists, from 26^5 =
		// 11,881,376 possible names.
		do {
			char[] chars = "abcdefghijklmnopqrstuvwxyz".toCharArray();
			StringBuilder sb = new StringBuilder( "sat-" );
			Random random = new Random();
			for( int i = 0 ; i < 5 ; i++ ) {
				char c = chars[random.nextInt( chars.length )];
				sb.append( c );
			}
			dbPath = Paths.get( DB_BASE_NAME, sb.toString() );
			fullPath = Paths.get( dbPath.toString() + ".mv.db" );
		} while( Files.exists( fullPath ) );

		Statement statement = null;
		try {
			logger.info( "Creating schema" );
		    Class.forName("org.h2.Driver");
			// Failures here are only logged: a missing driver leaves connection null, and a failed
			// CREATE leaves a connection without the full schema.
			connection = DriverManager.getConnection( "jdbc:h2:" + dbPath.toString() );
			statement = connection.createStatement();
			statement.execute( "CREATE TABLE file_types (id INT NOT NULL AUTO_INCREMENT, source INT, type VARCHAR(256 ), count BIGINT, size BIGINT, PRIMARY KEY (id))" );
			statement.close();
			statement = connection.createStatement();
			statement.execute( "CREATE INDEX file_types_type_source_idx ON file_types (source, type)" );
			statement.close();
			statement = connection.createStatement();
			statement.execute( "CREATE INDEX file_types_source_idx ON file_types (source)" );
		}
		catch( ClassNotFoundException e ) {
			logger.error("Fatal exception: {}", e.getMessage());
		}
		catch( SQLException e ) {
			logger.error("Exception creating table: {}", e.getMessage());
		}
		finally {
			if( statement != null )
				try {
					statement.close();
				}
				catch( Exception e ) {
				}
		}
	}

	public ResultSet getTotalCountAndSizeForSource( int sourceIndex ) throws SQLException {
		// With no rows for the source, SUM gives NULL and getLong reads 0. The caller owns the
		// returned ResultSet, and its statement stays open.
		PreparedStatement stmt = connection.prepareStatement( "SELECT SUM(count) AS total_count, SUM(size) AS total_size FROM file_types WHERE source = ?" );
		stmt.setInt( 1, sourceIndex );
		return stmt.executeQuery();
	}

	/**
	 * Logs and returns false on SQLException, and returns true otherwise. The (source, type) index
	 * is not unique, so this lookup is what keeps one row per pair; if several rows match, only
	 * the first is updated.
	 */
	public boolean addOrUpdateFileTypeCounter( int sourceIndex, ExaminerAttributeCounter<String> counter ) {
		PreparedStatement stmt = null;
		try {
			stmt = connection.prepareStatement( "SELECT * FROM file_types WHERE source = ? AND type = ?" );
			stmt.setInt( 1, sourceIndex );
			stmt.setString( 2, counter.getKey() );
			ResultSet result = stmt.executeQuery();
			// Example: a stored row with count 4 and size 1000, plus a counter with count 2 and
			// size 500, becomes count 6 and size 1500. With no row, the insert stores the
			// counter's own values.
			if( result.next() ) {
				long size = result.getLong( "size" ) + counter.getSize();
				long count = result.getLong( "count" ) + counter.getCount();
				int id = result.getInt( "id" );
				stmt.close();
				stmt = connection.prepareStatement( "UPDATE file_types SET size = ?, count = ? WHERE id = ?" );
				stmt.setLong( 1, size );
				stmt.setLong( 2, count );
				stmt.setInt( 3, id );
				stmt.executeUpdate();
			}
			else {
				stmt.close();
				stmt = connection.prepareStatement( "INSERT INTO file_types (source, type, size, count) VALUES (?, ?, ?, ?)" );
				stmt.setInt( 1, sourceIndex );
				stmt.setString( 2, counter.getKey() );
				stmt.setLong( 3, counter.getSize() );
				stmt.setLong( 4, counter.getCount() );
				stmt.executeUpdate();
			}
		}
		catch( SQLException e ) {
			logger.warn( "SQL Exception: {}", e.getMessage() );
			return false;
		}
		finally {
			try {
				// The isClosed check skips a statement that a branch above already closed.
				if(stmt != null && !stmt.isClosed()) stmt.close();
			}
			catch( Exception e ) {
				// ignore
			}
		}
		return true;
	}

	public ResultSet getFileTypesForSourceByCount( int sourceIndex ) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement( "SELECT * FROM file_types WHERE source = ? ORDER BY count DESC" );
		stmt.setInt( 1, sourceIndex );
		return stmt.executeQuery();
	}

	public ResultSet getFileTypesForSourceBySize( int sourceIndex ) throws SQLException {
		PreparedStatement stmt = connection.prepareStatement( "SELECT * FROM file_types WHERE source = ? ORDER BY size DESC" );
		stmt.setInt( 1, sourceIndex );
		return stmt.executeQuery();
	}

	/**
	 * Always returns true. The connection is closed before the delete so the file is released. The
	 * paths are cleared only after a successful delete, so after a failed delete the next call
	 * tries again.
	 */
	private boolean closeAll() {
		boolean rval = true;
		try {
			if( connection != null && !connection.isClosed() ) {
				connection.close();
				connection = null;
			}
		}
		catch( SQLException e1 ) {
			logger.info( "Non-fatal exception closing existing connection ); {}", e1.getMessage() );
		}

		try {
			if( fullPath != null && Files.exists( fullPath ) ) {
				Files.delete( fullPath );
				dbPath = null;
				fullPath = null;
			}
		}
		catch( IOException ioe ) {
			logger.info( "Non-fatal exception deleting db file ({}): {}", dbPath.toString(), ioe.getMessage() );
		}
		return rval;
	}

	/**
	 * The next getInstance builds a new manager, which needs reset again; this method always
	 * returns true.
	 */
	public static boolean close() {
		if(theInstance != null) {
			theInstance.closeAll();
			theInstance = null;
		}
		return true;
	}
}
