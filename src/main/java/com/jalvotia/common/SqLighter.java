/*
 * Configures a SQLighterDbImpl, copies and opens its file, and stores it in the Bootstrap
 * singleton.
 */
package com.jalvotia.common;

import android.content.Context;

import com.vals.a2ios.sqlighter.impl.SQLighterDbImpl;

public class SqLighter {

	public static boolean sqlLighterInitilization(Context ctx, String dbPath,
			String dbName, boolean overwriteDb) {
		SQLighterDbImpl sqLighterDb = new SQLighterDbImpl();
		sqLighterDb.setDbPath(dbPath);
		sqLighterDb.setDbName(dbName);
		// Read before copyDbOnce, so the returned flag reflects the file before this call; copy or
		// open failures are only printed, and the handle is stored regardless.
		boolean deployed = sqLighterDb.isDbFileDeployed();
		sqLighterDb.setContext(ctx);
		sqLighterDb.setOverwriteDb(overwriteDb);

		try {
			sqLighterDb.copyDbOnce();
			sqLighterDb.openIfClosed();
		} catch (Throwable e) {
			e.printStackTrace();
		}
		Bootstrap.getInstance().setSqLighterDb(sqLighterDb);
		return deployed;
	}

}
