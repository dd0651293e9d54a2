/*
 * Part of the game server stand-in: reads the game's static data, the same game.db that the app
 * ships (src/main/assets), for the rows a request names.
 */
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

final class Data {
	private static final String URL = "jdbc:sqlite:src/main/assets/game.db";

	private Data() {
	}

	/** The first row that sql finds with args bound, column by column; null when none. */
	static Map<String, Object> row(String sql, Object... args) {
		try (Connection db = DriverManager.getConnection(URL); PreparedStatement st = db.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) {
				st.setObject(i + 1, args[i]);
			}
			try (ResultSet rs = st.executeQuery()) {
				if (!rs.next()) {
					return null;
				}
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					row.put(rs.getMetaData().getColumnName(i), rs.getObject(i));
				}
				return row;
			}
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	static int num(Map<String, Object> row, String column) {
		return ((Number) row.get(column)).intValue();
	}
}
